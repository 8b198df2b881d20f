package events;

import bitstream.StoppableThread;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Manages sending playlist events
 */
abstract public class PlaylistEventSource extends StoppableThread
{
	private Set listeners;
	
	public PlaylistEventSource()
	{
		super();
		
		// This is a set, so a listener added twice is notified once, and listeners run in no
		// defined order.
		this.listeners = new HashSet();
	}
	
	/**
	 * Dispatch a playlist event to all listeners of this source
	 * @param event Event to dispatch
	 */
	synchronized public void fireEvent(PlaylistEvent event)
	{
		// Listeners run under this lock, over a copy of the set, so a listener may add or remove
		// listeners from onEvent; those changes count from the next event.
		Iterator i = new ArrayList(this.listeners).iterator();
		
		while (i.hasNext())
		{
			PlaylistListener l = (PlaylistListener) i.next();
			
			l.onEvent(event);
		}
	}
	
	/**
	 * Adds a new listener to this source
	 * @param listener Listener to add
	 */
	synchronized public void addListener(PlaylistListener listener)
	{
		this.listeners.add(listener);
	}
	
	/**
	 * Removes a listener from this source
	 * @param listener Listener to remove
	 */
	synchronized public void removeListener(PlaylistListener listener)
	{
		this.listeners.remove(listener);
	}
}
