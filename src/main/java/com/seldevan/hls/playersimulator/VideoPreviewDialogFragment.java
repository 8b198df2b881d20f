/*
 * Builds an alert dialog that plays a video file in an AspectVideoView with media controls, plus a
 * dismiss button that reports back to the host when it implements PreviewDialogListener. Callers
 * set the title, the file and optionally the size before showing the dialog. When no size is
 * given, onCreateDialog reads it from the file's metadata, and 0 by 0 stands for failure. Playback
 * starts as soon as the dialog is built. None of these fields is saved in the instance state
 * bundle, so a recreated fragment has a null title and file and closes itself.
 */
package com.seldevan.hls.playersimulator;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class VideoPreviewDialogFragment extends DialogFragment {
	
	CharSequence title = null;
	File videoFile =null;
	PreviewDialogListener listener;
	/**
	 * Null means the size is read from the file when the dialog is built; on failure 0 by 0 is
	 * stored, so a later rebuild does not repeat the lookup.
	 */
	VideoSize videoSize = null;
	
	public File getVideoFile() {
		return videoFile;
	}

	public void setVideoSize(VideoSize videoSize) {
		this.videoSize = videoSize;
	}

	public void setVideoFile(File videoFile) {
		this.videoFile = videoFile;
	}

	public void setTitle(CharSequence title) {
		this.title = title;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Without a title and a file there is nothing to preview, so the dialog closes itself.
		if (title == null || videoFile == null) {
			dismiss();
		}
	}


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			listener = (PreviewDialogListener) activity;
		} catch (ClassCastException e) {
			listener = null;
		}
		
	}


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		if (title != null) {
			builder.setTitle(title);
		}
		if (videoFile != null) {
			if (videoSize == null) {
				MediaMetadataRetriever metaRetr = null;
				try {
					metaRetr = new MediaMetadataRetriever();
					metaRetr.setDataSource(videoFile.getAbsolutePath());
					// Missing metadata makes Integer.valueOf throw, which lands in the catch and
					// yields a 0 by 0 size.
					int width = Integer.valueOf(metaRetr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
					int height = Integer.valueOf(metaRetr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
					videoSize = new VideoSize(width, height);
				} catch (Exception e) {
					videoSize = new VideoSize(0,0);
				} finally {
					if (metaRetr != null) {
						// Release runs on both paths, so the retriever's resources are freed even
						// when reading fails. Since API 29 release() declares IOException.
						try {
							metaRetr.release();
						} catch (java.io.IOException e) {
							// Nothing
						}
						metaRetr = null;
					}
				}
			}
			LinearLayout layout = new LinearLayout(getActivity());
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			layout.setHorizontalGravity(Gravity.CENTER);
			// A zero or negative dimension adds an invalid-size notice above the player, and the
			// player is still added below it.
			if (videoSize.getWidth() <= 0 || videoSize.getHeight() <= 0) {
				TextView msg = new TextView(getActivity());
				msg.setText(R.string.invalid_video_size);
				msg.setTextAppearance(getActivity(), android.R.style.TextAppearance_Medium);
				msg.setPadding(5, 3, 5, 2);
				layout.addView(msg);				
			}
			AspectVideoView playerView = null;
			try {
				playerView = new AspectVideoView(getActivity());
				playerView.setMediaController(new MediaController(getActivity()));
				playerView.setOnErrorListener(new PlaybackErrorListener(this));
				playerView.setVideoPath(videoFile.getAbsolutePath());
				// The size, possibly 0 by 0, is passed to the view.
				playerView.setVideoDimension(videoSize);
				layout.addView(playerView);
				
			} catch (Exception e) {
				// A setup failure shows a short toast, and the dialog is still built; start is
				// attempted only if the view object was created.
				Toast.makeText(this.getActivity(), R.string.ooops, Toast.LENGTH_SHORT).show();
			}
			builder.setView(layout);
			
			if (playerView != null) {
				try {
					// Playback starts while the dialog is being built, before it is shown.
					playerView.start();
				} catch (Exception e) {
					Toast.makeText(this.getActivity(), R.string.ooops, Toast.LENGTH_SHORT).show();
				}
			}
		}
		// The dismiss button reports to the host through PreviewDismissListener.
		builder.setPositiveButton(R.string.dismiss, new PreviewDismissListener(this));
			
        return builder.create();
		
	}

}
