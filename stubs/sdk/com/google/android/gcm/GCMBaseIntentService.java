// Stand-in for the GCM client library (push): the base of the app's push service.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Arrays;

/**
 * Intents it dispatches: REGISTRATION with extra "registration_id" (onRegistered), "unregistered"
 * (onUnregistered) or "error" (SERVICE_NOT_AVAILABLE: onRecoverableError, else onError); RECEIVE with the
 * message extras (onMessage), or "message_type"="deleted_messages" and "total_deleted" (onDeletedMessages).
 * A host delivers a push by starting the service with a RECEIVE intent, or by calling onHandleIntent.
 */
public abstract class GCMBaseIntentService extends IntentService {
    public static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService" + Arrays.toString(senderIds));
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected void onDeletedMessages(Context context, int total) {
    }

    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    @Override
    public final void onHandleIntent(Intent intent) {
        Log.i(GCMRegistrar.T, "onHandleIntent " + intent.getAction() + " " + intent.getExtras());
        Context context = getApplicationContext();
        String error = intent.getStringExtra("error");
        if (RECEIVE.equals(intent.getAction())) {
            if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
                onDeletedMessages(context, Integer.parseInt(intent.getStringExtra("total_deleted")));
            } else {
                onMessage(context, intent);
            }
        } else if (error != null) {
            if ("SERVICE_NOT_AVAILABLE".equals(error)) {
                // The return value is ignored here; the GCM library retries with backoff when it
                // is true.
                onRecoverableError(context, error);
            } else {
                onError(context, error);
            }
        } else if (intent.hasExtra("registration_id")) {
            onRegistered(context, intent.getStringExtra("registration_id"));
        } else {
            onUnregistered(context, intent.getStringExtra("unregistered"));
        }
    }
}
