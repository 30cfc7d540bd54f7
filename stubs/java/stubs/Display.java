/*
 * Serves each client on its own thread and announces on another; off closes the server and its
 * clients, and unregisters only if the announcing thread has already created JmDNS. Pixels go out
 * low byte first.
 */
package stubs;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/**
 * Stands in for the multifunction display (MFD) on the phone's WiFi. Given a picture, a model and a serial,
 * it listens on a TCP port of 127.0.0.1, announces itself there by mDNS (JmDNS) as _rtsp._tcp.local. with
 * the TXT properties selvirex-mfd-rtsp-path, selvirex-mfd-model and selvirex-mfd-serial, and streams the
 * picture in RGB 565 at its own size, 25 timestamped frames a second, to a client that asks for that path.
 *
 * Wire format, over TCP:
 *   phone   -> display: "PLAY /PATH RTSP/1.0\r\n\r\n"
 *   display -> phone:   "RTSP/1.0 200 OK WIDTH HEIGHT\r\n", or "RTSP/1.0 404 Not Found\r\n" and close
 *   then every frame:   an 8-byte big-endian timestamp in ms, then WIDTH*HEIGHT*2 bytes of RGB 565 pixels
 */
public final class Display {
    public static final String PATH = "screen";
    public final BufferedImage picture;
    private final byte[] pixels;
    private final ServerSocket server;
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private JmDNS jmDns;

    /** Switches the display on; announcing by mDNS goes on in the background (JmDNS takes seconds). */
    public Display(File pictureFile, String model, String serial) throws IOException {
        picture = ImageIO.read(pictureFile);
        pixels = new byte[picture.getWidth() * picture.getHeight() * 2];
        for (int i = 0; i < pixels.length / 2; i++) {
            int rgb = picture.getRGB(i % picture.getWidth(), i / picture.getWidth());
            int pixel = (rgb >> 8 & 0xF800) | (rgb >> 5 & 0x07E0) | (rgb >> 3 & 0x001F);
            pixels[2 * i] = (byte) pixel;
            pixels[2 * i + 1] = (byte) (pixel >> 8);
        }
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(this::serve, "display-server").start();
        Map<String, String> txt = new HashMap<>();
        txt.put("selvirex-mfd-rtsp-path", PATH);
        txt.put("selvirex-mfd-model", model);
        txt.put("selvirex-mfd-serial", serial);
        ServiceInfo info = ServiceInfo.create("_rtsp._tcp.local.", "MFD " + serial, server.getLocalPort(), 0, 0, txt);
        new Thread(() -> {
            synchronized (this) {
                try {
                    jmDns = JmDNS.create(InetAddress.getLoopbackAddress(), "mfd-" + serial);
                    jmDns.registerService(info);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, "display-announce").start();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Switches the display off: the stream stops, the display says goodbye by mDNS, and JmDNS closes in the background. */
    public synchronized void off() throws IOException {
        server.close();
        for (Socket client : clients) {
            client.close();
        }
        if (jmDns != null) {
            jmDns.unregisterAllServices();
            new Thread(() -> {
                try {
                    jmDns.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }, "display-off").start();
        }
    }

    private void serve() {
        try {
            while (true) {
                Socket client = server.accept();
                clients.add(client);
                new Thread(() -> stream(client), "display-stream").start();
            }
        } catch (IOException closed) {
            // switched off
        }
    }

    private void stream(Socket client) {
        try (Socket socket = client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "US-ASCII"));
            String request = in.readLine();
            for (String line = request; line != null && !line.isEmpty(); line = in.readLine()) {
                // the request ends with an empty line
            }
            OutputStream out = socket.getOutputStream();
            if (!("PLAY /" + PATH + " RTSP/1.0").equals(request)) {
                out.write("RTSP/1.0 404 Not Found\r\n".getBytes("US-ASCII"));
                return;
            }
            out.write(("RTSP/1.0 200 OK " + picture.getWidth() + " " + picture.getHeight() + "\r\n").getBytes("US-ASCII"));
            DataOutputStream frames = new DataOutputStream(out);
            while (true) {
                frames.writeLong(System.currentTimeMillis());
                frames.write(pixels);
                frames.flush();
                Thread.sleep(40);
            }
        } catch (IOException | InterruptedException ended) {
            // the phone went away, or the display was switched off
        } finally {
            clients.remove(client);
        }
    }
}
