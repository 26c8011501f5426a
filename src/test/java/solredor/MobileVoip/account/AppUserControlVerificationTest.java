package solredor.MobileVoip.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static GarleLin.UserAccount.UserAccount.PhoneNumberType.Mobile;
import static GarleLin.UserAccount.UserAccount.PhoneNumberType.Office;


import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import host.AppTestRunner;

import GarleLin.UserAccount.UserAccount;
import enginestub.EngineServer;
import solredor.MobileVoip.account.AppUserControlListener.VerifyHandler.VerifyResult;
import solredor.VoipJumper.R;

/** Caller ids (J17) and the phone-number verification by call (J18), and by code (J20). */
@RunWith(AppTestRunner.class)
public class AppUserControlVerificationTest extends AppUserControlTestBase {
    /**
     * Registered unverified by logOnWithNumber; the tests either verify it or try to use it as
     * caller id while it is still unverified.
     */
    static final String NR = "+31612345678";
    /**
     * Broadcast actions that sent() filters on: the result of a verification call, the result of a
     * code check, and a change to the stored phone numbers.
     */
    static final String VERIFICATION = "solredor.MobileVoip.BroadCastId.VERIFICATION_REQUEST_UPDATE";
    static final String VALIDATION = "solredor.MobileVoip.BroadCastId.VALIDATION_REQUEST_UPDATE";
    static final String PHONES = "solredor.MobileVoip.BroadCastId.PHONE_VERIFICATION_UPDATE";

    void logOnWithNumber() throws Exception {
        logOn(500);
        EngineServer.addPhoneNumber("demo", NR, Mobile.getId(), false);
        // Runs after the number is added, so broadcasts caused by logging on and registering do
        // not count in later assertions.
        clearSent();
    }

    String errorText(VerifyResult result) {
        // Finds the message by resource name, so each VerifyResult needs a string named with this
        // prefix plus the constant's name; for example rcNarratorBusy looks up
        // PhoneNumbersActivity_Errorcode_rcNarratorBusy.
        int id = host.app.getResources().getIdentifier("PhoneNumbersActivity_Errorcode_" + result, "string", host.app.getPackageName());
        return text(id);
    }

    @Test
    public void phoneNumbersAreStoredAndOnlyVerifiedOnesServeAsCallerId() throws Exception {
        logOnWithNumber();
        UserAccount.PhoneInfo office = new UserAccount.PhoneInfo(Office, "+31201234567");
        control.setPhoneNumbers(new UserAccount.PhoneInfo[] {new UserAccount.PhoneInfo(Mobile, NR), office}, true);
        host.idle();
        // With true as the second argument, storing the numbers sends no PHONES broadcast; the
        // same call with false below sends exactly one.
        assertTrue(sent(PHONES).isEmpty());
        control.setPhoneNumbers(new UserAccount.PhoneInfo[] {new UserAccount.PhoneInfo(Mobile, NR), office}, false);
        host.idle();
        assertEquals(1, sent(PHONES).size());
        // Both numbers are kept, even though neither is verified.
        assertEquals(2, control.getPhoneNumberInfo().phoneVerifyInfoList.size());

        // NR is still unverified, so choosing it returns a non-zero code and leaves the caller id
        // empty.
        assertTrue(control.setCallerId(NR, false) != 0);
        assertEquals("", control.getCallerIdText());
        EngineServer.setVoipInNumber("demo", "+3185000000");
        EngineServer.addPhoneNumber("demo", "+31699999999", Mobile.getId(), true);
        // The voip-in number comes first, then the verified mobile number; the unverified NR is
        // left out.
        assertEquals(Arrays.asList("+3185000000", "+31699999999"), control.getCallerIds());
        assertEquals(0, control.setCallerId("+31699999999", false));
        assertEquals("+31699999999", control.getCallerIdText());

        control.logout();
        host.idle();
        // Logging out clears the chosen caller id.
        assertEquals("", control.getCallerIdText());
    }

    @Test
    public void failedCallsMissingCodesAndVerifiedNumbersAreReported() throws Exception {
        logOnWithNumber();
        EngineServer.setBusy(NR, true);
        // a second request replaces the first, whose answer is dropped
        control.startNarratorVerification(NR);
        control.startNarratorVerification(NR);
        host.idle();
        assertEquals(1, sent(VERIFICATION).size());
        assertEquals(VerifyResult.rcNarratorBusy, sent(VERIFICATION).get(0).getSerializableExtra("solredor.MobileVoip.Value.VERIFICATION_RESULT_CODE"));
        // The dialog joins the error title and the code's message with ": ".
        assertEquals(text(R.string.PhoneNumbersActivity_Errorcode_TitleMessage) + ": " + errorText(VerifyResult.rcNarratorBusy), dialog());
        assertFalse(control.getVerificationRequest().hasSucceeded());

        // No code 000000 was sent to NR, so the check answers rcValidateCodeNotFound.
        control.startVerification(NR, "000000");
        host.idle();
        assertEquals(VerifyResult.rcValidateCodeNotFound, sent(VALIDATION).get(0).getSerializableExtra("solredor.MobileVoip.Value.VERIFICATION_RESULT_CODE"));

        EngineServer.setBusy(NR, false);
        control.startNarratorVerification(NR);
        host.idle();
        // Index 1, because the busy answer is entry 0 of the VERIFICATION broadcasts.
        assertEquals(NR, sent(VERIFICATION).get(1).getStringExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber"));
        control.startVerification(NR, EngineServer.lastCodeSentTo(NR));
        host.idle();
        assertEquals(VerifyResult.rcSuccess, control.getValidationRequest().getResult());
        // The successful check changes the stored numbers and sends the first PHONES broadcast
        // since logOnWithNumber cleared them.
        assertEquals(1, sent(PHONES).size());

        // a verified number is not verified again
        control.startNarratorVerification(NR);
        host.idle();
        assertEquals(1, sent("MobibleVoipApplication_Broadcast_Verification_Done").size());
        // This dialog is titled with the progress text rather than the error title used for the
        // busy case.
        assertEquals(text(R.string.PhoneNumbersActivity_ShowProgressVerifyingCodeInfo) + ": " + errorText(VerifyResult.rcAlreadyVerified), dialog());
    }
}
