/*
 * Keeps one shared progress dialog, alert dialog and retry dialog in static fields, so the whole
 * app reuses them. Each show method builds its dialog on first use. After that it only updates the
 * text and shows the dialog again. The hide methods keep the instances, while dismissDialogs
 * destroys all three so that the next show builds them anew. Every dialog forwards a cancel to the
 * activity's back handling through the static activity field.
 */
package com.selvirex.RayViewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public final class DialogHelper {
	private static AlertDialog  alertDialog;
	/**
	 * Set in the activity's onCreate and cleared by dismissDialogs; the cancel listener skips the
	 * back call while it is null.
	 */
	static MainActivity  activity;
	private static ProgressDialog  progressDialog;
	private static AlertDialog  retryDialog;
	private static DialogInterface.OnCancelListener  cancelListener = new DialogCancelListener();

	public static void hideProgressDialog() {
		Logger.debug("streamer-dialog", "[hideProgressDialog]");
		
		// hide keeps the object, so showProgressDialog can show it again with a new message.
		if (progressDialog != null && progressDialog.isShowing()) progressDialog.hide();
	}

	public static void showRetryDialog(Activity fromActivity, CharSequence message, DialogInterface.OnClickListener retryListener) {
		Logger.debug("streamer-dialog", "[showAlertDialog]");
		// Built only once, so the activity and retry listener from the first call stay attached;
		// later calls only change the title and text.
		if (retryDialog == null) {			
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(fromActivity);	
			alertDialogBuilder.setTitle(R.string.s_failed_title);
			alertDialogBuilder.setPositiveButton(R.string.retry, retryListener);
			alertDialogBuilder.setOnCancelListener(cancelListener);
			
			LayoutInflater inflater = fromActivity.getLayoutInflater();
			View dialogView = inflater.inflate(R.layout.dialog_layout, null);
			alertDialogBuilder.setView(dialogView);
			retryDialog = alertDialogBuilder.create();
		}
		retryDialog.setTitle(R.string.s_failed_title);
		// show comes before findViewById because the dialog installs its inflated view when first
		// shown; an earlier lookup can return null.
		retryDialog.show();
		TextView textView = (TextView) retryDialog.findViewById(R.id.text_view);
		// With a message, the fixed line, a space and the message are joined and parsed as HTML;
		// without one only the fixed line appears.
		if (message != null) {
			textView.setText(Html.fromHtml(fromActivity.getString(R.string.no_wifi_line2)+" "+message));
		}
		else {
			textView.setText(R.string.no_wifi_line2);
		}
	}
	
	
	public static void showProgressDialog(Context context, CharSequence message){
		Logger.debug("streamer-dialog", "[showProgressDialog]");
		if (progressDialog == null){
			progressDialog = ProgressDialog.show(context, "", message, true, true);
			progressDialog.setOnCancelListener(cancelListener);
		} else {
			// A dialog already on screen is hidden first, then shown again with the new message.
			if (progressDialog.isShowing())
				hideProgressDialog();
			progressDialog.setMessage(message);
			progressDialog.show();
		}
	}

	public static void showAlertDialog(Context context, CharSequence message, DialogInterface.OnClickListener retryListener){
		Logger.debug("streamer-dialog", "[showAlertDialog]");
		if (alertDialog == null){			
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);						
			alertDialogBuilder.setPositiveButton(android.R.string.ok, retryListener);
			alertDialogBuilder.setOnCancelListener(cancelListener);
			alertDialog = alertDialogBuilder.create();
		}
		alertDialog.setTitle(R.string.display_title);
		alertDialog.setMessage(message);
		alertDialog.show();
	}

	public static void setActivity(MainActivity activity) {
		DialogHelper.activity = activity;
	}

	public static void hideAlertDialogs(){
		Logger.debug("streamer-dialog", "[hideAlertDialog]");
		if (alertDialog != null && alertDialog.isShowing()) alertDialog.hide();
		if (retryDialog != null && retryDialog.isShowing()) retryDialog.hide();
	}
	
	/**
	 * Releases all three for good and nulls them, so each show method builds a fresh dialog
	 * against the next activity.
	 */
	public static void dismissDialogs(){
		Logger.debug("streamer-dialog", "[dismissProgressDialog]");
		if (progressDialog != null){
			progressDialog.dismiss();
			progressDialog = null;
		}
		Logger.debug("streamer-dialog", "[dismissAlertDialog]");
		if (alertDialog != null){
			alertDialog.dismiss();
			alertDialog = null;
		}
		if (retryDialog != null) {
			retryDialog.dismiss();
			retryDialog = null;
		}
		activity = null;
	}
}
