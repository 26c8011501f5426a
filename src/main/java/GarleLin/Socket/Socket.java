/*
 * Routes events from native socket code to a Java callback registered for each socket, through one
 * shared instance. Start asks the native layer to open a socket and, only when that succeeds,
 * files the callback under the handle found in sockets[0]. Each Socket* method looks up a handle
 * and forwards the event to its callback. Disconnect and error also end the registration, so later
 * events for that handle are silently dropped. Write and Cancel go straight to the native layer.
 */
package GarleLin.Socket;

import solredor.MobileVoip.trace.TraceScope;

import java.util.Hashtable;

public class Socket {
    public static final int SOCKET_TYPE_VSNASYNC = 0;
    public static final int SOCKET_TYPE_TPKT = 1;
    public static final int SOCKET_TYPE_RAW = 2;

    // Data
    private static Socket instance = null;
    /**
     * Maps each socket handle to its callback; Hashtable methods are synchronized, so each single
     * lookup, put or remove is atomic.
     */
    private Hashtable<Integer, ISocket> listeners = new Hashtable<Integer, ISocket>();

    // Functions
    public static Socket getInstance() {
            if (instance == null) {
                    instance = new Socket();
            }
            return instance;
    }

    private Socket() {
    }

    /**
     * sockets[0] is read after NativeStart returns, so the handle the native call leaves there
     * becomes the key.
     */
    public boolean Start(ISocket callback, int[] sockets, int type, String address, int port) {
        TraceScope.log("NativeStart");
        if (NativeStart(sockets, type, address, port)) {
            listeners.put(sockets[0], callback);
            return true;
        } else {
            return false;
        }
    }

    public void Cancel(int socket) {
        NativeCancel(socket);
        if (listeners.containsKey(socket)) {
            listeners.remove(socket);
        }
    }

    public void SocketConnected(int socket){
        if (listeners.containsKey(socket)) {
            listeners.get(socket).ISocketConnected(socket);
        }
    }

    public void SocketDisconnected(int socket, int size){
        if (listeners.containsKey(socket)) {
            listeners.get(socket).ISocketDisconnected(socket, size);
            listeners.remove(socket);
        }
    }

    public void SocketError(int socket, int error, int error2){
        if (listeners.containsKey(socket)) {
            listeners.get(socket).ISocketError(socket, error, error2);
            listeners.remove(socket);
        }
    }

    public void SocketData(int socket, byte[] b, int size){
        if (listeners.containsKey(socket)) {
            listeners.get(socket).ISocketData(socket, b, size);
        }
    }

    // Native prototypes
    public native boolean  NativeStart(int[] sockets, int type, String address, int port);
    public native void     NativeCancel(int socket);
    public native void     Write(int socket, byte[] data, int size);
}
