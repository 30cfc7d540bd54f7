/*
 * Checks the units the jobs rely on directly, one rule per test, mostly on plain objects. Only the
 * pan test builds a MainActivity, and it first sets the static sizes that DisplayUtils and
 * StreamView read.
 */
package com.selvirex.RayViewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules that the jobs rest on: frame pool, state changes, frame pacing, scaling and panning. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void objectPoolIsARingThatHandsOutFramesInTheOrderWritten() {
        List<Object> recycled = new ArrayList<>();
        // The factory hands out 0, 1, 2 and so on, so each frame shows the order it was created
        // in, and recycle records the order frames are given back.
        ObjectPool pool = new ObjectPool(new ObjectFactory() {
            int next;

            @Override public Object obtain() {
                return next++;
            }

            @Override public void recycle(Object frame) {
                recycled.add(frame);
            }
        });
        // An empty pool has nothing to read, and a release on it leaves the size at 0.
        assertNull(pool.peekReadSlot());
        pool.release();
        assertEquals(0, pool.size());
        for (int slot = 0; slot < 3; slot++) {
            assertEquals(slot, pool.peekWriteSlot());
            pool.commit();
        }
        // Frame 0, written first, is read first; releasing it frees its slot for reuse.
        assertEquals(0, pool.peekReadSlot());
        pool.release();
        // This commit stores frame 3, fresh from the factory, and the next write slot is frame 0
        // again.
        pool.commit();
        assertEquals(0, pool.peekWriteSlot());
        pool.commit();
        // With four frames committed the ring is full, so there is no write slot and the further
        // commit leaves the size at 4.
        assertNull(pool.peekWriteSlot());
        pool.commit();
        assertEquals(4, pool.size());
        for (int slot : new int[] {1, 2, 3, 0}) {
            assertEquals(slot, pool.peekReadSlot());
            pool.release();
        }
        assertNull(pool.peekReadSlot());
        // releaseAll gives every frame back to the factory in the order they were created.
        pool.releaseAll();
        assertEquals(List.of(0, 1, 2, 3), recycled);
    }

    @Test
    public void setStateIfNotHoldsOnlyOnTheGivenState() {
        List<AppState> told = new ArrayList<>();
        StreamState state = new StreamState((observable, arg) -> told.add(((StreamState) observable).getState()));
        // The first argument is the new state, the second the state that blocks the change; the
        // start state is not PAUSED, so the change is made and true returned.
        assertTrue(state.setStateIfNot(AppState.STREAMING, AppState.PAUSED));
        assertFalse(state.setStateIfNot(AppState.DISCOVERY, AppState.STREAMING));
        assertEquals(AppState.STREAMING, state.getState());
        // The refused change notifies no observer.
        assertEquals(List.of(AppState.STREAMING), told);
    }

    @Test
    public void frameLatencyOver200msCountsAsNone() {
        FrameBuffer buffer = new FrameBuffer();
        buffer.setLatency(200);
        assertEquals(200, buffer.getLatency());
        buffer.setLatency(201);
        assertEquals(0, buffer.getLatency());
    }

    @Test
    public void scaledDensityFitsTheReferenceDisplayInEitherOrientation() {
        DisplayUtils.referenceWidth = 800;
        DisplayUtils.referenceHeight = 480;
        // The expected values agree with 160 × density × min(width / 800, height / 480): 160 × 2 ×
        // min(1.6, 1.67) = 512, and the swapped sizes give the same.
        assertEquals(512, DisplayUtils.getScaledDensity(1280, 800, 2.0));
        assertEquals(512, DisplayUtils.getScaledDensity(800, 1280, 2.0));
        // 160 × 1 × min(1.6, 1.25) = 200.
        assertEquals(200, DisplayUtils.getScaledDensity(1280, 600, 1.0));
    }

    @Test
    public void panIsClampedBetweenTheOffsetAndTheZoomedPicturesEdge() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        MainActivity.width = 400;
        MainActivity.height = 240;
        DisplayUtils.referenceWidth = 400;
        DisplayUtils.referenceHeight = 240;
        // The 400 by 240 picture is fitted to a 470 by 320 view: 188 is 160 × min(470 / 400, 320 /
        // 240) = 160 × 1.175, giving a 470 by 282 picture with a vertical offset of (320 − 282) /
        // 2 = 19.
        StreamView view = new StreamView(activity, Bitmap.createBitmap(400, 240, Bitmap.Config.RGB_565));
        view.layout(0, 0, 470, 320);
        view.surfaceChanged(view.getHolder(), PixelFormat.RGB_565, 470, 320);
        view.setZoom(2.0f);
        PanGestureListener pan = new PanGestureListener(activity, view);
        // Distances far beyond the picture drive the pan to its upper bound.
        pan.onScroll(null, null, 1000, 1000);
        // Zoomed twice, the picture is 940 wide, so panX stops at 940 − 470 − 2 = 468.
        assertEquals(400 * 188 * 2 / 160 - 470 - 2, view.getPanX());
        // The picture is 564 high, so panY stops at 564 − 320 + 19 − 2 = 261.
        assertEquals(240 * 188 * 2 / 160 - 320 + 19 - 2, view.getPanY());
        pan.onScroll(null, null, -2000, -2000);
        assertEquals(0, view.getPanX());
        // The lower bounds are the offsets, 0 across and 19 down.
        assertEquals(19, view.getPanY());
    }
}
