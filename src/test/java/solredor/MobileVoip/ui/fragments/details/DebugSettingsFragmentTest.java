/*
 * Exercises the debug screen reached from the dial pad. Each test logs on, opens the screen and
 * changes its controls. Most results are checked only after leave, because the screen hands what
 * it holds to the engine when Back leaves it. Checks go against the engine and config singletons
 * (AudioSettings2, CallControl, Connections, the tracer, the config storage and the event log)
 * and, after a reopen, against the controls, which are refilled from the engine. click and leave
 * advance the scheduler so each action's posted work has run before the next assertion, while type
 * only sets text and leaves the saving to leave.
 */
package solredor.MobileVoip.ui.fragments.details;

import static org.junit.Assert.*;

import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import host.AppTestRunner;
import org.robolectric.shadows.ShadowLog;

import GarleLin.CallControl.CallControl;
import GarleLin.Connections.Connections;
import enginestub.EngineServer;
import host.AppHost;
import shared.MobileVoip.EventLog2;
import shared.MobileVoip.MobileApplication;
import solredor.MobileVoip.audio.AudioSettings2;
import solredor.MobileVoip.trace.Tracer;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.fragments.container.DialerFragment;
import solredor.MobileVoip.ui.fragments.container.DialerFragmentTest;
import solredor.VoipJumper.R;

/**
 * The debug screen with its overview and event lists, opened as the Call tab's body by the
 * service code *#*#33284#*#* on the dial pad.
 */
@RunWith(AppTestRunner.class)
public class DebugSettingsFragmentTest {
    final AppHost host = new AppHost();
    MainActivity main;

    /** The user types the service code on the dial pad and presses Call. */
    void open() {
        // A long press on delete clears whatever the pad holds, so the code typed next stands
        // alone.
        main.findViewById(R.id.dialer_delete).performLongClick();
        DialerFragmentTest.type(main, "*#*#33284#*#*");
        main.findViewById(R.id.dialer_call).performClick();
        AppHost.advance(300);
    }

    /** Back leaves the screen (to the dial pad): what it holds is handed to the engine then. */
    void leave() {
        main.onBackPressed();
        AppHost.advance(300);
    }

    void click(int id) {
        main.findViewById(id).performClick();
        AppHost.advance(100);
    }

    void type(int id, String text) {
        ((EditText) main.findViewById(id)).setText(text);
    }

    void start() throws Exception {
        main = (MainActivity) host.startLoggedOn("demo", "secret", 500);
        open();
    }

    @Test
    public void audioSettingsAndTheEnforcedCodecReachTheConfigAndTheEngine() throws Exception {
        start();
        click(R.id.RadioButton_EC_Off);
        // Once the Off choice is set, getEchoCanceller reports -1.
        assertEquals(-1, AudioSettings2.getInstance().getEchoCanceller());
        click(R.id.RadioButton_SLESAudioMethode);
        assertEquals(1, AudioSettings2.getInstance().getAudioMethod());
        click(R.id.RecordMic_checkbox);
        assertTrue(MobileApplication.instance.configStorage.getBoolean("EnableMicRecording", false));

        // Checking the codec box enforces the codec picked in the spinner; position 2 is the entry
        // the engine describes as G.722 once the screen is left.
        click(R.id.Codec_checkbox);
        ((Spinner) main.findViewById(R.id.Codec_spinner)).setSelection(2);
        leave();
        // Leaving returns the Call tab's body pane to the dial pad.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_pane).getChildFragmentManager()
                .getFragments().get(0).getChildFragmentManager().findFragmentById(R.id.body_pane) instanceof DialerFragment);
        assertEquals("G.722", CallControl.getInstance().GetEnforcedCodec().getDescription());

