package com.selvirex.RayViewer;

import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;

// Listener for the mDNS service events.
final class MdnsServiceListener implements ServiceListener {
    final WiFiDeviceConnection connection;

    MdnsServiceListener(WiFiDeviceConnection connection) {
        this.connection = connection;
    }

    // Reads the RTSP path, model and serial from the service details and reports the stream address.
    public final void serviceResolved(ServiceEvent event) {
        Logger.debug("streamer-wifi", "[run-ServiceListener] " + event.getInfo().getInetAddress().toString());
        String info = event.getInfo().toString();
        // Each field starts after the last occurrence of its key, whose length is the added number
        // (24, 20, 21), and runs up to the next newline.
        String rtspPath = info.substring(info.lastIndexOf("selvirex-mfd-rtsp-path: ") + 24);
        rtspPath = rtspPath.substring(0, rtspPath.indexOf("\n"));
        this.connection.model = info.substring(info.lastIndexOf("selvirex-mfd-model: ") + 20);
        this.connection.model = this.connection.model.substring(0, this.connection.model.indexOf("\n"));
        this.connection.serial = info.substring(info.lastIndexOf("selvirex-mfd-serial: ") + 21);
        this.connection.serial = this.connection.serial.substring(0, this.connection.serial.indexOf("\n"));
        // The success message carries the stream address built from getInetAddress(), getPort() and the RTSP path.
        this.connection.notifyUser(ConnectionResult.SUCCESS, "rtsp:/" + event.getInfo().getInetAddress() + ":" + event.getInfo().getPort() + "/" + rtspPath);
    }

    // Called on the removal of a known service.
    public final void serviceRemoved(ServiceEvent event) {
        // A removal is also reported as SUCCESS, but its message is not a stream address.
        this.connection.notifyUser(ConnectionResult.SUCCESS, "Service removed: " + event.getName());
    }

    // Requests the details of the service by its type and name.
    public final void serviceAdded(ServiceEvent event)
    {
        // Holds the connection lock, because the closer thread clears jmDns under it.
        synchronized (this.connection.lock)
        {
            this.connection.jmDns.requestServiceInfo(event.getType(), event.getName());
        }
    }
}
