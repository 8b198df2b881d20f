/*
 * Shows one HLS playlist as a set of StreamFragments: a default fragment for status text plus one
 * per media playlist URL. onStart launches a PlaylistFetchTask when the network is up. Events from
 * the HlsClient session arrive in onEvent, which rebuilds the fragments when a master or media
 * playlist arrives, records a StreamVariant per URL, colours borders as playlists load, end or
 * fail, and passes segment data to background tasks. The URL-keyed maps and the tag list are
 * synchronized and shared by all these paths. onStop stops the session and resets every fragment.
 */
package com.seldevan.hls.playersimulator;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import events.PlaylistEvent;
import events.PlaylistListener;
import hls.client.HlsClient;
import hls.client.HlsEvent;
import playlist.MediaPlaylist;
import playlist.VariantStream;

import java.io.File;
import java.io.FileOutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HlsClientActivity extends Activity implements PlaylistListener, PreviewDialogListener, MessageDialogListener, ChoiceDialogListener, OnFragmentInteractionListener {

	/**
	 * URLs of the stream fragments in the order added, which double as their fragment-manager
	 * tags. They are saved in onSaveInstanceState so a recreated activity can remove the restored
	 * fragments.
	 */
	private List<String> fragmentTags = new ArrayList<String>();
	FragmentManager fragmentManager = null;
	HlsClient session = null;
	private StreamFragment defaultFragment = null;
	Toast toast = null;
	/**
	 * Stream fragments keyed by absolute media playlist URL string; the default fragment is never
	 * in it.
	 */
	Map<String, StreamFragment> streamsByUrl;
	/**
	 * Maps a URL to the last MediaPlaylist stored by a type 101 event, or to null after a 100 or
	 * 102 event resets it. The 103 branch reads it.
	 */
	private Map playbackStates;
	/**
	 * Maps a URL to a StreamVariant holding bandwidth, optional video size and target duration;
	 * other classes read it through getQualities.
	 */
	private Map qualitiesByUrl;
	/**
	 * True while the keep-screen-on window flag is cleared, so the screen may sleep.
	 */
	private boolean keepScreenOn;
	private Uri playlistUri;
	
	/**
	 * A null url makes the default status fragment, tagged "defaultFragmentTag" and not tracked in
	 * the map. Any other url is both its map key and its tag, so streamsByUrl must exist before a
	 * non-null url is passed. The transaction is committed, not executed at once, so
	 * findFragmentByTag may not see the new fragment immediately.
	 */
	private void addFragment(String shortUri, String url)
	{
		StreamFragment fragment = StreamFragment.newInstance(url, shortUri);
		if (url == null)
		{
			this.defaultFragment = fragment;
		}
		else
		{
			this.streamsByUrl.put(url, fragment);
			this.fragmentTags.add(url);
		}
		this.fragmentManager.beginTransaction().add(R.id.fragmentContainerView, fragment, url == null ? "defaultFragmentTag" : url).commit();		
	}
	
	/**
	 * Drops the default fragment and all tracked stream fragments in one transaction, then empties
	 * the map and the tag list. qualitiesByUrl and playbackStates keep their entries.
	 */
	private void removeFragments()
	{
		FragmentTransaction tr = this.fragmentManager.beginTransaction();
		tr.remove(this.fragmentManager.findFragmentByTag("defaultFragmentTag"));
		for (String tag : this.fragmentTags)
		{
			tr.remove(this.fragmentManager.findFragmentByTag(tag));		
		}
		tr.commit();
		this.streamsByUrl.clear();
		this.fragmentTags.clear();
	}	
	
	public Map getQualities() {
		return this.qualitiesByUrl;
	}

	
	/**
	 * Synchronized, so one event is handled at a time. Any exception is swallowed, leaving the
	 * views as they were, and events that are not HlsEvent are ignored.
	 */
	@Override	
	public synchronized void onEvent(PlaylistEvent event) {
		try
		{
			if (event instanceof HlsEvent)
			{
				HlsEvent hlsEvent = (HlsEvent) event;
				// Type 110 only puts a failure message on the default fragment; the stream
				// fragments are left alone.
				if (hlsEvent.getType() == 110)
				{
					if (this.defaultFragment != null)
					{
						this.defaultFragment.setInfoText(this.getString(R.string.hls_client_resolve_failed_message));
					}					
				}
				else if (hlsEvent.getType() == 111)
				{
					// Type 111 carries a master playlist. The fragments are rebuilt from scratch
					// with a fresh default showing the variant count, then one fragment is added
					// per distinct variant URL.
					this.removeFragments();
					this.addFragment(null, null);
					if (this.defaultFragment != null)
					{
						this.defaultFragment.setInfoText(this.getString(R.string.hls_client_resolve_master_playlist_part_1) + hlsEvent.getVariantCount() + this.getString(R.string.hls_client_resolve_master_playlist_part_2));
					}					
					try
					{
						List<VariantStream> variants = hlsEvent.getMasterPlaylist().getVariants();
						for (VariantStream variant : variants)
						{
							URI uri = variant.getUri();
							URI playlistUri = null;
							if (uri.isAbsolute())
							{
								playlistUri = uri;
							}
							else
							{
								playlistUri = hlsEvent.getPlaylistUrl().toURI().resolve(uri);								
							}
							URL url = playlistUri.toURL();
							// Ensure not to add twice
							if (!this.streamsByUrl.containsKey(url.toString())) 
							{
								this.addFragment(uri.toString(), url.toString());							
							}
							Map attributes = variant.getAttributes();
							if (attributes != null)
							{
								try
								{
									// A missing or non-numeric BANDWIDTH throws and is caught, so
									// no quality is stored; zero or negative values are skipped as
									// well.
									int bandwidth = Integer.parseInt((String) attributes.get("BANDWIDTH"));
									if (bandwidth > 0)
									{
										VideoSize videoSize = null;
										String resolution = (String) attributes.get("RESOLUTION");
										if (resolution != null)
										{
											try
											{
												resolution = resolution.trim();
												// RESOLUTION "1280x720" splits at index 4 into width
												// 1280 and height 720, and an uppercase X also
												// works. Without a separator pos stays -1, so
												// substring throws and the quality is stored with a
												// null size.
												int pos = resolution.indexOf('x');
												if (pos == -1)
												{
													pos = resolution.indexOf('X');
												}
												int width = Integer.parseInt(resolution.substring(0, pos));
												int height = Integer.parseInt(resolution.substring(pos + 1, resolution.length()));
												videoSize = new VideoSize(width, height);
											}
											catch (Exception ex)
											{
												// Nothing
											}
										}
										StreamVariant quality = new StreamVariant(bandwidth, videoSize);
										this.qualitiesByUrl.put(url.toString(), quality);
									}
								}
								catch (Exception ex)
								{
									// Nothing
								}
							}
							// Every variant's attributes go to its fragment, whether or not a
							// quality was stored.
							StreamFragment fragment = this.streamsByUrl.get(url.toString());
							if (fragment != null)
							{
								fragment.loadPlaylistInfo(variant.getAttributes());
							}
						}
					}
					catch (URISyntaxException|MalformedURLException ex)
					{
						// A variant URL that cannot be built shows an error dialog, and dismissing
						// it finishes the activity through onMessageDialogDismiss. Variants
						// handled before the failure keep their fragments.
						MessageDialogFragment dialog = new MessageDialogFragment();
						dialog.setTitleAndMessageRes(R.string.error_dialog_title, R.string.hls_client_dialog_message_malformed_media_playlist_url);
						dialog.show(this.fragmentManager, "dismissDialogTag");
					}
				}
				else if (hlsEvent.getType() == 112)
				{
					// Type 112 carries a single media playlist. The fragments are rebuilt with one
					// stream fragment whose URL is also its short name, and its quality is built
					// from the target duration alone.
					this.removeFragments();
					this.addFragment(null, null);
					if (this.defaultFragment != null)
					{
						this.defaultFragment.setInfoText(this.getString(R.string.hls_client_resolve_media_playlist_part_1) + hlsEvent.getMediaPlaylist().getTargetDuration() + this.getString(R.string.hls_client_resolve_media_playlist_part_2));
					}
					String url = hlsEvent.getPlaylistUrl().toString();
					if (!this.streamsByUrl.containsKey(url)) 
					{
						this.addFragment(url, url);
					}
					StreamVariant quality = new StreamVariant(hlsEvent.getMediaPlaylist().getTargetDuration());
					this.qualitiesByUrl.put(url, quality);					
				}
				else if (hlsEvent.getType() == 122)
				{
					// Type 122 only updates the status text.
					if (this.defaultFragment != null)
					{
						this.defaultFragment.setInfoText(this.getString(R.string.hls_client_resolve_media_playlist));
					}
				}
				else if (hlsEvent.getType() == 100)
				{
					// Type 100 acts only on a tracked URL. Its fragment turns gray and all others
					// dark gray, and its playback state is cleared. A bandwidth toast appears when
					// the stored bandwidth is positive, and every fragment is then passed to
					// StartStreamsTask.
					String url = hlsEvent.getPlaylistUrl().toString();
					if (this.streamsByUrl.containsKey(url))
					{
						StreamFragment fragment = this.streamsByUrl.get(url);
						if (fragment != null)
						{
							fragment.setBorderGray();
						}

						// Set borders
						for (String key : this.streamsByUrl.keySet())
						{
							if (key.compareTo(url) != 0)
							{
								fragment = this.streamsByUrl.get(key);
								if (fragment != null)
								{
									fragment.setBorderDarkGray();
								}
							}
						}
							
						// Reset state
						this.playbackStates.put(url, null);
							
						// Show bandwidth information
						if (this.qualitiesByUrl.containsKey(url))
						{
							StreamVariant quality = (StreamVariant) this.qualitiesByUrl.get(url);
							if (quality != null)
							{
								int bandwidth = quality.getBandwidth();
								if (bandwidth > 0)
								{
									new BandwidthToastTask(this).execute(bandwidth);
								}
							}
						}
							
						// Preload
						StreamFragment[] fragmentsToStart = new StreamFragment[this.streamsByUrl.values().size()];
						fragmentsToStart = this.streamsByUrl.values().toArray(fragmentsToStart);
						new StartStreamsTask(this).execute(fragmentsToStart);
					}
				}
				else if (hlsEvent.getType() == 103)
				{
					// Type 103 recolours the fragment from its stored playlist: blue when it has
					// ended, dark gray otherwise. With no stored playlist the border is left as it
					// is.
					String url = hlsEvent.getPlaylistUrl().toString();
					if (this.streamsByUrl.containsKey(url))
					{
						StreamFragment fragment = this.streamsByUrl.get(url);
						if (fragment != null)
						{
							if (this.playbackStates.containsKey(url))
							{
								if (this.playbackStates.get(url) != null)
								{
									if (((MediaPlaylist) this.playbackStates.get(url)).isEnded())
									{
										fragment.setBorderBlue();
									}
									else
									{
										fragment.setBorderDarkGray();
									}
								}
							}
						}
						// Pre-load fragments
						StreamFragment[] fragmentsToStart = new StreamFragment[this.streamsByUrl.values().size()];
						fragmentsToStart = this.streamsByUrl.values().toArray(fragmentsToStart);
						new StartStreamsTask(this).execute(fragmentsToStart);
					}
				}
				else if (hlsEvent.getType() == 102)
				{
					// Type 102 marks the fragment red and clears its playback state, so a later
					// 103 event leaves the border red.
					String url = hlsEvent.getPlaylistUrl().toString();
					if (this.streamsByUrl.containsKey(url))
					{
						StreamFragment fragment = this.streamsByUrl.get(url);
						if (fragment != null)
						{
							fragment.setBorderRed();
						}
						// Reset
						this.playbackStates.put(url, null);							
						// Pre-load fragments
						StreamFragment[] fragmentsToStart = new StreamFragment[this.streamsByUrl.values().size()];
						fragmentsToStart = this.streamsByUrl.values().toArray(fragmentsToStart);
						new StartStreamsTask(this).execute(fragmentsToStart);
					}
				}
				else if (hlsEvent.getType() == 101)
				{
					// Stores the target duration in the quality entry, which TargetDurationTask
					// shows, and stores the playlist as the playback state read by the 103 branch.
					// Blue marks an ended playlist and green one still running.
					String url = hlsEvent.getPlaylistUrl().toString();
					if (this.streamsByUrl.containsKey(url))
					{
						StreamFragment fragment = this.streamsByUrl.get(url);
						MediaPlaylist mp = hlsEvent.getMediaPlaylist();
						
						// Set target duration
						if (this.qualitiesByUrl.containsKey(url))
						{
							StreamVariant quality = (StreamVariant) this.qualitiesByUrl.get(url);
							if (quality != null)
							{
								quality.setTargetDuration(mp.getTargetDuration());
							}							
						}

						// startAsyncLoad runs before the border change, and the playlist is saved
						// as playback state only when a fragment exists for the URL.
						if (fragment != null)
						{
							fragment.startAsyncLoad();
							if (mp.isEnded())
							{
								fragment.setBorderBlue();
							}
							else
							{
								fragment.setBorderGreen();
							}
							this.playbackStates.put(url, mp);
						}
						// Set borders
						for (String key : streamsByUrl.keySet())
						{
							if (key.compareTo(url) != 0)
							{
								fragment = this.streamsByUrl.get(key);
								if (fragment != null)
								{
									fragment.setBorderDarkGray();
								}
							}
						}
						// Pre-load fragments
						StreamFragment[] fragmentsToStart = new StreamFragment[streamsByUrl.values().size()];
						fragmentsToStart = streamsByUrl.values().toArray(fragmentsToStart);
						new StartStreamsTask(this).execute(fragmentsToStart);
					}
				}
				else if (hlsEvent.getType() == 104)
				{
					// Types 104, 105 and 106 each wrap the segment, its data, the playlist URL and
					// the download time in one SegmentRequest. They hand it to PlaylistStopTask,
					// SegmentDecodeTask and PlaylistSwitchTask respectively.
					SegmentRequest[] requests = new SegmentRequest[1];
					requests[0] = new SegmentRequest(hlsEvent.getSegment(), hlsEvent.getData(), hlsEvent.getPlaylistUrl().toString(), hlsEvent.getDownloadTime());
					new PlaylistStopTask(this).execute(requests);
				}
				else if (hlsEvent.getType() == 105)
				{
					SegmentRequest[] requests = new SegmentRequest[1];
					requests[0] = new SegmentRequest(hlsEvent.getSegment(), hlsEvent.getData(), hlsEvent.getPlaylistUrl().toString(), hlsEvent.getDownloadTime());
					new SegmentDecodeTask(this).execute(requests);
				}
				else if (hlsEvent.getType() == 106)
				{
					SegmentRequest[] requests = new SegmentRequest[1];
					requests[0] = new SegmentRequest(hlsEvent.getSegment(), hlsEvent.getData(), hlsEvent.getPlaylistUrl().toString(), hlsEvent.getDownloadTime());
					new PlaylistSwitchTask(this).execute(requests);
				}
				else
				{
					// Ignore rest
				}
			}
		}
		catch (Exception ex)
		{
			// Nothing
		}
	}

	
	/**
	 * Any running session is stopped first, with failures ignored. The listener is added before
	 * start, so events raised once the client starts reach onEvent.
	 */
	protected void startSession(HlsClient newSession)
	{
		if (this.session != null)
		{
			try
			{
				this.stopSession();
			}
			catch (Exception ex)
			{
				/* Nothing */
			}
		}
		this.session = newSession;
		this.session.addListener(this);
		// Start the client
		this.session.start();
	}

	
	@Override
	public void onPreviewDismiss(VideoPreviewDialogFragment dialog) {
		try
		{
			// Deletes the temporary preview file written by onPlayRequested; if that fails, the
			// file is left for deleteOnExit.
			dialog.getVideoFile().delete();
		}
		catch (Exception ex)
		{
			// Nothing
		}
	}
	
	@Override
	public void onMessageDialogDismiss(MessageDialogFragment dialog) {
		// The message dialogs shown here report errors, such as no connection or a bad variant
		// URL, so dismissing one closes the player screen.
		this.finish();
	}
	

	@Override
	public void onPlayRequested(ChoiceDialogFragment dialog) {
		try
		{
			if (dialog != null)
			{
				int pos = dialog.getSourceUrl().lastIndexOf('/');
				String sourceName;
				if (pos == -1) {
					sourceName = dialog.getSourceUrl();
				}
				else {
					sourceName = dialog.getSourceUrl().substring(pos + 1, dialog.getSourceUrl().length());
				}
				File file = new File(this.getApplicationContext().getCacheDir(), sourceName);
				FileOutputStream fos = new FileOutputStream(file);
				// Writes capacity() bytes from the start of the backing array, so the buffer must
				// be array-backed; otherwise array() throws and the error toast appears.
				fos.write(dialog.getData().array(), 0, dialog.getData().capacity());
				fos.close();
				file.deleteOnExit();
				// The preview opens only for a readable, non-empty file.
				if (file.exists() && file.canRead() && file.length() > 0)
				{
					VideoPreviewDialogFragment videoDialog = new VideoPreviewDialogFragment();
					videoDialog.setTitle(dialog.getSourceUrl());
					videoDialog.setVideoFile(file);
					VideoSize videoSize = null;
					try
					{
						// The size is looked up by the dialog's source name in the URL-keyed
						// qualities. A missing entry throws and is caught, and the preview then
						// gets a null size.
						videoSize = ((StreamVariant) this.qualitiesByUrl.get(dialog.getSourceName())).getVideoSize();
					}
					catch (Exception ex)
					{
						// This is plain fall-back, ignore
					}
					videoDialog.setVideoSize(videoSize);
					videoDialog.show(this.fragmentManager, "videoDialogTag");
				}
			}
		}
		catch (Exception ex)
		{
			Toast toast = Toast.makeText(this, R.string.hls_client_dialog_message_error_playing, Toast.LENGTH_LONG);
			toast.show();
		}
	}
	
	/**
	 * Stops the client, calls interrupt and unregisters this listener. It does nothing when no
	 * session exists.
	 */
	protected void stopSession()
	{
		if (this.session != null)
		{
			this.session.stopClient();
			this.session.interrupt();
			// Stop listening
			this.session.removeListener(this);
			this.session = null;
		}
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// Load layout
        this.setContentView(R.layout.activity_hls_client);
        
        // Remove restored fragments
        this.fragmentManager = this.getFragmentManager();
        // On recreation the framework restores the old fragments. The default fragment and each
        // fragment under a saved stream tag are removed, so only a fresh default remains.
        if (savedInstanceState != null) 
        {
        	// Remove default
        	Fragment df = this.fragmentManager.findFragmentByTag("defaultFragmentTag"); 
            if (df != null)
            {
            	FragmentTransaction trans = this.fragmentManager.beginTransaction();
        		trans.remove(df);
         		trans.commit();
            }
        	
            if (savedInstanceState.containsKey("streamFragments"))
            {
            	this.fragmentTags = savedInstanceState.getStringArrayList("streamFragments");
            	if (this.fragmentTags.size() > 0)
            	{
            		FragmentTransaction trans = this.fragmentManager.beginTransaction();
            		for (String tag : this.fragmentTags)
            		{
            			df = this.fragmentManager.findFragmentByTag(tag); 
            		    trans.remove(df);
            		}
            		trans.commit();
            	}
            }
            // Add default
            this.addFragment(null, null);
        }
        else
        {
        	this.addFragment(null, null);
        }

        // Init
        this.streamsByUrl = Collections.synchronizedMap(new HashMap());
        this.playbackStates = Collections.synchronizedMap(new HashMap());
        this.qualitiesByUrl = Collections.synchronizedMap(new HashMap());
        this.fragmentTags = Collections.synchronizedList(new ArrayList());
        
        // Show playlist URL
        this.playlistUri = this.getIntent().getData();
		TextView textView = (TextView) findViewById(R.id.textView6);
		textView.setText(this.playlistUri.toString());
    }

    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_hls_client, menu);
		// Allow the screen to sleep
		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Records that the flag is now cleared; onOptionsItemSelected toggles from this state each
		// time the menu is rebuilt.
		this.keepScreenOn = true;
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		if (id == R.id.sleepSwitch) {
			// When the screen may sleep, the flag is set to keep it on and the icon changes;
			// otherwise the flag is cleared again.
			if (this.keepScreenOn)
			{
				item.setIcon(R.drawable.zzziconfalse);
				this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				this.keepScreenOn = false;
			} else  {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				item.setIcon(R.drawable.zzzicontrue);
				this.keepScreenOn = true;
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    	// Copies the tag list into an ArrayList, the type putStringArrayList takes; onCreate reads
    	// it back under the same key.
    	savedInstanceState.putStringArrayList("streamFragments", new ArrayList<String>(this.fragmentTags));
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
    	super.onStart();
        // Runs on every start, so returning to the screen fetches the playlist again. Without a
        // connected network an error dialog appears, and dismissing it finishes the activity. A
        // missing ConnectivityManager only shows a toast.
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr != null)
		{
        	NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        	if (networkInfo != null && networkInfo.isConnected())
        	{
        		new PlaylistFetchTask(this).execute(this.playlistUri.toString());
        	}
        	else
        	{
        		MessageDialogFragment dialog = new MessageDialogFragment();
    			dialog.setTitleAndMessageRes(R.string.error_dialog_title, R.string.hls_client_dialog_message_no_connection);
    			dialog.show(this.fragmentManager, "dismissDialogTag");
        	}
        }
		else {
			Toast toast = Toast.makeText(this, R.string.ooops, Toast.LENGTH_SHORT);
			toast.show();
		}    	
    }

    
    @Override
    protected void onStop() {
    	super.onStop();
		// Stops the session, then clears each tracked fragment's segments, greys its border and
		// runs StartStreamsTask on that fragment alone.
		this.stopSession();		
		for (String tag : this.fragmentTags)
		{
			StreamFragment fragment = streamsByUrl.get(tag);
			if (fragment != null)
			{
				fragment.clearSegments();
				fragment.setBorderDarkGray();
				StreamFragment temp[] = new StreamFragment[1];
				temp[0] = fragment;
				new StartStreamsTask(this).execute(temp);
			}
		}    	
    }
}
