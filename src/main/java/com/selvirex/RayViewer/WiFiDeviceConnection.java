/*
 * Finds the streaming device over mDNS on the Wi-Fi network and reports the outcome to observers
 * as a ConnectionResult plus a message. The constructor registers an observer and starts run on a
 * connection thread. That thread creates a JmDNS bound to the Wi-Fi address, adds an
 * MdnsServiceListener for RTSP services and arms a 25-second timeout. The listener, the timeout
 * task or a failure in run then calls notifyUser, which cancels the timer and notifies observers.
 * terminate removes the observers, stops the timer and closes JmDNS on a separate thread.
 */
package com.selvirex.RayViewer;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceListener;

// The class that handles the connection to the streaming device.
public final class WiFiDeviceConnection extends Observable implements Runnable {
    String model;
    String serial;
    /**
     * Package-visible so ConnectionTimeoutTask can cancel it; each run replaces it.
     */
    Timer timeoutTimer;
    private ConnectionResult status = ConnectionResult.FAILURE;
    private String statusMessage;
    private Thread connectionThread;
    JmDNS jmDns = null;
    /**
     * Guards jmDns and serviceListener, which the connection thread, listener callbacks, terminate
     * and JmDnsCloser all use.
     */
    Object lock = new Object();
    private ServiceListener serviceListener = null;
    private Context context;
    private Runnable jmDnsCloser = new JmDnsCloser(this);

    public WiFiDeviceConnection(Observer observer, Context c) {
        Logger.debug("streamer-wifi", "[WiFiDeviceConnection] init");
        this.context = c;
        tryConnecting(observer);
    }

    final void notifyUser(ConnectionResult status, String message) {
        Logger.debug("streamer-wifi", "[notifyUser] msg = " + message);
        // Cancelling here stops a pending timeout once any result arrives, so a resolved service
        // is not followed by TIMEOUT.
        if (this.timeoutTimer != null) {
            this.timeoutTimer.cancel();
        }
        this.status = status;
        this.statusMessage = message;
        setChanged();
        notifyObservers();
    }

    public final ConnectionResult getStatus() {
        return this.status;
    }

    // Registers the observer and starts the connection thread unless it is still running.
    public final void tryConnecting(Observer observer) {
        Logger.debug("streamer-wifi", "[tryConnecting]");
        addObserver(observer);
        // Observers build up across calls; Observable does not add the same observer twice.
        if ((this.connectionThread != null) && (this.connectionThread.isAlive())) {
            Logger.debug("streamer-wifi", "[startConnectionThread] thread is still alive");
        } else {
            this.connectionThread = new Thread(this, "Connection Thread");
            this.connectionThread.start();
            Logger.debug("streamer-wifi", "[startConnectionThread] started");
        }
    }

    public final String getStatusMessage() {
        return this.statusMessage;
    }

    // Model and serial number of the discovered device.
    public final String getDescription() {
        // Both fields stay null until a service resolves, which gives "null null".
        return this.model + " " + this.serial;
    }

    // Terminates the connection.
    public final void terminate() {
        Logger.debug("streamer-wifi", "[terminate]");
        // Observers are removed first, so results reported during teardown reach no one.
        deleteObservers();
        if (this.timeoutTimer != null) {
            this.timeoutTimer.cancel();
            this.timeoutTimer = null;
        }
        Logger.debug("streamer-wifi", "[closeConnection]");
        Logger.debug("streamer-wifi", "[removeServiceListener]");
        synchronized (this.lock) {
            if ((this.jmDns != null) && (this.serviceListener != null)) {
                this.jmDns.removeServiceListener("_rtsp._tcp.local.", this.serviceListener);
            }
            this.serviceListener = null;
        }
        // JmDnsCloser takes the same lock before touching jmDns, so closing waits for any listener
        // call still in progress.
        new Thread(this.jmDnsCloser, "closeJmDNS").start();
        if (this.connectionThread != null) {
            try {
                this.connectionThread.interrupt();
                this.connectionThread.join();
            } catch (InterruptedException e) {
            }
        }
    }

    // The connection thread finds the streaming device's IP and port.
    public final void run() {
        Logger.debug("streamer-wifi", "[run] thread starting");
        try {
            synchronized (this.lock) {
                if (this.jmDns == null) {
                    Logger.debug("streamer-wifi", "[run] creating JmDNS ...");
                    WifiManager wifiManager = (WifiManager)this.context.getSystemService(Context.WIFI_SERVICE);
                    int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
                    // WifiManager gives the IPv4 address as an int with the first octet in the low
                    // byte, so bytes are taken lowest first; e.g. 0x0201A8C0 becomes 192.168.1.2.
                    InetAddress localInetAddress = InetAddress.getByAddress(new byte[] { (byte)(ipAddress & 0xFF), (byte)(ipAddress >> 8 & 0xFF), (byte)(ipAddress >> 16 & 0xFF), (byte)(ipAddress >> 24 & 0xFF) });
                    this.jmDns = JmDNS.create(localInetAddress, "_rtsp._tcp.");
                    Logger.debug("streamer-wifi", "[run] JmDNS created");
                }
                Logger.debug("streamer-wifi", "[run] try! add service listener");
                // A later run replaces the listener of the previous one.
                if (this.serviceListener != null) {
                    this.jmDns.removeServiceListener("_rtsp._tcp.local.", this.serviceListener);
                }
                MdnsServiceListener listener = new MdnsServiceListener(this);
                this.serviceListener = listener;
                this.jmDns.addServiceListener("_rtsp._tcp.local.", listener);
            }
            if (this.timeoutTimer != null) {
                this.timeoutTimer.cancel();
            }
            // Each run arms a new Timer because a cancelled Timer cannot schedule again; the
            // timeout fires after 25000 ms.
            this.timeoutTimer = new Timer();
            this.timeoutTimer.schedule(new ConnectionTimeoutTask(this), 25000L);
        } catch (IOException e) {
            e.printStackTrace();
            Logger.warn("streamer-wifi", "socket IOException: " + e.getMessage());
            notifyUser(ConnectionResult.FAILURE, "");
        } catch (Exception e) {
            e.printStackTrace();
            Logger.warn("streamer-wifi", "socket Exception: " + e.getMessage());
            notifyUser(ConnectionResult.FAILURE, "");
        }
    }
}
