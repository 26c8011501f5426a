package solredor.MobileVoip.account;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Collections;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import host.AppTestRunner;

import enginestub.EngineServer;
import host.AppHost;
import shared.MobileVoip.MobileApplication;

/**
 * The engine's IConnections requests, made on the application object as the engine makes them,
 * carried out against servers on loopback; the results the engine receives back through
 * GarleLin.Connections are read back from the engine stand-in.
 */
@RunWith(AppTestRunner.class)
public class ConnectivityControlTest {

    /**
     * Created fresh for each test by startTheApp.
     */
    AppHost host;
    MobileApplication app;

    @BeforeClass
    public static void trustTheLoopbackCertificate() {
        // What a device has: its CA store and Android's default host name verifier.
        System.setProperty("javax.net.ssl.trustStore", ConnectivityControlTest.class.getResource("/localhost.p12").getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        HttpsURLConnection.setDefaultHostnameVerifier(com.android.okhttp.internal.tls.OkHostnameVerifier.INSTANCE);
    }

    @Before
    public void startTheApp() throws Exception {
        host = new AppHost();
        host.startLoggedOn("demo", "secret", 500);
        app = MobileApplication.instance;
    }

    /** The next result the engine received. */
    static String next() throws InterruptedException {
        // Waits up to 10 seconds; null means no result arrived in that time.
        String e = EngineServer.nextConnectionResult(10000);
        return e == null ? "timeout" : e;
    }

    /**
     * Loops because one read may return fewer bytes than asked; it returns once n bytes are in,
     * decoded as UTF-8.
     */
    static String read(InputStream in, int n) throws Exception {
        byte[] b = new byte[n];
        for (int got = 0; got < n; ) {
            got += in.read(b, got, n - got);
        }
        return new String(b, UTF_8);
    }

    /**
     * Binds a free ephemeral port and closes it at once, giving a connection target with nothing
     * listening.
     */
    static int closedPort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    public void tcpConnectionSendsTheGivenLengthReportsDataAndTheEnd() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            // The id is chosen by the caller, and every result for this connection quotes it back.
            assertTrue(app.IConnectionsStartTcpConnection(11, "127.0.0.1", server.getLocalPort()));
            Socket peer = server.accept();
            assertEquals("connected 11", next());

            // Only the given length is sent: 4 bytes of ping-and-more give ping, 1 byte of !?
            // gives !, so the peer reads the 5 bytes ping!.
            app.IConnectionsSendData(11, "ping-and-more".getBytes(UTF_8), 4);
            app.IConnectionsSendData(11, "!?".getBytes(UTF_8), 1);
            assertEquals("ping!", read(peer.getInputStream(), 5));
            peer.getOutputStream().write("pong".getBytes(UTF_8));
            assertEquals("data 11 pong", next());

            peer.close();
            // The peer closing its side is reported as closed.
            assertEquals("closed 11", next());
            // gone: the engine's cancel finds nothing, its data is dropped
            assertFalse(app.IConnectionsCancelConnection(11));
            app.IConnectionsSendData(11, "late".getBytes(UTF_8), 4);
        }

