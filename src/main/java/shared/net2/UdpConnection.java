/*
 * Runs one connected UDP socket on its own thread. The constructor resolves the target and queues
 * an open, and run() takes commands from the queue in order to open, send, cancel or close. Each
 * open starts a UdpListenThread that receives datagrams and calls back onData and onClosed. A
 * failed open or send does not end the loop. It calls reconnect() instead, which tears down the
 * socket and listener, pauses about a second, and queues a fresh open. Application callbacks are
 * made under the GarleLin lock, and cancel() nulls them and stops the loop.
 */
package shared.net2;

import solredor.MobileVoip.services.CrashReporter;
import solredor.MobileVoip.trace.Log2;
import shared.net.UdpEvents;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class UdpConnection implements Runnable, UdpConnectionListener {

	private SslCommandQueue taskQueue;
	private int ref;
	private int port;
	private InetAddress address;
	private DatagramSocket socket;
	private UdpEvents callback;
	private UdpCloseListener closeListener;
	/**
	 * Recorded at each successful open. Within this class they appear only in log messages.
	 */
	InetAddress localAddress;
	int localPort;

	private UdpListenThread listenThread;
	private Thread thread;
	private SslCommandPool taskPool;
	private Boolean connected;
	/**
	 * While set, the next onClosed returns without reporting or cancelling and clears the flag. A
	 * successful open also clears it.
	 */
	private Boolean reconnecting;
	private Boolean running;

	public UdpConnection( int id, shared.net.UdpEvents cb,
			UdpCloseListener closeListener, String sIpAddress, int ipPort) {

		this.ref = id;
		this.callback = cb;
		this.closeListener = closeListener;
		this.taskQueue = new SslCommandQueue();
		this.taskPool = new SslCommandPool();
		this.reconnecting = false;

		try {
			this.address = InetAddress.getByName(sIpAddress);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		this.port = ipPort;
		this.connected = false;
		SslCommand newTask = new SslCommand();
		newTask.type = SslCommand.CommandType.eOpen;

		try {
			this.taskQueue.put(newTask); // command processed by Talk

		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	public int getRef() {
		return ref;
	}

	@Override
	public void run() {

		this.running = true;

			try {

				this.talkLoop();
			} catch (IOException e) {

				// An IOException escaping the loop ends the thread. It is reported as onClosed if
				// an open had completed, otherwise as onError.
				this.running = false;

				Log2.logDebug("UDP", "[CAsyncUdpThread::run()] ref: "+this.ref+", IOException occured: " + e);
				CrashReporter
						.log("[" + this.getClass().getName() + "::run()] ref: "+this.ref+", IOException occured: " + e);

				// application level

				GarleLin.CLock.getInstance().myLock();
					if (this.connected) {
						if (this.callback != null) {
							this.callback.onClosed(this.ref);
						}
						this.connected = false;
					} else {
						if (this.callback != null) {
							this.callback.onError(this.ref, e.getMessage());
						}
					}
					
					if (this.closeListener != null) {
						this.closeListener.onClosed(this.ref);
					}
				GarleLin.CLock.getInstance().myUnlock();
			}
	}

	/*
	 * Queues the data for sending
	 */
	public void write(byte[] data) {

		SslCommand newTask;
		// The loop returns sent commands to the pool, so one is reused here when available.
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
		this.callback = null;
		this.closeListener = null;

		// The queued cancel gives the loop one more command to take, which closes the socket if
		// connected. The loop then sees running false and exits.
		this.running = false;
		// Cleanup the queue
		this.taskQueue.clear();

		SslCommand newTask = new SslCommand();
		newTask.type = SslCommand.CommandType.eCancel;
		try {
			this.taskQueue.put(newTask);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	/*
	 * Processes the queued commands
	 */
	private void talkLoop() throws IOException {

		// One packet object serves every send. setData points it at each command's bytes, and the
		// socket's connect() supplies the destination.
		DatagramPacket data = new DatagramPacket(new byte[1], 1);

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
				try {
					// A new socket bound to any free local port, so after a reconnect the local
					// port may differ, as the log below records.
					this.socket = new DatagramSocket();
					this.socket.connect(this.address, this.port);

					this.localAddress = this.socket.getLocalAddress();
					this.localPort = this.socket.getLocalPort();

					CrashReporter
					.log("[" + this.getClass().getName() + "::Talk()] UDP socket CONNECTED"+
						", m_sSourceBindAddress: "+this.localAddress +", m_sSourceBindPort: "+this.localPort+
						", m_iClientReference: "+this.ref);

					this.listenThread = new UdpListenThread(this, this.socket);

					this.thread = new Thread(this.listenThread);
					// Set Thread priority for UDP. We need it be to the Max.
					this.thread
							.setPriority(Thread.MAX_PRIORITY);
					this.thread.start();
					
					// Application level
					GarleLin.CLock.getInstance().myLock();
					try {
						if (this.callback != null) {
							this.callback.onConnected(this.ref);
						}

						this.connected = true;
						this.reconnecting = false;
					} finally {
						GarleLin.CLock.getInstance().myUnlock();
					}
					continue;
				} catch (Exception e) {
					Log2.logDebug(
							"UDP",
							"[CAsyncUdpThread::Talk()] <Task eOpen> Exception occured - > ReConnect UDP Socket, ref: "+this.ref+", exception: "
									+ e.toString());
					this.reconnect();
					continue;
				}
			case eWrite:
				try {
					// Writes taken after reconnect() closed the socket, but before its queued open
					// is reached, are dropped here.
					if (!this.socket.isClosed()) {
						data.setData(task.data, 0, task.length);
						this.socket.send(data);
						this.taskPool.release(task);
					}
					continue;
				} catch (IOException e) {
					Log2.logDebug(
							"UDP",
							"[CAsyncUdpThread::Talk()] ref: "+this.ref+", Exception occured: "
									+ e.toString());
					CrashReporter
							.log("[" + this.getClass().getName() + "::Talk()] <Task eWrite> ref: "+this.ref+", IOException occured: "
									+ e.toString());
					this.reconnect();
					continue;
				} catch (Exception e) {
					Log2.logDebug(
							"UDP",
							"[CAsyncUdpThread::Talk()] ref: "+this.ref+", Exception occured: "
									+ e.toString());
					CrashReporter
							.log("[" + this.getClass().getName() + "::Talk()] <Task eWrite> ref: "+this.ref+", Exception occured: "
									+ e.toString());
					this.reconnect();
					continue;
				}

			case eCancel:
				// Cancel makes no callbacks, unlike close below.
				if (!this.connected) {
					continue;
				} else {
					this.listenThread.stop();
					this.socket.close();
					this.connected = false;
				}

				continue;
			// Close reports to both callbacks but leaves running set, so the loop goes on taking
			// commands.
			case eClose:
				if (!this.connected) {
					continue;
				} else {
					this.listenThread.stop();
					this.socket.close();
					GarleLin.CLock.getInstance().myLock();
						if (this.callback != null) {
							this.callback.onClosed(this.ref);
						}
						if (this.closeListener != null) {
							this.closeListener.onClosed(this.ref);
						}
						this.connected = false;
					GarleLin.CLock.getInstance().myUnlock();
				}
				break;
			}
		}

		// Covers cancel() clearing running while another command is being processed. The loop then
		// exits without taking the queued cancel, so the socket is closed here.
		if (this.connected) {
			this.listenThread.stop();
			this.socket.close();
			this.connected = false;
		}
	}

	/*
	 * Closes the socket and queues a new open command
	 */
	private void reconnect() {

		Log2.logTrace(
				"UDP",
				"[CAsyncUdpThread::reConnectSocket()] TRY to reconnect the UDP socket, m_sSourceBindAddress: "
						+ this.localAddress + ", m_sSourceBindPort: " + this.localPort);
		CrashReporter
				.log("[" + this.getClass().getName() + "::reConnectSocket()] TRY to reconnect the UDP socket, ref: "+this.ref+", m_sSourceBindAddress: "
						+ this.localAddress + ", m_sSourceBindPort: " + this.localPort);
		
				// Each part is null-checked because reconnect can run before any open has
				// succeeded.
				if (this.listenThread != null) {
					this.listenThread.stop();
				}
				if (this.socket != null) {
					this.socket.close();
				}
				if (this.thread != null) {
					this.thread.interrupt();
				}

		// the listen thread's close notification is ignored while reconnecting
		this.reconnecting = true;

		try {
			synchronized (this) {
				// Pauses about one second before reopening. Nothing in this class calls notify, so
				// the wait ends on timeout or interrupt.
				this.wait(1000);
			}
		} catch (InterruptedException e) {
			Log2.logDebug("UDP",
					"[CAsyncUdpThread::reConnectSocket()] Wait(100) failed");
			CrashReporter
					.log("[" + this.getClass().getName() + "::reConnectSocket()]  Wait(100) failed, ref: "+this.ref+", Exception occured: "
							+ e.toString());
		}

		// The open goes to the back of the queue, so commands already queued are taken before the
		// socket is reopened.
		SslCommand newTask = new SslCommand();
		newTask.type = SslCommand.CommandType.eOpen;

		try {
			this.taskQueue.put(newTask);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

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
	
	@Override
	public void onClosed() {
		// A close caused by reconnect() is absorbed once instead of ending the connection.
		if (this.reconnecting) {
			this.reconnecting = false;
			return;
		}

		GarleLin.CLock.getInstance().myLock();
		try {
			if (this.callback != null) {
				this.callback.onClosed(this.ref);
			}
			// Runs on the listen thread. It stops the command loop and clears both callbacks.
			this.cancel();
		} finally {
			GarleLin.CLock.getInstance().myUnlock();
		}
	}

}
