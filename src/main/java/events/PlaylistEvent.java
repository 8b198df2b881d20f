package events;

import java.util.EventObject;

/**
 * Basic playlist event carrying the index of the item it concerns
 */
abstract public class PlaylistEvent extends EventObject
{
	private int index;
	
	/**
	 * Constructs a new playlist event
	 * @param source Object that sent this event
	 * @param index Item number affected by this event
	 */
	public PlaylistEvent(Object source, int index)
	{
		super(source);
		
		// The index is stored as given, with no range check; its meaning is up to the sender.
		this.index = index;
	}
	
	/**
	 * Returns the item the event occured for
	 * @return Item rank
	 */
	public int getIndex()
	{
		return this.index;
	}
}
