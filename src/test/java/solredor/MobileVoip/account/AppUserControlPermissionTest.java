/*
 * Checks which AccountActions the account handler allows or refuses, and why, across user states,
 * account features, the caller ID and the SIM and network operators. refusal() asks
 * checkPermission and asserts it opened no dialog. performAction is checked for the dialog it
 * shows when it refuses.
 */
package solredor.MobileVoip.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static solredor.MobileVoip.account.AppUserControlListener.AccountAction.*;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import host.AppTestRunner;
import org.robolectric.shadows.ShadowDialog;

import GarleLin.UserAccount.IUserAccount.UserState;
import GarleLin.UserAccount.UserAccount;
import enginestub.EngineServer;
import solredor.VoipJumper.R;

/** The permission gate (J21): performAction shows the refusal, checkPermission hands it to the caller. */
@RunWith(AppTestRunner.class)
public class AppUserControlPermissionTest extends AppUserControlTestBase {

    /** The refusal's reason, or null when the action is allowed; no dialog is shown for it. */
    String refusal(AppUserControlListener.AccountAction action) {
        // The latest dialog is kept so that assertSame can prove checkPermission showed none. The
        // reason must be null exactly when the action is allowed.
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        AppUserControlListener.AccountInfo info = new AppUserControlListener.AccountInfo(null, null, null);
        boolean allowed = control.checkPermission(action, info);
        host.idle();
        assertSame(before, ShadowDialog.getLatestDialog());
        assertEquals(allowed, info.reason == null);
        return info.reason;
    }

    @Test
    public void whileLoggedOnTheAccountAndTheDeviceDecide() throws Exception {
        logOn(500);
        assertEquals(null, refusal(CallVoip));
        assertEquals(null, refusal(SendMessage));
        assertEquals(text(R.string.AppUserControl_PermissionNoCallerIdReason), refusal(SendInvitations));
        // Invitations are allowed once the stub has a mobile number for demo and setCallerId
        // accepts it, returning 0.
        EngineServer.addPhoneNumber("demo", "+31612345678", UserAccount.PhoneNumberType.Mobile.getId(), true);
        assertEquals(0, control.setCallerId("+31612345678", false));
        assertEquals(null, refusal(SendInvitations));

        EngineServer.setFeature("demo", UserAccount.FEATURE_MOBILETOPUP, false);
        EngineServer.setFeature("demo", UserAccount.FEATURE_PHONE2PHONE, false);
        // Once phone2phone is switched off, CallBack is refused with the same not-allowed reason
        // as top-up.
        assertEquals(text(R.string.AppUserControl_PermissionNotAllowedReason), refusal(MobileTopUp));
        assertEquals(text(R.string.AppUserControl_PermissionNotAllowedReason), refusal(CallBack));

        // local access: the SIM's country, then the mobile network it is in
        assertEquals(text(R.string.AppUserControl_PermissionNoPhoneCountryReason), refusal(LocalAccess));
        TelephonyManager phone = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setSimCountryIso("nl");
        shadowOf(phone).setSimOperator("20408");
        // With the SIM country and operator set but no network operator, the mobile-network reason
        // follows.
        assertEquals(text(R.string.AppUserControl_PermissionNoMobileNetworkReason), refusal(LocalAccess));
        shadowOf(phone).setNetworkOperator("26201");
        // A network operator that differs from the SIM operator gives the roaming reason. Setting
        // it to match the SIM operator allows access.
        assertEquals(text(R.string.AppUserControl_PermissionRoamingReason), refusal(LocalAccess));
        shadowOf(phone).setNetworkOperator("20408");
        assertEquals(null, refusal(LocalAccess));

        // logging in again is refused with a dialog
        assertFalse(control.performAction(LogIn));
        host.idle();
        assertEquals(text(R.string.AppUserControl_PermissionDialogTitle) + ": Unable to log in. "
                + text(R.string.AppUserControl_PermissionShouldLogoutReason) + "\n" + text(R.string.AppUserControl_PermissionShouldLogoutSuggestion), dialog());
    }

    @Test
    public void otherStatesRefuseWithTheirReasons() throws Exception {
        logOn(500);
        // A Disconnected report with error 1 gives BuyCredit the temporary reason. Logging in is
        // refused because the handler still counts as logged on.
        engineReports(UserState.Disconnected, 1);
        assertEquals(text(R.string.AppUserControl_PermissionTemporarlyNotAuthorisedReason), refusal(BuyCredit));
        assertFalse(control.performAction(LogIn));
        host.idle();
        assertEquals(text(R.string.AppUserControl_PermissionDialogTitle) + ": VoipJumper is still logged on and cannot log in now. "
                + text(R.string.AppUserControl_PermissionNotYetLoggedoutReason) + "\n" + text(R.string.AppUserControl_PermissionNotYetLoggedoutSuggestion), dialog());

        engineReports(UserState.NoInternet, 1011);
        // With no internet both calls and logging in are refused, while ForgotPassword stays
        // allowed.
        assertEquals(text(R.string.AppUserControl_PermissionNoInternetReason), refusal(CallVoip));
        assertEquals(text(R.string.AppUserControl_PermissionNoInternetReason), refusal(LogIn));
        assertEquals(null, refusal(ForgotPassword));

        engineReports(UserState.LoggedOnFailed, 3001);
        // After a failed log-on with error 3001, VOIP contacts ask for credentials, while creating
        // an account is allowed.
        assertEquals(text(R.string.AppUserControl_PermissionShouldProvideCredentialsReason), refusal(ViewVOIPContacts));
        assertEquals(null, refusal(CreateUser));
        // top-up asks for LoggedOn only
        assertEquals(text(R.string.AppUserControl_PermissionNotAllowedReason), refusal(MobileTopUp));
    }
}
