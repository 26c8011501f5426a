/*
 * Checks the three trace sinks, each switched by a ConfigStorage flag and picked up by a refresh
 * or reset call on the Tracer singleton: a TCP trace server the app connects to, a trace file
 * under the app's external files folder, and logcat under the tag "trc". Each test sets the flags,
 * logs lines and reads back what each sink got. Every line must carry the timestamp and bracketed
 * field that PREFIX matches.
 */
package solredor.MobileVoip.trace;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import host.AppTestRunner;
import org.robolectric.shadows.ShadowLog;

import host.AppHost;
import shared.MobileVoip.MobileApplication;
import solredor.MobileVoip.account.ConfigStorage;

/** The trace sinks as the settings choose them: the trace server, the trace file and logcat. */
@RunWith(AppTestRunner.class)
public class TracerTest {

    /**
     * Regex for a line's head: four-digit year, month and day, then hours, minutes, seconds and
     * three-digit milliseconds, then five digits in square brackets and a space.
     */
    static final String PREFIX = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} \\[\\d{5}\\] ";

    /**
     * Each logcat message carries the prefix before its text, so it is matched on its end; callers
     * pass "] text" so that only the whole text after the bracket matches.
     */
    static boolean logcatHas(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("trc")) {
            if (item.msg.endsWith(text)) return true;
        }
        return false;
    }

    @Test
    public void theTraceServerGetsEveryLineOnceTheStackRunsAndAfterItWasAway() throws Exception {
        AppHost host = new AppHost();
        // Port 0 lets the system pick a free port, whose number goes into the settings so that the
        // app connects here.
        try (ServerSocket server = new ServerSocket(0)) {
            // A missing connection fails the test after ten seconds instead of hanging it.
            server.setSoTimeout(10000);
            ConfigStorage settings = MobileApplication.instance.configStorage;
            settings.putBoolean("NetworkTraces_enabled", true);
            settings.putString("NetworkTraces_IP", "127.0.0.1");
            settings.putInt("NetworkTraces_port", server.getLocalPort());
            // as at the app's creation
            Tracer.getInstance().reset();
            // Logged before any connection exists; the first read shows that the line was kept and
            // sent once the sink connected.
            Tracer.getInstance().logLine("kept until connected");

            // the stack's start enables tracing: the engine's socket connects to the trace server
            host.startLoggedOn("demo", "secret", 500);
            Socket peer = server.accept();
            peer.setSoTimeout(10000);
            // Lets time pass so that the kept line can arrive before the read.
            host.idleFor(200);
            BufferedReader in = new BufferedReader(new InputStreamReader(peer.getInputStream(), UTF_8));
            assertTrue(in.readLine().matches(PREFIX + "kept until connected"));
            // A line with a newline arrives as two lines, each with its own prefix.
            Tracer.getInstance().logLine("two\nlines");
            assertTrue(in.readLine().matches(PREFIX + "two"));
            assertTrue(in.readLine().matches(PREFIX + "lines"));

            // the server goes away: lines wait, and the sink connects again 5 s later
            peer.close();
            // Gives the sink time to see the closed socket before the next line is logged.
            host.idleFor(200);
            Tracer.getInstance().logLine("while away");
            // The ten-second accept timeout leaves room for the 5 s wait before the sink connects
            // again.
            peer = server.accept();
            peer.setSoTimeout(10000);
            host.idleFor(200);
            in = new BufferedReader(new InputStreamReader(peer.getInputStream(), UTF_8));
            // Only checks that the line logged while the server was away arrives on the new
            // connection.
            assertTrue(in.readLine().endsWith("] while away"));

            settings.putBoolean("NetworkTraces_enabled", false);
            Tracer.getInstance().refreshNetwork();
            // -1 is the end of the stream: refreshNetwork with tracing off closed the connection.
            assertEquals(-1, peer.getInputStream().read());
        }
    }

    @Test
    public void theFileAndLogcatSinksWriteWhileSwitchedOn() throws Exception {
        new AppHost();
        ConfigStorage settings = MobileApplication.instance.configStorage;
        File file = new File(MobileApplication.instance.getExternalFilesDir(null), "VoipClientApi/Trace/filetrace.txt");
        // Deleting the file first means text left by an earlier run cannot satisfy the checks.
        file.delete();
        settings.putBoolean("FileTraces_enabled", true);
        Tracer.getInstance().refreshFile();

        Tracer.getInstance().logLine("first");
        Tracer.getInstance().logLine("second");
        String text = "";
        // The file is written on another thread, so it is read again every 50 ms, up to 100 tries
        // (5 s), until the second line is there.
        for (int tries = 0; tries < 100 && !text.contains("second"); tries++) {
            Thread.sleep(50);
            text = file.exists() ? new String(Files.readAllBytes(file.toPath()), UTF_8) : "";
        }
        // Both lines end in CRLF and the file holds nothing else.
        assertTrue(text, text.matches(PREFIX + "first\r\n" + PREFIX + "second\r\n"));
        assertTrue(logcatHas("] second"));

        settings.putBoolean("FileTraces_enabled", false);
        Tracer.getInstance().refreshFile();
        settings.putBoolean("LogCatTraces_enabled", false);
        Tracer.getInstance().refreshLogCat();
        Tracer.getInstance().logLine("quiet");
        assertFalse(logcatHas("] quiet"));
        // With the file sink off, "quiet" left the file unchanged.
        assertEquals(text, new String(Files.readAllBytes(file.toPath()), UTF_8));
        // Logcat was on at the start (it caught "second"), so it is switched back on.
        settings.putBoolean("LogCatTraces_enabled", true);
        Tracer.getInstance().refreshLogCat();
    }
}
