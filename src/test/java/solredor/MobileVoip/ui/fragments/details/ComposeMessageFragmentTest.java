/*
 * Drives the message screen end to end. openFor seeds the device store with a contact and a
 * two-message history for ANN, logs on against the engine stub, and sets a caller ID and an SMS
 * price. It then opens the screen through CallManager, as the "Message" call type does.
 * conversation reads the list adapter's SmsMessage items back as text or "text:status" strings,
 * and send types, taps Send and idles so the stub's answer arrives. Every test calls openFor
 * first, since the other helpers read views of the activity it starts.
 */
package solredor.MobileVoip.ui.fragments.details;

import static org.junit.Assert.*;

import android.provider.Telephony;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import host.AppTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import enginestub.EngineServer;
import host.AppHost;
import host.DeviceProviders;
import solredor.MobileVoip.account.CallDirection;
import solredor.MobileVoip.account.CallManager;
import solredor.MobileVoip.account.SmsModels;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.widgets.ContactsTextView;
import solredor.VoipJumper.R;

/** The message screen, opened as the call-type choice "Message" opens it for a contact's number. */
@RunWith(AppTestRunner.class)
public class ComposeMessageFragmentTest {
    static final String ANN = "+31201234567";
    final AppHost host = new AppHost();
    MainActivity main;

    void openFor(String number, String name) throws Exception {
        // The received message is placed 60 seconds back and the sent one 30 seconds back, the
        // order the conversation assertions expect.
        long now = System.currentTimeMillis();
        DeviceProviders.addContact("Ann Lee", ANN);
        DeviceProviders.addSms(ANN, "hello there", now - 60000, Telephony.Sms.MESSAGE_TYPE_INBOX);
        DeviceProviders.addSms(ANN, "hi Ann", now - 30000, Telephony.Sms.MESSAGE_TYPE_SENT);
        main = (MainActivity) host.startLoggedOn("demo", "secret", 500);
        EngineServer.setCallerId("demo", "+31612345678", false);
        EngineServer.setSmsPrice(50000);
        CallManager.getInstance().dialByType("Contacts", "Message", number, name, main);
        host.idleFor(300);
    }

    List<String> conversation(boolean withStatus) {
        ListView list = main.findViewById(R.id.layout_history_sms_listview_sms);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            SmsModels.SmsMessage m = (SmsModels.SmsMessage) list.getAdapter().getItem(i);
            // With status a row reads like "hi Ann:sendResponseSuccess", the form the tests
            // compare against.
            rows.add(withStatus ? m.text + ":" + m.status : m.text);
        }
        return rows;
    }

    EditText input() {
        return main.findViewById(R.id.layout_history_sms_edittext_text);
    }

    void send(String text) throws Exception {
        input().setText(text);
        main.findViewById(R.id.layout_history_sms_button_send).performClick();
        host.idleFor(300);
    }

    @Test
    public void showsTheRecipientByNameAndTheConversationWithTheNumber() throws Exception {
        openFor(ANN, "Ann Lee");
        ContactsTextView recipients = main.findViewById(R.id.layout_history_sms_edittext_recipient);
        assertEquals(1, recipients.getObjects().size());
        assertEquals("Ann Lee", ((CallDirection.ContactEntry) recipients.getObjects().get(0)).name);
        assertEquals(List.of("hello there:receiveSuccess", "hi Ann:sendResponseSuccess"), conversation(true));
    }

    @Test
    public void theCounterShowsWhatIsLeftAndTheParts() throws Exception {
        openFor(ANN, "Ann Lee");
        TextView counter = main.findViewById(R.id.layout_history_sms_textview_counter);
        input().setText("Are we meeting today?");
        // "Are we meeting today?" has 21 characters, so one part with 160 - 21 = 139 left.
        assertEquals("139/1", counter.getText().toString());
        // 161 characters overflow a single 160-character part: two parts of 153 hold 306, leaving
        // 306 - 161 = 145, and the input keeps all 161 characters.
        input().setText("x".repeat(161));
        assertEquals("145/2", counter.getText().toString());
        assertEquals(161, input().getText().length());
    }

    @Test
    public void sendDeliversTheTextAndShowsItWithItsResult() throws Exception {
        openFor(ANN, "Ann Lee");
        send("Are we meeting today?");
        assertEquals(List.of("Are we meeting today?"), EngineServer.messagesTo(ANN));
        assertEquals("", input().getText().toString());
        assertEquals(List.of("hello there", "hi Ann", "Are we meeting today?"), conversation(false));
        assertEquals("Are we meeting today?:sendResponseSuccess", conversation(true).get(2));
        // The account's 500 reads as 5000000 in balanceMicro, and one message at the price set in
        // openFor takes 50000 off.
        assertEquals(5000000 - 50000, EngineServer.balanceMicro("demo"));
    }

    @Test
    public void aMessageTheNetworkRefusesIsShownFailed() throws Exception {
        // "12" has no stored messages, so the refused message is the conversation's only row, and
        // an alert dialog reports the failure as well.
        openFor("12", "12");
        send("hello?");
        assertEquals(List.of("hello?:sendResponseFailed"), conversation(true));
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
    }
}
