/*
 * Callback that the message dialog's host implements to learn that the dismiss button was pressed.
 */
package com.seldevan.hls.playersimulator;

public interface MessageDialogListener {

	public void onMessageDialogDismiss(MessageDialogFragment dialog);
	
}
