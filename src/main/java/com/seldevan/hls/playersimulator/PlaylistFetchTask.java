/*
 * Loads an HLS playlist off the UI thread by constructing an HlsClient from the first URL. Back on
 * the UI thread, it either starts a session in the activity or, when construction failed, clears
 * the activity's session and shows an error dialog.
 */
package com.seldevan.hls.playersimulator;

import android.os.AsyncTask;

import hls.client.HlsClient;
import hls.client.HlsException;

class PlaylistFetchTask extends AsyncTask<String, Void, HlsClient> {

	final HlsClientActivity activity;
	
	HlsException fetchError = null;
	
	PlaylistFetchTask(HlsClientActivity activity) {
		this.activity = activity;
	}
	
	protected HlsClient fetchPlaylist(String... urls) {
		HlsClient hlsClient =  null;
		try {
			hlsClient = new HlsClient(urls[0]);
		} catch (HlsException e) {
			// The exception is kept, and the null client signals the failure to onPlaylistFetched.
			fetchError = e;
		}
		return hlsClient;
	}
    
    protected void onPlaylistFetched(HlsClient client) {
    	try {
	    	if (client == null) {
	        	activity.session = null;
	        	MessageDialogFragment dialogFrg = new MessageDialogFragment();
	        	dialogFrg.setTitleAndMessageRes(R.string.error_dialog_title, R.string.hls_client_dialog_message_error_fetching_playlist);
	        	dialogFrg.show(activity.fragmentManager, "dismissDialogTag");
	    	} else {
	    		activity.startSession(client);
	    	}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
	
	@Override
	protected HlsClient doInBackground(String... params) { return fetchPlaylist(params); }
	

	@Override
	protected void onPostExecute(HlsClient client) { onPlaylistFetched(client); }
	

}
