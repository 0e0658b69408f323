// Stand-in for the Adjust SDK (ad tracking): calls go to the Android log only.
package com.adjust.sdk;

import android.content.Context;
import android.util.Log;

/**
 * Each method here only logs; the real Adjust SDK sends these to its servers.
 */
public class Adjust {
    public static void onCreate(AdjustConfig config) {
        Log.i("Adjust", "onCreate " + config.appToken + " " + config.environment + " " + config.logLevel);
    }

    public static void trackEvent(AdjustEvent event) {
        Log.i("Adjust", "trackEvent " + event.eventToken + " " + event.params + " revenue " + event.revenue);
    }

    public static void onResume() {
        Log.i("Adjust", "onResume");
    }

    public static void onPause() {
        Log.i("Adjust", "onPause");
    }

    public static void setPushToken(String token, Context context) {
        Log.i("Adjust", "setPushToken " + token);
    }
}
