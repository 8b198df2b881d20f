/*
 * Shows an alert dialog with a title and either a message resource or a literal text, plus one
 * dismiss button. That button reports back to the host activity when the host implements
 * MessageDialogListener. Callers choose the content with one of the two setters before showing the
 * dialog. The values are written to the instance state bundle and read back when the dialog is
 * rebuilt, so the content survives recreation.
 */
package com.seldevan.hls.playersimulator;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

public class MessageDialogFragment extends DialogFragment {

	int titleResId = R.string.default_dialog_title;
	int messageResId = R.string.default_dialog_message;
	
	String messageText = null;
	
	MessageDialogListener listener;
	
	public void setTitleAndMessageRes(int titleResId, int messageResId) {
		this.titleResId = titleResId;
		this.messageResId = messageResId;
	}
	
	/**
	 * Leaves messageResId unchanged; a non-null messageText takes precedence when the dialog is
	 * built.
	 */
	public void setTitleAndMessageText(int titleResId, String messageText) {
		this.titleResId = titleResId;
		this.messageText = messageText;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		try {
			listener = (MessageDialogListener) activity;
		} catch (ClassCastException e) {
			listener = null;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		// On recreation the saved values overwrite all three fields, and messageText may come back
		// null.
		if (savedInstanceState != null) {
			this.titleResId = savedInstanceState.getInt("DISMISS_DIALOG_TITLE_KEY");
			this.messageResId = savedInstanceState.getInt("DISMISS_DIALOG_MESSAGE_KEY");		
			this.messageText = savedInstanceState.getString("DISMISS_DIALOG_MESSAGE_STRING_KEY");		
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(this.titleResId);
		// Literal text wins over the resource id, so the message resource is shown only when no
		// text is set.
		if (this.messageText != null) {
			builder.setMessage(this.messageText);
		} else {
			builder.setMessage(this.messageResId);
		}
		builder.setPositiveButton(R.string.dismiss, new MessageDialogClickListener(this));
		
        return builder.create();
        
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState){
		
		outState.putInt("DISMISS_DIALOG_TITLE_KEY", titleResId);
		outState.putInt("DISMISS_DIALOG_MESSAGE_KEY", messageResId);
		outState.putString("DISMISS_DIALOG_MESSAGE_STRING_KEY", messageText);
		
		super.onSaveInstanceState(outState);
	}
	
}
