/*
 * Runs the diagnose screen from the drawer and checks its report text, which buttons it shows, the
 * statistics sent to EngineServer and the mail intent it builds. Each test sets main, and shown
 * and visible read the screen through it. runWithoutInternet is the shared setup for a failing
 * run, used by two tests. Mail is tested by installing a handler for ACTION_SEND_MULTIPLE with
 * text/plain and reading the mail intent wrapped in the chooser's EXTRA_INTENT.
 */
package solredor.MobileVoip.ui.fragments.callerid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import host.AppTestRunner;

import enginestub.EngineServer;
import host.AppHost;
import solredor.MobileVoip.ui.fragments.tabcontrol.TabControlFragment;
import solredor.VoipJumper.R;

/** The diagnose screen from the drawer; the engine stand-in runs the test steps. */
@RunWith(AppTestRunner.class)
public class DiagnoseFragmentTest {
    /**
     * A new instance for each test method, so host state isn't shared across tests.
     */
    private final AppHost host = new AppHost();
    private Activity main;

    /**
     * The whole report as one string; its lines are separated by \n.
     */
    private String shown() {
        return ((TextView) main.findViewById(R.id.LayoutDiagnoseTextViewDiagnose)).getText().toString();
    }

    /**
     * Only VISIBLE counts, so GONE and INVISIBLE both read as hidden.
     */
    private boolean visible(int id) {
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Logged on, the device loses its connection and the user runs Diagnose from the drawer: it fails. */
    private void runWithoutInternet() throws Exception {
        // The app goes offline after logging on, so the account was logged on but the Internet
        // check fails.
        main = host.startLoggedOn("demo", "secret", 500);
        Screens.setOnline(false);
        host.idle();
        Screens.tapDrawer(main, DiagnoseFragment.class);
        host.idle();
        // The whole report is passed as the message, so a failure shows what the screen said.
        assertTrue(shown(), shown().contains("Internet connection ...failed"));
    }

    /**
     * A passing run still offers to send its report, through the "send anyway" button.
     */
    @Test
    public void aPassedTestCanBeMailedAnyway() throws Exception {
        main = host.startLoggedOn("demo", "secret", 500);
        Screens.tapDrawer(main, DiagnoseFragment.class);
        host.idle();

        assertTrue(shown(), shown().contains("Permission: RECORD_AUDIO - GRANTED"));
        // The checks appear in this order, one per line, each ending in "...ok".
        assertTrue(shown(), shown().contains("Internet connection ...ok\nServer connection ...ok\nAccount logged on ...ok\nAudio codec ..."));
        // On a pass the Ok and "send anyway" buttons show and "send report" is hidden; a failing
        // run shows the opposite set.
        assertTrue(visible(R.id.LayoutDiagnoseButtonOk) && visible(R.id.LayoutDiagnoseButtonOkSendAnyway));
        assertTrue(!visible(R.id.LayoutDiagnoseButtonSendDiagnose));
        // The run posts a statistics entry to the server whose category is Test.
        assertEquals("Test", EngineServer.statistics().get(0).get("category"));

        // Without a handler for this action and type, the send shows a toast instead, as the next
        // test checks.
        Screens.install(Intent.ACTION_SEND_MULTIPLE, "text/plain");
        main.findViewById(R.id.LayoutDiagnoseButtonOkSendAnyway).performClick();
        host.idle();
        // The app starts a chooser for result; the mail intent it offers sits in the chooser's
        // EXTRA_INTENT.
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        // The report goes to exactly one recipient.
        assertEquals(Arrays.asList("testreport@support.example"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Diagnose OK"));
        // The body carries each of these sections, whether the run passed or failed.
        for (String section : new String[] {"USER SETTINGS", "PHONE DEFAULT SETTINGS", "DISPLAY INFORMATION", "LAST 50 EVENTS", "-- start diagnose test --"}) {
            assertTrue(section, text.contains(section));
        }
        // Once the report is sent, the main pane goes back to the tab control.
        assertTrue(Screens.mainPane(main) instanceof TabControlFragment);
    }

    @Test
    public void withoutInternetTheTestFailsAndOffersTheReport() throws Exception {
        runWithoutInternet();
        // The failing run ends its report with a request to send it.
        assertTrue(shown(), shown().endsWith("The test found a problem. Please send the report to us."));
        assertTrue(visible(R.id.LayoutDiagnoseButtonSendDiagnose));
        assertTrue(!visible(R.id.LayoutDiagnoseButtonOk) && !visible(R.id.LayoutDiagnoseButtonOkSendAnyway));

        // no mail application on this device
        main.findViewById(R.id.LayoutDiagnoseButtonSendDiagnose).performClick();
        // Without a mail handler installed, the click only shows this toast.
        host.idle();
        assertEquals("No mail application is available to send the report.", Screens.toast());

        // with one, the engine's report is mailed to the address it gives
        Screens.install(Intent.ACTION_SEND_MULTIPLE, "text/plain");
        // Opening Diagnose again runs the test again, still offline, so "send report" shows again.
        Screens.tapDrawer(main, DiagnoseFragment.class);
        host.idle();
        main.findViewById(R.id.LayoutDiagnoseButtonSendDiagnose).performClick();
        host.idle();
        Intent mail = shadowOf(main).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Arrays.asList("testreport@support.example"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        // The subject and the start of the body both carry the failed check, prefixed "TestReport:
        // " in the subject.
        assertEquals("TestReport: Internet connection failed", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Internet connection failed"));
    }

    /**
     * A pass after a failure sends its own report, not the failed run's.
     */
    @Test
    public void aPassedRunAfterAFailedOneMailsItsOwnReport() throws Exception {
        runWithoutInternet();

        main.onBackPressed();
        Screens.setOnline(true);
        // Half a second online gives the app time to reconnect before the new run.
        host.idleFor(500);
        Screens.tapDrawer(main, DiagnoseFragment.class);
        host.idle();
        assertTrue(shown(), shown().contains("Account logged on ...ok"));
        Screens.install(Intent.ACTION_SEND_MULTIPLE, "text/plain");
        main.findViewById(R.id.LayoutDiagnoseButtonOkSendAnyway).performClick();
        host.idle();
        Intent mail = shadowOf(main).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        // The subject begins with "TestReport: Android [" rather than the earlier failure text.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT), mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("TestReport: Android ["));
    }

    @Test
    public void theTestWaitsForTheMicrophonePermission() throws Exception {
        main = host.startLoggedOn("demo", "secret", 500);
        // Denying the permission and asking for a rationale makes the app explain why it needs the
        // microphone before it asks.
        shadowOf(host.app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        Screens.tapDrawer(main, DiagnoseFragment.class);
        host.idle();
        // The dialog's title, message and two buttons, in that order.
        assertEquals(Arrays.asList("Permission", "The app needs access to the microphone for calls and for the diagnose test.", "Cancel", "OK"), Screens.dialog());
        assertTrue(shown(), shown().contains("Permission: RECORD_AUDIO - DENIED") && shown().endsWith("The test needs access to the microphone."));
        // No statistics entry yet: the test didn't run while the permission was missing.
        assertTrue(EngineServer.statistics().isEmpty());

        // OK leads to the system request, which the host grants next.
        Screens.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        host.grantRequestedPermissions(main);
        // Pausing and resuming the last started activity lets the screen see the grant and run the
        // test.
        host.started.get(host.started.size() - 1).pause().resume();
        host.idle();
        assertTrue(shown(), shown().contains("Account logged on ...ok"));
        // Exactly one run took place, the one after the grant.
        assertEquals(1, EngineServer.statistics().size());
        main.findViewById(R.id.LayoutDiagnoseButtonOk).performClick();
        host.idle();
        assertTrue(Screens.mainPane(main) instanceof TabControlFragment);
    }
}
