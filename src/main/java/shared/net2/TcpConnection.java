/*
 * Runs one outgoing TCP connection on its own thread. The constructor queues an open command, and
 * run() takes commands from the queue in order to open, write, cancel or close. Other threads call
 * write, close and cancel, which only enqueue commands, while a TcpListenThread reads the socket
 * and calls back onData and onClosed. TcpEvents and close-listener callbacks are made holding the
 * GarleLin lock, and cancel() nulls both so nothing more is reported. An exception from the
 * command loop ends the thread and is reported according to whether the open had completed.
 */
package shared.net2;

import solredor.MobileVoip.trace.TraceScope;
import shared.net.TcpEvents;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

public class TcpConnection implements Runnable, UdpConnectionListener {

	private SslCommandQueue taskQueue;
	private int ref;
	private int port;
	private String host;
	private Socket socket;
	private TcpEvents callback;
	private TcpCloseListener closeListener;

	private TcpListenThread tcpListener;
	private Thread listenThread;
	private SslCommandPool taskPool;
	/**
	 * Set true only after the open callback has run. Cancel, close and the error path check it to
	 * decide whether a socket and listener exist to tear down.
	 */
	private Boolean connected;
	private Boolean running;

	public TcpConnection(int id, shared.net.TcpEvents cb,
			TcpCloseListener closeListener, String serverAddress, int serverPort) {

		this.ref = id;
		this.callback = cb;
		this.closeListener = closeListener;
		this.taskQueue = new SslCommandQueue();
		this.host = serverAddress;
		this.port = serverPort;
		this.connected = false;

		this.taskPool = new SslCommandPool();

		// Queued before run() starts, so open is the first command the loop takes unless cancel()
		// clears the queue first.
		SslCommand cmd = new SslCommand();
		cmd.type = SslCommand.CommandType.eOpen;
		try {
			this.taskQueue.put(cmd);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/*
	 * Opens the connection and processes queued commands until cancelled.
	 */
	@Override
	public void run() {

		this.running = true;

		try {
			processCommands();

		} catch (Exception e) {

			GarleLin.CLock.getInstance().myLock();
			TraceScope.begin();
			try {

				TcpEvents cb = this.callback;
				TcpCloseListener cl = this.closeListener;
				// Once connected, a failure such as a write error is reported as onClosed. Before
				// that, for example when the Socket constructor fails, it is reported as onError
				// with the exception message.
				if (this.connected) {
					this.tcpListener.stop();
					try {
						this.socket.close();
					} catch (IOException ce) {
						ce.printStackTrace();
					}

					if (cb != null) {
						cb.onClosed(this.ref);
					}
					this.connected = false;
				} else {
					if (cb != null) {
						cb.onError(this.ref, e.getMessage());
					}
				}

				if (cl != null) {
					cl.onClosed(this.ref);
				}

			} finally {
				TraceScope.end();
				GarleLin.CLock.getInstance().myUnlock();
			}
		}
	}

	/*
	 * Queues the data for sending
	 */
	public void write(byte[] data) {

		SslCommand newTask;
		// The loop returns written commands to the pool, so one is reused here when available; a
		// new one is allocated only when the pool is empty or acquire gives null.
		if (this.taskPool.size() > 0) {
			newTask = this.taskPool.acquire();
		} else {
			newTask = null;
		}

		if (newTask == null) {
			newTask = new SslCommand();
		}

		newTask.type = SslCommand.CommandType.eWrite;
		newTask.setData(data);

		try {
			this.taskQueue.put(newTask); // command processed by Talk
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	public void cancel() {

		TraceScope.begin();
		try {
			this.callback = null;
			this.closeListener = null;

			// Pending writes and closes are discarded rather than processed.
			this.taskQueue.clear();
			SslCommand newTask = new SslCommand();
			newTask.type = SslCommand.CommandType.eCancel;
			try {
				this.taskQueue.put(newTask);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} finally {
			TraceScope.end();
		}

	}

	public void close() {

		TraceScope.begin();
		try {
			SslCommand newTask = new SslCommand();
			newTask.type = SslCommand.CommandType.eClose;
			try {
				this.taskQueue.put(newTask);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} finally {
			TraceScope.end();
		}
	}

	private void processCommands() throws IOException {

		DataOutputStream writer = null;

		while (this.running) {

			SslCommand task = null;
			try {
				task = this.taskQueue.take();
			} catch (InterruptedException e) {
				e.printStackTrace();
				return;
			}

			switch (task.type) {

			case eOpen:

				// Opening happens on this thread. A failure to connect throws out of the loop and
				// ends run() through its catch.
				this.socket = new Socket(this.host, this.port);

				this.socket.setTcpNoDelay(true);
				
				writer = new DataOutputStream(socket.getOutputStream()); // Only Output is used
				
				// Start listening to TCP events
				this.tcpListener = new TcpListenThread(this, this.socket);
				// Reading runs on a separate thread so this loop stays free for writes.
				this.listenThread = new Thread(this.tcpListener);
				this.listenThread.start();

				GarleLin.CLock.getInstance().myLock();
				TraceScope.begin();
				try {
					TcpEvents cb = this.callback;
					if (cb != null) {
						cb.onConnected(this.ref);
					}
					this.connected = true;

				} finally {
					TraceScope.end();
					GarleLin.CLock.getInstance().myUnlock();
				}
				continue;

			case eWrite:

				// A write taken before a successful open is skipped, and its command is not
				// returned to the pool.
				if (writer != null) {
					writer.write(task.data, 0, task.length);
					this.taskPool.release(task);
					continue;
				} else {
					continue;
				}
			case eCancel:
				// Ends the loop only here, so a cancel made while eOpen runs still closes the socket.
				this.running = false;
				// Before the connection is up there is no socket or listener to release, and
				// running is now false, so the loop simply ends.
				if (!this.connected) {
					continue;
				} else {
					// stop() nulls the listener's callback first, so the read that ends after the
					// shutdown reports nothing back here.
					this.tcpListener.stop();
					// Since the write (output) part is a part of this thread,
					// we close both style the Socket...
					// -> writer.close() closed the InputStream as well...
					this.socket.shutdownInput();  //Necessary to kill blocking socket.read operation
					this.socket.shutdownOutput();
					this.socket.close();
					this.connected = false;
				}

				continue;
			// Unlike cancel, close leaves running true, so the loop keeps taking commands after
			// the socket is closed.
			case eClose:
				if (!this.connected) {
					continue;
				} else {
					this.tcpListener.stop();
					this.socket.close();
					GarleLin.CLock.getInstance().myLock();
					TraceScope.begin();
					try {
						TcpEvents cb = this.callback;
						TcpCloseListener cl = this.closeListener;
						if (cb != null) {
							cb.onClosed(this.ref);
						}
						if (cl != null) {
							cl.onClosed(this.ref);
						}
						this.connected = false;
					} finally {
						TraceScope.end();
						GarleLin.CLock.getInstance()
								.myUnlock();
					}
				}
				break;
			}
		} // end of running = true

	}

	/*
	 * Process the reponses received
	 */
	@Override
	public void onData(byte[] data, int bytes_read) {

		GarleLin.CLock.getInstance().myLock();
		try {
			if (this.callback != null) {
				this.callback.onData(this.ref, data, bytes_read);
			}
		} finally {
			GarleLin.CLock.getInstance().myUnlock();
		}
	}

	/*
	 * Called when the listen thread sees the connection close
	 */
	@Override
	public void onClosed() {

		GarleLin.CLock.getInstance().myLock();
		TraceScope.begin();
		try {
			TcpEvents cb = this.callback;
			TcpCloseListener cl = this.closeListener;
			if (cb != null) {
				cb.onClosed(this.ref);
			}
			if (cl != null) {
				cl.onClosed(this.ref);
			}
			// Stops the command loop and nulls both callbacks, so the teardown it triggers reports
			// nothing further.
			this.cancel();
		} finally {
			TraceScope.end();
			GarleLin.CLock.getInstance().myUnlock();
		}
	}

}
