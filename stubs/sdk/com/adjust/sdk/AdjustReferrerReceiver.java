// Stand-in for the Adjust SDK: the install-referrer receiver, which only logs.
package com.adjust.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AdjustReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("Adjust", "AdjustReferrerReceiver.onReceive " + intent.getStringExtra("referrer"));
    }
}
