package shared.net2;

/**
 * Tells the UDP manager that a link has ended, so it drops the link's entry.
 */
public interface UdpCloseListener {
	void onClosed(int ref);
}
