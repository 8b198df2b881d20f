/*
 * Two-level lookup of media segments: one URI keys an inner map from segment URIs to segments.
 * getMapFor creates an empty inner map on first request, so hasSegment leaves an entry behind even
 * when it answers false.
 */
package playlist;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class SegmentRegistry
{
	private Map byUri;
	
	public SegmentRegistry()
	{
		this.byUri = new HashMap();
	}
	
	public Map getMapFor(URI uri)
	{
		if (!this.byUri.containsKey(uri))
		{
			Map segremap = new HashMap();
			
			this.byUri.put(uri, segremap);
		}
		
		return (Map) this.byUri.get(uri);
	}
	
	public void putSegment(URI u, URI s, MediaSegment segment)
	{
		this.getMapFor(u).put(s, segment);
	}
	
	
	public boolean hasSegment(URI u, URI s)
	{
		return this.getMapFor(u).containsKey(s);
	}
}
