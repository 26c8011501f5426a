package host;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import enginestub.EngineServer;

/**
 * The host's part: a device with Google Play services. Robolectric has no Play services app, so
 * these shadows answer for it: the services are there, and the SMS retriever, once started, hands
 * the app the next text message that reaches the device's own number (TelephonyManager's line 1
 * number) through the SMS_RETRIEVED broadcast, as Play services does.
 */
public class PlayServices {

    @Implements(GoogleApiAvailability.class)
    public static class Availability {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    @Implements(SmsRetriever.class)
    public static class Retriever {
        @Implementation
        protected static SmsRetrieverClient getClient(final Context context) {
            return new SmsRetrieverClient(context) {
                @Override
                public Task<Void> startSmsRetriever() {
                    EngineServer.setPhoneNetwork((number, text) -> {
                        String own = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
                        if (own == null || !PhoneNumberUtils.compare(number, own)) return;
                        EngineServer.setPhoneNetwork(null);
                        Intent retrieved = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, text);
                        new Handler(Looper.getMainLooper()).post(() -> context.sendBroadcast(retrieved));
                    });
                    return Tasks.forResult(null);
                }
            };
        }
    }
}
