/*
 * Callback interface that the choice dialog's host implements to receive presses of the play
 * button.
 */
package com.seldevan.hls.playersimulator;

public interface ChoiceDialogListener {

	public void onPlayRequested(ChoiceDialogFragment dialog);
	
}
