/*
 * Turns a list of playlist lines into a MasterPlaylist or MediaPlaylist, or returns null with a
 * logged warning when anything is rejected. The lines go through app.playlist.Playlist first, and
 * its entries are then walked three times: once for the version, once to choose the type by
 * whether a target duration tag exists, and once to decode the other tags into that object. In the
 * last walk the EXTINF and STREAM-INF cases advance the shared iterator to claim the URI after
 * them, so those URIs are not met again as stray lines. A pending discontinuity or byte range
 * waits for the next added segment.
 */
package playlist;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

public class PlaylistParser
{
	/**
	 * Parse abstract syntax tree into object instances
	 * @param lines Playlist to parse
	 * @return Playlist decoded, or null on error
	 */
	public Playlist parse(List lines)
	{
		// Stays null until the second pass picks the playlist type.
		Playlist obj = null;
		app.playlist.Playlist ast = new app.playlist.Playlist(lines);
		
		try
		{
			ast.parse();
			
			List entries = ast.getEntries();
			Iterator i = entries.iterator();
			// Zero means no version tag has been seen yet, which the duplicate check below depends
			// on.
			int version = 0;
			
			// First reading to get version number
			while (i.hasNext())
			{
				app.playlist.PlaylistLine curLine = (app.playlist.PlaylistLine) i.next();
				
				if (curLine.isTag())
				{
					app.playlist.PlaylistTag tag = curLine.getTag();
					
					if (tag.getName().equalsIgnoreCase("#EXT-X-VERSION"))
					{
						if (version != 0)
						{
							java.util.logging.Logger.getLogger(PlaylistParser.class.getName()).log(java.util.logging.Level.WARNING, "#EXT-X-VERSION tag appeared more than once. Null will be returned");
							
							return null;
						}
						
						try
						{
							// Only the first attribute is read; a missing or non-numeric one
							// throws, and the playlist is rejected.
							version = Integer.parseInt((String) tag.getAttributes().get(0));
						}
						catch (Exception e)
						{
					        java.util.logging.Logger.getLogger(PlaylistParser.class.getName()).log(java.util.logging.Level.WARNING, "#EXT-X-VERSION version not parsable from " + tag.getAttributes() + " (null will be returned).");
					        
					        return null;
						}
					}
				}
			}
			
			// Playlist version check
			if (version == 0)
			{
				// no version, set to 1
				version = 1;
			}
			else if (version > 6)
			{
				// A playlist without a version tag counts as version 1, so only versions 1 to 6
				// get past this point.
				java.util.logging.Logger.getLogger(PlaylistParser.class.getName()).log(java.util.logging.Level.WARNING, "Playlist is version " + version + ". Parser is version 6. Null will be returned.");
			
				return null;
			}
			
			// Identify playlist type (master / media)
			i = entries.iterator();
			// The second pass restarts from a new iterator over the same entries; obj here only
			// records whether a target duration tag was already met.
			obj = null;
			
			while (i.hasNext())
			{
				app.playlist.PlaylistLine curLine = (app.playlist.PlaylistLine) i.next();
				
				if (curLine.isTag())
				{
					app.playlist.PlaylistTag tag = curLine.getTag();
					
					if (tag.getName().equalsIgnoreCase("#EXT-X-TARGETDURATION"))
					{
						if (obj != null)
						{
							java.util.logging.Logger.getLogger(PlaylistParser.class.getName()).log(java.util.logging.Level.WARNING, "#EXT-X-TARGETDURATION tag appearing more than once. Null will be returned.");
							
							return null;
						}
						
						try
						{
							// The target duration makes this a media playlist; a second such tag,
							// or one whose first attribute is not an integer, rejects the
							// playlist.
							int duration = Integer.parseInt((String) tag.getAttributes().get(0));
							
							obj = new MediaPlaylist(version, duration);							
						}
						catch (Exception e)
						{
					        java.util.logging.Logger.getLogger(PlaylistParser.class.getName()).log(java.util.logging.Level.WARNING, "#EXT-X-TARGETDURATION duaration value not parsable from " + tag.getAttributes() + " (null will be returned).");
					        return null;
						}
					}
				}				
			}
			
			if (obj == null)
			{
				// Without any target duration tag the playlist is treated as a master playlist, so
				// obj is never null after this point.
				obj = new MasterPlaylist(version);
			}
			
			// Decode tags
			i = entries.iterator();
			// Set by a discontinuity tag and handed to the next segment added, then cleared, so it
			// marks only that one segment.
			boolean discontinuity = false;
			
			while (i.hasNext())
			{
				app.playlist.PlaylistLine curLine = (app.playlist.PlaylistLine) i.next();
				
				if (curLine.isTag())
				{
					app.playlist.PlaylistTag tag = curLine.getTag();
					
					// This switch compares tag names exactly, case included, unlike the
					// equalsIgnoreCase checks of the first two passes. The type is already fixed,
					// so the master and media checks below hold wherever a tag sits in the file.
					switch (tag.getName())
					{
						case "#EXT-X-DISCONTINUITY":
							
							if (obj instanceof MasterPlaylist)
							{
								java.util.logging.Logger.getLogger(PlaylistParser.class.getName()).log(java.util.logging.Level.WARNING, "#EXT-X-DISCONTINUITY tag must NOT appear in a master playlist. Null will be returned.");
								
								return null;
							}
							
							discontinuity = true;
							
							break;
							
						case "#EXT-X-DISCONTINUITY-SEQUENCE":
							
							// In a master playlist this tag is skipped without error; in a media
							// playlist its first attribute must be an integer.
							if (obj instanceof MediaPlaylist)
							{
								try
								{
									int sequence = Integer.parseInt((String) tag.getAttributes().get(0));
									((MediaPlaylist) obj).setDiscontinuitySequence(sequence);
								}
								catch (Exception e)
								{
									java.util.logging.Logger.getLogger(PlaylistParser.class.getName()).log(java.util.logging.Level.WARNING, "#EXT-X-DISCONTINUITY-SEQUENCE tag number attribute cannot be read. Null will be returned.");
									return null;
								}
							}
							
							break;
							
						case "#EXT-X-ENDLIST":
							
							if (obj instanceof MasterPlaylist)
							{
								java.util.logging.Logger.getLogger(PlaylistParser.class.getName()).log(java.util.logging.Level.WARNING, "#EXT-X-ENDLIST tag must NOT appear in a master playlist. Null will be returned.");
								
								return null;
							}

							((MediaPlaylist) obj).setEnded();
							
							break;
							
						case "#EXT-X-KEY":
							
							// Each attribute is split at '='. A key starting with METHOD whose
							// value does not start with NONE marks the whole playlist encrypted,
							// for either type: METHOD=AES-128 marks it, METHOD=NONE leaves it. The
							// flag is never cleared, and only segments added afterwards copy it.
							// METHOD with nothing after '=' throws on the second next() and
							// rejects the playlist.
							Iterator ai = tag.getAttributes().iterator();
							
							while (ai.hasNext())
							{
								String kattr = (String) ai.next();
								Scanner sub = new Scanner(kattr);
								sub.useDelimiter("=");
								
								try
								{
									String akey = sub.next();									
									
									if (akey.startsWith("METHOD"))
									{
										if (!sub.next().startsWith("NONE"))
										{
											obj.markEncrypted();
										}
									}
								}
								catch (Exception e)
								{
									java.util.logging.Logger.getLogger(PlaylistParser.class.getName()).log(java.util.logging.Level.WARNING, "#EXT-X-KEY tag attributes cannot be read properly (while searching for attribute METHOD). Null will be returned.");
									return null;
								}
							}
							
							break;
							
						case "#EXT-X-MEDIA-SEQUENCE":
							
							if (obj instanceof MasterPlaylist)
							{
								java.util.logging.Logger.getLogger(PlaylistParser.class.getName()).log(java.util.logging.Level.WARNING, "#EXT-X-MEDIA-SEQUENCE tag must NOT appear in a master playlist. Null will be returned.");
								
								return null;
							}							
							
							try
							{
								// The first attribute must be an integer; parse itself never calls
								// assignSegmentNumbers, which starts numbering from this value.
								int sequence = Integer.parseInt((String) tag.getAttributes().get(0));
								((MediaPlaylist) obj).setMediaSequence(sequence);
							}
							catch (Exception e)
							{
								java.util.logging.Logger.getLogger(PlaylistParser.class.getName()).log(java.util.logging.Level.WARNING, "#EXT-X-MEDIA-SEQUENCE tag attribute number cannot be read. Null will be returned.");
								return null;
							}
							
							break;
							
						case "#EXT-X-BYTERANGE":
							
							if (obj instanceof MasterPlaylist)
							{
								java.util.logging.Logger.getLogger(PlaylistParser.class.getName()).log(java.util.logging.Level.WARNING, "#EXT-X-BYTERANGE tag must NOT appear in a master playlist. Null will be returned.");
								
								return null;
							}							
							
							try
							{
								// The attribute has the form n@o, with spaces allowed around '@'.
								// For 1000@200 the call is setByteRange(1000, 200); for a plain
								// 1000 the second next() throws NoSuchElementException and
								// setByteOffset(1000) is used. A non-numeric part throws
								// NumberFormatException, which only the outer catch handles, so
								// the playlist is rejected.
								String range = (String) tag.getAttributes().get(0);
								Scanner ranger = new Scanner(range);
								ranger.useDelimiter("\\s*@\\s*");
								
								int n = Integer.parseInt(ranger.next());
								
								try
								{
									int o = Integer.parseInt(ranger.next());
									
									((MediaPlaylist) obj).setByteRange(n, o);
								}
								catch (java.util.NoSuchElementException _e)
								{
									((MediaPlaylist) obj).setByteOffset(n);
								}
								
							}
							catch (Exception e)
							{
								java.util.logging.Logger.getLogger(PlaylistParser.class.getName()).log(java.util.logging.Level.WARNING, "#EXT-X-BYTERANGE tag found, but unable to parse its n or o attribute. Null will be returned.");
								return null;
							}

							break;
						
						case "#EXT-X-STREAM-INF":
							
							if (obj instanceof MediaPlaylist)
							{
								java.util.logging.Logger.getLogger(PlaylistParser.class.getName()).log(java.util.logging.Level.WARNING, "#EXT-X-STREAM-INF tag must NOT appear in a media playlist. Null will be returned.");
								
								return null;
							}
							
							// Attributes are gathered as name to value strings; a repeated name
							// keeps its last value.
							Map attributes = new HashMap();
							Iterator ti = tag.getAttributes().iterator();
							
							while (ti.hasNext())
							{
								String label = (String) ti.next();
							
								Scanner p = new Scanner(label);
								p.useDelimiter("=");

								try
								{
									// With '=' as delimiter the name is the text before the first
									// '=' and the value runs to the next '=' or the end, so
									// BANDWIDTH=1280000 gives BANDWIDTH and 1280000. An attribute
									// with no value makes the second next() throw.
									String name = p.next().trim();
									String value = p.next();
									
									attributes.put(name, value);

								}
								catch (Exception e)
								{
									java.util.logging.Logger.getLogger(PlaylistParser.class.getName()).log(java.util.logging.Level.WARNING, "#EXT-X-STREAM-INF tag attributes cannot be read properly. Null will be returned.");
									java.util.logging.Logger.getLogger(PlaylistParser.class.getName()).log(java.util.logging.Level.INFO, "Exception : " + e.getMessage());
									return null;
								}
							}
							
							try
							{
								// need to get the URI
								while (true)
								{
									// Lines are pulled from the shared iterator until a URI
									// appears; tags met on the way are logged and not decoded,
									// comments are passed over silently, and running out of lines
									// throws NoSuchElementException, caught below.
									curLine = (app.playlist.PlaylistLine) i.next();
							
									if (curLine.isUri())
									{
										((MasterPlaylist) obj).addVariant(curLine.getUri(), attributes);
										
										break;
									}
									else if (curLine.isTag())
									{
										java.util.logging.Logger.getLogger(PlaylistParser.class.getName()).log(java.util.logging.Level.INFO, "Tag with name " + curLine.getTag().getName() + " ignored while in search of variant stream URI.");
									}
								}
							}
							catch (Exception e)
							{
								java.util.logging.Logger.getLogger(PlaylistParser.class.getName()).log(java.util.logging.Level.WARNING, "#EXT-X-STREAM-INF tag invoked a search for variant stream URI which resulted in an error. Null will be returned.");
								return null;
							}
							
							break;
						
						case "#EXTINF":
							
							// Set duration
							float duration;
							
							try
							{
								// The first attribute is the duration, parsed as a float such as
								// 9.009; an optional second attribute becomes the title, otherwise
								// it stays empty.
								duration = Float.parseFloat((String) tag.getAttributes().get(0));
							}
							catch (Exception e)
							{
								java.util.logging.Logger.getLogger(PlaylistParser.class.getName()).log(java.util.logging.Level.WARNING, "#EXTINF tag duration cannot be read. Null will be returned.");
								return null;
							}
							
							// Set title
							String title = "";
							
							if (tag.getAttributes().size() > 1)
							{
								title = (String) tag.getAttributes().get(1);
							}
							
							// get URI
							if (!i.hasNext())
							{
								java.util.logging.Logger.getLogger(PlaylistParser.class.getName()).log(java.util.logging.Level.WARNING, "#EXTINF tag must be followed by a media segment URI, but nothing present. Null will be returned.");
								return null;
							}
							
							// Each i.next() here follows a hasNext check, so a missing URI returns
							// null instead of throwing; lines in between are logged and not
							// decoded, and the URI found is consumed here.
							while (true)
							{
								curLine = (app.playlist.PlaylistLine) i.next();

								if (curLine.isUri())
								{
									// An EXTINF is only rejected once its URI is found, and only
									// when the playlist had no target duration tag.
									if (!(obj instanceof MediaPlaylist))
									{
										java.util.logging.Logger.getLogger(PlaylistParser.class.getName()).log(java.util.logging.Level.WARNING, "#EXTINF tag and a media segment URI found, but playlist NOT recognized as media playlist (null will be returned).");
										return null;
									}
									
									((MediaPlaylist) obj).addSegment(duration, title, curLine.getUri(), discontinuity, ((MediaPlaylist) obj).isEncrypted());
									
									// The segment took the pending discontinuity flag and the
									// playlist's current encrypted flag; clearing the flag keeps
									// the next segment from inheriting it.
									discontinuity = false;
									
									break;
								}
								else if (curLine.isTag())
								{
									java.util.logging.Logger.getLogger(PlaylistParser.class.getName()).log(java.util.logging.Level.INFO, "Tag found between #EXTINF tag and media segment URI : " + curLine.getTag());
									
									if (!i.hasNext())
									{
										java.util.logging.Logger.getLogger(PlaylistParser.class.getName()).log(java.util.logging.Level.WARNING, "#EXTINF tag must be followed by a media segment URI, but nothing present. Null will be returned.");
										return null;
									}
								}
								else if (curLine.isComment())
								{
									java.util.logging.Logger.getLogger(PlaylistParser.class.getName()).log(java.util.logging.Level.FINE, "Comment found between #EXTINF tag and media segment URI : " + curLine.getCommentText());
									
									if (!i.hasNext())
									{
										java.util.logging.Logger.getLogger(PlaylistParser.class.getName()).log(java.util.logging.Level.WARNING, "#EXTINF tag must be followed by a media segment URI, but nothing present. Null will be returned.");
										return null;
									}									
								}
								else
								{
									java.util.logging.Logger.getLogger(PlaylistParser.class.getName()).log(java.util.logging.Level.SEVERE, "Line with unidentified contents found between #EXTINF tag and media segment URI. This should NEVER happen.");
									
									if (!i.hasNext())
									{
										java.util.logging.Logger.getLogger(PlaylistParser.class.getName()).log(java.util.logging.Level.WARNING, "#EXTINF tag must be followed by a media segment URI, but nothing present. Null will be returned.");
										return null;
									}									
								}
							}
							
							break;
							
						// These tags were already used by the first two passes.
						case "#EXTM3U":
						case "#EXT-X-VERSION":
						case "#EXT-X-TARGETDURATION":
							// Ignored
							break;

						default:
							// Unknown tags are only logged at FINE level and skipped.
							java.util.logging.Logger.getLogger(PlaylistParser.class.getName()).log(java.util.logging.Level.FINE, "Tag with name " + tag.getName() + " ignored.");
							break;
					}
				}
				else if (curLine.isComment())
				{
					java.util.logging.Logger.getLogger(PlaylistParser.class.getName()).log(java.util.logging.Level.FINE, "Comment found : " + curLine.getCommentText());
				}
				else if (curLine.isUri())
				{
					// A URI reaching this branch was not claimed by an EXTINF or STREAM-INF tag
					// and is left out of the result.
					java.util.logging.Logger.getLogger(PlaylistParser.class.getName()).log(java.util.logging.Level.WARNING, "URI found : " + curLine.getUri() + ". Parser is DISCARDING it.");
				}
				else
				{
					java.util.logging.Logger.getLogger(PlaylistParser.class.getName()).log(java.util.logging.Level.SEVERE, "Line with unidentified contents found. This should NEVER happen.");
				}
			}
 		}
		catch (app.playlist.PlaylistException e)
		{
	        // Only PlaylistException is caught here; the inner catch blocks handle individual
	        // attributes that fail to parse.
	        java.util.logging.Logger.getLogger(PlaylistParser.class.getName()).log(java.util.logging.Level.WARNING, "Exception parsing playlist (null will be returned). Reason : " + e.getReason());
			return null;
		}
		
		// Segments of a returned media playlist keep sequence number 0 until a caller runs
		// assignSegmentNumbers.
		return obj;
	}
}
