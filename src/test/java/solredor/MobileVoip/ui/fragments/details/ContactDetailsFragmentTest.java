/*
 * Opens a contact's details screen both from the contacts list and from a call-history row, and
 * checks its numbers, its call history and what tapping a number starts. start seeds two contacts,
 * the first starred and with two numbers, and three calls of different ages, then logs on; each
 * test needs it before any other helper. tap waits for list rows built on worker threads before
 * clicking. details walks the nested fragment managers down to the detail pane. rows renders each
 * adapter row to its texts, and dial taps a number, then the wanted entry of the call-type sheet.
 */
package solredor.MobileVoip.ui.fragments.details;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.provider.CallLog;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import host.AppTestRunner;
import org.robolectric.shadows.ShadowDialog;

import enginestub.EngineServer;
import host.AppHost;
import host.DeviceProviders;
import solredor.MobileVoip.account.CallDirection;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.widgets.ContactsTextView;
import solredor.VoipJumper.R;

/** A contact's details, opened from the contacts list or the call history as the user taps a row. */
@RunWith(AppTestRunner.class)
public class ContactDetailsFragmentTest {
    static final String ANN = "+31201234567";
    static final String ANN_MOBILE = "+31612340000";
    final AppHost host = new AppHost();
    MainActivity main;

    void start() throws Exception {
        long now = System.currentTimeMillis();
        DeviceProviders.setStarred(DeviceProviders.addContact("Ann Lee", ANN, ANN_MOBILE));
        DeviceProviders.addContact("Bob Ray", "+31207654321");
        // Durations are in seconds: 65 shows as "1:05" and 10 as "0:10" in the assertions below.
        DeviceProviders.addCall(ANN, "Ann Lee", now - 3600000, CallLog.Calls.OUTGOING_TYPE, 65);
        DeviceProviders.addCall(ANN_MOBILE, "Ann Lee", now - 7200000, CallLog.Calls.INCOMING_TYPE, 10);
        DeviceProviders.addCall("+31207654321", "Bob Ray", now - 9000000, CallLog.Calls.OUTGOING_TYPE, 5);
        main = (MainActivity) host.startLoggedOn("demo", "secret", 500);
        EngineServer.setCallerId("demo", "+31612345678", false);
    }

    static void tap(ListView list, int position) throws InterruptedException {
        // The rows come from the app's worker threads.
        for (int i = 0; i < 250 && (list.getAdapter() == null || list.getCount() <= position); i++) {
            AppHost.advance(20);
            Thread.sleep(20);
        }
        // The row view is built fresh from the adapter and handed to performItemClick, so the
        // list's item-click listener runs as for a real tap.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        AppHost.advance(500);
    }

    /** Opens the details of the first row of the contacts list (footer button "Contacts"). */
    ContactDetailsFragment openFromContacts() throws InterruptedException {
        main.findViewById(R.id.imagebuttoncontacts).performClick();
        AppHost.advance(500);
        tap((ListView) main.findViewById(R.id.ListViewMultipleContact), 0);
        return details();
    }

    ContactDetailsFragment details() {
        // The lookup goes through main_pane, the first child fragment there, its body_pane and
        // then the body's detail_pane; a change in that nesting breaks this lookup and every test
        // that uses it.
        Fragment body = main.getSupportFragmentManager().findFragmentById(R.id.main_pane).getChildFragmentManager()
                .getFragments().get(0).getChildFragmentManager().findFragmentById(R.id.body_pane);
        return (ContactDetailsFragment) body.getChildFragmentManager().findFragmentById(R.id.detail_pane);
    }

    static List<List<String>> rows(ListView list) {
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) rows.add(AppHost.texts(list.getAdapter().getView(i, null, list)));
        return rows;
    }

    /** Taps a number of the contact and picks a call type from the sheet that opens. */
    void dial(ContactDetailsFragment details, int numberRow, String callType) throws InterruptedException {
        tap((ListView) details.getView().findViewById(R.id.ListViewPhoneList), numberRow);
        Dialog sheet = ShadowDialog.getLatestDialog();
        ListView types = sheet.findViewById(R.id.actionlist);
        // Scans the sheet's rows for one whose texts include callType and taps it; with no match,
        // the AssertionError names the missing type.
        for (int i = 0; i < types.getCount(); i++) {
            if (AppHost.texts(types.getAdapter().getView(i, null, types)).contains(callType)) {
                tap(types, i);
                return;
            }
        }
        throw new AssertionError("no " + callType);
    }

    @Test
    public void showsTheContactWithItsNumbersAndItsCallHistory() throws Exception {
        start();
        ContactDetailsFragment details = openFromContacts();
        assertTrue(AppHost.texts(details.getView()).contains("Ann Lee"));
        List<List<String>> numbers = rows(details.getView().findViewById(R.id.ListViewPhoneList));
        assertEquals(2, numbers.size());
        assertTrue(numbers.get(0).contains(ANN) && numbers.get(1).contains(ANN_MOBILE));
        List<List<String>> calls = rows(details.getView().findViewById(R.id.ListViewHistoryDetailsCallsCalls));
        assertEquals(2, calls.size()); // Ann's calls on both numbers, newest first
        assertTrue(calls.toString(), calls.get(0).contains("Outgoing") && calls.get(0).contains("1:05")
                && calls.get(1).contains("Incoming") && calls.get(1).contains("0:10"));

        main.findViewById(R.id.imagebuttonhistory).performClick(); // and from a row of the call history
        AppHost.advance(500);
        // The history holds three calls, newest first, so row 2 is the oldest one, to
        // +31207654321, the other contact's only call.
        tap((ListView) main.findViewById(R.id.ListViewHistory), 2);
        assertTrue(AppHost.texts(details().getView()).contains("Bob Ray"));
        assertEquals(1, ((ListView) details().getView().findViewById(R.id.ListViewHistoryDetailsCallsCalls)).getCount());
    }

    @Test
    public void aNumberHandsOverToTheCallOrToTheMessageScreen() throws Exception {
        start();
        ContactDetailsFragment details = openFromContacts();
        dial(details, 1, "VOIP Call");
        // getNextStartedActivity returns the intent that the "VOIP Call" choice started, checked
        // for the call screen and for the number of row 1.
        Intent call = shadowOf(host.app).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals(ANN_MOBILE, call.getStringExtra("MobibleVoipCallActivity_Phone_Number"));
        assertEquals("Ann Lee", call.getStringExtra("MobibleVoipCallActivity_Name"));

        // "Message" opens inside the same activity rather than a new one, so its recipient field
        // is read from main.
        dial(details, 0, "Message");
        ContactsTextView recipients = main.findViewById(R.id.layout_history_sms_edittext_recipient);
        assertEquals(ANN, ((CallDirection.ContactEntry) recipients.getObjects().get(0)).number);
    }
}
