package shared.net2;

/**
 * Tells the TCP manager that a link has ended, so it drops the link's entry.
 */
public interface TcpCloseListener {
	void onClosed(int ref);
}
