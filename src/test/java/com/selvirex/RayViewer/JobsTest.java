/*
 * Drives MainActivity end to end under Robolectric against the stub Display served on the loopback
 * address. Each test joins a fake WiFi, builds the activity through setup, and may switch the
 * display on, then steps the main looper with waitFor until the app reaches a state, dialog or
 * view. Helpers read the showing dialog and the content view, and build touch gestures that are
 * fed straight to StreamView. The fields controller, activity and display belong to one test: open
 * and displayOn set them, and close switches the display off, destroys the activity if it is still
 * alive and waits for threads named "Cpp Thread", so the next test starts without them.
 */
package com.selvirex.RayViewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWifiManager;

import stubs.Display;
import stubs.Phone;
import stubs.PhoneScreen;

/** The app's jobs, run as a user would: the phone opens it, the display comes on, the user taps. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * The BSSID the app accepts as the display's access point; tests that join with
     * 00:22:33:44:55:66 instead get the wrong-WiFi alert.
     */
    private static final String DISPLAY_WIFI = "00:11:c7:5a:01:02";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Display display;

    /**
     * WiFi is joined before setup because the WiFi check already runs during the create, start and
     * resume calls: the wrong-WiFi alert is showing as soon as setup returns.
     */
    private void open(String bssid) throws Exception {
        Phone.joinWifi("MFD-WiFi", bssid);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private void displayOn() throws Exception {
        // The picture path is relative to the working directory, so the tests must run from the
        // project root.
        display = new Display(new File("stubs/sample.png"), "RayMFD", "0001");
    }

    private void stream() throws Exception {
        open(DISPLAY_WIFI);
        displayOn();
        // Waits up to 30 s for StreamView to become the content view, then up to 10 s for more
        // than five further posts, so frames are really being drawn; if posted is 12 when the view
        // appears, it waits until posted reaches 18.
        waitFor(() -> content() instanceof StreamView, 30);
        int drawn = PhoneScreen.posted;
        waitFor(() -> PhoneScreen.posted > drawn + 5, 10);
    }

    private void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        // Polls on wall-clock time and idles the main looper 20 ms between checks, so background
        // threads and posted messages both make progress.
        long end = System.currentTimeMillis() + 1000L * seconds;
        while (!condition.getAsBoolean()) {
            // The deadline is checked only after the condition fails, so a condition that is
            // already true returns at once without idling, and the failure message names the
            // AppState that was reached.
            assertTrue("timed out in state " + state(), System.currentTimeMillis() < end);
            Phone.idle(20);
        }
    }

    private AppState state() {
        // Needs open to have run, since activity is null until then.
        return activity.getState().getState();
    }

    private View content() {
        // The first child of android.R.id.content is the view the activity set as its content; the
        // tests tell the welcome screen from StreamView by its class.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The dialog of that kind that shows now, or null. */
    private <T extends Dialog> T showing(Class<T> kind) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // getShownDialogs keeps dismissed dialogs too, hence isShowing; the class must match
            // exactly, so asking for AlertDialog never returns a ProgressDialog, which is a
            // subclass of it.
            if (dialog.getClass() == kind && dialog.isShowing()) {
                return kind.cast(dialog);
            }
        }
        return null;
    }

    /** The message of the showing progress dialog, or of the last one shown. */
    private String progressMessage() {
        // The reduce keeps the last ProgressDialog in the order shown; get throws
        // NoSuchElementException if none was ever shown.
        Dialog dialog = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).reduce((a, b) -> b).get();
        return shadowOf((ProgressDialog) dialog).getMessage().toString();
    }

    private void tapOk() throws InterruptedException {
        // Throws NullPointerException if no AlertDialog is showing; the 50 ms idle lets the work
        // that the click posts run before the caller checks the state.
        showing(AlertDialog.class).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle(50);
    }

    @After
    public void close() throws Exception {
        if (display != null) {
            display.off();
        }
        // The lifecycle calls are skipped when the activity is already destroyed.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("Cpp Thread")) {
                // Each such thread is waited for up to 5 s; one still running after that is left
                // behind.
                thread.join(5000);
            }
        }
    }

    @Test
    public void opensInLandscapeWithoutTitleOnWelcomeScreen() throws Exception {
        open(DISPLAY_WIFI);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertEquals(Color.BLACK, ((ColorDrawable) content().getBackground()).getColor());
        // The log line under the streamer-debug tag shows that logging was set up during startup.
        assertTrue(ShadowLog.getLogsForTag("streamer-debug").stream().anyMatch(log -> log.msg.startsWith("Configuring Logger")));
    }

    @Test
    public void wrongWifiOffersRetryThatSearches() throws Exception {
        open("00:22:33:44:55:66");
        AlertDialog retry = showing(AlertDialog.class);
        assertEquals(activity.getString(R.string.s_failed_title), shadowOf(retry).getTitle().toString());
        // The expected text is no_wifi_line2 plus wrong_wifi_message, with the SSID in double
        // quotes.
        assertEquals(activity.getString(R.string.no_wifi_line2) + " " + activity.getString(R.string.wrong_wifi_message, "\"MFD-WiFi\""),
                ((TextView) retry.findViewById(R.id.text_view)).getText().toString());
        // OK on this alert starts a new search rather than closing the app.
        tapOk();
        assertEquals(AppState.DISCOVERY, state());
        assertEquals(activity.getString(R.string.searching), progressMessage());
    }

    @Test
    public void discoversTheDisplayAndConnects() throws Exception {
        open(DISPLAY_WIFI);
        assertEquals(activity.getString(R.string.searching), progressMessage());
        displayOn();
        // Discovery goes through mDNS, which the stub announces in the background, so this can
        // take seconds.
        waitFor(() -> activity.streamAddress != null, 30);
        // The address is built from the loopback IP, the port the stub listens on and the path
        // from its TXT record.
        assertEquals("rtsp://127.0.0.1:" + display.port() + "/" + Display.PATH, activity.streamAddress);
        Phone.idle(50);
        // The model and serial in the progress message come from the display's TXT properties.
        assertEquals("Connecting to: RayMFD 0001", progressMessage());
    }

    @Test
    public void notFoundOffersRetryThatSearchesAgain() throws Exception {
        open(DISPLAY_WIFI);
        // With no display switched on, the search gives up by itself within 30 s and leaves the
        // app in DISC_ERROR.
        waitFor(() -> showing(AlertDialog.class) != null, 30);
        assertEquals(AppState.DISC_ERROR, state());
        tapOk();
        assertEquals(AppState.DISCOVERY, state());
        assertEquals(activity.getString(R.string.searching), progressMessage());
    }

    @Test
    public void streamsTheDisplayCentredOnTheScreen() throws Exception {
        stream();
        assertEquals(AppState.STREAMING, state());
        // The stand-in converts a frame in about a millisecond: a fast device, redrawn without frame sync.
        assertTrue(Benchmarking.isFastDevice());
        Bitmap screen = PhoneScreen.screen;
        // The picture is fitted inside the screen keeping its aspect ratio and centred; for a 400
        // by 200 picture on an 800 by 480 screen, scale is min(2, 2.4) = 2, the margins are 0 and
        // 40, and the point (100, 60) lands on (200, 160).
        float scale = Math.min((float) screen.getWidth() / display.picture.getWidth(), (float) screen.getHeight() / display.picture.getHeight());
        for (int[] at : new int[][] {{100, 60}, {300, 180}}) {
            int expected = display.picture.getRGB(at[0], at[1]);
            int shown = screen.getPixel((int) ((screen.getWidth() - scale * display.picture.getWidth()) / 2 + scale * at[0]),
                    (int) ((screen.getHeight() - scale * display.picture.getHeight()) / 2 + scale * at[1]));
            // Only the blue, green and red bytes are compared, each within 8, because RGB 565
            // keeps 5 bits of red and blue and 6 of green; alpha is not checked.
            for (int shift = 0; shift < 24; shift += 8) {
                assertEquals(expected >> shift & 0xFF, shown >> shift & 0xFF, 8);
            }
        }
    }

    /**
     * Builds one pointer per x, with ids 0 upwards and all at y = 160, and calls onTouchEvent
     * directly, bypassing dispatch; the shared down time makes the events one gesture.
     */
    private static void touch(View view, long down, int action, float... xs) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 160;
        }
        view.onTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /**
     * Two fingers centred on x = 235 move apart or together in ten equal steps; a span of 100 puts
     * them at 185 and 285.
     */
    private static void pinch(View view, float fromSpan, float toSpan) {
        long down = SystemClock.uptimeMillis();
        touch(view, down, MotionEvent.ACTION_DOWN, 235 - fromSpan / 2);
        // The index shifted into the action marks pointer 1 as the finger going down, and at the
        // end the one going up.
        touch(view, down, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 235 - fromSpan / 2, 235 + fromSpan / 2);
        for (int step = 1; step <= 10; step++) {
            float span = fromSpan + (toSpan - fromSpan) * step / 10;
            touch(view, down, MotionEvent.ACTION_MOVE, 235 - span / 2, 235 + span / 2);
        }
        touch(view, down, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 235 - toSpan / 2, 235 + toSpan / 2);
        touch(view, down, MotionEvent.ACTION_UP, 235 - toSpan / 2);
    }

    /**
     * One finger moves from fromX to toX in ten equal steps; a move from 400 to 50 pans towards
     * the right of the picture.
     */
    private static void drag(View view, float fromX, float toX) {
        long down = SystemClock.uptimeMillis();
        touch(view, down, MotionEvent.ACTION_DOWN, fromX);
        for (int step = 1; step <= 10; step++) {
            touch(view, down, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * step / 10);
        }
        touch(view, down, MotionEvent.ACTION_UP, toX);
    }

    @Test
    public void pinchZoomsUpToTwiceAndDragPansWithinThePicture() throws Exception {
        stream();
        StreamView view = (StreamView) content();
        Bitmap before = PhoneScreen.screen.copy(Bitmap.Config.ARGB_8888, false);
        // The span grows 4.6 times, but the zoom stops at 2.
        pinch(view, 100, 460);
        assertEquals(2.0f, view.getZoom(), 0);
        // Waits for the redrawn frame to differ from the copy taken before the pinch, so the zoom
        // has reached the screen.
        waitFor(() -> !PhoneScreen.screen.sameAs(before), 5);
        drag(view, 400, 50);
        int edge = view.getPanX();
        drag(view, 400, 50);
        // A second drag the same way leaves the pan where the first one stopped it, so the first
        // drag reached the edge of the zoomed picture.
        assertEquals(edge, view.getPanX());
        assertTrue(edge > view.getXOffset());
        drag(view, 50, 400);
        drag(view, 50, 400);
        // Dragging back twice stops at the other bound, which is the x offset rather than 0.
        assertEquals(view.getXOffset(), view.getPanX());
        // A span ratio of 180/460, about 0.39, stops at a zoom of 1.
        pinch(view, 460, 180);
        assertEquals(1.0f, view.getZoom(), 0);
        drag(view, 400, 50);
        // At a zoom of 1, dragging leaves both pans at 0.
        assertEquals(0, view.getPanX());
        assertEquals(0, view.getPanY());
    }

    @Test
    public void displayGoingAwayAlertsRetriesAndSearchesAfterTwoFailures() throws Exception {
        stream();
        List<AppState> states = new CopyOnWriteArrayList<>();
        // Records every state that follows, starting just before the display goes off.
        activity.getState().addObserver((state, arg) -> states.add(((StreamState) state).getState()));
        display.off();
        // Cleared so that close does not switch the display off a second time.
        display = null;
        waitFor(() -> showing(AlertDialog.class) != null, 10);
        assertEquals(activity.getString(R.string.cannot_stream, "RayMFD 0001"), shadowOf(showing(AlertDialog.class)).getMessage().toString());
        // Each of the first two OKs retries the connection, which fails again and shows a new
        // alert.
        for (int failure = 1; failure <= 2; failure++) {
            tapOk();
            waitFor(() -> showing(AlertDialog.class) != null, 10);
        }
        tapOk();
        // The third failure gives up on the address and goes back to searching.
        assertEquals(List.of(AppState.STREAMING_ENDED, AppState.CONNECTING, AppState.STREAMING_ENDED, AppState.CONNECTING,
                AppState.STREAMING_ENDED, AppState.DISCOVERY), states);
    }

    @Test
    public void noStreamTwentySecondsAfterConnectingSearchesAgain() throws Exception {
        open("00:22:33:44:55:66");
        // The socket takes connections into its backlog of one but never answers, so the app
        // connects and then receives no stream.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Set before OK, so the retry connects to this socket instead of searching.
            activity.streamAddress = "rtsp://127.0.0.1:" + silent.getLocalPort() + "/" + Display.PATH;
            tapOk();
            assertEquals(AppState.CONNECTING, state());
            // After the timeout the test's name gives as twenty seconds, the app searches again;
            // the 25 s wait leaves a margin.
            waitFor(() -> state() == AppState.DISCOVERY, 25);
            Phone.idle(50);
            assertEquals(activity.getString(R.string.searching), progressMessage());
        }
    }

    @Test
    public void cancellingTheSearchExits() throws Exception {
        open(DISPLAY_WIFI);
        // Cancelling the search dialog, as the back key would, finishes the activity.
        showing(ProgressDialog.class).cancel();
        Phone.idle(50);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backWhileStreamingTearsDownThenExits() throws Exception {
        stream();
        // The activity finishes only after the stream is torn down, which happens while the looper
        // runs.
        activity.onBackPressed();
        waitFor(activity::isFinishing, 5);
        assertTrue(activity.isStreamNotActive());
    }

    @Test
    public void pauseReleasesEverythingAndResumeReconnects() throws Exception {
        stream();
        controller.pause();
        assertTrue(activity.isStreamNotActive());
        assertEquals(null, activity.wifiConnection);
        // The latest wake lock is the one the app held while streaming.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertFalse(wakeLock.isHeld());
        Phone.idle(500);
        controller.resume();
        // Resume goes straight to CONNECTING with the address it already has, without searching
        // first.
        assertEquals(AppState.CONNECTING, state());
        waitFor(() -> content() instanceof StreamView && state() == AppState.STREAMING, 10);
    }

    @Test
    public void pauseWhileSearchingReleasesTheMulticastLockAndResumeSearchesAgain() throws Exception {
        open(DISPLAY_WIFI);
        ShadowWifiManager wifi = shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE));
        controller.pause();
        // During a search the app holds a WiFi lock; pause must leave none active.
        assertEquals(0, wifi.getActiveLockCount());
        controller.resume();
        assertEquals(AppState.DISCOVERY, state());
        assertTrue(wifi.getActiveLockCount() > 0);
    }
}
