// Stand-in for the GCM client library (push): registration ids for this install.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.util.Log;

import java.util.Arrays;
import java.util.UUID;

/**
 * register issues a registration id for this install, kept in the app's SharedPreferences "gcm", and starts
 * the app's GCMBaseIntentService subclass (the first one among the manifest's services) with it.
 */
public final class GCMRegistrar {
    static final String T = "GCM";

    /**
     * Only logs, where the library's checkDevice throws UnsupportedOperationException on a device
     * without GCM support.
     */
    public static void checkDevice(Context context) {
        Log.i(T, "checkDevice");
    }

    /**
     * Only logs, where the library throws IllegalStateException for a manifest lacking GCM's
     * setup.
     */
    public static void checkManifest(Context context) {
        Log.i(T, "checkManifest");
    }

    public static String getRegistrationId(Context context) {
        String id = prefs(context).getString("regId", "");
        Log.i(T, "getRegistrationId " + id);
        return id;
    }

    /**
     * Sender ids are only logged and the id is a kept random UUID, not issued by GCM.
     */
    public static void register(Context context, String... senderIds) {
        String id = prefs(context).getString("regId", "gcm-" + UUID.randomUUID());
        Log.i(T, "register " + Arrays.toString(senderIds) + " -> " + id);
        prefs(context).edit().putString("regId", id).apply();
        start(context, new Intent(GCMBaseIntentService.REGISTRATION).putExtra("registration_id", id));
    }

    public static void unregister(Context context) {
        String id = prefs(context).getString("regId", "");
        Log.i(T, "unregister " + id);
        prefs(context).edit().remove("regId").apply();
        start(context, new Intent(GCMBaseIntentService.REGISTRATION).putExtra("unregistered", id));
    }

    public static void onDestroy(Context context) {
        Log.i(T, "onDestroy");
    }

    public static boolean isRegisteredOnServer(Context context) {
        boolean on = prefs(context).getBoolean("onServer", false);
        Log.i(T, "isRegisteredOnServer " + on);
        return on;
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        Log.i(T, "setRegisteredOnServer " + flag);
        prefs(context).edit().putBoolean("onServer", flag).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("gcm", Context.MODE_PRIVATE);
    }

    private static void start(Context context, Intent intent) {
        try {
            for (ServiceInfo s : context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services) {
                if (GCMBaseIntentService.class.isAssignableFrom(Class.forName(s.name))) {
                    context.startService(intent.setClassName(context, s.name));
                    return;
                }
            }
        } catch (Exception e) {
            Log.e(T, "no GCM service: " + e);
        }
    }
}
