/*
 * Pairs a variant stream URI with its attribute map, both kept exactly as passed in.
 */
package playlist;

import java.net.URI;
import java.util.Map;

public class VariantStream
{
	URI uri;
	Map attributes;
	
	public VariantStream(URI uri, Map attributes)
	{
		this.uri = uri;
		this.attributes = attributes;
	}
	
	public Map getAttributes()
	{
		return this.attributes;
	}
	
	public URI getUri()
	{
		return this.uri;
	}
}
