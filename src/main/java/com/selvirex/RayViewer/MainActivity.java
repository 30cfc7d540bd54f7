/*
 * Runs a Wi-Fi stream viewer as a state machine. StreamState changes and Wi-Fi discovery results
 * arrive in update(Observable, Object), which posts a task to the UI thread, and that task calls
 * update(Observable) to act on the new AppState. DISCOVERY searches for a device and its address,
 * CONNECTING starts the native streamer on its own thread, and STREAMING shows the StreamView.
 * Error and ended states show dialogs whose retry button leads back to CONNECTING or DISCOVERY.
 * onResume takes the wake and Wi-Fi locks and restarts the flow, and onPause records PAUSED and
 * tears everything down.
 */
package com.selvirex.RayViewer;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.Window;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;

public class MainActivity extends Activity implements Observer
{

	// Initialization
	// Native libraries are loaded once from the static initializer
	static {
		// Use the NEON builds of the native libraries when the CPU supports them
		boolean useNeon = isNeonSupported();
        // Both libraries follow the same choice, so a NEON streamer is never paired with a plain
        // ffmpeg build.
        System.loadLibrary(useNeon ? "ffmpeg_neon" : "ffmpeg");
        System.loadLibrary(useNeon ? "streamerr_neon" : "streamerr");
    }

	public native int startPlaying(String address, Bitmap bitmap, boolean truncateScreen);
	public native void freeMemory(int level);
	public native void teardownStream();
	public native boolean isStreamNotActive();
	/**
	 * Returns true whenever Wi-Fi is not fully associated. Only once it is associated must the
	 * access point address start with the fixed prefix, compared in lower case, and a null address
	 * then fails.
	 */
	private boolean matchesMACAddress(final String address) {
		String macPrefix = "00:11:c7";
		return (!this.wifiManager.getConnectionInfo().getSupplicantState().equals(SupplicantState.COMPLETED) 
				|| (address != null && address.toLowerCase().startsWith(macPrefix)));
	}

	/**
	 * Current stream size. FrameBuffer sizes its bitmaps from these values and sizes its shared
	 * buffer once, when that class loads, at 2 bytes per RGB_565 pixel; 800x480 gives 768000
	 * bytes.
	 */
	public static int width = 800;
	public static int height = 480;
	
	
	private static float canvasScale = 1.0f;
	private static float initialCanvasScale = 1.0f;
	
	private Bitmap  bitmap;
	private int  rediscoveryCount = 0;
	boolean  streaming;
	boolean  exitRequested;
	String  streamAddress;
	
	/**
	 * Shared by the retry and alert dialogs.
	 */
	private DialogInterface.OnClickListener  retryListener = new RetryClickListener(this);
	private android.net.wifi.WifiManager.MulticastLock multicastLock;
	private String  deviceName;
	private AppState pendingState = AppState.APP_START;
	/**
	 * The state last acted on by update. It suppresses repeated ended dialogs and blocks all
	 * changes once READY_TO_EXIT is reached.
	 */
	private AppState  currentState = AppState.APP_START;
	
	// notification system:
	// StreamState and WiFiDeviceConnection notify MainActivity as their observer,
	// which posts stateUpdater or wifiUpdater as a Runnable back to its own event loop.
	// These runnables then call update(Observable) which acts on the change.

	private Handler stateHandler = new Handler();
	
	private StreamView streamView;
	WiFiDeviceConnection wifiConnection;
	/**
	 * Created once and re-posted on each notification; each posted run reads the state as it is
	 * when it runs.
	 */
	private Runnable stateUpdater = new StateUpdateTask(this);
	private Runnable wifiUpdater = new WifiUpdateTask(this);
	private Thread streamerThread;
	private Timer threadSuspender;
	private WifiManager wifiManager;
	
	private PowerManager powerManager;
	private PowerManager.WakeLock wakeLock;
	private StreamState state;
	
