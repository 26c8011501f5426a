/*
 * Sends trace lines to a trace server through the shared Socket service and receives its connect,
 * disconnect and error callbacks through ISocket. While not connected, write keeps lines in a
 * bounded queue, and ISocketConnected sends them in order once the link is up. A disconnect or
 * error clears both flags and arms a single timer that retries after five seconds. stop cancels
 * both the socket and any pending retry.
 */
package solredor.MobileVoip.trace;

import GarleLin.CLock;
import GarleLin.Socket.ISocket;
import GarleLin.Socket.Socket;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

class SocketTrace implements ISocket, TraceSink {
	/**
	 * Handle returned by Socket.Start and used for Write and Cancel; it is meaningful only while
	 * started is true.
	 */
	private int socketHandle;
	private boolean connected;
	/**
	 * started means Start accepted the request, while connected becomes true only when
	 * ISocketConnected arrives.
	 */
	private boolean started;
	private String host;
	private int port;

	private Timer reconnectTimer;
	private final LinkedList<String> pending;
	private final byte[] newline;

	public SocketTrace(String host, int port) {
		connected = false;
		started = false;
		socketHandle = 0;
		pending = new LinkedList<String>();

		this.host = host;
		this.port = port;

		newline = new byte[] { '\n'};
	}

	public void reconnectIfEnabled() {
		if (Tracer.getInstance().isEnabled())
			startSocket();
	}

	public void stop() {
		if (started) {
			Socket.getInstance().Cancel(socketHandle);
		}
		// A pending retry would otherwise open a connection for this removed sink.
		cancelReconnect();

		started = false;
		connected = false;
	}

	/**
	 * Tracer.enable() runs on every start of the VoIP base: a socket already started is kept.
	 */
	@Override
	public void restart() {
		if (!started)
			startSocket();
	}

	private void startSocket() {
		// Socket.Start hands the handle back through this one-element array.
		int[] hdl = new int[1];
		if (Socket.getInstance().Start(this, hdl, 0, host, port))
		{
			started = true;
			socketHandle = hdl[0];
		}
	}

	private void cancelReconnect() {
		if (reconnectTimer != null) {
			reconnectTimer.cancel();
			reconnectTimer = null;
		}
	}

	private void scheduleReconnect() {
		TraceScope.begin();
		try {
			cancelReconnect();

			reconnectTimer = new Timer();
	        // The retry runs once after 5000 ms on the timer's own thread and holds the CLock
	        // around startSocket. If Start returns false, started stays false and this path arms
	        // no further retry.
	        reconnectTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					CLock lock = CLock.getInstance();
					lock.myLock();
					TraceScope.begin();
					try {
						startSocket();
					}
					finally {
						TraceScope.end();
						lock.myUnlock();
					}
				}
			}, 5000);
		}
		finally {
			TraceScope.end();
		}
	}

	private void sendLine(String line) {
		try
		{
			byte[] buffer = line.getBytes("UTF-8");
			Socket.getInstance().Write(socketHandle, buffer, buffer.length);
			// Adds a newline only when the line does not already end with one.
			if (buffer[buffer.length - 1] != '\n')
				Socket.getInstance().Write(socketHandle, newline, newline.length);
		}
		catch (UnsupportedEncodingException e)
		{
		}
	}

	@Override
	public void write(String line) {
		CLock lock = CLock.getInstance();
		lock.myLock();
		
		if (connected) {
			sendLine(line);
		}
		else {
			pending.addLast(line);
			// Caps the backlog at 10000 lines by dropping the oldest: the 10001st buffered line
			// evicts the first.
			if (pending.size() > 10000)
				pending.removeFirst();
		}

		lock.myUnlock();
	}

	@Override
	public void ISocketConnected(int id) {
		connected = true;

		// Sends the backlog in the order it was written, then empties it.
		for (int i = 0; i < pending.size(); ++i)
			sendLine(pending.get(i));

		pending.clear();
	}

	@Override
	public void ISocketDisconnected(int id, int wasError) {
		TraceScope.begin();
		try {
			connected = false;
			started = false;

			// Disconnect and error both schedule a retry, and scheduleReconnect cancels any
			// earlier timer, so at most one retry is pending.
			scheduleReconnect();
		}
		finally {
			TraceScope.end();
		}
	}

	@Override
	public void ISocketError(int id, int error, int isFatal) {
		TraceScope.begin();
		try {
			connected = false;
			started = false;

			scheduleReconnect();
		}
		finally {
			TraceScope.end();
		}
	}

	@Override
	public void ISocketData(int id, byte[] data, int size){
		// Incoming data from the server is ignored.
		TraceScope.begin();
		TraceScope.end();
	}
}
