/*
 * Turns a dialog cancel into a true result on the WaitDialog's listener callback.
 */
package de.veltelin.viadroid;

import android.content.DialogInterface;

class CancelListener implements DialogInterface.OnCancelListener {
	final WaitDialog dialog;
	CancelListener(WaitDialog waitDialog) {
		this.dialog = waitDialog;
	}

	@Override
	public void onCancel(DialogInterface arg0) {
		dialog.listener.onResult(true);	
	}
}
