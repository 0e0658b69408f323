// Stand-in for the Tapjoy SDK (offer wall): connect succeeds; placements have no content, as with no ads.
package com.tapjoy;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Hashtable;

public class Tapjoy {
    static final String T = "Tapjoy";
    /** The application that connected; a new one (a new run) starts unconnected. */
    private static Application connected;

    /**
     * Ignores the key and flags and always reports success, so onConnectFailure, which the SDK can
     * call, never fires.
     */
    public static void connect(Context context, String sdkKey, Hashtable<String, ?> flags, TJConnectListener listener) {
        Log.i(T, "connect " + sdkKey + " " + flags);
        new Handler(Looper.getMainLooper()).post(() -> {
            connected = ActivityThread.currentApplication();
            listener.onConnectSuccess();
        });
    }

    public static boolean isConnected() {
        return connected != null && connected == ActivityThread.currentApplication();
    }

    public static void setDebugEnabled(boolean enabled) {
        Log.i(T, "setDebugEnabled " + enabled);
    }

    public static void setUserID(String userId) {
        Log.i(T, "setUserID " + userId);
    }

    public static void setActivity(Activity activity) {
        Log.i(T, "setActivity " + activity);
    }

    public static void optOutAdvertisingID(Context context, boolean optOut) {
        Log.i(T, "optOutAdvertisingID " + optOut);
    }

    public static TJPlacement getPlacement(String name, TJPlacementListener listener) {
        Log.i(T, "getPlacement " + name);
        return new TJPlacement(name, listener);
    }

    public static TJPrivacyPolicy getPrivacyPolicy() {
        return new TJPrivacyPolicy();
    }
}
