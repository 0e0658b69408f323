// Stand-in for Firebase Crashlytics: keys, logs and exceptions go to the Android log only.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCustomKey(String key, String value) {
        Log.i("Crashlytics", "setCustomKey " + key + "=" + value);
    }

    public void log(String message) {
        Log.i("Crashlytics", "log " + message);
    }

    public void recordException(Throwable throwable) {
        Log.i("Crashlytics", "recordException " + throwable);
    }
}
