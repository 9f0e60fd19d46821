package com.ca.SimpleTBluetoothGeiger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GeigerCounterShadow.class, GeigerCounterShadow.SocketShadow.class, ScreenShadow.class})
public class SimpleTBluetoothGeigerTest {
    private ActivityController<SimpleTBluetoothGeiger> app;

    private void launch() {
        app = Robolectric.buildActivity(SimpleTBluetoothGeiger.class).setup();
    }

    // Ends the app's draw and detect threads: both loops stop on isEnd.
    @After
    public void quit() {
        // app stays null when a test fails before launch, and an activity that a test has already
        // destroyed is left alone.
        if (app != null && !app.get().isDestroyed()) {
            app.destroy();
        }
    }

    // Polls every 20 ms and returns true as soon as the condition holds, or false once millis have
    // passed, so a failed wait fails its assert instead of hanging; a condition already true
    // returns at once.
    private static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
        }
        return true;
    }

    private boolean screenShows(String text, long millis) throws InterruptedException {
        return waitFor(() -> Phone.screen(app.get()).contains(text), millis);
    }

    @Test
    public void startSwitchesBluetoothOnAndSearchesWhileNoCounterIsPaired() throws InterruptedException {
        Phone.pair("Other");
        launch();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        ViewGroup content = app.get().findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof SimpleTBluetoothGeiger.MySurfaceView);
        assertTrue(screenShows("ガイガーカウンタを探しています。Bluetooth Geiger探索中\nExample Corp.", 3000));
    }

    @Test
    public void countsFromTheCounterAddUpAndOtherLinesAddNothing() throws InterruptedException {
        GeigerCounterShadow counter = Phone.pair("CaGeiger", "3", "x", "4");
        launch();
        // The counter repeats 3, x, 4, one line per 500 ms, so 3 + 4 = 7 and x adds nothing; the
        // next 3 comes about 500 ms later, and 20 ms polling sees 7 before that.
        assertTrue(waitFor(() -> app.get().mRawGeigerCount == 7, 8000));
        assertEquals(List.of("stp", "stp", "stt"), counter.commands);
    }

    @Test
    public void aSilentCounterIsClosedAndSearchedAgain() throws InterruptedException {
        GeigerCounterShadow counter = Phone.pair("CaGeiger");
        launch();
        // The commands list belongs to the device, not the socket, so a second stp, stp, stt
        // proves that a new connection followed the silent one.
        assertTrue(waitFor(() -> counter.commands.size() >= 6, 10000));
        assertEquals(List.of("stp", "stp", "stt", "stp", "stp", "stt"), counter.commands.subList(0, 6));
    }

    @Test
    public void eachFailedConnectClosesItsSocket() throws InterruptedException {
        GeigerCounterShadow counter = Phone.pair("CaGeiger");
        counter.off = true;
        launch();
        // Each search makes a socket and closes it, then makes the one it connects with.
        assertTrue(waitFor(() -> counter.sockets.size() >= 4, 8000));
        // Only the latest socket may still be open; every earlier one must have been closed.
        assertTrue(counter.sockets.stream().filter(socket -> !socket.closed).count() <= 1);
    }

    @Test
    public void doseShowsAfterTheCountdownOnceTheWindowIsFull() throws InterruptedException {
        // One count of 150, then silence in zeros for longer than the 60 s window.
        List<String> counts = new ArrayList<>(Collections.nCopies(200, "0"));
        counts.set(0, "150");
        Phone.pair("CaGeiger", counts.toArray(new String[0]));
        launch();
        assertTrue(screenShows("秒お待ちください \nCount: 150\n", 5000));
        assertTrue(screenShows(" uSv/h", 70000));
        // At 500 ms a line, the 200 lines last about 100 s before 150 comes round again, so when
        // this frame is read Count and TotalCount are still 150.
        assertEquals("0.90 uSv/h\nCount: 150\nTotalCount: 150\nMaxSound: 0\nExample Corp.\n",
                Phone.screen(app.get()));
    }

    @Test
    public void backAsksToQuitAndOnlyYesFinishes() {
        Phone.pair("Other");
        launch();
        AlertDialog dialog = Phone.back(app.get());
        assertEquals("終了しますか?", shadowOf(dialog).getTitle().toString());
        // No must leave the activity running; a second Back raises a new dialog, where Yes
        // finishes it.
        Phone.press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(app.get().isFinishing());
        Phone.press(Phone.back(app.get()), DialogInterface.BUTTON_POSITIVE);
        assertTrue(app.get().isFinishing());
    }

    @Test
    public void quittingWhileSearchingThrowsNothing() throws InterruptedException {
        List<Throwable> thrown = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Uncaught exceptions on the app's own threads would not fail the test, so they are
        // collected here and checked at the end.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        try {
            Phone.pair("Other");
            launch();
            Thread.sleep(1000);
            app.destroy();
            Thread.sleep(1000);
        } finally {
            // Restored in finally, so later tests keep the usual handler even when this one fails.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals(List.of(), thrown);
    }
}