        open(); // shown again as the engine has it
        assertTrue(((CheckBox) main.findViewById(R.id.Codec_checkbox)).isChecked());
        assertEquals(2, ((Spinner) main.findViewById(R.id.Codec_spinner)).getSelectedItemPosition());
        assertTrue(((CompoundButton) main.findViewById(R.id.RadioButton_EC_Off)).isChecked());
        click(R.id.Codec_checkbox);
        leave();
        assertNull(CallControl.getInstance().GetEnforcedCodec());
    }

    @Test
    public void testServersAndTheUdpDisruptionAreSetWhenTheScreenIsLeft() throws Exception {
        start();
        // The override inputs stay disabled until the custom settings box is checked.
        assertFalse(main.findViewById(R.id.Input_Address).isEnabled());
        click(R.id.use_custom_settings_checkbox);
        click(R.id.Input_Address_checkbox);
        type(R.id.Input_Address, "test.example.org");
        click(R.id.Input_Port_checkbox);
        type(R.id.Input_Port, "5061");
        click(R.id.Input_Address_SP_checkbox);
        type(R.id.Input_Address_SP, "sp.example.org");
        click(R.id.Input_Gateway_checkbox);
        type(R.id.Input_Gateway, "gw.example.org");
        click(R.id.Input_SSL_VTP_checkbox);
        click(R.id.VTP_checkbox);
        type(R.id.inputSetUdpDiruptionDelay, "3000");
        type(R.id.inputSetUdpDiruptionDuration, "2000");
        click(R.id.ButtonetUdpDiruptionSet);
        leave();

        Connections.TestConnectionServer server = Connections.getInstance().GetTestConnectionServer();
        assertTrue(server.use_custom_settings && server.overrule_address && server.overrule_port && server.vtp && !server.ssl);
        assertEquals("test.example.org:5061", server.address + ":" + server.port);
        assertEquals("sp.example.org", Connections.getInstance().GetTestServiceProcessor().address);
        assertEquals("gw.example.org", Connections.getInstance().GetTestVoipGateway().address);

        // Reopening refills the inputs from what the engine holds, including the port and the UDP
        // disruption delay typed before.
        open();
        assertTrue(main.findViewById(R.id.Input_Gateway).isEnabled());
        assertEquals("5061", ((EditText) main.findViewById(R.id.Input_Port)).getText().toString());
        assertEquals("3000", ((EditText) main.findViewById(R.id.inputSetUdpDiruptionDelay)).getText().toString());
        click(R.id.ButtonetUdpDiruptionClear);
        click(R.id.use_custom_settings_checkbox);
        assertFalse(main.findViewById(R.id.Input_Gateway).isEnabled());
        type(R.id.Input_Port, ""); // a cleared port keeps the one the engine has
        leave();
        assertNull(MobileApplication.instance.callEventHandler.getCallbackState());
        assertFalse(Connections.getInstance().GetTestConnectionServer().use_custom_settings);
        assertEquals(5061, Connections.getInstance().GetTestConnectionServer().port);
    }

    @Test
    public void traceTogglesSwitchTheTracersSinks() throws Exception {
        start();
        // The first click turns logcat tracing off, so "quiet" never reaches the "trc" tag, and
        // the second turns it back on for "loud"; traced lines carry a prefix ending in "] ",
        // hence the endsWith match.
        click(R.id.checkbox_logcattrace);
        Tracer.getInstance().logLine("quiet");
        click(R.id.checkbox_logcattrace);
        Tracer.getInstance().logLine("loud");
        assertFalse(ShadowLog.getLogsForTag("trc").stream().anyMatch(line -> line.msg.endsWith("] quiet")));
        assertTrue(ShadowLog.getLogsForTag("trc").stream().anyMatch(line -> line.msg.endsWith("] loud")));
        click(R.id.checkbox_filetrace);
        assertTrue(MobileApplication.instance.configStorage.getBoolean("FileTraces_enabled", false));

        // Port 0 lets the system pick a free local port for the tracer to connect to, and the 10
        // second timeout makes accept fail rather than hang if no connection comes.
        try (ServerSocket server = new ServerSocket(0)) {
            server.setSoTimeout(10000);
            click(R.id.checkbox_networktrace); // refused without an address
            assertFalse(((CheckBox) main.findViewById(R.id.checkbox_networktrace)).isChecked());
            type(R.id.edittext_networktraces_adress, "127.0.0.1");
            // 99999999999 exceeds both the highest TCP port, 65535, and the int range.
            type(R.id.edittext_networktraces_port, "99999999999"); // too large for a port: refused
            click(R.id.checkbox_networktrace);
            assertFalse(((CheckBox) main.findViewById(R.id.checkbox_networktrace)).isChecked());
            type(R.id.edittext_networktraces_port, Integer.toString(server.getLocalPort()));
            click(R.id.checkbox_networktrace);
            assertTrue(MobileApplication.instance.configStorage.getBoolean("NetworkTraces_enabled", false));
            server.accept().close(); // the tracer connected to it
        }
    }

    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // Each row's texts are joined by single spaces, which gives whole strings such as "Timer
        // Active:   yes" to match.
        for (int i = 0; i < list.getCount(); i++) rows.add(String.join(" ", AppHost.texts(list.getAdapter().getView(i, null, list))));
        return rows;
    }

    @Test
    public void theOverviewShowsTheStateAndItsChangesAndTheEventListTheEvents() throws Exception {
        start();
        // A 1000 ms timer started here shows as active in the overview and has run out after the
        // AppHost.advance(1000) below.
        type(R.id.inputSetTime, "1000");
        click(R.id.ButtonTimerStart);
        click(R.id.ButtonShowOverview);
        assertTrue(rows(main.findViewById(R.id.ListViewOverviewGroups)).toString(),
                rows(main.findViewById(R.id.ListViewOverviewGroups)).contains("Timer Active:   yes"));
        assertTrue(rows(main.findViewById(R.id.ListViewOverviewGroups)).contains("UserAccount State:   LoggedOn"));
        AppHost.advance(1000); // the timer runs out
        click(R.id.ButtonOverviewRefresh);
        assertTrue(rows(main.findViewById(R.id.ListViewOverviewGroups)).contains("Timer Active:   no"));

        click(R.id.ButtonOverviewChanges);
        List<String> changes = rows(main.findViewById(R.id.ListViewEventRows));
        assertTrue(changes.get(0).endsWith("Timer Active=no")); // newest first
        assertTrue(changes.stream().skip(1).anyMatch(row -> row.endsWith("Timer Active=yes")));
        // The first Back goes from the change list to the overview, and the second from the
        // overview to the screen with its buttons.
        leave();
        leave();

        click(R.id.ButtonShowEventList);
        assertTrue(rows(main.findViewById(R.id.ListViewEventRows)).stream().anyMatch(row -> row.endsWith("USR User state: LoggedOn")));
        // The account's 500 plus the 100 added gives 600, shown as € 6.00 in the newest event;
        // await polls until the list shows it.
        EngineServer.topUp("demo", 100); // a new event shows while the list is open
        assertTrue(host.await(() -> rows(main.findViewById(R.id.ListViewEventRows)).get(0).endsWith("€ 6.00")));
        ListView closed = main.findViewById(R.id.ListViewEventRows);
        // The count is taken while the list is still open, so a list that went on following the
        // event log would grow past it once the event below is logged.
        int shown = closed.getAdapter().getCount();
        leave();
        EventLog2.log(EventLog2.EventType.User, "after the list closed"); // no longer reaches the closed list
        // Waits until the event is stored, so the unchanged count below does not depend on timing
        // alone.
        assertTrue(host.await(() -> EventLog2.instance.loadRecent(1).get(0).info.equals("after the list closed")));
        AppHost.advance(300);
        assertEquals(shown, closed.getAdapter().getCount());
        // Closing the event list leads back to the screen with its buttons, and one more Back
        // returns to the dial pad.
        assertTrue(main.findViewById(R.id.ButtonShowEventList).isShown());
        leave();
        assertTrue(main.findViewById(R.id.dialer_number).isShown());
    }
}
