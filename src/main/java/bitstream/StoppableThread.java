package bitstream;

/**
 * This class manages the stopping process for threads.
 */
abstract public class StoppableThread extends Thread
{
	private volatile boolean running = true;
	
	/**
	 * This only clears the flag; the thread stops once its own loop checks isRunning.
	 */
	public void requestStop()
	{
		this.running = false;
	}
	
	public boolean isRunning()
	{
		return this.running;
	}
}
