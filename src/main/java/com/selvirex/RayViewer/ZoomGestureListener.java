/*
 * Multiplies pinch scale factors into a zoom clamped to the range 1 to 2, and derives the pan from
 * the focus point. Example: focus x 300 at zoom 1.5 gives panX 300 * 0.5 = 150.
 */
package com.selvirex.RayViewer;

import android.view.ScaleGestureDetector;

final class ZoomGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    private float scale = 1.0F;
    private StreamView streamView;

    public ZoomGestureListener(StreamView streamView) {
        this.streamView = streamView;
    }

    public final boolean onScale(ScaleGestureDetector scaleGestureDetector) {
        this.scale *= scaleGestureDetector.getScaleFactor();
        this.scale = Math.max(1.0F, Math.min(this.scale, 2.0F));
        this.streamView.setPanX((int) ((scaleGestureDetector.getFocusX() * (this.scale - 1.0F))));
        this.streamView.setPanY((int) ((scaleGestureDetector.getFocusY() * (this.scale - 1.0F))));
        this.streamView.setZoom(this.scale);
        return true;
    }
}
