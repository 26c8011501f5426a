/*
 * Checks three behaviours of the running app. The first is which call types the picker offers as
 * the engine stub switches account features off. The second is the SMS-retriever identity stored
 * in config storage after log-on. The third is how NetworkUtils reacts to the shadow connectivity
 * state. The first two tests start their own logged-on AppHost. The network test works on the bare
 * Robolectric application.
 */
package solredor.MobileVoip.NonWidgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.util.Base64;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import host.AppTestRunner;

import GarleLin.UserAccount.UserAccount;
import enginestub.EngineServer;
import host.AppHost;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.activities.BaseActivity;

/** The call-type choice, the app's SMS-retriever identity and the network check. */
@RunWith(AppTestRunner.class)
public class NonWidgetsTest {

    /**
     * Asks the provider for a new list on each call and keeps only the labels, so every assertion
     * sees the items as they stand after the steps before it.
     */
    static List<String> labels(BaseActivity activity) {
        List<String> out = new ArrayList<>();
        for (CallTypeItem item : CallTypeProvider.getInstance().buildCallTypeItems(activity, false)) out.add(item.getLabel());
        return out;
    }

    @Test
    public void theCallTypesFollowTheAccountsFeatures() throws Exception {
        AppHost host = new AppHost();
        // The third argument is the starting balance in cents, as the base class's logOn names it.
        BaseActivity main = (BaseActivity) host.startLoggedOn("demo", "secret", 500);
        assertTrue(labels(main).contains("VOIP Call"));
        EngineServer.setFeature("demo", UserAccount.FEATURE_VOIP, false);
        EngineServer.setFeature("demo", UserAccount.FEATURE_SMS, false);
        // The features change only on the stub server, and the labels are read again after 200 ms
        // of idling so the app's account update can run first.
        host.idleFor(200);
        assertFalse(labels(main).contains("VOIP Call"));
        assertFalse(labels(main).contains("Message"));
    }

    @Test
    public void theVerificationIdentityIsTheHashOfThePackageAndItsSignature() throws Exception {
        AppHost host = new AppHost();
        host.startLoggedOn("demo", "secret", 500);
        String pkg = host.app.getPackageName();
        String signature = host.app.getPackageManager().getPackageInfo(pkg, PackageManager.GET_SIGNATURES).signatures[0].toCharsString();
        // Hashes the package name, one space and the first signature's char string, encoded as
        // UTF-8.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest((pkg + " " + signature).getBytes("UTF-8"));
        // Takes the first 9 of the 32 digest bytes. 9 bytes are 72 bits, which make 12 six-bit
        // Base64 characters with no padding, and substring keeps the first 11 of them.
        String expected = Base64.encodeToString(java.util.Arrays.copyOf(digest, 9), Base64.NO_PADDING | Base64.NO_WRAP).substring(0, 11);
        // The empty default makes the assertion fail if the app never stored an identity.
        assertEquals(expected, MobileVoipApplication.instance.configStorage.getString("VerificationAppIdentity", ""));
    }

    @Test
    public void noActiveNetworkMeansNoNetwork() {
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        assertTrue(NetworkUtils.isNetworkAvailable(app));
        // A null active network alone turns the result to false, with no broadcast sent.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(NetworkUtils.isNetworkAvailable(app));
    }
}
