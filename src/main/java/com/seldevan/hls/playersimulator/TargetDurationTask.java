package com.seldevan.hls.playersimulator;

import android.os.AsyncTask;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Does no background work. onPostExecute runs on the UI thread, reads the target duration stored
 * for this fragment's playlist URL and shows it.
 */
class TargetDurationTask extends AsyncTask<Integer, Void, Void> {

	final StreamFragment fragment;
	
	TargetDurationTask(StreamFragment fragment) {
		super();
		this.fragment = fragment;
	}

	@Override
	protected Void doInBackground(Integer... params) {
		// Nothing here
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		try
		{
			// A missing entry, a detached fragment or an absent layout ends the update silently.
			int targetDuration = ((StreamVariant) ((HlsClientActivity) this.fragment.getActivity()).getQualities().get(this.fragment.playlistUri)).getTargetDuration();
	        if (this.fragment.rootView != null)
			{
				LinearLayout targetDurationLayout = (LinearLayout) this.fragment.rootView.findViewById(R.id.targetDurationView);
				targetDurationLayout.removeAllViews();
				TextView informationView = new TextView(this.fragment.getActivity());
				informationView.setText(this.fragment.getActivity().getString(R.string.targetduration_part_1_short) + targetDuration + this.fragment.getActivity().getString(R.string.targetduration_part_2));
				targetDurationLayout.addView(informationView);
			}
		}
		catch (Exception ex)
		{
			// Ignore
		}
	}
}
