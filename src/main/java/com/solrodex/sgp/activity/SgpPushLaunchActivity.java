/*
 * Shows an incoming push message in a dialog and then hands off to SgpTopActivity. onCreate sends
 * the launch intent through onNewIntent, so the first launch and any intent delivered later take
 * the same path. With no message extra, the activity starts the top screen at once and finishes.
 * With a message, it lays out the push screen with an optional logo and shows a dialog; a button
 * press posts PushShowHandler, which opens the top screen with a "GCM" extra and finishes. onStop
 * clears the lock-screen window flags and onDestroy releases the views.
 */
package com.solrodex.sgp.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.solrodex.sgp.LayoutIds;
import com.solrodex.sgp.ViewIds;
import com.solrodex.sgp.common.SgpResource;
import com.solrodex.sgp.debug.TextViewUtils;
import com.solrodex.sgp.dialog.AlertDialogHelper;
import com.solrodex.sgp.gcm.SgpGCMConf;
import com.solrodex.sgp.log.Logger;

/**
 * Activity launched from a push notification; shows the message and then opens the top screen.
 */
@SuppressLint("Registered")
public class SgpPushLaunchActivity extends Activity {
    private static final String TAG = SgpPushLaunchActivity.class.getSimpleName();

    private Drawable mPushDrawable;

    private ImageView mPushImageView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Routing the launch intent through onNewIntent means a fresh start and a re-delivered
        // intent are handled by one code path.
        onNewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Logger.debug(TAG, "onNewIntent");

        String message = null;
        if (intent != null) {
            message = intent.getStringExtra(SgpGCMConf.EXTRA_MESSAGE);
        }
        // isEmpty covers three cases: a null intent, a missing extra and an empty string. All of
        // them skip the dialog.
        if (TextUtils.isEmpty(message)) {
            // No push message: go straight to the top screen
            Intent newIntent = new Intent(this, SgpTopActivity.class);
            // CLEAR_TOP removes any activities above an existing SgpTopActivity in the task.
            // finish then drops this activity so Back does not return to it.
            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(newIntent);
            finish();
        } else {
            viewMessage(message);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        Logger.debug(TAG, "onStop");

        // Clears the lock-screen, keyguard and screen-on window flags so they stop applying once
        // the activity is no longer visible.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    /**
     * Shows the push message in a dialog.
     *
     * @param message push message
     */
    private void viewMessage(String message) {
        Logger.debug(TAG, "viewMessage message = " + message);

        SgpResource res = new SgpResource(this);

        setContentView(LayoutIds.sgpLandPushReceive);
        mPushImageView = (ImageView) findViewById(ViewIds.sgpPushImg);
        // The logo is applied only when this key resolves to a non-empty resource name. Otherwise
        // the image view keeps whatever the layout gives it.
        String resKey = res.getResourceString("TITLE_DRAWABLE_LOGO");
        if (!TextUtils.isEmpty(resKey)) {
            mPushDrawable = res.getResourceDrawable(resKey);
            mPushImageView.setImageDrawable(mPushDrawable);
        }

        AlertDialogHelper.createDialogWithButtons(this, new AlertDialogHelper.ButtonClickListener() {
            @Override
            public void onClick(int which) {
                Logger.debug(TAG, "onClick");
                // onClick runs on the UI thread, so this Handler posts to the main looper. The top
                // screen is opened 100 ms later instead of directly inside the dialog callback.
                new Handler().postDelayed(new PushShowHandler(), 100);
            }
        }, message, res.getResourceString("APP_NAME"), null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.warning(TAG, "onDestroy");

        mPushDrawable = null;
        TextViewUtils.cleanUpViews(mPushImageView);
        // On the empty-message path setContentView was never called, so both mPushImageView and
        // this lookup are null here.
        TextViewUtils.cleanUpViews((View) findViewById(ViewIds.sgpPushReceiveBase));
    }

    /**
     * Opens the top screen, flagged as started from GCM.
     */
    private class PushShowHandler implements Runnable {
        @Override
        public void run() {
            Logger.debug(TAG, "PushShowHandler run");
            Intent startActIntent = new Intent(getApplicationContext(), SgpTopActivity.class);
            startActIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The boolean "GCM" extra marks this launch as coming from a tapped push message. The
            // empty-message path in onNewIntent sets no such extra.
            startActIntent.putExtra("GCM", true);
            startActivity(startActIntent);
            finish();
        }
    }
}
