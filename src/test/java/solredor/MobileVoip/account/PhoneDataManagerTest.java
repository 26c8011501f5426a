/*
 * Exercises PhoneDataManager, the model over the device contacts, call log and SMS stores, through
 * its three application instances: contactsView, dialerView and messagesView. DeviceProviders
 * fills the stores before start() logs on. Most loads then run in the background and announce
 * themselves by broadcast. So the tests register a receiver with listen, trigger a load, and wait
 * with awaitBroadcast or host.await before reading the model. Other tests cover saved view
 * settings, what the engine receives at log-on, local-access logging, SMS status updates, and the
 * roaming state derived from the SIM and the network.
 */
package solredor.MobileVoip.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.provider.CallLog;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import host.AppTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import enginestub.EngineServer;
import host.AppHost;
import host.DeviceProviders;
import shared.MobileVoip.MobileNetworkInfo;
import shared.MobileVoip.PhoneNumber;
import shared.contacts.ContactEntry;
import solredor.MobileVoip.account.CallLogModel.FilterType;
import solredor.MobileVoip.NonWidgets.ContactSource;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.VoipJumper.R;

/** The phone-data model over the device's contacts, call log and SMS stores. */
@RunWith(AppTestRunner.class)
public class PhoneDataManagerTest {
    /**
     * Holds every broadcast caught by the receivers from listen, in order of arrival.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    AppHost host;

    /**
     * Creates the host and logs on, and the managers read whatever the stores hold at that point.
     */
    MobileVoipApplication start() throws Exception {
        host = new AppHost();
        host.startLoggedOn("demo", "secret", 500);
        return MobileVoipApplication.instance;
    }

