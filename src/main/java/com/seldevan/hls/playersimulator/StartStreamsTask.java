/*
 * Defers a styling pass over stream fragments. doInBackground only stores the given array, and
 * onPostExecute, on the UI thread, calls applyBorderStyle on each stored fragment.
 */
package com.seldevan.hls.playersimulator;

import android.os.AsyncTask;

class StartStreamsTask extends AsyncTask<StreamFragment, Void, Void> {

	final HlsClientActivity activity;
	
	StreamFragment[] streams = null; 
	
	StartStreamsTask(HlsClientActivity activity) {
		this.activity = activity;
	}
	
	protected Void setStreams(StreamFragment... params) { 
		streams = params; 
		return null;
	}
	
	protected void onStreamsStarted(Void result) {
		// A null or empty array skips styling.
		if (streams != null && streams.length > 0) {
			for (StreamFragment frg : streams) {
				frg.applyBorderStyle();
			}
		}
	}
	
	@Override
	protected Void doInBackground(StreamFragment... params) { 
		return setStreams(params);
	}

	@Override
	protected void onPostExecute(Void result) {  onStreamsStarted(result); }
}
