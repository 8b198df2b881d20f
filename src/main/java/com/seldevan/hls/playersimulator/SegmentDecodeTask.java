/*
 * Counts continuity errors in a downloaded transport stream segment on a background thread.
 * Unencrypted data flows through a TsBufferReader into a PacketFeeder whose registered
 * ImmediateContinuityChecker counts the errors, while an encrypted segment counts as having zero
 * errors. When a count is obtained and the request names a known stream, that stream records the
 * segment with its data, download time and count, and every other stream gets a plain entry. A
 * non-null count then makes the UI-thread step start a ReleaseStreamsTask over all streams.
 */
package com.seldevan.hls.playersimulator;

import android.os.AsyncTask;

import app.mpeg.ts.demux.ImmediateContinuityChecker;
import app.mpeg.ts.demux.PacketFeeder;
import app.ts.TsBufferReader;
import playlist.MediaSegment;

import java.nio.ByteBuffer;

class SegmentDecodeTask extends AsyncTask<SegmentRequest, Void, Integer> {

	Exception error = null;
	final HlsClientActivity activity;
	
	SegmentDecodeTask(HlsClientActivity activity) {
		this.activity = activity;
	}
	
	protected Integer decodeSegment(SegmentRequest... params) {
		
		MediaSegment segment = null;
    	ByteBuffer data = null;
		String name = null;
		long downloadTime = 0;
		Integer errorCount = null;
		
		
		try {
			SegmentRequest firstReq = params[0];
			segment = firstReq.getSegment();
	    	data = firstReq.getData();
			name = firstReq.getName();
			downloadTime = firstReq.getDownloadTime();
			if (!segment.isEncrypted()) {
				ImmediateContinuityChecker checker = new ImmediateContinuityChecker();
				PacketFeeder feeder = new PacketFeeder();
				feeder.registerListener(checker);
				TsBufferReader reader = new TsBufferReader(feeder);
				reader.append(data);
				// If awaitCompletion returns false, errorCount stays null and no stream is
				// updated.
				if (reader.awaitCompletion()) {
					// The checker's count is narrowed to int.
					errorCount = new Integer((int) checker.getErrorCount());
				}
			} else {
				errorCount =  new Integer(0);
			}
		} catch (Exception e) {
			error = e;
			e.printStackTrace();
		} finally {
			// This block runs after exceptions too, but it updates streams only when a count,
			// segment, data and a known name are all present.
			if (errorCount != null && segment != null && data != null && name != null && activity.streamsByUrl.containsKey(name)) {
				StreamFragment owner = activity.streamsByUrl.get(name);
				for (String key: activity.streamsByUrl.keySet()) {
					StreamFragment current = activity.streamsByUrl.get(key);
					if (current == owner) {
						 current.addDownloadedTsSegment(segment, downloadTime, data, errorCount.intValue());
					} else {
						current.addSegment(segment);
					}
				}
			}
		}
		// A null result means no count was produced, which skips the release in onDecodeDone.
		return errorCount;
	}
	

	protected void onDecodeDone(Integer result) {
		
	
		try {
			
			if (result != null) {		
				StreamFragment[] streamsToRelease = activity.streamsByUrl.values().toArray(new StreamFragment[activity.streamsByUrl.values().size()]);
				(new ReleaseStreamsTask(activity)).execute(streamsToRelease);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
	}
	
	@Override
	protected Integer doInBackground(SegmentRequest... params) { return decodeSegment(params); }

	@Override
	protected void onPostExecute(Integer result) { onDecodeDone(result); }
	

}
