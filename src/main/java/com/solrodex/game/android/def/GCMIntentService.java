package com.solrodex.game.android.def;

/**
 * Push notification service for this app, bound to its GCM sender ID.
 */
public class GCMIntentService extends com.solrodex.sgp.gcm.GCMIntentService {

    public GCMIntentService() {
        // The sender ID passed here is the one GCM registration and message delivery are bound to.
        super("YOUR_GCM_SENDER_ID");
    }
}
