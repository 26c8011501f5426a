/*
 * Tracks one bind to CallService: the service is kept from onServiceConnected until
 * onServiceDisconnected, and the getters read that field.
 */
package solredor.MobileVoip.account;

import android.app.Service;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * A binding to CallService. It counts as bound once the service has been delivered.
 */
public class CallServiceConnection implements ServiceConnection
{
    private CallService service = null;

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
        // The cast holds only for the LocalBinder that CallService.onBind returns, so this
        // connection suits only binds to CallService.
        service = ((CallService.LocalBinder) binder).getService();
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        service = null;
    }

    public boolean isBound()
    {
        return service != null;
    }

    public Service getService()
    {
        return service;
    }
}
