/*
 * Checks the phone-book rows and account the app writes after logon, and the services Android
 * binds for that account. The first test seeds one contact with two numbers and logs on. It then
 * polls the contacts Data table for rows of the app's MIME type until some appear, and expects one
 * row per number, a single account with automatic sync, and a second raw contact owned by that
 * account. The second test resolves the manifest's service for each binding action, creates it,
 * and checks the binder it returns and the service's metadata.
 */
package shared.MobileVoip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.os.IBinder;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import host.AppTestRunner;

import host.AppHost;
import host.DeviceProviders;
import solredor.VoipJumper.R;

/** The app's rows in the phone book, under its own account, and the services Android binds for that account. */
@RunWith(AppTestRunner.class)
public class ContactEnricherTest {

    @Test
    public void eachContactGetsTheAppsCallRowsUnderTheAppsAccount() throws Exception {
        // The seeded contact belongs to no account, which is why the raw-contact column read at
        // the end starts with null.
        DeviceProviders.addContact("Ann Lee", "+31201234567", "0612345678");
        AppHost host = new AppHost();
        host.startLoggedOn("demo", "secret", 500);
        String type = host.app.getString(R.string.AccountType);

        List<String> rows = new ArrayList<>();
        // The rows are written some time after logon, so the loop polls: each pass lets the looper
        // run 50 ms and then queries again. It stops at the first non-empty result or after 5 s;
        // in the second case the assertion below fails on an empty list.
        long end = System.currentTimeMillis() + 5000;
        while (rows.isEmpty() && System.currentTimeMillis() < end) {
            host.idleFor(50);
            // Ordering by DATA3 keeps the expected string fixed: "+31201234567" sorts before
            // "0612345678" because '+' sorts below '0'.
            try (Cursor c = host.app.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                    new String[]{ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.DATA2, ContactsContract.Data.DATA3},
                    ContactsContract.Data.MIMETYPE + " = ?", new String[]{host.app.getString(R.string.MimeType)}, ContactsContract.Data.DATA3)) {
                while (c.moveToNext()) rows.add(c.getString(0) + "/" + c.getString(1) + "/" + c.getString(2));
            }
        }
        String app = host.app.getString(R.string.app_name);
        // Each row reads name/DATA2/DATA3. DATA2 carries the app's name and DATA3 the phone
        // number, one row for each number of the contact.
        assertEquals("[Ann Lee/" + app + "/+31201234567, Ann Lee/" + app + "/0612345678]", rows.toString());

        Account[] accounts = AccountManager.get(host.app).getAccountsByType(type);
        assertEquals(1, accounts.length);
        assertEquals(app, accounts[0].name);
        assertTrue(ContentResolver.getSyncAutomatically(accounts[0], ContactsContract.AUTHORITY));
        // Two raw contacts: the seeded one, which has no account (null), and the one the app added
        // under its own account.
        assertEquals("[null, " + app + "]", DeviceProviders.column(ContactsContract.RawContacts.CONTENT_URI,
                ContactsContract.RawContacts.ACCOUNT_NAME).toString());
    }

    @Test
    public void androidBindsTheAuthenticatorAndTheSyncAdapterTheManifestDeclares() throws Exception {
        AppHost host = new AppHost();
        // Each pair holds an intent action and the interface descriptor that the service bound for
        // that action must report.
        String[][] bindings = {{AccountManager.ACTION_AUTHENTICATOR_INTENT, "android.accounts.IAccountAuthenticator"},
                {"android.content.SyncAdapter", "android.content.ISyncAdapter"}};
        for (String[] binding : bindings) {
            // GET_META_DATA makes metaData available for the check below, and setPackage limits
            // resolution to this app's own services.
            ServiceInfo info = host.app.getPackageManager().resolveService(new Intent(binding[0]).setPackage(host.app.getPackageName()),
                    PackageManager.GET_META_DATA).serviceInfo;
            @SuppressWarnings("unchecked")
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(info.name);
            // The service is created through Robolectric's controller, and onBind is called with
            // the same action the system would use to bind it.
            IBinder binder = Robolectric.buildService(cls).create().get().onBind(new Intent(binding[0]));
            assertEquals(binding[1], binder.getInterfaceDescriptor());
            // The manifest's meta-data entry for each service is keyed by the action name itself.
            assertTrue(info.metaData.containsKey(binding[0]));
        }
    }
}
