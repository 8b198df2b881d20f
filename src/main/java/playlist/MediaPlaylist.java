package playlist;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MediaPlaylist extends Playlist
{
	private int targetDuration;
	private List segments;
	private int mediaSequence;
	private boolean ended;
	/**
	 * A range from #EXT-X-BYTERANGE waits here until the next addSegment, which consumes and
	 * clears it. A value of -1 in the pending fields means unset.
	 */
	private boolean hasPendingRange;
	private int pendingOffset;
	private int pendingLength;
	private int discontinuitySequence;
	
	public MediaPlaylist(int version, int duration)
	{
		super(version);
		
		this.targetDuration = duration;
		
		this.segments = new ArrayList();
		this.mediaSequence = 0;
		this.ended = false;
		this.hasPendingRange = false;
		this.pendingOffset = -1;
		this.pendingLength = -1;
		// -1 means no #EXT-X-DISCONTINUITY-SEQUENCE was given.
		this.discontinuitySequence = -1;
	}
	
	public void addSegment(float duration, String title, URI file, boolean discontinuity, boolean encrypted)
	{
		if (this.hasPendingRange)
		{
			if (this.pendingLength == -1)
			{
				this.segments.add(new ByteRangeSegment(duration, this.targetDuration, title, file, discontinuity, encrypted, this.pendingOffset));
			}
			else
			{
				this.segments.add(new ByteRangeSegment(duration, this.targetDuration, title, file, discontinuity, encrypted, this.pendingOffset, this.pendingLength));
			}
			
			this.hasPendingRange = false;
			this.pendingOffset = -1;
			this.pendingLength = -1;
		}
		else
		{
			this.segments.add(new MediaSegment(duration, this.targetDuration, title, file, discontinuity, encrypted));
		}
	}
	
	public void setByteOffset(int offset)
	{
		this.setByteRange(offset, -1);
	}
	
	public void setByteRange(int offset, int length)
	{
		this.hasPendingRange = true;
		this.pendingOffset = offset;
		this.pendingLength = length;
	}
	
	public void setMediaSequence(int s)
	{
		this.mediaSequence = s;
	}
	
	public int getTargetDuration()
	{
		return this.targetDuration;
	}
	
	public void setDiscontinuitySequence(int sequence)
	{
		this.discontinuitySequence = sequence;
	}
	
	public List getSegments()
	{
		return this.segments;
	}
	
	public int getMediaSequence()
	{
		return this.mediaSequence;
	}
	
	public void setEnded()
	{
		this.ended = true;
	}
	
	public boolean isEnded()
	{
		return this.ended;
	}
	

	/**
	 * Numbering starts at mediaSequence, so call this after it is set; each call recomputes every
	 * number. With mediaSequence 10 and segments plain, range on X, range on X, plain, the numbers
	 * are 10, 11, 11, 12.
	 */
	public void assignSegmentNumbers()
	{
		int seq = this.mediaSequence;
		
		Iterator i = this.segments.iterator();
		Map ranges = new HashMap();
		
		while (i.hasNext())
		{
			MediaSegment segment = (MediaSegment) i.next();
			
			segment.setSequenceNumber(seq);
		
			// byte range segments only advance the number for the first range of each URI, and the
			// later ranges of that URI take the first one's number
			if (segment instanceof ByteRangeSegment)
			{
				if (!ranges.containsKey(segment.getUri()))
				{
					seq += 1;
					ranges.put(segment.getUri(), segment.getSequenceNumber());
				}
				else
				{
					segment.setSequenceNumber((Integer) ranges.get(segment.getUri()));
				}
			}
			else
			{
				seq += 1;
			}
		}
	}
}
