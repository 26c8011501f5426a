// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (firebase-messaging): the service that
// receives pushes. The host (Firebase) delivers a push by calling onMessageReceived on the declared service.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
