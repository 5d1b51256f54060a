/*
 * Dismiss listener bound to a WaitDialog; its onDismiss handler takes no action.
 */
package de.veltelin.viadroid;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnDismissListener {
	final WaitDialog dialog;
	DismissListener(WaitDialog waitDialog) {
		this.dialog = waitDialog;
	}

	@Override
	public void onDismiss(DialogInterface arg0) {	
	}
}
