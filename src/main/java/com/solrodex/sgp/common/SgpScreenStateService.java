/*
 * Background service that reacts to screen state once started. onStart registers a receiver for
 * screen-on and user-present broadcasts. Screen-on brings SgpMypageActivity to the front.
 * User-present tears the flow down by unregistering the receiver, stopping this service, clearing
 * the "pref" preferences, cancelling all notifications and opening SgpTopActivity. onDestroy
 * unregisters again, and its catch absorbs the already-unregistered case.
 */
package com.solrodex.sgp.common;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.solrodex.sgp.activity.SgpMypageActivity;
import com.solrodex.sgp.activity.SgpTopActivity;
import com.solrodex.sgp.log.Logger;

public class SgpScreenStateService extends Service {

    static final String TAG = SgpScreenStateService.class.getSimpleName();

    /**
     * Not bindable; it runs only as a started service.
     */
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy(){

        try {
            this.unregisterReceiver(screenStateReceiver);
        } catch (Exception e) {
        }

        super.onDestroy();
    }


    /**
     * Registration happens on each start command. A failure is ignored, leaving the service
     * running without a receiver.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        try {
            IntentFilter sReceiverFilter = new IntentFilter();
            sReceiverFilter.addAction(Intent.ACTION_SCREEN_ON);
            sReceiverFilter.addAction(Intent.ACTION_USER_PRESENT);
            this.registerReceiver(screenStateReceiver, sReceiverFilter);
        } catch (Exception e) {
        }
    }

    private final BroadcastReceiver screenStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            Logger.debug(TAG,"onReceive");
            try {

                String action = intent.getAction();
                Logger.debug(TAG,"action = " + action);

                // The outer catch absorbs any failure here, including a null action.
                if (action.equals(Intent.ACTION_SCREEN_ON)) {


                    Intent intentSgpMypage = new Intent(context,SgpMypageActivity.class);
                    // NEW_TASK is required to start an activity from a non-activity context;
                    // CLEAR_TOP reuses an existing instance by finishing the activities above it.
                    intentSgpMypage.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Logger.debug(TAG,"to SgpMypageActivity");
                    context.startActivity(intentSgpMypage);

                }
                else if (action.equals(Intent.ACTION_USER_PRESENT)) {

                    // Each teardown step has its own try block so a failure in one does not skip
                    // the others or the launch of SgpTopActivity.
                    try {
                        unregisterReceiver(screenStateReceiver);
                    } catch (Exception e) {
                    }

                    try {
                        Intent serviceIntent = new Intent(context, SgpScreenStateService.class);
                        stopService(serviceIntent);
                    } catch (Exception e) {
                    }

                    try {
                        SharedPreferences preference = getSharedPreferences("pref", Context.MODE_PRIVATE);
                        preference.edit().clear().apply();
                    } catch (Exception e) {
                    }

                    try {
                        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancelAll();
                    } catch (Exception e) {
                    }

                    Intent intentSgpTop = new Intent(context,SgpTopActivity.class);
                    intentSgpTop.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    Logger.debug(TAG,"to startActivity");
                    context.startActivity(intentSgpTop);
                }

            } catch (Exception e) {
            }
        }
    };
}
