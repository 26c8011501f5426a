/*
 * Callbacks reporting a socket's connection, disconnection, errors and received data, keyed by
 * socket number.
 */
package GarleLin.Socket;

public interface ISocket
{
	void ISocketConnected(int socket);
	void ISocketDisconnected(int socket, int size);
	void ISocketError(int socket, int error, int error2);
	void ISocketData(int socket, byte[] data, int size);
}
