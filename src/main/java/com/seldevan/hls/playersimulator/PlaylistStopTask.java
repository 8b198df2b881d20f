/*
 * Updates every stream fragment in the activity's shared streamsByUrl map for one segment request
 * on a background thread. Then, on the UI thread, it starts a ReleaseStreamsTask over all streams
 * if the owning stream was found.
 */
package com.seldevan.hls.playersimulator;

import android.os.AsyncTask;

/**
 * Works like the switch task, except the owning stream records an error segment instead of data.
 * The other streams get a plain entry for the segment.
 */
class PlaylistStopTask extends AsyncTask<SegmentRequest, Void, Integer> {

	Exception error = null;
	final HlsClientActivity activity;	
	
	PlaylistStopTask(HlsClientActivity activity) {
		this.activity = activity;
	}
	
	protected Integer stopPlaylist(SegmentRequest... params) {
		Integer retVal = null;
		try {
			SegmentRequest firstReq = params[0];
			String firstName = firstReq.getName();
			// Only the first request is used; a name missing from the map leaves retVal null, so
			// no release follows.
			if (activity.streamsByUrl.containsKey(firstName)) {
				StreamFragment owner = activity.streamsByUrl.get(firstName);
				for (String name: activity.streamsByUrl.keySet()) {
					StreamFragment current = activity.streamsByUrl.get(name);
					if (current == owner) {
						 current.addErrorSegment(firstReq.getSegment());
					} else {
						current.addSegment(firstReq.getSegment());
					}
				}
				retVal = new Integer(0);
			}
		} catch (Exception e) {
			// Any exception, including one from an empty params array, is kept in error and yields
			// null, which also skips the release.
			error = e;
		}
		return retVal;
	}
	

	protected void onStopDone(Integer result) {
		try {
			
			if (result != null) {		
				// Copies the map's values into an array sized to the map and hands the array to
				// the release task.
				StreamFragment[] streamsToRelease = activity.streamsByUrl.values().toArray(new StreamFragment[activity.streamsByUrl.values().size()]);
				(new ReleaseStreamsTask(activity)).execute(streamsToRelease);
			}
		} catch (Exception e) {
		}
		
	}
	
	@Override
	protected Integer doInBackground(SegmentRequest... params) { return stopPlaylist(params);}
	

	@Override
	protected void onPostExecute(Integer result) { onStopDone(result); }
	
}
