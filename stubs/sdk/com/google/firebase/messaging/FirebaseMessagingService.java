// Stand-in for Firebase Cloud Messaging: the push service; the host hands a push to onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
        Log.i("FirebaseMessaging", "onMessageReceived " + message.getData());
    }
}
