package events;

import java.util.EventListener;

/**
 * Interface for running code when playlist events occur
 */
public interface PlaylistListener extends EventListener
{
	/**
	 * Code to run when an event is dispatched for this listener
	 * @param event Event for which the code was called
	 */
	public void onEvent(PlaylistEvent event);
}
