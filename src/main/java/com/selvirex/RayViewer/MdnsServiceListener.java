package com.selvirex.RayViewer;

// Listener for the mDNS service events.
final class MdnsServiceListener implements a.a.i {
    final WiFiDeviceConnection connection;

    MdnsServiceListener(WiFiDeviceConnection connection) {
        this.connection = connection;
    }

    // Reads the RTSP path, model and serial from the service details and reports the stream address.
    public final void a(a.a.f event) {
        Logger.debug("streamer-wifi", "[run-ServiceListener] " + event.d().f().toString());
        String info = event.d().toString();
        // Each field starts after the last occurrence of its key, whose length is the added number
        // (25, 21, 22), and runs up to the next newline.
        String rtspPath = info.substring(event.d().toString().lastIndexOf("selvirex-mfd-rtsp-path: ") + 25);
        rtspPath = rtspPath.substring(0, rtspPath.indexOf("\n"));
        this.connection.model = info.substring(event.d().toString().lastIndexOf("selvirex-mfd-model: ") + 21);
        this.connection.model = this.connection.model.substring(0, this.connection.model.indexOf("\n"));
        this.connection.serial = info.substring(event.d().toString().lastIndexOf("selvirex-mfd-serial: ") + 22);
        this.connection.serial = this.connection.serial.substring(0, this.connection.serial.indexOf("\n"));
        // The success message carries the stream address built from f(), i() and the RTSP path.
        this.connection.notifyUser(ConnectionResult.SUCCESS, "rtsp:/" + event.d().f() + ":" + event.d().i() + "/" + rtspPath);
    }

    // Called on the removal of a known service.
    public final void b(a.a.f event) {
        // A removal is also reported as SUCCESS, but its message is not a stream address.
        this.connection.notifyUser(ConnectionResult.SUCCESS, "Service removed: " + event.c());
    }

    // Requests the details of the service by its type and name.
    public final void c(a.a.f event)
    {
        // Holds the connection lock, because the closer thread clears jmDns under it.
        synchronized (this.connection.lock)
        {
            this.connection.jmDns.a(event.b(), event.c());
        }
    }
}
