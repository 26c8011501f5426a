package shared.net2;

/**
 * Called from SslListenThread. len counts the valid bytes at the start of data.
 */
interface SslSocketListener {
	void onData(byte[] data, int len);
	void onListenClosed(boolean exceptionOccurred);
	void onListenError(String message);
}
