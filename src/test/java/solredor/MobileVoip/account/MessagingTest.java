/*
 * Sends SMS through the application's AppCommunicationControl the way the compose screen does,
 * with EngineServer and the device provider stores behind it. Each test logs on, sets the
 * account's numbers and prices on EngineServer, calls sendSmsToContacts and lets the main looper
 * run. It then checks what the server received, what the device SMS store holds and which dialog
 * is showing.
 */
package solredor.MobileVoip.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.provider.Telephony;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import host.AppTestRunner;

import enginestub.EngineServer;
import host.AppHost;
import host.DeviceProviders;
import shared.MobileVoip.ErrorCode;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.VoipJumper.R;

/** SMS sent through AppCommunicationControl as the compose screen sends them. */
@RunWith(AppTestRunner.class)
public class MessagingTest {
    static final String ME = "+31612345678";
    static final String ANN = "+31201234567";
    final AppHost host = new AppHost();

    /**
     * Wraps one number in the single-recipient list that sendSmsToContacts takes, with the name
     * "Ann" and an empty third field.
     */
    static ArrayList<CallDirection.ContactEntry> to(String number) {
        ArrayList<CallDirection.ContactEntry> list = new ArrayList<>();
        list.add(new CallDirection.ContactEntry("Ann", number, ""));
        return list;
    }

    static AppCommunicationControl calls() {
        return MobileVoipApplication.instance.callEventHandler;
    }

    @Test
    public void anSmsTheCreditCannotPayForIsStoredFailedAndOffersToBuyCredit() throws Exception {
        DeviceProviders.install();
        BaseActivity main = (BaseActivity) host.startLoggedOn("demo", "secret", 500);
        EngineServer.addPhoneNumber("demo", ME, 1, true);
        EngineServer.setCallerId("demo", ME, false);
        // The price is set above what the logged-on balance can cover, so the server cannot charge
        // for the message.
        EngineServer.setSmsPrice(6000000);

        // The call still returns eNoError, because the missing credit only shows up once
        // host.idle() lets the send finish.
        assertEquals(ErrorCode.eNoError, calls().sendSmsToContacts(to(ANN), "Too dear", main));
        host.idle();
        assertEquals(List.of(), EngineServer.messagesTo(ANN));
        // The message is kept in the device SMS store with its body and a failed status, even
        // though nothing reached the server.
        assertEquals(List.of("Too dear"), DeviceProviders.column(Telephony.Sms.CONTENT_URI, Telephony.Sms.BODY));
        assertEquals(List.of(String.valueOf(Telephony.Sms.STATUS_FAILED)), DeviceProviders.column(Telephony.Sms.CONTENT_URI, Telephony.Sms.STATUS));
        assertTrue(Dial.dialog().contains(main.getString(R.string.AppUserControl_ShowBuyCreditDialogBuyMessage)));
    }

    @Test
    public void withoutCallerIdTheFirstSmsAsksForOne() throws Exception {
        BaseActivity main = (BaseActivity) host.startLoggedOn("demo", "secret", 500);
        // With no caller id set, the send is refused with eUnknownError and a dialog asks for one.
        assertEquals(ErrorCode.eUnknownError, calls().sendSmsToContacts(to(ANN), "Hello Ann", main));
        host.idle();
        assertTrue(Dial.dialog().contains(main.getString(R.string.AppCommunicationControl_MissingCallerIdDialogMessageForSMS)));
        assertEquals(List.of(), EngineServer.messagesTo(ANN));
        Dial.tap(host, DialogInterface.BUTTON_NEGATIVE); // Later
        // Choosing Later leads to a second dialog whose message is formatted with the account
        // name.
        assertTrue(Dial.dialog().contains(String.format(main.getString(R.string.AppCommunicationControl_ContinueWithNoSelectedCallerIdDialogMessage), "demo")));
        Dial.tap(host, DialogInterface.BUTTON_POSITIVE); // OK: the compose screen sends again
        // Confirming only broadcasts SEND_SMS_NO_CALLERID, so the test sends again itself, and
        // this time the message reaches the server.
        assertTrue(Dial.lastBroadcast("solredor.MobileVoip.BroadCastId.SEND_SMS_NO_CALLERID") != null);
        assertEquals(ErrorCode.eNoError, calls().sendSmsToContacts(to(ANN), "Hello Ann", main));
        host.idle();
        assertEquals(List.of("Hello Ann"), EngineServer.messagesTo(ANN));
    }
}
