/*
 * Posted to the UI thread; passes the activity's current StreamState to update.
 */
package com.selvirex.RayViewer;

final class StateUpdateTask implements Runnable {
	final MainActivity  activity;
	StateUpdateTask(MainActivity activity){
		this.activity = activity;
	}
	@Override
	public final void run(){
		this.activity.update(this.activity.getState());
	}
}
