package com.solrodex.sgp.gcm;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gcm.GCMRegistrar;
import com.solrodex.sgp.log.Logger;

/**
 * Registers the device with GCM.
 */
public class SgpGCMRegister {
    private static final String TAG = SgpGCMRegister.class.getSimpleName();

    private Context mContext = null;

    /**
     * @param context context
     */
    public SgpGCMRegister(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Registers with GCM, or sends an already stored registration ID to the server.
     * @param senderId GCM sender ID
     * @return stored registration ID, or null if none
     */
    public String register(String senderId) {
        String regId = null;
        try {
            // Both checks throw if the device or manifest cannot use GCM; the catch below then
            // returns null.
            GCMRegistrar.checkDevice(mContext);
            GCMRegistrar.checkManifest(mContext);

            regId = GCMRegistrar.getRegistrationId(mContext);
            Logger.debug(TAG, "register regId = " + regId);

            // With no stored ID, registration is asynchronous and the new ID arrives in
            // onRegistered, so null is returned here.
            if (TextUtils.isEmpty(regId)) {
                Logger.debug(TAG, "\u4fdd\u5b58\u30c7\u30fc\u30bf\u7121\u3057 GCM\u3078request");
                GCMRegistrar.register(mContext, senderId);
            } else {
                Logger.debug(TAG, "\u4fdd\u5b58\u30c7\u30fc\u30bf\u6709\u308a \u767b\u9332api\u5b9f\u884c");
                // A stored ID is sent to the server again on every call.
                SgpPushManager pushManager = new SgpPushManager(mContext);
                pushManager.startTask(regId);
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }

        return regId;
    }

    /**
     * Removes the GCM receiver.
     */
    public void removeReceiver() {
        Logger.error(TAG, "removeReceiver");
        try {
            // Unregisters the receiver GCMRegistrar set up for this context; errors are only
            // logged.
            GCMRegistrar.onDestroy(mContext);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }
}
