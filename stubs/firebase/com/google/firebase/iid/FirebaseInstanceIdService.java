// Stand-in for com.google.firebase.iid.FirebaseInstanceIdService (firebase-iid before 19, gone from the served
// releases): the service Firebase calls when the instance token is refreshed. The host (Firebase) calls
// onTokenRefresh on the declared service.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseInstanceIdService extends Service {
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
