/*
 * Callback that the preview dialog's host implements to learn that the user pressed the dismiss
 * button.
 */
package com.seldevan.hls.playersimulator;

public interface PreviewDialogListener  {

	public void onPreviewDismiss(VideoPreviewDialogFragment dialog);
	
}
