package solredor.MobileVoip.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

import GarleLin.UserAccount.IUserAccount;
import host.AppHost;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.VoipJumper.R;

/** What the account handler's tests share: the app started logged on, and what it shows and sends. */
abstract class AppUserControlTestBase {
    static final String USER_STATE = "solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE";

    final AppHost host = new AppHost();
    MainActivity main;
    MobileVoipApplication app;
    AppUserControl control;

    void logOn(long balanceCents) throws Exception {
        main = (MainActivity) host.startLoggedOn("demo", "secret", balanceCents);
        app = MobileVoipApplication.instance;
        control = app.userAccountHandler;
    }

    void clearSent() {
        shadowOf(host.app).clearBroadcastIntents();
    }

    /** The engine reports a user state to the app, as the native engine calls its IUserAccount. */
    void engineReports(IUserAccount.UserState state, int error) {
        app.IUserAccountUserLogonResult(IUserAccount.ConnectionType.TCP, state, error, "");
        host.idle();
    }

    List<Intent> sent(String action) {
        List<Intent> out = new ArrayList<>();
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) out.add(intent);
        }
        return out;
    }

    /** The user states the app broadcast, in order, since the last clear. */
    List<IUserAccount.UserState> statesSent() {
        List<IUserAccount.UserState> out = new ArrayList<>();
        for (Intent intent : sent(USER_STATE)) {
            out.add(IUserAccount.UserState.parse(intent.getIntExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", -1)));
        }
        return out;
    }

    /** Title and message of the last alert dialog shown, as "title: message", or null. */
    static String dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null) return null;
        return ((TextView) dialog.findViewById(R.id.CustomDialog_Title)).getText() + ": "
                + ((TextView) dialog.findViewById(R.id.CustomDialog_Message)).getText();
    }

    /** The page the app opened in the browser, or null. */
    String browsed() {
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        while (intent != null && !Intent.ACTION_VIEW.equals(intent.getAction())) {
            intent = shadowOf(host.app).getNextStartedActivity();
        }
        return intent == null ? null : intent.getDataString();
    }

    String text(int id) {
        return host.app.getString(id);
    }
}
