package solredor.MobileVoip.account;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * The service that carries the ongoing-call notification: AppCommunicationControl puts it in the
 * foreground with the notification of a running call and CallManager takes it out again. The
 * activities reach it by binding through a CallServiceConnection.
 */
public class CallService extends Service
{
    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder
    {
        public CallService getService()
        {
            return CallService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }
}
