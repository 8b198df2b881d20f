/*
 * Click handler for the choice dialog's play button. It forwards the click to the fragment's
 * attached listener and passes the fragment itself rather than the DialogInterface argument.
 */
package com.seldevan.hls.playersimulator;

import android.content.DialogInterface;

class ChoicePlayListener  implements DialogInterface.OnClickListener {

	final ChoiceDialogFragment dialog;
	
	ChoicePlayListener(ChoiceDialogFragment dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.dialog.listener.onPlayRequested(this.dialog);
	}

}
