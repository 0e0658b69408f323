/*
 * Base GCM intent service whose subclasses only supply the sender ID. A new registration ID goes
 * to SgpPushManager, which posts it to the server in the background. Unregistration clears the
 * library's registered-on-server flag. Each incoming message with a "message" extra is turned into
 * a notification by SgpNotificationUtil, while deleted-message and error callbacks are only
 * logged.
 */
package com.solrodex.sgp.gcm;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.solrodex.sgp.log.Logger;

/**
 * Base push notification service handling GCM callbacks.
 */
public abstract class GCMIntentService extends GCMBaseIntentService {
    private static final String TAG = GCMIntentService.class.getSimpleName();

    /**
     * @param senderId GCM sender ID
     */
    public GCMIntentService(String senderId) {
        super(senderId);
    }

    @Override
    protected void onRegistered(Context context, String regId) {
        Logger.info(TAG, "onRegistered regId = " + regId);
        // Send the new registration ID to the server
        SgpPushManager pushManager = new SgpPushManager(context.getApplicationContext());
        // The application context is passed because the background task started here can finish
        // after this callback has returned.
        pushManager.startTask(regId);
    }

    @Override
    protected void onUnregistered(Context context, String regId) {
        Logger.debug(TAG, "onUnregistered " + regId);

        try {
            // The flag is reset only when it is currently set. Any exception from the registrar is
            // logged and swallowed, so this callback does not propagate a failure.
            if (GCMRegistrar.isRegisteredOnServer(context)) {
                GCMRegistrar.setRegisteredOnServer(context, false);
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        Logger.debug(TAG, "onMessage");

        String message = null;
        try {
            message = intent.getStringExtra(SgpGCMConf.EXTRA_MESSAGE);
        } catch (Exception e) {
            Logger.error(TAG, "onMessage " + e.getMessage());
        }

        Logger.warning(TAG, "onMessage message = " + message);

        // A missing extra or a failed read leaves message null, and then no notification is shown.
        // An empty string still produces one.
        if (message != null) {
            SgpNotificationUtil.generateNotification(context, message);
        }
    }

    @Override
    protected void onDeletedMessages(Context context, int total) {
        Logger.error(TAG, "onDeletedMessages total = " + total);
    }

    @Override
    public void onError(Context context, String errorId) {
        Logger.error(TAG, "onError errorId = " + errorId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        Logger.error(TAG, "onRecoverableError errorId "+errorId);
        // Returning the base result keeps the library's default decision on whether to retry.
        return super.onRecoverableError(context, errorId);
    }
}
