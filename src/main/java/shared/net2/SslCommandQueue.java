package shared.net2;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * The commands waiting for a connection thread, taken in order.
 */
public class SslCommandQueue extends LinkedBlockingQueue<SslCommand> {
	public void enqueue(SslCommand command) throws InterruptedException {
		put(command);
	}
}
