/*
 * A SurfaceView that shows the stream bitmap, centred and scaled for the screen, with pinch zoom
 * and drag pan. onFrameReady runs for each new frame. With frame sync, it copies the shared bitmap
 * into a pooled FrameBuffer along with the gap since the previous frame, and FrameRenderThread
 * draws those buffers in order. Without frame sync, it only wakes that thread, which redraws the
 * shared bitmap. startRendering creates the pool and starts the thread; surfaceDestroyed stops and
 * joins the thread, then releases the pool. Zoom, pan and offsets are plain fields written by the
 * gesture listeners and surfaceChanged, and read by drawFrame.
 */
package com.selvirex.RayViewer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

// This class handles all the drawing of the stream.
public final class StreamView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Fixed once when the class loads: frame sync is used only when Benchmarking does not report a
     * fast device.
     */
    public static final boolean useFrameSync = !Benchmarking.isFastDevice();
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private FrameRenderThread renderThread;
    private PanGestureListener panListener;

    private int density = 160;
    private MainActivity activity;
    private int xOffset;
    private int yOffset;
    private float zoom = 1.0f;
    private int panX;
    private int panY;

    public ObjectPool frames;
    private Bitmap bitmap;
    private long lastDrawTime;
    private long lastFrameTime;

    public StreamView(MainActivity activity, Bitmap bitmap) {
        super(activity);
        if (bitmap == null) {
            throw new IllegalArgumentException("Bitmap cannot be null.");
        }
        this.activity = activity;
        this.bitmap = bitmap;
        getHolder().addCallback(this);
        this.scaleDetector = new ScaleGestureDetector(activity, new ZoomGestureListener(this));
    }

    public final void clearCanvas() {
        SurfaceHolder holder = getHolder();
        if (holder != null) {
            Canvas canvas = holder.lockCanvas();
            if (canvas != null) {
                canvas.drawARGB(255, 0, 0, 0);
                holder.unlockCanvasAndPost(canvas);
            }
        }
    }

    public final void setZoom(float z) {
        this.zoom = z;
    }

    public final void setPanX(int x) {
        this.panX = x;
    }

    /**
     * Synchronized with the pool blocks in startRendering and surfaceDestroyed, so the pool cannot
     * be nulled mid-call; frames that arrive while frames is null are ignored.
     */
    public final synchronized void onFrameReady(long timestamp, int frameIndex) {
        if (this.frames != null) {
            if (useFrameSync) {
                if (this.lastFrameTime == 0) {
                    this.lastFrameTime = timestamp;
                }
                if (this.renderThread != null && this.renderThread.isAlive()) {
                    FrameBuffer buffer = (FrameBuffer) this.frames.peekWriteSlot();
                    if (buffer != null) {
                        if (this.bitmap != null) {
                            buffer.copyFromBitmap(bitmap);
                        }
                        // Example: timestamps 5000 then 5040 give a latency of 40, which the
                        // render thread waits after its previous draw. The first frame gets 0.
                        buffer.setLatency(timestamp - this.lastFrameTime);
                        buffer.setFrameIndex(frameIndex);
                        this.frames.commit();
                        synchronized (this.frames) {
                            this.frames.notify();
                        }
                    } else {
                        // A full pool drops the frame; lastFrameTime still advances below, so the
                        // next latency counts from the dropped frame.
                        Logger.warn("[frameReady] buffer full, cannot add frame " + frameIndex);
                    }
                }
                this.lastFrameTime = timestamp;
            } else {
                // Without frame sync, no copy is made; the notify only wakes redrawLoop.
                synchronized (this.frames) {
                    this.frames.notify();
                }
            }
        }
    }

    public final void setBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            throw new IllegalArgumentException("Bitmap cannot be null.");
        }
        this.bitmap = bitmap;
    }

    public final void startRendering() {
        Logger.debug("streamer-view", "[surfaceCreated]");
        synchronized (this) {
            if (this.frames == null) {
                this.frames = new ObjectPool(new FrameBufferFactory());
                Logger.debug("streamer-view", "  frames initialized");
            }
        }
        // Recomputes density and offsets from the view's current size, with the format given as
        // RGB_565.
        surfaceChanged(getHolder(), PixelFormat.RGB_565, getWidth(), getHeight());
        // A live thread is kept, so repeated calls leave at most one renderer running.
        if (this.renderThread == null || !this.renderThread.isAlive()) {
            this.renderThread = new FrameRenderThread(this);
            this.renderThread.start();
        }
    }

    public final void setPanY(int y) {
        this.panY = y;
    }

    public final void drawFrame(Bitmap frame) {
        Canvas canvas;
        SurfaceHolder holder = getHolder();
        // Nothing is drawn while the activity says to stop, or when lockCanvas returns null
        // because no surface is available.
        if ((holder != null) && (this.activity.keepDrawing())) {
            canvas = holder.lockCanvas();
            if (canvas != null) {
                if (frame == null) {
                    frame = this.bitmap;
                }
                this.lastDrawTime = System.currentTimeMillis();
                // The canvas density is scaled by the zoom, e.g. 240 at zoom 1.5 gives 360, so
                // drawBitmap scales the bitmap by that density against the bitmap's own.
                canvas.setDensity((int)(this.density * this.zoom));
                canvas.drawARGB(255, 0, 0, 0);
                if (frame != null) {
                    canvas.drawBitmap(frame, this.xOffset - this.panX, this.yOffset - this.panY, null);
                }
                holder.unlockCanvasAndPost(canvas);
            }
        }
    }

    public final void stopRendering() {
        Logger.debug("streamer-view", "[dismiss]");
        if ((this.renderThread != null) && (this.renderThread.isAlive())) {
            try {
                // Interrupting ends either render loop through its InterruptedException handler;
                // join then waits, so surfaceDestroyed releases the pool only after drawing has
                // stopped.
                this.renderThread.interrupt();
                this.renderThread.join();
            } catch (InterruptedException e) {
            }
        }
    }

    public final boolean isDrawing() {
        return this.activity.keepDrawing();
    }

    public final float getZoom() {
        return this.zoom;
    }

    public final int getPanX() {
        return this.panX;
    }

    public final int getPanY() {
        return this.panY;
    }

    public final int getXOffset() {
        return this.xOffset;
    }

    public final int getYOffset() {
        return this.yOffset;
    }

    public final int getDensity() {
        return this.density;
    }

    public final boolean onTouchEvent(MotionEvent event) {
        if (this.gestureDetector == null) {
            if (this.panListener == null) {
                this.panListener = new PanGestureListener(this.activity, this);
            }
            // The pan listener and gesture detector are built on the first touch; every event goes
            // to both detectors and is always reported as consumed.
            this.gestureDetector = new GestureDetector(this.panListener);
        }
        this.scaleDetector.onTouchEvent(event);
        this.gestureDetector.onTouchEvent(event);
        return true;
    }

    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Logger.debug("streamer-view", "[surfaceChanged] width=" + width + " height=" + height);
        double screenDensity = DisplayUtils.getDensity(this.activity);
        this.density = DisplayUtils.getScaledDensity(width, height, screenDensity);
        // The offsets centre the scaled bitmap. Example: bitmap width 800, density 480, display
        // density 2.0 gives 800*480/320 = 1200; in a 1280-wide view, xOffset is (1280-1200)/2 =
        // 40.
        int scaledBitmapWidth = (int)(this.bitmap.getWidth() * this.density / (screenDensity * 160.0D));
        int scaledBitmapHeight = (int)(this.bitmap.getHeight() * this.density / (screenDensity * 160.0D));
        this.xOffset = (width - scaledBitmapWidth) / 2;
        this.yOffset = (height - scaledBitmapHeight) / 2;
        Logger.debug("streamer-view", "[StreamView] density = " + this.density + " xOffset=" + this.xOffset + " yOffset=" + this.yOffset);
    }

    public final void surfaceCreated(SurfaceHolder holder) {
    }

    public final void surfaceDestroyed(SurfaceHolder holder) {
        Logger.debug("streamer-view", "[surfaceDestroyed]");
        stopRendering();
        synchronized (this) {
            if (this.frames != null) {
                this.frames.releaseAll();
                this.frames = null;
                Logger.debug("streamer-view", "  frames destroyed");
            }
        }
    }
}