	/**
	 * Stores the stream size, makes a matching RGB_565 bitmap and gives it to the view, which must
	 * already exist. It also makes the stream size the DisplayUtils reference for text scaling,
	 * then starts rendering.
	 */
	private synchronized Bitmap createBitmap(int srcWidth, int srcHeight){

		MainActivity.width = srcWidth;
		MainActivity.height = srcHeight;
		Logger.debug("streamer-android", "[getBitmap] create bitmap 2 " + srcWidth + " " + srcHeight);
		this.bitmap = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.RGB_565);
		this.streamView.setBitmap(bitmap);
		
		DisplayUtils.referenceHeight = MainActivity.height;
		DisplayUtils.referenceWidth = MainActivity.width;

		this.streamView.startRendering();

		return bitmap;
	}

	/**
	 * The recycle and the null assignment run under the bitmap's monitor, so code synchronized on
	 * the same bitmap cannot run between them.
	 */
	final void dismissBitmap(){
		Logger.debug("streamer-android", "[dismissBitmap] bitmap");
		if (this.bitmap != null){
			synchronized (bitmap) {
				bitmap.recycle();
				bitmap = null;
			}
		}
	}
	
	/**
	 * Stops discovery, the native stream, the locks, the suspend timer and rendering, in that
	 * order. The view reference is cleared, so startStreaming builds a new view later.
	 */
	private void dismissResources(){

		Logger.info("streamer-android", "Dismissing resources ...");
		
		if (this.wifiConnection != null){ 
			Logger.debug("streamer-android", "[dismissResources] wifiConnection");
			this.wifiConnection.terminate();
			this.wifiConnection = null;
		}
		
		Logger.debug("streamer-android", "[dismissResources] teardownStream");

		this.teardownStream();

		Logger.debug("streamer-android", "[dismissResources] streamerThread");
		this.stopStreaming();

		Logger.debug("streamer-android", "[dismissResources] release locks");
		releaseLocks();
		this.streaming = false;

		if (this.threadSuspender != null) {
			Logger.debug("streamer-android", "[dismissResources] threadSuspender");
			this.stopThreadSuspender();
		}

		if (this.streamView != null){
			Logger.debug("streamer-android", "[dismissResources] streamView");
			this.streamView.stopRendering();
			this.streamView = null;
		}

		Logger.debug("streamer-android", "[dismissResources] done.");
	}

	/**
	 * Falls back to a 1x1 placeholder when no bitmap exists, so StreamView never receives null.
	 */
	private synchronized Bitmap getBitmap() {
		
		if (this.bitmap == null){
			Logger.debug("streamer-android", "[getBitmap] create bitmap");
			this.bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
		}
		
		return this.bitmap;
	}

	public static float getCanvasScale() {
		return canvasScale;
	}

	public static float getInitialCanvasScale() {
		return initialCanvasScale;
	}

	public int getHeight(){
		return height;
	}
	
	public int getWidth(){
		return width;
	}

	// This method gets a screen wake lock and a WiFi lock
	private void getLocks(){
		//**** LOCK DEVICE
		this.powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Keeps the screen on and bright, and wakes it if it is off; releaseLocks gives the lock
		// back.
		this.wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
				PowerManager.ACQUIRE_CAUSES_WAKEUP, "My Tag");
		this.wakeLock.acquire();
		//**** LOCK WIFI
		getWiFiLock();
	}

	/**
	 * Created lazily and synchronized, so concurrent first calls share one instance; after
	 * onDestroy clears it, the next call makes a fresh one.
	 */
	final synchronized StreamState getState() {
		if (this.state == null) {
			this.state = new StreamState(this);
		}
		return this.state;
	}

	private CharSequence getStringResource(int id){
		return getResources().getText(id);
	}

	/**
	 * Fills one format placeholder in the resource text, such as a device name or an SSID.
	 */
	private String getText(int id, String replacement){
		String text = getResources().getText(id).toString();
		return String.format(text, replacement);
	}
	
	
	// This method gets a WiFi LOCK
	private void getWiFiLock(){
		//**** LOCK WIFI
		if (this.wifiManager == null) {
			this.wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		}
		// Created once and reference counted, so each call adds a count; getLocks and
		// startWiFiConnection both call this, which is why releaseLocks loops.
		if (this.multicastLock == null) {
			this.multicastLock = wifiManager.createMulticastLock("mylockthereturn");
			this.multicastLock.setReferenceCounted(true);
		}
		this.multicastLock.acquire();
	}

    /**
     * Looks in /proc/cpuinfo for a Features line naming neon. A read failure or no such line gives
     * false, and the plain builds are loaded.
     */
    private static boolean isNeonSupported() {
        BufferedReader bufferedReader = null;
        boolean neonSupported = false;
        try {
            bufferedReader = new BufferedReader(new FileReader("/proc/cpuinfo"), 8192);
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                if (line.startsWith("Features") && line.contains("neon")) {
                    neonSupported = true;
                    break;
                }
            }
        }
        catch (final FileNotFoundException e) {
            // ignore exception
        }
        catch (final IOException e) {
            // ignore exception
        }
        finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                }
                catch (final IOException e) {
                    // ignore exception
                }
            }
        }
        return neonSupported;
    }

	private void releaseLocks(){
		// Each lock is released only while held, so a call with nothing acquired does nothing.
		if (wakeLock != null && wakeLock.isHeld())
			wakeLock.release();
		// The multicast lock is reference counted: release every acquire.
		while (multicastLock != null && multicastLock.isHeld())
			multicastLock.release();
	}

	public static void setCanvasScale(float pCanvasScale) {
		canvasScale = pCanvasScale;
	}

	public static void setInitialCanvasScale(float pCanvasScale) {
		initialCanvasScale = pCanvasScale;
	}

	private void showWifiErrorDialog(DialogInterface.OnClickListener retryListener){
		WifiInfo wifiInfo = this.wifiManager.getConnectionInfo();
		// The network name appears only when Wi-Fi is on and associated; otherwise the null
		// message makes the dialog show just its fixed line.
		CharSequence message =  wifiInfo.getSupplicantState().equals(SupplicantState.COMPLETED)&&this.wifiManager.isWifiEnabled() ? getText(R.string.wrong_wifi_message, wifiInfo.getSSID()) : null;
		DialogHelper.showRetryDialog(this, message, retryListener);
	}

	// **** called on 'Resume'
	private void start() {
		
		// APP_START and DISCOVERY restart discovery, while CONNECTING, STREAMING, STREAMING_ENDED
		// and PAUSED reconnect. Any other state, such as an error or READY_TO_EXIT, is left
		// unchanged.
		AppState stateId = getState().getState();
		Logger.debug("streamer-android", "[onResume] stateId = " + stateId + ", streamAdress = " + this.streamAddress);
		
		if (stateId == AppState.APP_START || stateId == AppState.DISCOVERY) { 
			getState().setState(AppState.DISCOVERY);
		}
		else if (stateId != AppState.CONNECTING && stateId != AppState.STREAMING && stateId != AppState.STREAMING_ENDED && stateId != AppState.PAUSED) {
		}
		else {
			// Resume to connect
			Logger.info("streamer-android", "Resuming paused application ...");
			getState().setState(AppState.CONNECTING);
		}
	}

	private void startConnecting(){
		Logger.debug("streamer-android", "[startConnecting]");
		// With no address there is nothing to connect to, so discovery runs again and the progress
		// dialog and thread start are skipped.
		if (this.streamAddress == null || this.streamAddress.length() <= 0){
			Logger.warn("streamer-android", "StreamAdress is incorrect - try to fetch it once again.");
			getState().setState(AppState.DISCOVERY);
			return;
		}

		DialogHelper.showProgressDialog(this, "Connecting to: " + deviceName);
		
		// A streamer thread still alive is reused, so the state goes straight to STREAMING and no
		// second thread is started.
		if (this.streamerThread != null && this.streamerThread.isAlive()) {
			Logger.debug("streamer-android", "[startConnecting] streamerThread is still alive");
			getState().setState(AppState.STREAMING);
		}
		else {
			Logger.debug("streamer-android", "[startConnecting] new streamerThread");

			// the native streaming runs on its own high priority thread
			this.streamerThread = new Thread(new StreamingRunnable(this), "Cpp Thread");
			this.streamerThread.setPriority(Thread.MAX_PRIORITY);

			this.streamerThread.start();
			// Arms the suspend timer as the thread starts; the error callbacks and
			// dismissResources cancel it.
			this.startThreadSuspender();
		}
	}

	/**
	 * Reuses an existing view with the current bitmap. A bitmap the view rejects moves the app to
	 * READY_TO_EXIT, whose update finishes the activity.
	 */
	private void startStreaming() {
		Logger.debug("streamer-android", "[startStreaming]");
		try {
			streaming = true;
			if (streamView == null) {
				streamView = new StreamView(this, getBitmap());
			} 
			else {
				streamView.setBitmap(getBitmap());
			}
			setContentView(streamView);
		} 
		catch (IllegalArgumentException error) {
			Log.e("streamer-android", "Error in application. Terminate because of : "+error.getMessage());
			getState().setState(AppState.READY_TO_EXIT);
		}
	}
	
	private void startThreadSuspender(){
		Logger.debug("streamer-android", "[startThreadSuspender]");
		this.threadSuspender = new Timer();
		// A new Timer thread runs SuspendStreamTask once, 20000 ms after scheduling.
		this.threadSuspender.schedule(new SuspendStreamTask(this), 20000);
	}
	
	private void startWiFiConnection(){
		Logger.debug("streamer-android", "[startWiFiConnection]");
		getWiFiLock();	
		// The first call creates the connection with this activity as observer; later calls reuse
		// it through tryConnecting.
		if (this.wifiConnection == null){
			this.wifiConnection = new WiFiDeviceConnection(this, this);
			// **** 'this' is the observer - it over-rides Observer.update(..)
		} else {
			this.wifiConnection.tryConnecting(this);
		}	
	}

	final void stopStreaming(){
		Logger.debug("streamer-android", "[stopStreaming]");
		this.teardownStream();
		this.streaming = false;
	}

	final void stopThreadSuspender(){
		if (this.threadSuspender != null){
			this.threadSuspender.cancel();
			this.threadSuspender.purge();
			this.threadSuspender = null;
		}
	}
	
	private void stopWiFiConnection(){
		Logger.debug("streamer-android", "[stopWiFiConnection]");
		if (this.wifiConnection != null){
			this.wifiConnection.terminate();
			this.wifiConnection = null;
		}
		if (multicastLock.isHeld())	
			this.multicastLock.release();

		freeMemory(1);
	}

	final void update(Observable observable) {
		// can either be the StreamState or the WiFiDeviceConnection
		if (observable instanceof StreamState){
			AppState newState = ((StreamState) observable).getState();
			
			Logger.debug("streamer-android", "[update] newState = " + newState);
			
			// A repeated state is only logged here, and the branches below still run for it.
			if (this.currentState == newState){
				Logger.debug("streamer-android", "[update] currentState == \'" + this.currentState + "\' == newState.");
			}
			
			// Once READY_TO_EXIT has been acted on, every later change is ignored and currentState
			// stays there.
			if (this.currentState == AppState.READY_TO_EXIT){
				Logger.warn("streamer-android", "[update] application is currently terminating itself "
						+ "(current state: "+this.currentState+")");
			} else {
				Logger.debug("streamer-android", "[update] State changing from \'" + this.currentState + "\' to \'" + newState + "\'.");
				if (newState == AppState.DISCOVERY){
					DialogHelper.hideAlertDialogs();
					DialogHelper.showProgressDialog(this, getResources().getText(R.string.searching));
					startWiFiConnection();
				} 
				else if (newState == AppState.CONNECTING){
					// Discovery stops before connecting, so its search ends and its multicast lock
					// is released first.
					stopWiFiConnection();
					DialogHelper.hideProgressDialog();
					startConnecting();
				} 
				else if (newState == AppState.STREAMING){
					DialogHelper.hideProgressDialog();
					DialogHelper.hideAlertDialogs();
					startStreaming();
				} 
				else if (newState == AppState.STREAMING_ENDED){
					// The alert is shown only on entering STREAMING_ENDED, not again while ended
					// states repeat.
					if (this.currentState != AppState.STREAMING_ENDED){
						Logger.debug("streamer-android", "[update] show streaming ended error message");
						DialogHelper.hideProgressDialog();
						DialogHelper.hideAlertDialogs();
						DialogHelper.showAlertDialog(this, getText(R.string.cannot_stream, deviceName), this.retryListener);
					}
				}
				else if (newState == AppState.DISC_ERROR || 
						newState == AppState.CONNECTION_ERROR) {
					// Discovery and connection errors both stop search and streaming, then offer a
					// retry through the Wi-Fi error dialog.
					stopWiFiConnection();
					stopStreaming();
					DialogHelper.hideProgressDialog();
					showWifiErrorDialog(retryListener);						
				}
				else if (newState == AppState.READY_TO_EXIT) {
					// The state already reads READY_TO_EXIT here, so onBackPressed takes its
					// finish branch.
					onBackPressed();
				} else {
					Logger.warn("streamer-android", "[update] Unknown state! : " + newState);
				}
				
				Logger.debug("streamer-android", "[update] State changed to \'" + newState + "\'.");
				// Set only after the branch runs, so the ended check above compares against the
				// previous state.
				this.currentState = newState;
			}
		} else if (observable instanceof WiFiDeviceConnection){
			WiFiDeviceConnection wifiConnection = (WiFiDeviceConnection) observable;
			ConnectionResult connectionResult = wifiConnection.getStatus();
			Logger.debug("streamer-android", "[update] connectionResult = " + connectionResult);
			if (connectionResult == ConnectionResult.SUCCESS) {
				// On success the connection's status message becomes the stream address, and its
				// description becomes the name shown in dialogs.
				this.streamAddress = wifiConnection.getStatusMessage();
				this.deviceName = wifiConnection.getDescription();
				getState().setState(AppState.CONNECTING);
			}
			else{
				Logger.debug("streamer-android", "[update] device not found");
				getState().setState(AppState.DISC_ERROR);
			}
		}
	}

	/**
	 * Stops the native stream and the suspend timer, then moves to STREAMING_ENDED, which shows
	 * the retry alert.
	 */
	public void MFDConnectionErrorState() {
		Logger.debug("streamer-android", "[MFDConnectionErrorState] NDK");
		// Change the application state to streaming ended state
		teardownStream();
		streaming    = false;
		stopThreadSuspender();
		getState().setState(AppState.STREAMING_ENDED);
	}

	public void frameReady(long timestamp, int frameIndex){
		// Frames that arrive after dismissResources has cleared the view are dropped.
		if (this.streamView != null){
			this.streamView.onFrameReady(timestamp, frameIndex);
		}
	}
		
	/**
	 * Returns false when not streaming. While streaming it asks the native side whether the stream
	 * is still active. On the first inactive answer it clears the flag and tears the stream down,
	 * so later calls return false without asking again.
	 */
	public boolean keepDrawing() {
		boolean returnCode = false;
		
		if (streaming) {
			returnCode = !isStreamNotActive() && streaming;
			if (!returnCode) {
				Logger.debug("streamer-android", "[keepDrawing] teardownStream");
				streaming = false;
				teardownStream();
			}
		}
		return returnCode;
	}

	/**
	 * The first press outside READY_TO_EXIT sets exitRequested. Outside STREAMING it moves to
	 * READY_TO_EXIT, whose update calls back here to finish. During STREAMING it only tears the
	 * stream down. A press in READY_TO_EXIT finishes the activity.
	 */
	@Override public void onBackPressed() {

		AppState state = getState().getState();
		
		if (state != AppState.READY_TO_EXIT) {
			exitRequested = true;
			if (state != AppState.STREAMING){
				getState().setState(AppState.READY_TO_EXIT);
			} else {
				teardownStream();
			}
			Logger.debug("streamer-android", "[onBackPressed] not ready to exit");
		}
		else {
			Logger.debug("streamer-android", "[onBackPressed] ready to exit");
			finish();
			super.onBackPressed();
		}
	}

	@Override public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
		// requestWindowFeature must run before setContentView, or the window throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.welcomescreen);
		// DialogHelper gets the activity before any dialog can be cancelled, and logging is
		// configured before the native listener is registered.
		DialogHelper.setActivity(this);
		Logger.configure(this);
		registerListener();
	}

	@Override protected void onDestroy(){
		Logger.debug("streamer-android", "onDestroy");
		if (this.state != null){
			Logger.debug("streamer-android", "[dismissResources] state");
			// Drops all observers, so later state changes no longer post tasks to this activity.
			this.state.deleteObservers();
			this.state = null;
		}
		this.streamView = null;
		DialogHelper.dismissDialogs();
		this.dismissBitmap();
		Logger.info("streamer-android", "Clean up finished.");
		super.onDestroy();
	}

	@Override protected void onPause(){
		Logger.debug("streamer-android", "[onPause]");
		// During discovery or a discovery error the state is kept. Any other state becomes PAUSED,
		// which start turns back into CONNECTING on resume.
		if (getState().getState() == AppState.DISCOVERY || getState().getState() == AppState.DISC_ERROR){
			// do nothing whilst searching
		} else {
			getState().setState(AppState.PAUSED, false);
		}
		// the UI bit needs to pause the streaming state
		this.dismissResources();
		super.onPause();
	}

	public native int registerListener();

	@Override protected void onResume(){
		Logger.debug("streamer-android", "[onResume]");
		// Locks come first because getLocks also sets wifiManager, which the BSSID read and
		// matchesMACAddress need.
		this.getLocks();

		String bssid = this.wifiManager.getConnectionInfo().getBSSID();
		Logger.debug("streamer-android, Wifi found with following address: " + bssid);
		if (matchesMACAddress(bssid)) {
			start();
		} else {
			showWifiErrorDialog(retryListener);
		}
		super.onResume();
	}
	
	@Override protected void onStop()
	{
		Logger.debug("streamer-android", "[onStop]");
		super.onStop(); 
	}

	/**
	 * Only posts a task, so the state handling runs on the thread that built stateHandler, which
	 * is the thread that constructed this activity.
	 */
	@Override public void update(Observable observable, Object arg) {
		if (observable instanceof StreamState) {
			stateHandler.post(stateUpdater);
		}
		else if (observable instanceof WiFiDeviceConnection) {
			stateHandler.post(wifiUpdater);
		}
	}

	/**
	 * Works like MFDConnectionErrorState but counts failures. From the second failure in a row the
	 * address is dropped, so the next retry runs discovery instead of reconnecting.
	 */
	public void setConnectingErrorState() {		
		Logger.debug("streamer-android", "[setConnectingErrorState] NDK");
		teardownStream();
		streaming = false;
				
		stopThreadSuspender();
		getState().setState(AppState.STREAMING_ENDED);
		rediscoveryCount++;
		if (rediscoveryCount >= 2) {
			Logger.debug("streamer-android", "  REDISCOVERY_POINT reached");
			streamAddress = null;     
		} 
	}
	
	public void setConnectionState() {
		Logger.debug("streamer-android", "[setConnectionState] NDK");
	}
	
	public void setReadyToExitState() {
		Logger.debug("streamer-android", "[setReadyToExitState] NDK");
		getState().setState(AppState.READY_TO_EXIT);
	}
	
	public void setStreamingState() {
		Logger.debug("streamer-android", "[setStreamingState] NDK");
		getState().setStateIfNot(AppState.STREAMING, AppState.PAUSED);
		// Resetting the count after each successful stream restarts the two-failure limit.
		rediscoveryCount = 0;		
	}

}
