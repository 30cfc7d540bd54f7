package com.selvirex.RayViewer;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener {
	@Override public final void onCancel(DialogInterface dialog){
		// a cancelled dialog is handled like the back key
		if (DialogHelper.activity != null) {
			DialogHelper.activity.onBackPressed();
		}
		dialog.dismiss();	
	}
}
