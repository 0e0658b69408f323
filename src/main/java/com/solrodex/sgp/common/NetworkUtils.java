/*
 * Reports whether the device has an active, connected network through ConnectivityManager,
 * answering false when the service or active network info is missing or the lookup throws.
 */
package com.solrodex.sgp.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {

    public static boolean isNetworkConnected(Context context){

        boolean isConnected = false;

        try {
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if(cm!=null){
                NetworkInfo info = cm.getActiveNetworkInfo();
                if(info != null){
                    isConnected = info.isConnected();
                }
            }
        } catch (Exception e) {
        }

        return isConnected;
    }
}
