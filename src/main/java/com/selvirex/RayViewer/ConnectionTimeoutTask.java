/*
 * Runs on the Timer's thread when the connection delay runs out. It first prepares a Looper, then
 * reports TIMEOUT to the connection's observers with an empty message, and finally cancels that
 * connection's timer.
 */
package com.selvirex.RayViewer;

import android.os.Looper;

import java.util.TimerTask;

// Reports a timeout when the connection timer expires.
final class ConnectionTimeoutTask extends TimerTask {
    final WiFiDeviceConnection connection;

    ConnectionTimeoutTask(WiFiDeviceConnection connection) {
        this.connection = connection;
    }

    @Override
    public final void run() {
        Looper.prepare();
        Logger.debug("streamer-wifi", "[run] suspending");
        connection.notifyUser(ConnectionResult.TIMEOUT, "");
        if (connection.timeoutTimer != null) {
            connection.timeoutTimer.cancel();
        }
    }
}
