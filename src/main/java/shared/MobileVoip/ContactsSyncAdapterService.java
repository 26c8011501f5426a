/*
 * Bound service that hands the sync manager a contacts sync adapter whose sync does nothing. The
 * adapter is created on first bind and kept in a static field shared by instances of the service.
 * onPerformSync forwards to performSync, which returns at once, and swallows
 * OperationCanceledException, so each sync of the account ends without changes.
 */
package shared.MobileVoip;

import android.accounts.Account;
import android.accounts.OperationCanceledException;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;

public class ContactsSyncAdapterService extends Service {
  private static SyncAdapter syncAdapter = null;
  public ContactsSyncAdapterService() {
    super();
  }
  private SyncAdapter getSyncAdapter() {
    if (syncAdapter == null) {
      syncAdapter = new SyncAdapter(this);
    }
    return syncAdapter;
  }
  @Override
  public IBinder onBind(Intent intent) {
    return getSyncAdapter().getSyncAdapterBinder();
  }
  
  private static class SyncAdapter extends AbstractThreadedSyncAdapter {
    @SuppressWarnings("unused") private Context context;
    
    public SyncAdapter(Context context) {
      // autoInitialize is true, so initialization sync requests are answered by the framework
      // marking the account syncable.
      super(context, true);
      this.context = context;
    }
    
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
                              SyncResult syncResult) {
      try {
        ContactsSyncAdapterService.performSync(context, account, extras, authority, provider, syncResult);
      }
      catch (OperationCanceledException e) {
      }
    }
  }
  
  private static void performSync(Context context, Account account, Bundle extras, String authority, ContentProviderClient provider,
                                  SyncResult syncResult) throws OperationCanceledException {
    // Nothing to synchronize.
  }

}
