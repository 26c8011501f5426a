/*
 * Exercises the engine's TCP, UDP and SSL link managers and its DNS lookup against servers on
 * loopback. Each test opens a server on a free port and links a manager singleton to it with a
 * numeric ref and a Recorder, then drives traffic from both ends. The Recorder turns each callback
 * into a line of text on a blocking queue, so a test can wait for the next event in the order it
 * happened. Each test uses its own ref, 1 to 5, on managers shared across tests. One PKCS12
 * keystore serves as the SSL server's key and, through system properties set once per class, as
 * the client's trust store.
 */
package shared.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import host.AppTestRunner;

/**
 * The engine's network links (TCP, UDP, SSL) and host lookups, against servers on loopback.
 */
@RunWith(AppTestRunner.class)
public class ClientManagersTest {

    /** Every event of every link, as text, in the order the link threads report them. */
    static class Recorder implements TcpEvents, UdpEvents, SslEvents, DnsEvents {
        /**
         * A blocking queue, because callbacks arrive on the link threads while the test thread
         * waits in next().
         */
        final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();

        String next() throws InterruptedException {
            // Waits up to 10 s. On timeout it returns the word "timeout", so the assertion fails
            // with a readable mismatch instead of a null.
            String e = events.poll(10, TimeUnit.SECONDS);
            return e == null ? "timeout" : e;
        }

        public void onConnected(int ref) { events.add("connected " + ref); }
        public void onData(int ref, byte[] data, int len) { events.add("data " + ref + " " + new String(data, 0, len, StandardCharsets.UTF_8)); }
        public void onClosed(int ref) { events.add("closed " + ref); }
        public void onError(int ref, String message) { events.add("error " + ref + " " + message); }
        /**
         * SSL data events share the "data" format with TCP and UDP, so the same expected strings
         * apply.
         */
        public void onDataReceived(int ref, byte[] data, int len) { onData(ref, data, len); }
        /**
         * The close line also carries the exception flag, so an orderly SSL close reads "closed 4
         * false".
         */
        public void onConnectionClosed(int ref, boolean exceptionOccurred) { events.add("closed " + ref + " " + exceptionOccurred); }
        public void onConnectionError(int ref, String message, boolean fatal) { events.add("error " + ref + " " + message); }
        public void onResolved(int ref, String host, String address) { events.add("resolved " + ref + " " + host + " " + address); }
        /**
         * Only the ref and host are recorded on failure, not the error text.
         */
        public void onResolveFailed(int ref, String host, String error) { events.add("failed " + ref + " " + host); }
    }

    /**
     * The keystore's file path on the test classpath, as the trustStore property needs a path
     * rather than a stream.
     */
    static final String KEYSTORE = ClientManagersTest.class.getResource("/localhost.p12").getPath();

    @BeforeClass
    public static void trustTheLoopbackCertificate() {
        // What a device has: its own CA store and Android's default host name verifier.
        System.setProperty("javax.net.ssl.trustStore", KEYSTORE);
        // The same password the SSL test uses to load the server key from this file.
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        HttpsURLConnection.setDefaultHostnameVerifier(com.android.okhttp.internal.tls.OkHostnameVerifier.INSTANCE);
    }

    /**
     * Loops because a single read may return fewer bytes than asked; it stops once exactly n bytes
     * are in, then decodes them as UTF-8.
     */
    static String read(InputStream in, int n) throws Exception {
        byte[] b = new byte[n];
        int got = 0;
        while (got < n) {
            got += in.read(b, got, n - got);
        }
        return new String(b, StandardCharsets.UTF_8);
    }

    @Test
    public void tcpLinkConnectsExchangesDataAndCloses() throws Exception {
        Recorder rec = new Recorder();
        try (ServerSocket server = new ServerSocket(0)) {
            TcpClientManager.getInstance().connect(1, "127.0.0.1", server.getLocalPort(), rec);
            TcpClientManager.getInstance().send(1, "hello".getBytes(StandardCharsets.UTF_8)); // sent before the link is up
            // accept runs after connect and send, so the "hello" queued earlier must still be the
            // first bytes the server reads.
            Socket peer = server.accept();
            peer.setSoTimeout(10000);
            assertEquals("connected 1", rec.next());
            assertEquals("hello", read(peer.getInputStream(), 5));

            TcpClientManager.getInstance().send(1, "ping".getBytes(StandardCharsets.UTF_8));
            assertEquals("ping", read(peer.getInputStream(), 4));
            peer.getOutputStream().write("pong".getBytes(StandardCharsets.UTF_8));
            assertEquals("data 1 pong", rec.next());

            // A close from the client side is reported to the recorder, and the server sees end of
            // stream (-1).
            TcpClientManager.getInstance().close(1);
            assertEquals("closed 1", rec.next());
            assertEquals(-1, peer.getInputStream().read());
        }
    }

