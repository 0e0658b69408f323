// Stand-in for Firebase Cloud Messaging: a push message, built by the host from its data.
package com.google.firebase.messaging;

import android.util.Log;

import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        Log.i("FirebaseMessaging", "RemoteMessage " + data);
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }
}
