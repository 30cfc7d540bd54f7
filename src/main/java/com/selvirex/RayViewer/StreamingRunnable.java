/*
 * Runs playback for the activity's stream address on this thread. After startPlaying returns, it
 * releases the bitmap and memory, then moves the app state: to READY_TO_EXIT if exit was
 * requested, otherwise to STREAMING_ENDED unless the state is already PAUSED or STREAMING_ENDED.
 */
package com.selvirex.RayViewer;

// Starts the stream and then handles the end of the stream.
final class StreamingRunnable implements Runnable {
    final MainActivity activity;

    StreamingRunnable(MainActivity activity) {
        this.activity = activity;
    }

    public final void run() {
        Logger.debug("streamer-android", "[CppThread] run, streamAddress = " + this.activity.streamAddress);
        Logger.info("streamer-android", "Streaming started.");
        // The cleanup below runs only after this call returns; the last argument passes whether
        // the device benchmarks as fast.
        this.activity.startPlaying(this.activity.streamAddress, null, Benchmarking.isFastDevice());
        Logger.info("streamer-android", "Streaming has ended.");
        this.activity.dismissBitmap();
        this.activity.freeMemory(0);
        if (this.activity.exitRequested) {
            Logger.debug("streamer-android", "[CppThread] backPressed");
            // The check skips notifying observers again when the state is already READY_TO_EXIT.
            if (this.activity.getState().getState() != AppState.READY_TO_EXIT) {
                this.activity.getState().setState(AppState.READY_TO_EXIT);
            }
        } else if ((this.activity.getState().getState() == AppState.PAUSED) || (this.activity.getState().getState() == AppState.STREAMING_ENDED)) {
            Logger.debug("streamer-android", "[CppThread] FINISHED else : " + this.activity.getState().getState());
        } else {
            Logger.debug("streamer-android", "[CppThread] resources not dismissed");
            this.activity.getState().setState(AppState.STREAMING_ENDED);
        }
    }

}
