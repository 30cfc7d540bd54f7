/*
 * Draws frames on the StreamView surface in one of two modes, chosen once by
 * StreamView.useFrameSync. With frame sync, it takes the buffers that onFrameReady fills in the
 * view's ObjectPool and delays each draw by the latency stored in the buffer. Without frame sync,
 * it waits on the pool as a monitor and redraws the view's own bitmap after each notify or every 2
 * seconds. Both loops end when the thread is interrupted, as stopRendering does.
 */
package com.selvirex.RayViewer;

import android.graphics.Bitmap;

// Draws the frames from their buffer.
public final class FrameRenderThread extends Thread {
    private StreamView streamView;

    public FrameRenderThread(StreamView streamView) {
        Logger.debug("[ViewThread]");
        this.streamView = streamView;
        setPriority(Thread.MAX_PRIORITY);
        setName("ViewThread");
    }

    private void redrawLoop() {
        try {
            while (true) {
                synchronized (this.streamView.frames) {
                    // Wakes on the notify from onFrameReady or after 2000 ms, whichever comes
                    // first; the null frame makes drawFrame use the view's shared bitmap.
                    this.streamView.frames.wait(2000L);
                }
                this.streamView.drawFrame(null);
            }

        } catch (InterruptedException e) {
            Logger.debug("[ViewThread] End");
        }
    }

    public final void run() {
        if (StreamView.useFrameSync) {
            try {
                ObjectPool frames = this.streamView.frames;
                long lastDrawTime = System.currentTimeMillis();
                boolean underrun = false;
                for (;;) {
                    if (underrun) {
                        synchronized (frames) {
                            // During an underrun, drawing resumes only when the pool reports a
                            // size of exactly 4. After each wait of up to 2 s, it checks whether
                            // the activity still wants drawing; if not, it clears the surface and
                            // ends the thread.
                            if (frames.size() != 4) {
                                Logger.warn("[ViewThread] UNDERRUN, " + frames.size() + " buffered");
                                frames.wait(2000L);
                                if (!this.streamView.isDrawing()) {
                                    this.streamView.clearCanvas();
                                    Logger.warn("[ViewThread] UNDERRUN, stop drawing - stream not active.");
                                    return;
                                }
                                continue;
                            }
                            Logger.debug("[ViewThread] UNDERRUN ENDS, " + frames.size() + " buffered");
                            underrun = false;
                        }
                    }
                    FrameBuffer buffer = (FrameBuffer) frames.peekReadSlot();
                    if (buffer == null) {
                        underrun = true;
                    } else {
                        // Example: a last draw at 1000 ms and a buffer latency of 40 ms sleep
                        // until 1040 ms; a zero or negative result draws at once.
                        long sleepTime = lastDrawTime + buffer.getLatency() - System.currentTimeMillis();
                        if (sleepTime > 0L) {
                            sleep(sleepTime);
                        }
                        lastDrawTime = System.currentTimeMillis();
                        Bitmap frameBitmap = buffer.getBitmap();
                        buffer.markConsumed();
                        this.streamView.drawFrame(frameBitmap);
                        frames.release();
                    }
                }
            } catch (InterruptedException e) {
                Logger.debug("[ViewThread] End");
            }
        } else {
            redrawLoop();
        }
    }
}
