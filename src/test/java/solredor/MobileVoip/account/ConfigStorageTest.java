/*
 * Calls the application's configuration-storage methods as the engine calls them and checks what
 * reads back. A setting is keyed by account bytes and key, so one key holds separate values for an
 * account and for the empty account; settings stored as client settings read back from the empty
 * account. Clearing the store removes settings but keeps the installation's unique number. The
 * second test checks that the boost flags written through AudioController read back from
 * AudioSettings2.
 */
package solredor.MobileVoip.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import host.AppTestRunner;

import GarleLin.ConfigurationStorage.IConfigurationStorage.CSetting;
import GarleLin.ConfigurationStorage.IConfigurationStorage.CUniqueNr;
import host.AppHost;
import shared.MobileVoip.MobileApplication;
import solredor.MobileVoip.audio.AudioController;
import solredor.MobileVoip.audio.AudioSettings2;

/** What the engine and the screens keep in the app's configuration store. */
@RunWith(AppTestRunner.class)
public class ConfigStorageTest {

    /**
     * Sets only the key; a successful get fills sValue.
     */
    static CSetting setting(String key) {
        CSetting s = new CSetting();
        s.sKey = key;
        return s;
    }

    @Test
    public void theEngineKeepsSettingsPerAccountAndOneUniqueNumber() throws Exception {
        new AppHost().startLoggedOn("demo", "secret", 500);
        MobileApplication app = MobileApplication.instance;
        byte[] account = {1, 2};
        byte[] none = {};

        CSetting in = setting("Codec");
        in.sValue = "opus";
        app.IConfigurationStorageSettingSet(account, in);
        // The same CSetting object is changed and stored again, yet the account still reads opus,
        // so storing keeps the value rather than the object.
        in.sValue = "g711";
        app.IConfigurationStorageSettingSet(none, in);
        CSetting out = setting("Codec");
        assertTrue(app.IConfigurationStorageSettingGet(account, out));
        assertEquals("opus", out.sValue);
        assertTrue(app.IConfigurationStorageSettingGet(none, out));
        assertEquals("g711", out.sValue);
        // An unknown key returns false.
        assertFalse(app.IConfigurationStorageSettingGet(account, setting("Unknown")));

        // the settings the server sends for this client read back as settings without an account
        app.IConfigurationStorageStoreClientSettings(new String[] {"Retry", "Ssl"}, new int[] {0, 1}, new String[] {"3", "1"});
        out = setting("Ssl");
        assertTrue(app.IConfigurationStorageSettingGet(none, out));
        assertEquals("1", out.sValue);

        CUniqueNr first = new CUniqueNr();
        CUniqueNr second = new CUniqueNr();
        // Both calls must return the same non-empty number even though the store is cleared
        // between them.
        assertTrue(app.IConfigurationStorageGetUniqueNr(first));
        // the diagnose screen's reset forgets the settings, not the installation's number
        app.configStorage.clear();
        assertTrue(app.IConfigurationStorageGetUniqueNr(second));
        assertTrue(first.sNumber.length() > 0);
        assertEquals(first.sNumber, second.sNumber);
        // The client setting Ssl is gone after the clear.
        assertFalse(app.IConfigurationStorageSettingGet(none, setting("Ssl")));
    }

    @Test
    public void aSpeakerBoostStoredByTheVolumeScreenReadsBack() throws Exception {
        new AppHost().startLoggedOn("demo", "secret", 500);

        AudioController.getInstance().setBoostSpeakerVolume(true);
        assertTrue(AudioSettings2.getInstance().getBoostSpeakerVolume(true));
        AudioController.getInstance().setBoostMicrophoneVolume(false);
        // Reading with true as the argument still gives false, so the stored value decides, not
        // the argument.
        assertFalse(AudioSettings2.getInstance().getBoostMicrophoneVolume(true));
    }
}
