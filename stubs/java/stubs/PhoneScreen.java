/*
 * Every SurfaceView draws into the one static screen bitmap, which the tests read and count posts
 * of.
 */
package stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stands in for the phone's screen under a SurfaceView: Robolectric's own holder locks no canvas, so this
 * holder locks one on a screen-size bitmap, and reports the surface's size to its callbacks once the view
 * is laid out, as a phone does. Registered for every test and the start in robolectric.properties.
 */
@Implements(SurfaceView.class)
public class PhoneScreen extends ShadowSurfaceView {
    /** What the phone's screen shows. */
    public static Bitmap screen;
    /** How many canvases were posted to the screen. */
    public static volatile int posted;

    @RealObject private SurfaceView view;
    private final Holder holder = new Holder();

    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        boolean changed = reflector(SurfaceViewReflector.class, view).setFrame(left, top, right, bottom);
        if (changed) {
            holder.emitSurfaceChanged(PixelFormat.RGB_565, right - left, bottom - top);
        }
        return changed;
    }

    static class Holder extends FakeSurfaceHolder {
        @Override
        public Canvas lockCanvas() {
            synchronized (PhoneScreen.class) {
                if (screen == null) {
                    DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
                    screen = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
                }
            }
            return new Canvas(screen);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            // Unlike a real SurfaceHolder, posting shows nothing new, since the canvas already
            // drew into screen; it only counts.
            posted++;
        }
    }

    @ForType(SurfaceView.class)
    interface SurfaceViewReflector {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }
}
