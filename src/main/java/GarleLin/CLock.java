package GarleLin;

import java.util.concurrent.locks.ReentrantLock;

/**
 * The app's global lock around state shared by the UI, the engine callbacks and the network threads.
 * It is re-entrant: a holder may lock again, as the network threads do from their listeners.
 */
public class CLock
{
	private static final CLock instance = new CLock();
	private final ReentrantLock lock = new ReentrantLock();

	private CLock()
	{
	}

	public static CLock getInstance()
	{
		return instance;
	}

	public void myLock()
	{
		lock.lock();
	}

	public void myUnlock()
	{
		lock.unlock();
	}
}
