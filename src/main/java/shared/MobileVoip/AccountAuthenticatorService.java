/*
 * Android bound service that hands the system an account authenticator binder, but only for bind
 * intents whose action is android.accounts.AccountAuthenticator. The authenticator is built on the
 * first accepted bind and kept in a static field, so later binds reuse it, including binds to new
 * instances of this service in the same process. Every authenticator callback only logs a name and
 * returns null, so it adds no accounts, issues no tokens and reports no features.
 */
package shared.MobileVoip;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import solredor.MobileVoip.trace.Log2;

public class AccountAuthenticatorService extends Service {
  /**
   * Shared by all instances of this service in the process; it stays null until the first bind
   * with the matching action.
   */
  private static Authenticator authenticator = null;
  public AccountAuthenticatorService() {
    super();
  }
  
  private Authenticator getAuthenticator() {
    if (authenticator == null) {
      authenticator = new Authenticator(this);
    }
    return authenticator;
  }
  
  @Override
  public IBinder onBind(Intent intent) {
    // Any other action returns null, which refuses the bind, so the authenticator is created only
    // on the matching path.
    return (intent.getAction().equals("android.accounts.AccountAuthenticator"))?this.getAuthenticator().getIBinder(): null;
  }
  
  /**
   * Each override builds a local tag, writes one info line through Log2 and returns null without
   * using the response object.
   */
  private static class Authenticator extends AbstractAccountAuthenticator {
    public Authenticator (Context context) {
      super(context);
    }
    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
      final String tag = "AccountAuthenticatorService";
      Log2.logInfo(tag, "confirmCredentials");
      return null;
    }
    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
      final String tag = "AccountAuthenticatorService";
      Log2.logInfo(tag, "confirmCredentials");
      return null;
    }
    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
      final String tag = "AccountAuthenticatorService";
      Log2.logInfo(tag, "editProperties");
      return null;
    }
    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
      final String tag = "AccountAuthenticatorService";
      Log2.logInfo(tag, "getAuthToken");
      return null;
    }
    @Override
    public String getAuthTokenLabel(String authTokenType) {
      final String tag = "AccountAuthenticatorService";
      Log2.logInfo(tag, "getAuthTokenLabel");
      return null;
    }
    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
      final String tag = "AccountAuthenticatorService";
      Log2.logInfo(tag, "hasFeatures: " + features);
      return null;
    }
    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
      final String tag = "AccountAuthenticatorService";
      Log2.logInfo(tag, "updateCredentials");
      return null;
    }
  }
 
  
}
