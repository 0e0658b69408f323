/*
 * Fetches the current FCM registration token and hands it on. register asks FirebaseMessaging for
 * the token asynchronously. On success it starts SgpPushManager's background upload of the token
 * and passes the token to Adjust. On failure it only logs and does nothing more.
 */
package com.solrodex.sgp.fcm;

import android.content.Context;

import com.adjust.sdk.Adjust;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.solrodex.sgp.log.Logger;

/**
 * FCM登録クラス
 * デバイストークンの調整とDevice Token Registration APIへのプッシュトークンの登録処理
 */
public class SgpFCMRegister {
    private final static String TAG = SgpFCMRegister.class.getSimpleName();
    
    private Context mContext = null;
    
    public SgpFCMRegister(Context context) {
        // Only the application context is kept, so the pending token callback does not hold on to
        // an activity.
        mContext = context.getApplicationContext();
    }

    /**
     * トークン取得とAPIコール
     */
    public void register(String senderId) {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                // No retry is made here; another register call is needed to try again.
                if (!task.isSuccessful()) {
                    Logger.debug(TAG, "Fetching FCM registration token failed" + task.getException());
                    return;
                }

                // Get new FCM registration token
                String regId = task.getResult();
                Logger.debug(TAG, "SgpFCMRegister.register regId : " + regId);
                // startTask returns at once and runs the upload on a background task, so Adjust
                // receives the token without waiting for the server reply.
                SgpPushManager mgr = new SgpPushManager(mContext);
                mgr.startTask(regId);
                Adjust.setPushToken(regId, mContext);
            }
        });
    }
}