    @Test
    public void tcpLinkToAClosedPortReportsAnError() throws Exception {
        int port;
        // The server is closed straight away, so nothing listens on the port it had and the
        // connect is refused.
        try (ServerSocket server = new ServerSocket(0)) {
            port = server.getLocalPort();
        }
        Recorder rec = new Recorder();
        TcpClientManager.getInstance().connect(2, "127.0.0.1", port, rec);
        // startsWith, because the error text may go on after the refusal message.
        assertTrue(rec.next().startsWith("error 2 Connection refused"));
    }

    @Test
    public void udpLinkExchangesDatagrams() throws Exception {
        Recorder rec = new Recorder();
        try (DatagramSocket server = new DatagramSocket(0)) {
            UdpClientManager.getInstance().connect(3, "127.0.0.1", server.getLocalPort(), rec);
            assertEquals("connected 3", rec.next());

            UdpClientManager.getInstance().send(3, "ping".getBytes(StandardCharsets.UTF_8));
            DatagramPacket p = new DatagramPacket(new byte[100], 100);
            server.setSoTimeout(10000);
            server.receive(p);
            assertEquals("ping", new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));

            byte[] pong = "pong".getBytes(StandardCharsets.UTF_8);
            // The reply goes to the address the ping came from, which is the link's own socket.
            server.send(new DatagramPacket(pong, pong.length, p.getSocketAddress()));
            assertEquals("data 3 pong", rec.next());
            // cancel ends the link; no event is awaited afterwards.
            UdpClientManager.getInstance().cancel(3);
        }
    }

    @Test
    public void sslLinkVerifiesTheServiceNameExchangesDataAndCloses() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = ClientManagersTest.class.getResourceAsStream("/localhost.p12")) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        // The server uses the keystore's key. Null trust managers and null randomness leave those
        // parts to the defaults.
        ctx.init(kmf.getKeyManagers(), null, null);

        Recorder rec = new Recorder();
        try (SSLServerSocket server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(0)) {
            // The link connects by IP address but is given "localhost" as the service name, which
            // is the name checked against the server's certificate.
            SslClientManager.getInstance().connect(4, "127.0.0.1", server.getLocalPort(), "localhost", rec);
            // Data sent before the handshake must arrive first once the link is up, as the "hello"
            // read below checks.
            SslClientManager.getInstance().send(4, "hello".getBytes(StandardCharsets.UTF_8)); // sent before the handshake
            SSLSocket peer = (SSLSocket) server.accept();
            peer.setSoTimeout(10000);
            // The server drives the handshake here, so it completes before the test waits for
            // "connected 4" and reads.
            peer.startHandshake();
            InputStream in = peer.getInputStream();
            OutputStream out = peer.getOutputStream();
            assertEquals("connected 4", rec.next());
            assertEquals("hello", read(in, 5));

            SslClientManager.getInstance().send(4, "ping".getBytes(StandardCharsets.UTF_8));
            assertEquals("ping", read(in, 4));
            out.write("pong".getBytes(StandardCharsets.UTF_8));
            // The flush sends the buffered TLS record, so the client receives "pong".
            out.flush();
            assertEquals("data 4 pong", rec.next());

            SslClientManager.getInstance().close(4);
            // false: the link closed without an exception.
            assertEquals("closed 4 false", rec.next());
        }
    }

    @Test
    public void dnsLookupResolvesLocalhost() throws Exception {
        Recorder rec = new Recorder();
        DnsManager.getInstance().lookup(5, "localhost", rec);
        // localhost resolves to the IPv4 loopback address in this environment.
        assertEquals("resolved 5 localhost 127.0.0.1", rec.next());
    }
}
