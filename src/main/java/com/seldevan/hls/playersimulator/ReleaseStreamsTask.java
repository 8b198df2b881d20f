/*
 * Calls scrollSegmentsToEnd on each given stream fragment, in argument order, inside
 * doInBackground, so the calls run on the AsyncTask worker thread; there is no post-execute step.
 */
package com.seldevan.hls.playersimulator;

import android.os.AsyncTask;

class ReleaseStreamsTask extends AsyncTask<StreamFragment, Void, Void> {

	final HlsClientActivity activity;
	
	ReleaseStreamsTask(HlsClientActivity activity) {
		this.activity = activity;
	}
	
	protected Void releaseStreams(StreamFragment... params) {
		for (StreamFragment frg : params) {
			frg.scrollSegmentsToEnd();
		} 
		return null;
	}
	
	@Override
	protected Void doInBackground(StreamFragment... params) {
		return releaseStreams(params);
	}

	
}
