package sbgc.service;

/**
 * Realtime data from the board, which dialogs that talk to the board pause meanwhile. Only the
 * paused state is held: nothing in this program reads realtime data yet.
 */
public class RealtimeDataThread
{
	private static boolean paused = false;

	/** Sets the paused state and returns the one before. */
	public static synchronized boolean pause(boolean pause)
	{
		boolean old = paused;
		paused = pause;
		return old;
	}
}
