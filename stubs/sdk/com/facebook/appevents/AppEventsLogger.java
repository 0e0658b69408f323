// Stand-in for the Facebook SDK's app-event logging: every event goes to the Android log only.
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

/**
 * Every call only logs here; the real AppEventsLogger queues events and sends them to Facebook's
 * servers.
 */
public class AppEventsLogger {
    private static final String T = "Facebook";

    public static void activateApp(Application application) {
        Log.i(T, "AppEventsLogger.activateApp " + application.getPackageName());
    }

    public static AppEventsLogger newLogger(Context context) {
        Log.i(T, "AppEventsLogger.newLogger");
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        Log.i(T, "logEvent " + eventName);
    }

    public void logEvent(String eventName, double valueToSum) {
        Log.i(T, "logEvent " + eventName + " " + valueToSum);
    }

    public void logEvent(String eventName, Bundle parameters) {
        Log.i(T, "logEvent " + eventName + " " + parameters);
    }

    public void logPurchase(BigDecimal amount, Currency currency) {
        Log.i(T, "logPurchase " + amount + " " + currency);
    }
}
