package shared.net2;

import java.util.ArrayDeque;

/**
 * Commands that were written and can be used again. Callers acquire on their own thread while the
 * connection thread releases, so every call is synchronized.
 */
public class SslCommandPool {
	private static final int MAX_SIZE = 32;
	private final ArrayDeque<SslCommand> free = new ArrayDeque<SslCommand>();

	public synchronized int size() {
		return free.size();
	}

	public synchronized SslCommand acquire() {
		return free.poll();
	}

	public synchronized void release(SslCommand command) {
		if (free.size() < MAX_SIZE) {
			free.push(command);
		}
	}
}
