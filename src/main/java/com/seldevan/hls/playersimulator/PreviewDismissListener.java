/*
 * Dismiss button handler for the video preview dialog. It passes the fragment itself, not the
 * DialogInterface argument, to the host's onPreviewDismiss callback.
 */
package com.seldevan.hls.playersimulator;

import android.content.DialogInterface;

class PreviewDismissListener implements DialogInterface.OnClickListener {

	final VideoPreviewDialogFragment dialog;
	
	PreviewDismissListener(VideoPreviewDialogFragment dialog ) {
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.dialog.listener.onPreviewDismiss(this.dialog);
	
	}

}
