/*
 * Common playlist base with a version number and an encrypted flag that starts false and has no
 * way to be cleared.
 */
package playlist;

abstract public class Playlist
{
	private int version;
	private boolean encrypted;
	
	protected Playlist(int version)
	{
		this.version = version;
		this.encrypted = false;
	}
	
	public void markEncrypted()
	{
		this.encrypted = true;
	}
	
	public boolean isEncrypted()
	{
		return this.encrypted;
	}
}
