/*
 * Timer task that, after setStateIfNot reports a change, also clears the activity's streaming flag
 * and stream address. It calls stopThreadSuspender whether or not the state changed.
 */
package com.selvirex.RayViewer;

import java.util.TimerTask;

// Stops the stream and returns to discovery, unless the state is STREAMING.
final class SuspendStreamTask extends TimerTask {
    final MainActivity activity;

    SuspendStreamTask(MainActivity activity) {
        this.activity = activity;
    }

    public final void run() {
        if (this.activity.getState().setStateIfNot(AppState.DISCOVERY, AppState.STREAMING)) {
            Logger.debug("streamer-android", "[startConnecting] suspending");
            this.activity.stopStreaming();
            this.activity.streaming = false;
            this.activity.streamAddress = null;
        }
        this.activity.stopThreadSuspender();
    }
}
