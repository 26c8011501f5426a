package solredor.MobileVoip.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListView;


import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import host.AppHost;
import solredor.MobileVoip.NonWidgets.CallTypeItem;
import solredor.VoipJumper.R;

/** The user's and the device's part in this package's tests. */
class Dial {
    /** Types a number on the dial pad, taps Call and picks the call type in the sheet. */
    static void number(AppHost host, Activity main, String number, String callType) {
        int[] keys = {R.id.dialer_key_0, R.id.dialer_key_1, R.id.dialer_key_2, R.id.dialer_key_3, R.id.dialer_key_4,
                R.id.dialer_key_5, R.id.dialer_key_6, R.id.dialer_key_7, R.id.dialer_key_8, R.id.dialer_key_9};
        main.findViewById(R.id.dialer_delete).performLongClick();
        for (char c : number.toCharArray()) {
            main.findViewById(keys[c - '0']).performClick();
        }
        main.findViewById(R.id.dialer_call).performClick();
        host.idle();
        ListView sheet = ShadowDialog.getLatestDialog().findViewById(R.id.actionlist);
        for (int i = 0; i < sheet.getCount(); i++) {
            if (((CallTypeItem) sheet.getItemAtPosition(i)).getLabel().equals(callType)) {
                shadowOf(sheet).performItemClick(i);
                host.idle();
                return;
            }
        }
        throw new AssertionError("no call type " + callType);
    }

    /** What the app's last dialog shows. */
    static java.util.List<String> dialog() {
        return AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /** Taps a button of the app's last alert (AlertDialog.BUTTON_POSITIVE or _NEGATIVE). */
    static void tap(AppHost host, int button) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        host.idle();
    }

    /** The app's last broadcast with this action, or null. */
    static Intent lastBroadcast(String action) {
        java.util.List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) return sent.get(i);
        }
        return null;
    }

    /** The device's phone app, which places the calls that ACTION_CALL asks for. */
    static void installPhoneApp() {
        ComponentName phone = new ComponentName("com.android.phone", "com.android.phone.OutgoingCallBroadcaster");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(phone);
        IntentFilter filter = new IntentFilter(Intent.ACTION_CALL);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("tel");
        pm.addIntentFilterForActivity(phone, filter);
    }
}
