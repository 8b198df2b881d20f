/*
 * Handles media player errors raised during the video preview by showing a short playback-error
 * toast.
 */
package com.seldevan.hls.playersimulator;

import android.media.MediaPlayer;
import android.widget.Toast;

class PlaybackErrorListener implements MediaPlayer.OnErrorListener {

	final VideoPreviewDialogFragment dialog;
	
	PlaybackErrorListener(VideoPreviewDialogFragment dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		
		Toast.makeText(dialog.getActivity(), R.string.playback_error, Toast.LENGTH_SHORT).show();
		// Returning true reports the error to the player as handled.
		return true;
	}

}
