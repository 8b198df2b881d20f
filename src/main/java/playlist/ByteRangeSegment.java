/*
 * A media segment that also keeps a byte offset and, when built with the second constructor, a
 * length; hasLength records which constructor was used.
 */
package playlist;

import java.net.URI;

public class ByteRangeSegment extends MediaSegment
{
	private int offset;
	private boolean hasLength;
	/**
	 * Stays 0 when hasLength is false, so check the flag before relying on it.
	 */
	private int length;
	
	public ByteRangeSegment(float duration, int targetDuration, String title, URI uri, boolean discontinuity, boolean encrypted, int offset)
	{
		super(duration, targetDuration, title, uri, discontinuity, encrypted);
		
		this.offset = offset;
		this.hasLength = false;
	}
	
	public ByteRangeSegment(float duration, int targetDuration, String title, URI uri, boolean discontinuity, boolean encrypted, int offset, int length)
	{
		super(duration, targetDuration, title, uri, discontinuity, encrypted);
		
		this.offset = offset;
		this.length = length;
		this.hasLength = true;
	}
}
