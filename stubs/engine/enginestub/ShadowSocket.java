package enginestub;

import GarleLin.Socket.Socket;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native VoIP engine's socket layer (Robolectric shadow of GarleLin.Socket.Socket),
 * used by the network trace: a real TCP connection to the given host and port. Connect, data,
 * disconnect and error reach Socket's SocketConnected/SocketData/SocketDisconnected/SocketError on
 * the main looper, after NativeStart has returned.
 */
@Implements(Socket.class)
public class ShadowSocket
{
	static final int ERROR_CONNECT = 1;
	static final int ERROR_WRITE = 2;

	private static final Map<Integer, java.net.Socket> open = new ConcurrentHashMap<Integer, java.net.Socket>();

	@Implementation
	protected boolean NativeStart(int[] sockets, int type, final String address, final int port)
	{
		if (address == null || address.isEmpty() || port <= 0 || port > 65535)
		{
			return false;
		}
		final int handle = Engine.newRef();
		final java.net.Socket socket = new java.net.Socket();
		open.put(handle, socket);
		sockets[0] = handle;
		Thread reader = new Thread(() -> run(handle, socket, address, port), "EngineSocket-" + handle);
		reader.setDaemon(true);
		reader.start();
		return true;
	}

	private static void run(final int handle, java.net.Socket socket, String address, int port)
	{
		try
		{
			socket.connect(new InetSocketAddress(address, port), 10000);
			Engine.postAlways(() -> Socket.getInstance().SocketConnected(handle));
			InputStream in = socket.getInputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0)
			{
				final byte[] data = Arrays.copyOf(buffer, n);
				Engine.postAlways(() -> Socket.getInstance().SocketData(handle, data, data.length));
			}
			if (open.remove(handle) != null)
			{
				Engine.postAlways(() -> Socket.getInstance().SocketDisconnected(handle, 0));
			}
		}
		catch (IOException e)
		{
			// a socket cancelled by the app is gone from open: its end is not reported
			if (open.remove(handle) != null)
			{
				Engine.postAlways(() -> Socket.getInstance().SocketError(handle, ERROR_CONNECT, 0));
			}
		}
		finally
		{
			close(socket);
		}
	}

	@Implementation
	protected void NativeCancel(int socket)
	{
		java.net.Socket s = open.remove(socket);
		if (s != null)
		{
			close(s);
		}
	}

	@Implementation
	protected void Write(final int socket, byte[] data, int size)
	{
		java.net.Socket s = open.get(socket);
		if (s == null || !s.isConnected())
		{
			return;
		}
		try
		{
			s.getOutputStream().write(data, 0, size);
		}
		catch (IOException e)
		{
			if (open.remove(socket) != null)
			{
				close(s);
				Engine.postAlways(() -> Socket.getInstance().SocketError(socket, ERROR_WRITE, 0));
			}
		}
	}

	private static void close(java.net.Socket socket)
	{
		try
		{
			socket.close();
		}
		catch (IOException e)
		{
			// already closed
		}
	}
}
