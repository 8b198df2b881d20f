/*
 * Click handler for the message dialog's dismiss button. It hands the fragment, not the
 * DialogInterface argument, to the host's onMessageDialogDismiss callback.
 */
package com.seldevan.hls.playersimulator;

import android.content.DialogInterface;

class MessageDialogClickListener implements DialogInterface.OnClickListener {

	final MessageDialogFragment dialog ;
	
	MessageDialogClickListener(MessageDialogFragment dialog) {
		this.dialog =  dialog;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.dialog.listener.onMessageDialogDismiss(this.dialog);
	}

}
