/*
 * Closes the connection's JmDNS instance and clears the shared field while holding the
 * connection's lock, the same lock that the connection thread and service callbacks take before
 * using jmDns. terminate runs it on a thread of its own.
 */
package com.selvirex.RayViewer;

import java.io.IOException;

// Used to close the JmDns object on another thread.
final class JmDnsCloser implements Runnable {
    final WiFiDeviceConnection connection;

    JmDnsCloser(WiFiDeviceConnection connection) {
        this.connection = connection;
    }

    public final void run() {
        synchronized (this.connection.lock)
        {
            if (this.connection.jmDns != null)
            {
                Logger.debug("streamer-wifi", "[closeJmDNS] closing JmDNS ...");
                try
                {
                    this.connection.jmDns.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                // The field is cleared even when close throws, so the next connection run creates
                // a new instance.
                this.connection.jmDns = null;
                Logger.debug("streamer-wifi", "[closeJmDNS] JmDNS closed.");
            }
        }
    }
}
