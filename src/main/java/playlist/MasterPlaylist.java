/*
 * Master playlist whose variant streams stay in the order addVariant is called; getVariants hands
 * back this same list, not a copy.
 */
package playlist;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MasterPlaylist extends Playlist
{
	private List variants;
	
	/**
	 * Create a new master playlist
	 */
	public MasterPlaylist(int version)
	{
		super(version);
		
		this.variants = new ArrayList();
	}

	public void addVariant(URI path, Map attrs)
	{
		this.variants.add(new VariantStream(path, attrs));
	}
	
	public List getVariants()
	{
		return this.variants;
	}
}
