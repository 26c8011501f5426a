/*
 * Callbacks a socket reader thread uses for received bytes and closure.
 */
package shared.net2;

public interface UdpConnectionListener {
	
	public void onData(byte [] data, int numBytes);
	public void onClosed();
}
