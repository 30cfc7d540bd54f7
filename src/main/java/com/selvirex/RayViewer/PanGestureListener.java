/*
 * Turns drags on the StreamView into pan offsets, clamped to the range allowed by the current
 * zoom; at a zoom of exactly 1, the pan is reset to zero.
 */
package com.selvirex.RayViewer;

import android.view.GestureDetector;
import android.view.MotionEvent;

public final class PanGestureListener extends GestureDetector.SimpleOnGestureListener {
    private MainActivity activity;
    private StreamView streamView;

    public PanGestureListener(MainActivity mainActivity, StreamView streamView) {
        this.activity = mainActivity;
        this.streamView = streamView;
    }

    public final boolean onScroll(MotionEvent motionEvent1, MotionEvent motionEvent2, float distanceX, float distanceY) {
        if (this.streamView.getZoom() == 1.0F) {
            this.streamView.setPanX(0);
            this.streamView.setPanY(0);
        } else {
            int panX = this.streamView.getPanX();
            int panY = this.streamView.getPanY();
            int targetX = (int)(panX + distanceX);
            int targetY = (int)(panY + distanceY);
            // The upper bound is the drawn extent minus the view size plus the centring offset.
            // Example: width 800, display density 1.0, view density 160, zoom 1.5 gives
            // 800/160*160*1.5 = 1200; minus a view width of 800, plus an offset of 0, gives a
            // maximum pan of 400.
            double maxX = MainActivity.width / (160.0D * DisplayUtils.getDensity(this.activity)) * this.streamView.getDensity() * this.streamView.getZoom() - this.streamView.getWidth() + this.streamView.getXOffset();
            double maxY = MainActivity.height / (160.0D * DisplayUtils.getDensity(this.activity)) * this.streamView.getDensity() * this.streamView.getZoom() - this.streamView.getHeight() + this.streamView.getYOffset();
            if (!DisplayUtils.isLargeScreen(this.activity.getResources().getDisplayMetrics())) {
                maxX -= 2.0D;
                maxY -= 2.0D;
            }
            // The lower bound is the centring offset and is applied last, so if maxX falls below
            // xOffset, the offset wins.
            targetX = (int)Math.max(this.streamView.getXOffset(), Math.min(targetX, maxX));
            targetY = (int)Math.max(this.streamView.getYOffset(), Math.min(targetY, maxY));
            this.streamView.setPanX(targetX);
            this.streamView.setPanY(targetY);
        }
        return super.onScroll(motionEvent1, motionEvent2, distanceX, distanceY);
    }
}
