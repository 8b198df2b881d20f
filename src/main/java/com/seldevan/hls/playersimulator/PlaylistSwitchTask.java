/*
 * Splits the work between a background step and a UI-thread step. The background step updates the
 * activity's shared streamsByUrl map for the first segment request. On success, the UI-thread step
 * hands a snapshot of every stream to a ReleaseStreamsTask. The background step returns either
 * null or 0, and a non-null result is the only success signal.
 */
package com.seldevan.hls.playersimulator;

import android.os.AsyncTask;

/**
 * Records a segment after a playlist switch. The stream named in the request gets the downloaded
 * data, and every other stream gets a plain entry for the same segment.
 */
class PlaylistSwitchTask extends AsyncTask<SegmentRequest, Void, Integer> {

	Exception error = null;
	final HlsClientActivity activity;	
	
	PlaylistSwitchTask(HlsClientActivity activity) {
		this.activity = activity;
	}
	
	protected Integer switchPlaylist(SegmentRequest... params) {
		Integer retVal = null;
		try {
			SegmentRequest firstReq = params[0];
			String firstName = firstReq.getName();
			// An unknown name skips all updates and returns null.
			if (activity.streamsByUrl.containsKey(firstName)) {
				StreamFragment owner = activity.streamsByUrl.get(firstName);
				for (String name: activity.streamsByUrl.keySet()) {
					StreamFragment current = activity.streamsByUrl.get(name);
					if (current == owner) {
						 // Only the owner also receives the download time and the data carried by
						 // the request.
						 current.addDownloadedSegment(firstReq.getSegment(), firstReq.getDownloadTime(), firstReq.getData());
					} else {
						current.addSegment(firstReq.getSegment());
					}
				}
				retVal = new Integer(0);
			}
		} catch (Exception e) {
			// An exception partway through the loop leaves the streams already updated as they are
			// but returns null, so no release task runs.
			error = e;
		}
		return retVal;
	}
	

	protected void onSwitchDone(Integer result) {
		
	
		try {
			
			if (result != null) {		
				StreamFragment[] streamsToRelease = activity.streamsByUrl.values().toArray(new StreamFragment[activity.streamsByUrl.values().size()]);
				(new ReleaseStreamsTask(activity)).execute(streamsToRelease);
			}
		} catch (Exception e) {
			// Failures while building the snapshot or starting the release task are printed, not
			// rethrown.
			e.printStackTrace();
		}
		
		
	}
	
	@Override
	protected Integer doInBackground(SegmentRequest... params) { return switchPlaylist(params); }
	
	
	@Override
	protected void onPostExecute(Integer result) { onSwitchDone(result); }
	
	
}
