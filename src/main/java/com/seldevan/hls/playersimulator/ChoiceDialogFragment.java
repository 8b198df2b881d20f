/*
 * Builds an alert dialog that lists lines of text, some drawn in red, with a dismiss button and,
 * once a source is set, a play button. Callers set the title, the items and optionally the source
 * before showing the dialog. The hosting activity receives play requests through
 * ChoiceDialogListener when it implements that interface. None of these fields is written to the
 * instance state bundle, so a fragment the framework recreates starts with a null title and null
 * items and then closes itself.
 */
package com.seldevan.hls.playersimulator;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.ByteBuffer;

public class ChoiceDialogFragment extends DialogFragment  {

	
	/**
	 * Only setSource sets this flag, and the flag decides whether the play button is added.
	 */
	boolean playable = false;
	
	CharSequence[] items = null;
	CharSequence title = null;
	String sourceUrl = null;
	String sourceName = null;
	ByteBuffer data = null;
	
	ChoiceDialogListener listener;

	public ByteBuffer getData() {
		return data;
	}


	public void setTitle(CharSequence title) {
		this.title = title;
	}
	
	
	/**
	 * Marks the dialog as playable and keeps the data, URL and name so the receiver of
	 * onPlayRequested can read them through the getters.
	 */
	public void setSource(ByteBuffer data, String sourceUrl, String sourceName) {
		this.playable = true;
		this.data = data;
		this.sourceUrl = sourceUrl;
		this.sourceName =sourceName;
	}
	
	public void setItems(CharSequence[] items) {
		this.items = items;
	}
	

	public String getSourceUrl() {
		return sourceUrl;
	}

	public String getSourceName() {
		return sourceName;
	}
	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Without both a title and items the dialog has nothing to show, so it closes itself.
		if (title == null || items == null) {
			dismiss();
		}
	}


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement ChoiceDialogListener leaves listener null.
			listener = (ChoiceDialogListener) activity;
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
		if (items != null) {

			LinearLayout layout = new LinearLayout(getActivity());
			layout.setOrientation(LinearLayout.VERTICAL);			
			layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

			for (CharSequence item : items) {

				boolean highlightAdded = false;
				// An item prefixed with #HIGHLIGHT# has the marker removed and is drawn in red, so
				// "#HIGHLIGHT#Error" shows as "Error" in red.
				if (item.toString().startsWith("#HIGHLIGHT#")) {
					highlightAdded = true;
					item = item.subSequence("#HIGHLIGHT#".length(), item.length());
				}

				TextView newText = new TextView(getActivity());
				newText.setText(item);
				newText.setTextAppearance(getActivity(), android.R.style.TextAppearance_Medium);
				if (highlightAdded) {
					newText.setTextColor(Color.RED);
				}
				newText.setPadding(5, 3, 5, 2);
				layout.addView(newText);

			}
			builder.setView(layout);
		}
		
		// A null click listener means the button only closes the dialog.
		builder.setNegativeButton(R.string.dismiss, null);
		
		
		if (playable) {
			builder.setPositiveButton(R.string.play, new ChoicePlayListener(this));
		}

		return builder.create();

	}

	

}
