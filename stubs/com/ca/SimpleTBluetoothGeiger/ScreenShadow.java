// Stand-in for the phone's screen surface, which belongs to the host: a Robolectric shadow of
// SurfaceView whose holder hands the app's draw loop a Canvas over a Bitmap and keeps the last
// frame posted, so that its text can be read.
package com.ca.SimpleTBluetoothGeiger;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ScreenShadow extends ShadowSurfaceView {
    private final Screen screen = new Screen();

    @Implementation
    protected SurfaceHolder getHolder() {
        return screen;
    }

    /** The text of the last frame posted, a line for each string drawn. */
    public String text() {
        Canvas frame = screen.posted;
        StringBuilder text = new StringBuilder();
        if (frame != null) {
            ShadowCanvas canvas = Shadow.extract(frame);
            for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
                text.append(canvas.getDrawnTextEvent(i).text).append('\n');
            }
        }
        return text.toString();
    }

    static class Screen extends FakeSurfaceHolder {
        volatile Canvas posted;

        /**
         * Gives a fresh 480 by 800 bitmap each frame and never null, unlike Android, where the
         * canvas is sized to the surface and is null until the surface exists.
         */
        @Override
        public Canvas lockCanvas() {
            return new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            posted = canvas;
        }
    }
}
