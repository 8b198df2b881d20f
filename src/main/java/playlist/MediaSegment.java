package playlist;

import java.net.URI;

/**
 * Holds information about a single media segment in a playlist
 */
public class MediaSegment
{
	private float duration;
	private int sequenceNumber;
	private int targetDuration;
	private String title;
	private URI uri;
	private boolean discontinuity;
	private boolean encrypted;
	private long byteOffset;
	
	public MediaSegment(float duration, int targetDuration, String title, URI uri, boolean discontinuity, boolean encrypted)
	{
		this.duration = duration;
		// Copied from the owning playlist, so each segment carries its own copy.
		this.targetDuration = targetDuration;
		this.title = title;
		this.uri = uri;
		this.discontinuity = discontinuity;
		this.encrypted = encrypted;
		this.byteOffset = -1;
	}
	
	/**
	 * Duration of this media segment
	 */
	public float getDuration()
	{
		return this.duration;
	}
	
	public void setSequenceNumber(int n)
	{
		this.sequenceNumber = n;
	}
	
	/**
	 * Location of this media segment
	 */
	public URI getUri()
	{
		return this.uri;
	}
	
	/**
	 * Reflects the playlist's encryption state at the moment this segment was added.
	 */
	public boolean isEncrypted()
	{
		return this.encrypted;
	}
	
	/**
	 * Stays 0 until MediaPlaylist.assignSegmentNumbers runs.
	 */
	public int getSequenceNumber()
	{
		return this.sequenceNumber;
	}
}
