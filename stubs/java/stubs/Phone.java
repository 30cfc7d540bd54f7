/*
 * Supplies the helpers the tests share: joinWifi sets the connection info the app reads, and idle
 * advances the main looper 10 ms for each 10 ms of wall time, so the app's timers fire as they
 * would on a device; start runs the app once for a look by hand.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.ViewGroup;

import com.selvirex.RayViewer.MainActivity;
import com.selvirex.RayViewer.StreamView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Stands in for the phone: Robolectric hosts the app. The phone joins the display's WiFi (BSSID 00:11:c7:…,
 * IP 127.0.0.1, so JmDNS listens on this machine), opens MainActivity through its lifecycle, switches on the
 * display stand-in with a picture (-Dpicture, else stubs/sample.png) and idles the main looper, printing the
 * app's log, until the stream shows or -Dseconds (60) are up. Then it writes what the phone's screen shows
 * to target/phone-screen.png and presses back. The README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        joinWifi("MFD-WiFi", "00:11:c7:5a:01:02");
        ActivityController<MainActivity> phone = Robolectric.buildActivity(MainActivity.class).setup();
        Display display = new Display(new File(System.getProperty("picture", "stubs/sample.png")), "RayMFD", "0001");
        long end = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 60);
        int shown = -1;
        while (System.currentTimeMillis() < end && (shown < 0 || PhoneScreen.posted < shown + 25)) {
            idle(100);
            if (shown < 0 && ((ViewGroup) phone.get().findViewById(android.R.id.content)).getChildAt(0) instanceof StreamView) {
                shown = PhoneScreen.posted;
            }
        }
        if (PhoneScreen.screen != null) {
            File png = new File("target/phone-screen.png");
            try (OutputStream out = new FileOutputStream(png)) {
                PhoneScreen.screen.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("What the phone's screen shows: " + png.getAbsolutePath());
        } else {
            System.out.println("The phone's screen showed no stream.");
        }
        phone.get().onBackPressed();
        for (int i = 0; i < 50 && !phone.get().isFinishing(); i++) {
            idle(100);
        }
        display.off();
    }

    /** Joins the phone to a WiFi network whose access point has the given BSSID; its IP is 127.0.0.1. */
    public static void joinWifi(String ssid, String bssid) throws Exception {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** Runs the main looper for the given time, as the phone's own clock goes. */
    public static void idle(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }
}
