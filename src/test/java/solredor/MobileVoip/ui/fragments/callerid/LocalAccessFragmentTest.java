/*
 * Walks the local-access wizard, started from the drawer and from a call on the dial pad. The
 * wizard is a ViewFlipper, and step() reports the index of the page shown. Each test must call
 * start first, because it sets the telephony state and logs on. tap and walk click through the
 * pages and check the country texts on the way to the overview at index 5. The last test also
 * checks that finishing from a call starts an ACTION_CALL to the access number on the server, once
 * the CALL_PHONE permission is granted again.
 */
package solredor.MobileVoip.ui.fragments.callerid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import host.AppTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;

import GarleLin.LocalAccess.LocalAccess;
import enginestub.EngineServer;
import host.AppHost;
import solredor.MobileVoip.NonWidgets.CallTypeItem;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.fragments.tabcontrol.TabControlFragment;
import solredor.VoipJumper.R;

/** The local-access wizard, from the drawer and from a local-access call on the dial pad. */
@RunWith(AppTestRunner.class)
public class LocalAccessFragmentTest {
    private final AppHost host = new AppHost();
    private Activity main;

    /** Logged on with a Dutch SIM in a Dutch network (operator 204-08), or with no SIM. */
    private void start(boolean sim) throws Exception {
        // Telephony values are set before logging on; with sim false none are set, and the wizard
        // can't start, as the second test checks.
        ShadowTelephonyManager tm = shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE));
        if (sim) {
            tm.setSimCountryIso("nl");
            tm.setSimOperator("20408");
            tm.setNetworkCountryIso("nl");
            tm.setNetworkOperator("20408");
            tm.setLine1Number("+31699999999");
        }
        main = host.startLoggedOn("demo", "secret", 500);
    }

    /**
     * Zero-based: index 0 is the first page, and the id suffixes f1 to f6 match indexes 0 to 5.
     */
    private int step() {
        return ((ViewFlipper) main.findViewById(R.id.layout_local_access_view_flipper)).getDisplayedChild();
    }

    /**
     * Each click is followed by idle, so the next page has settled before it is read.
     */
    private void tap(int id) {
        main.findViewById(id).performClick();
        host.idle();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** From the number step to the overview, with this own number. */
    private void walk(String ownNumber) {
        ((EditText) main.findViewById(R.id.layout_local_access_edit_text_phonenumber_f3)).setText(ownNumber);
        // walk expects the number page at index 2. It then passes the SIM-country and
        // calling-country pages, which show Netherlands with start(true).
        tap(R.id.layout_local_access_button_next_f3);
        assertEquals("Netherlands", text(R.id.layout_local_access_text_view_simcard_country_f4));
        tap(R.id.layout_local_access_button_next_f4);
        assertEquals("Netherlands", text(R.id.layout_local_access_text_view_calling_country_f5));
        tap(R.id.layout_local_access_button_next_f5);
        // Index 5 is the overview, which shows the number typed at the start.
        assertEquals(5, step());
        assertEquals(ownNumber, text(R.id.layout_local_access_text_view_phonenumber_value_f6));
    }

    /**
     * Covers the information page, rejection of an invalid number, finishing, and what the wizard
     * offers on a second run.
     */
    @Test
    public void theWizardTakesTheOwnNumberAndCountries() throws Exception {
        start(true);
        Screens.tapDrawer(main, LocalAccessFragment.class);
        host.idle();
        assertEquals("Enter your number and countries once; then your calls go through a local number.",
                text(R.id.layout_local_access_text_view_how_description_f1));
        tap(R.id.layout_local_access_text_view_more_information_f1);
        assertEquals(1, step());
        assertEquals("With Local Access, VoipJumper calls through a local access number, so you pay a local call only.",
                text(R.id.layout_local_access_text_view_what_description_f2));
        tap(R.id.layout_local_access_button_back_f2);
        assertEquals(0, step());

        tap(R.id.layout_local_access_button_get_started_f1);
        assertEquals(2, step());
        // The number field is prefilled with the SIM's line number.
        assertEquals("+31699999999", text(R.id.layout_local_access_edit_text_phonenumber_f3));
        ((EditText) main.findViewById(R.id.layout_local_access_edit_text_phonenumber_f3)).setText("06");
        tap(R.id.layout_local_access_button_next_f3);
        // "06" is refused: the wizard stays at index 2 and shows a toast.
        assertEquals(2, step());
        assertEquals("Please enter a valid phone number.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        walk("+31612345678");
        // Started from the drawer there is no number to call, so the call icon on the overview is
        // hidden.
        assertEquals(View.GONE, main.findViewById(R.id.layout_local_access_image_view_call_f6).getVisibility());

        tap(R.id.layout_local_access_button_finish_f5);
        assertEquals("Thank you, Local Access is set up.", Screens.toast());
        // Finishing stores the completed flag in LocalAccess and the own number in the call event
        // handler.
        assertTrue(LocalAccess.getInstance().GetWizardCompleted());
        assertEquals("+31612345678", MobileVoipApplication.instance.callEventHandler.getOwnNumber());
        assertTrue(Screens.mainPane(main) instanceof TabControlFragment);

        // the own number is offered next time; the SIM's other number is asked about
        Screens.tapDrawer(main, LocalAccessFragment.class);
        // Opening it a second time shows the saved number, and a dialog offers the SIM's different
        // number.
        host.idle();
        tap(R.id.layout_local_access_button_get_started_f1);
        assertEquals("+31612345678", text(R.id.layout_local_access_edit_text_phonenumber_f3));
        assertTrue(Screens.dialog().contains("Your SIM card reports the number +31699999999. Do you want to use it?"));
    }

    @Test
    public void withoutASimCountryTheWizardCannotStart() throws Exception {
        start(false);
        Screens.tapDrawer(main, LocalAccessFragment.class);
        host.idle();
        assertEquals("Local Access needs a SIM card with a phone country.", text(R.id.layout_local_access_text_view_how_description_f1));
        // Without a SIM country the start button is hidden, so the wizard can't go past its first
        // page.
        assertEquals(View.GONE, main.findViewById(R.id.layout_local_access_button_get_started_f1).getVisibility());
    }

    @Test
    public void aLocalAccessCallFirstRunsTheWizardThenCallsTheAccessNumber() throws Exception {
        start(true);
        // The server gets an access number, which the final call must dial in place of the typed
        // number.
        EngineServer.addLocalAccessNumber(204, "+31851234567");
        // A handler for tel: ACTION_CALL is installed so the started call intent resolves.
        Screens.install(Intent.ACTION_CALL, "tel");
        ((EditText) main.findViewById(R.id.dialer_number)).setText("442071234567");
        tap(R.id.dialer_call);
        // The call button opens a sheet of call types; the loop clicks the row labelled Local
        // Access.
        ListView sheet = ShadowDialog.getLatestDialog().findViewById(R.id.actionlist);
        for (int i = 0; i < sheet.getCount(); i++) {
            if (((CallTypeItem) sheet.getItemAtPosition(i)).getLabel().equals("Local Access")) {
                shadowOf(sheet).performItemClick(i);
            }
        }
        host.idle();
        assertTrue(Screens.mainPane(main) instanceof LocalAccessFragment);
        // The typed number appears as the receiver on the overview page.
        assertEquals("442071234567", text(R.id.layout_local_access_text_view_receiver_value_f6));

        tap(R.id.layout_local_access_button_get_started_f1);
        walk("+31612345678");
        // the user took the phone permission back meanwhile: the call waits for it
        shadowOf(host.app).denyPermissions(Manifest.permission.CALL_PHONE);
        // With CALL_PHONE denied, the tap asks for the permission and the wizard stays on screen.
        tap(R.id.layout_local_access_image_view_call_f6);
        assertTrue(Screens.mainPane(main) instanceof LocalAccessFragment);
        host.grantRequestedPermissions(main);
        // Pausing and resuming the last started activity lets the app see the grant and place the
        // call.
        host.started.get(host.started.size() - 1).pause().resume();
        host.idle();

        Intent call = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call dials the server's access number, not the typed one.
        assertEquals("tel:+31851234567", call.getDataString());
        assertTrue(LocalAccess.getInstance().GetWizardCompleted());
    }
}