    /**
     * Registers one receiver on the application for all the given actions. It is never
     * unregistered, so it keeps collecting for the rest of the test.
     */
    void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String a : actions) filter.addAction(a);
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Waits for the next broadcast of this action (and view), as the screens do. */
    Intent awaitBroadcast(final String action, final FilterType view) throws Exception {
        // The size before waiting marks where new broadcasts begin, so an earlier broadcast of the
        // same action cannot satisfy the wait.
        final int from = broadcasts.size();
        Intent found = host.await(() -> {
            for (Intent i : broadcasts.subList(from, broadcasts.size()))
                if (i.getAction().endsWith(action) && (view == null || view == i.getSerializableExtra("SelectedFilterView"))) return i;
            return null;
        });
        // A null result from host.await fails here, with the action as the failure message.
        assertNotNull(action, found);
        return found;
    }

    /**
     * Turns each contact into its name followed by its number list, e.g. "Ann Lee[+31201234567]".
     * A null array gives an empty list, which is how a list not yet loaded shows in assertions.
     */
    static List<String> names(ContactEntry[] contacts) {
        List<String> out = new ArrayList<>();
        if (contacts != null) for (ContactEntry c : contacts) out.add(c.getName() + c.getNumberValues());
        return out;
    }

    @Test
    public void contactsViewListsThePhoneBookPerViewAndFilter() throws Exception {
        DeviceProviders.addContact("Ann Lee", "+31201234567");
        long bob = DeviceProviders.addContact("Bob Ray", "0612345678", "0612345679");
        DeviceProviders.setStarred(bob);
        final PhoneDataManager contacts = start().contactsView;
        listen("solredor.MobileVoip.BroadCastId.CONTACTS_CHANGED", "solredor.MobileVoip.BroadCastId.CONTACTS_CONTACT_FILTER_CHANGED");

        // Each view change reloads the list and is awaited through its own broadcast, tagged with
        // that view.
        contacts.setContactView2(FilterType.Phone);
        awaitBroadcast("CONTACTS_CHANGED", FilterType.Phone);
        assertEquals("[Ann Lee[+31201234567], Bob Ray[0612345678, 0612345679]]", names(contacts.getContacts2()).toString());

        contacts.setContactView2(FilterType.Favorites);
        awaitBroadcast("CONTACTS_CHANGED", FilterType.Favorites);
        // Favorites holds only the starred contact, with both of Bob's numbers.
        assertEquals("[Bob Ray[0612345678, 0612345679]]", names(contacts.getContacts2()).toString());

        contacts.setContactView2(FilterType.Phone);
        // The lower-case "ann" still finds "Ann Lee", and the result is read from
        // getForcedContacts2 rather than getContacts2.
        contacts.setContactFilter("ann");
        contacts.findContacts2();
        awaitBroadcast("CONTACTS_CONTACT_FILTER_CHANGED", FilterType.Phone);
        assertEquals("[Ann Lee[+31201234567]]", names(contacts.getForcedContacts2()).toString());
    }

    @Test
    public void historyGroupsCallsNamesThemFromThePhoneBookAndDeletesAGroup() throws Exception {
        long t = 1600000000000L;
        DeviceProviders.addContact("Ann Lee", "+31201234567");
        // Three calls are added: two to Ann's number one second apart, and a missed one from Bob's
        // number that carries its own cached name.
        DeviceProviders.addCall("+31201234567", null, t, CallLog.Calls.OUTGOING_TYPE, 60);
        DeviceProviders.addCall("+31201234567", null, t + 1000, CallLog.Calls.INCOMING_TYPE, 30);
        DeviceProviders.addCall("0612345678", "Bob", t + 2000, CallLog.Calls.MISSED_TYPE, 0);
        final PhoneDataManager dialer = start().dialerView;
        listen("solredor.MobileVoip.BroadCastId.CALL_LOG_CHANGED", "solredor.MobileVoip.BroadCastId.AVATAR_LOADED");

        // the history screen asks until the log is read and named (CALL_LOG_CHANGED)
        List<CallLogModel.CallLogEntry> history = host.await(() -> {
            List<CallLogModel.CallLogEntry> h = dialer.getHistorySequenceCalls();
            return h != null && h.size() == 2 && "Ann Lee".equals(h.get(1).contactName) ? h : null;
        });
        assertNotNull(history);
        // The newer entry comes first, and it keeps the name stored in the call log because Bob is
        // not in the phone book.
        assertEquals("Bob", history.get(0).contactName);
        CallLogModel.CallLogEntry ann = history.get(1);
        // The grouped entry counts both calls and spans from the first call's time t to the
        // second's t + 1000.
        assertEquals(2, ann.count);
        assertEquals(t, ann.startDate.getTime());
        assertEquals(t + 1000, ann.endDate.getTime());
        assertEquals(Integer.valueOf(CallLog.Calls.OUTGOING_TYPE), ann.callTypes.get(2));

        // the contact's own calls (contact details screen)
        assertEquals(2, host.await(() -> MobileVoipApplication.instance.contactsView.getHistoryCalls("Ann Lee", "+31201234567")).size());

        // the caller's name for a number (active call screen)
        broadcasts.clear();
        dialer.loadAvatar("0612345678");
        awaitBroadcast("AVATAR_LOADED", null);
        // Bob is not in the phone book, so nothing is cached for his number even after
        // AVATAR_LOADED.
        assertNull(dialer.getCachedAvatar("0612345678"));
        dialer.loadAvatar("+31 20 123 4567");
        awaitBroadcast("AVATAR_LOADED", null);
        // The spaced form of Ann's number still finds her contact.
        assertEquals("Ann Lee", dialer.getCachedAvatar("+31 20 123 4567").name);

        // Querying with Ann's group's number and time range removes her calls from the device log,
        // leaving only Bob's call in both the log and the history.
        dialer.queryCallLog(ann.contactNumber, ann.startDate, ann.endDate);
        assertNotNull(host.await(() -> {
            List<CallLogModel.CallLogEntry> h = dialer.getHistorySequenceCalls();
            return h != null && h.size() == 1 ? h : null;
        }));
        assertEquals("[0612345678]", DeviceProviders.column(CallLog.Calls.CONTENT_URI, CallLog.Calls.NUMBER).toString());
    }

    @Test
    public void savedContactsViewIsRestoredOnStartAndKeptOnStop() throws Exception {
        MobileVoipApplication app = MobileVoipApplication.instance;
        // The saved view is written before start(), so the manager reads it when the application
        // starts.
        app.configStorage.putString("contactsView", "Phone");
        start();
        assertEquals(FilterType.Phone, app.contactsView.getContactView());
        // The messages view has no saved value here and starts as All.
        assertEquals(FilterType.All, app.messagesView.getContactView());
        app.contactsView.setContactView2(FilterType.Voip);
        app.stop();
        // Stopping the application writes the current contacts view back under the same key.
        assertEquals("Voip", app.configStorage.getString("contactsView", ""));
    }

    @Test
    public void aPhoneBookChangeReloadsTheList() throws Exception {
        DeviceProviders.addContact("Ann Lee", "+31201234567");
        final PhoneDataManager contacts = start().contactsView;
        listen("solredor.MobileVoip.BroadCastId.CONTACTS_CHANGED");
        contacts.setContactView2(FilterType.All);
        awaitBroadcast("CONTACTS_CHANGED", FilterType.All);
        assertEquals(1, contacts.getContacts2().length);
        // Adding a contact after start triggers a reload without any call on the manager, so the
        // new entry is polled for.
        DeviceProviders.addContact("Cy New", "0201111111");
        assertNotNull(host.await(() -> names(contacts.getContacts2()).contains("Cy New[0201111111]") ? true : null));
    }

    @Test
    public void keypadDigitsFindContactsByNumber() throws Exception {
        DeviceProviders.addContact("Ann Lee", "+31201234567");
        DeviceProviders.addContact("Bob Ray", "0612345678");
        final PhoneDataManager dialer = start().dialerView;
        listen("solredor.MobileVoip.BroadCastId.DIALER_CONTACT_FILTER_CHANGED");
        // Ann's number holds the digits 2012 (+31 2012 34567) and Bob's does not.
        dialer.setFilter("2012", true);
        // The search runs in the background, so right after setFilter nothing has been found yet.
        assertNull(dialer.getForcedContacts2());
        awaitBroadcast("DIALER_CONTACT_FILTER_CHANGED", FilterType.All);
        assertEquals("[Ann Lee[+31201234567]]", names(dialer.getForcedContacts2()).toString());
    }

    @Test
    public void contactDetailsFindTheContactAndItsPhoto() throws Exception {
        long ann = DeviceProviders.addContact("Ann Lee", "+31201234567");
        long bob = DeviceProviders.addContact("Bob Ray", "06 1234 5678");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 300 × 200 PNG becomes Ann's photo, and Bob gets none.
        Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        DeviceProviders.setPhoto(ann, png.toByteArray());
        MobileVoipApplication app = start();

        assertEquals("Bob Ray", app.contactsView.findContactById(String.valueOf(bob)).getName());
        assertEquals("Ann Lee", app.contactsView.findContactByName("ann lee").getName());
        // The phone lookup ignores the spaces that Bob's number was stored with, and an unknown
        // number gives null.
        assertEquals("Bob Ray", app.messagesView.findContactByPhone("0612345678").getName());
        assertNull(app.messagesView.findContactByPhone("0699999999"));

        assertNotNull(app.contactsView.getContactPhoto(String.valueOf(ann)));
        assertNull(app.contactsView.getContactPhoto(String.valueOf(bob)));
        Bitmap large = ContactSource.getInstance().loadThumbnail(String.valueOf(ann));
        // The thumbnail comes back 256 pixels wide rather than at the photo's 300.
        assertEquals(256, large.getWidth());
        assertNull(ContactSource.getInstance().loadThumbnail(String.valueOf(bob)));
    }

    @Test
    public void theEngineGetsThePhoneBookAtLogOn() throws Exception {
        DeviceProviders.addContact("Ann Lee", "+31201234567", "+31207654321");
        DeviceProviders.addContact("bob", "0612345678");
        start();
        // Only each contact's first number is sent, so Ann's second number is absent.
        assertEquals("[Ann Lee +31201234567, bob 0612345678]", EngineServer.contactsOf("demo").toString());
    }

    @Test
    public void aLocalAccessCallIsLoggedWhenTheCallLogChanges() throws Exception {
        start();
        Activity main = BaseActivity.currentActivity;
        // The stored number and name mark a local-access call as in progress.
        main.getPreferences(Context.MODE_PRIVATE).edit().putString("ActiveLocalAccessNumber", "+31209999999")
                .putString("ActiveLocalAccessName", "Local").commit();
        DeviceProviders.addCall("0201234567", null, System.currentTimeMillis(), CallLog.Calls.OUTGOING_TYPE, 10);
        // Waits for a second call-log entry, then idles so the follow-up writes finish.
        host.await(() -> DeviceProviders.column(CallLog.Calls.CONTENT_URI, CallLog.Calls.NUMBER).size() > 1);
        host.idleFor(300);
        // After the user's call, the app adds an entry for the access number and then empties the
        // stored number.
        assertEquals("[0201234567, +31209999999]", DeviceProviders.column(CallLog.Calls.CONTENT_URI, CallLog.Calls.NUMBER).toString());
        assertEquals("", main.getPreferences(Context.MODE_PRIVATE).getString("ActiveLocalAccessNumber", null));
    }

    @Test
    public void messagesAreStoredWithTheirResultGroupedPerConversationAndDeleted() throws Exception {
        long t = 1600000000000L;
        DeviceProviders.addContact("Ann Lee", "+31201234567");
        DeviceProviders.addSms("+31201234567", "hello", t, Telephony.Sms.MESSAGE_TYPE_INBOX);
        DeviceProviders.addSms("0612345678", "other", t + 500, Telephony.Sms.MESSAGE_TYPE_INBOX);
        PhoneDataManager messages = start().messagesView;
        listen("solredor.MobileVoip.BroadCastId.SMS_LOADED");

        // as the send path does: stored when handed to the engine, updated with the server's result
        SmsModels.SmsMessage sent = new SmsModels.SmsMessage(new PhoneNumber("+31201234567"), new Date(t + 1000), "hi Ann",
                SmsModels.SmsMessage.Status.sendRequestSuccess, SmsModels.SmsMessage.Direction.outgoing);
        messages.insertSms2(sent);
        awaitBroadcast("SMS_LOADED", null);
        sent.status = SmsModels.SmsMessage.Status.sendResponseSuccess;
        messages.updateSms(sent);
        awaitBroadcast("SMS_LOADED", null);

        List<SmsConversations.SmsConversation> threads = messages.getSmsThreads();
        assertEquals(2, threads.size());
        // Ann's conversation holds the newest message, so it comes first and shows the updated
        // status. The number not in the phone book is listed under the bare number.
        assertEquals("Ann Lee", threads.get(0).getContactName());
        assertEquals(SmsModels.SmsMessage.Status.sendResponseSuccess, threads.get(0).getMessage().status);
        assertEquals("0612345678", threads.get(1).getContactName());
        ArrayList<PhoneNumber> ann = new ArrayList<>();
        ann.add(new PhoneNumber("+31 20 1234567"));
        // The spaced form of Ann's number finds both her messages, oldest first, and the received
        // one has status receiveSuccess.
        List<SmsModels.SmsMessage> history = messages.getSmsHistory2(null, ann);
        assertEquals("hello", history.get(0).text);
        assertEquals(SmsModels.SmsMessage.Status.receiveSuccess, history.get(0).status);
        assertEquals("hi Ann", history.get(1).text);

        messages.deleteSms2(new PhoneNumber("0612345678"));
        awaitBroadcast("SMS_LOADED", null);
        // Deleting Bob's conversation leaves one thread.
        assertEquals(1, messages.getSmsThreads().size());
        // A second delete for the same number ends in the toast that points to the default SMS
        // app.
        messages.deleteSms2(new PhoneNumber("0612345678"));
        host.idle();
        View toast = ShadowToast.getLatestToast().getView();
        assertEquals(host.app.getString(R.string.LayoutHistoryDetailsSMS_Remove_UseDefaultApp),
                ((TextView) toast.findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void roamingStateComesFromTheSimAndTheNetwork() throws Exception {
        PhoneDataManager messages = start().messagesView;
        ShadowTelephonyManager phone = Shadows.shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE));
        // With no SIM or network operator set, the state is no_mobile_network.
        assertEquals(MobileNetworkInfo.RoamingState.no_mobile_network, messages.getRoamingState());
        phone.setSimOperator("20408");
        phone.setNetworkOperator("20408");
        // Operator 20408 splits into MCC 204 and MNC 8.
        assertEquals(204, messages.getSimMcc());
        assertEquals(8, messages.getSimMnc());
        assertEquals(MobileNetworkInfo.RoamingState.not_roaming, messages.getRoamingState());
        phone.setNetworkOperator("26201");
        // A network operator that differs from the SIM's counts as roaming.
        assertEquals(MobileNetworkInfo.RoamingState.roaming, messages.getRoamingState());
        phone.setSimCountryIso("nl");
        // The country id is the one configStorage holds for the SIM's ISO code.
        assertEquals(MobileVoipApplication.instance.configStorage.findByIsoCode("nl").id, messages.getSimCountryId());
    }
}
