/*
 * Forwards the install referrer broadcast to the Adjust SDK's referrer receiver, but only when the
 * app defines a non-empty ADJUST_APP_TOKEN string resource.
 */
package com.solrodex.sgp.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.adjust.sdk.AdjustReferrerReceiver;
import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.log.Logger;

public class SgpInstallReceiver extends BroadcastReceiver {

    static final String TAG = SgpInstallReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent){

        // Assumes the application object is an SgpApplication, whose resource helper supplies the
        // token.
        SgpApplication app = (SgpApplication)context.getApplicationContext();
        if(app != null){
            Logger.debug(TAG,"Received INSTALL_REFERRER");

            String appToken = app.getResource().getResourceString("ADJUST_APP_TOKEN");
            if(!TextUtils.isEmpty(appToken)) {

                Logger.debug(TAG,"adjust_token = " +appToken);

                // Exceptions from the Adjust receiver are swallowed so they do not propagate out
                // of onReceive.
                try {
                    new AdjustReferrerReceiver().onReceive(context, intent);

                    Logger.debug(TAG,"Adjust onReceive");
                }
                catch (Exception e) {
                }
            }
        }
    }
}
