/*
 * Passes the Wi-Fi connection to the activity's update, and skips it when the connection has
 * already been cleared.
 */
package com.selvirex.RayViewer;

final class WifiUpdateTask implements Runnable {
	final MainActivity activity;
	WifiUpdateTask(MainActivity activity){
		this.activity = activity;
	}
	@Override
	public final void run(){
		if (this.activity.wifiConnection != null){
			this.activity.update(this.activity.wifiConnection);
		}
	}
}
