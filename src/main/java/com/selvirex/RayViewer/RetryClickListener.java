/*
 * Handles the retry button: with a known stream address it moves to CONNECTING, otherwise to
 * DISCOVERY, then closes the dialog.
 */
package com.selvirex.RayViewer;

import android.content.DialogInterface;

final class RetryClickListener implements DialogInterface.OnClickListener {

	final MainActivity activity;

	RetryClickListener(MainActivity activity){
		this.activity = activity;
	}
	
	@Override public final void onClick(DialogInterface dialog, int which){
		if (this.activity.streamAddress != null && this.activity.streamAddress.length() > 0){
			this.activity.getState().setState(AppState.CONNECTING);
		} else {
			this.activity.getState().setState(AppState.DISCOVERY);
		}
		dialog.dismiss();	
	}
}
