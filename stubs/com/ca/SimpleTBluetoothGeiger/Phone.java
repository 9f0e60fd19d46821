// Stand-in for the phone, the host that starts the app: under Robolectric, with the counter's and
// the screen's stand-ins, it pairs the counter, launches SimpleTBluetoothGeiger as Android does,
// prints the screen's text every 5 seconds, then presses Back and Yes.
// mvn -B test -Dtest=Phone -Dcounts=3,0,5,x,12 -Dseconds=75 [-Dname=CaGeiger]
package com.ca.SimpleTBluetoothGeiger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GeigerCounterShadow.class, GeigerCounterShadow.SocketShadow.class, ScreenShadow.class})
public class Phone {
    @Test
    public void start() throws InterruptedException {
        pair(System.getProperty("name", "CaGeiger"), System.getProperty("counts", "").split(","));
        ActivityController<SimpleTBluetoothGeiger> app =
                Robolectric.buildActivity(SimpleTBluetoothGeiger.class).setup();
        for (int s = 5; s <= Integer.getInteger("seconds", 75); s += 5) {
            Thread.sleep(5000);
            System.out.println("--- screen at " + s + " s ---\n" + screen(app.get()));
        }
        AlertDialog dialog = back(app.get());
        System.out.println("Back: dialog \"" + shadowOf(dialog).getTitle() + "\"");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        System.out.println("Yes: activity finishing = " + app.get().isFinishing());
        app.destroy();
    }

    /** Pairs a counter stand-in under the given name, with Bluetooth off as the app finds it. */
    static GeigerCounterShadow pair(String name, String... counts) {
        ShadowLog.setCaptureLogsEnabled(false); // the app's search loop logs without pause
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        GeigerCounterShadow counter = Shadow.extract(device);
        counter.setName(name);
        counter.setCounts(counts);
        shadowOf(adapter).setBondedDevices(Set.of(device));
        return counter;
    }

    static String screen(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return Shadow.<ScreenShadow>extract(content.getChildAt(0)).text();
    }

    static AlertDialog back(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