        // With no listener the failure arrives through the result queue as error 12, and
        // cancelling then finds no connection.
        app.IConnectionsStartTcpConnection(12, "127.0.0.1", closedPort());
        assertEquals("error 12", next());
        assertFalse(app.IConnectionsCancelConnection(12));
    }

    @Test
    public void sslConnectionToTheServiceExchangesDataUntilTheEngineCancels() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getResourceAsStream("/localhost.p12")) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        // The server presents the localhost certificate from the key manager; null trust managers
        // and random source take the defaults.
        ctx.init(kmf.getKeyManagers(), null, null);

        try (SSLServerSocket server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(0)) {
            assertTrue(app.IConnectionsStartSslConnection(21, "127.0.0.1", server.getLocalPort(), "localhost"));
            SSLSocket peer = (SSLSocket) server.accept();
            peer.startHandshake();
            assertEquals("connected 21", next());

            // hello! with length 5 sends hello.
            app.IConnectionsSendData(21, "hello!".getBytes(UTF_8), 5);
            assertEquals("hello", read(peer.getInputStream(), 5));
            peer.getOutputStream().write("world".getBytes(UTF_8));
            peer.getOutputStream().flush();
            assertEquals("data 21 world", next());

            // Cancel returns true while the connection exists; the peer then reads end-of-stream,
            // with a 10 second timeout so a missing close fails rather than hangs, and a second
            // cancel returns false.
            assertTrue(app.IConnectionsCancelConnection(21));
            peer.setSoTimeout(10000);
            assertEquals(-1, peer.getInputStream().read());
            assertFalse(app.IConnectionsCancelConnection(21));
        }
    }

    @Test
    public void udpConnectionExchangesDatagramsExceptWhileDisrupted() throws Exception {
        try (DatagramSocket server = new DatagramSocket(0)) {
            // A 3 second timeout makes a datagram that never arrives fail receive() instead of
            // blocking.
            server.setSoTimeout(3000);
            assertTrue(app.IConnectionsStartUdpConnection(31, "127.0.0.1", server.getLocalPort()));
            assertEquals("connected 31", next());

            // ping! with length 4 arrives as ping.
            app.IConnectionsSendData(31, "ping!".getBytes(UTF_8), 4);
            DatagramPacket p = new DatagramPacket(new byte[100], 100);
            server.receive(p);
            assertEquals("ping", new String(p.getData(), 0, p.getLength(), UTF_8));
            // Replies to the address the app's datagram came from, so it reaches the app's socket.
            server.send(new DatagramPacket("pong".getBytes(UTF_8), 4, p.getSocketAddress()));
            assertEquals("data 31 pong", next());

            // the call handler disrupts UDP: nothing goes out, nothing comes in
            app.connectionsHandler.setUdpDisrupted(true);
            app.IConnectionsSendData(31, "lost".getBytes(UTF_8), 4);
            server.send(new DatagramPacket("gone".getBytes(UTF_8), 4, p.getSocketAddress()));
            // No result within 500 ms, so gone was not reported; that lost was never sent shows
            // later, when the next receive reads again and not lost.
            assertEquals(null, EngineServer.nextConnectionResult(500));
            app.connectionsHandler.setUdpDisrupted(false);
            // After the disruption ends, datagrams flow in both directions again.
            server.send(new DatagramPacket("back".getBytes(UTF_8), 4, p.getSocketAddress()));
            assertEquals("data 31 back", next());
            app.IConnectionsSendData(31, "again".getBytes(UTF_8), 5);
            server.receive(p);
            assertEquals("again", new String(p.getData(), 0, p.getLength(), UTF_8));

            assertTrue(app.IConnectionsCancelConnection(31));
        }
    }

    @Test
    public void dnsQueryReportsTheAddressOrTheFailure() throws Exception {
        assertTrue(app.IConnectionsDnsQuery(41, "localhost"));
        // localhost resolves to the loopback address, reported after the id.
        assertEquals("resolved 41 127.0.0.1", next());
        // a name that cannot resolve, failing without a DNS server's answer
        assertTrue(app.IConnectionsDnsQuery(42, "[no::such::host]"));
        // The failure is reported through the queue, while the request itself still returns true.
        assertEquals("unresolved 42", next());
    }

    @Test
    public void webRequestsReportStatusAndBody() throws Exception {
        // Echoes method, path and body; /missing answers 404 and every other path 200.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] in = exchange.getRequestBody().readAllBytes();
            byte[] out = (exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + new String(in, UTF_8)).getBytes(UTF_8);
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        int port = server.getAddress().getPort();
        try {
            assertTrue(app.IConnectionsStartWebRequest(51, "http://127.0.0.1:" + port + "/balance"));
            // A GET has an empty body, hence the trailing space.
            assertEquals("web 51 200 GET /balance ", next());
            assertTrue(app.IConnectionsStartWebRequestPost(52, "http://127.0.0.1:" + port + "/missing", "a=1".getBytes(UTF_8)));
            assertEquals("web 52 404 POST /missing a=1", next());
            // domain fronting: the request goes to the first front address
            assertTrue(app.IConnectionsStartWebRequestDomainFrontPost(53, true, Collections.singletonList("127.0.0.1"),
                    "http://front.invalid:" + port + "/api", "b=2".getBytes(UTF_8)));
            // front.invalid can never resolve, so this response shows the request went to the
            // front address, keeping the URL's port and path.
            assertEquals("web 53 200 POST /api b=2", next());

            app.IConnectionsStartWebRequest(54, "http://127.0.0.1:" + port + "/cancelled");
            // Started and cancelled at once; the next result read must be 55's, so the cancelled
            // request must not report anything ahead of it.
            app.IConnectionsCancelWebRequest(54);
        } finally {
            server.stop(0);
        }
        assertTrue(app.IConnectionsStartWebRequest(55, "http://127.0.0.1:" + closedPort() + "/"));
        // A refused connection is reported with status -1 and an empty body.
        assertEquals("web 55 -1 ", next());
    }

    @Test
    public void aLostNetworkIsReportedAndTheEngineReconnectsWhenItIsBack() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo active = cm.getActiveNetworkInfo();
        // With no active network and a connectivity broadcast, the app reports no data connection
        // and the account state turns to NoInternet.
        shadowOf(cm).setActiveNetworkInfo(null);
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.idleFor(300);
        assertFalse(app.IConnectionsIsDataConnectionAvailable());
        assertEquals("NoInternet", app.userAccountHandler.getUserState().name());

        // Restores the network saved before, after which the account logs on again.
        shadowOf(cm).setActiveNetworkInfo(active);
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.idleFor(300);
        assertEquals("LoggedOn", app.userAccountHandler.getUserState().name());
    }
}
