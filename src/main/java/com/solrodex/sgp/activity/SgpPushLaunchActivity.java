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

import com.solrodex.sgp.a_2;
import com.solrodex.sgp.common.SgpResource;
import com.solrodex.sgp.e.a;
import com.solrodex.sgp.f.c;
import com.solrodex.sgp.gcm.SgpGCMConf;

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

        // Routes the launch intent through the same path as later intents, so a fresh start and a
        // re-delivered notification behave alike.
        onNewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        a.a(TAG, "onNewIntent");

        String message = null;
        if (intent != null) {
            message = intent.getStringExtra(SgpGCMConf.EXTRA_MESSAGE);
        }
        // A null intent or an empty message both count as no message.
        if (TextUtils.isEmpty(message)) {
            // No push message: go straight to the top screen
            Intent newIntent = new Intent(this, SgpTopActivity.class);
            // CLEAR_TOP removes any activities above an existing top screen so it is reused
            // instead of stacked.
            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(newIntent);
            // Finishing keeps this activity out of the back stack.
            finish();
        } else {
            viewMessage(message);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        a.a(TAG, "onStop");

        // Clears the lock-screen and wake flags once the activity is no longer visible, so they do
        // not carry over to a later showing.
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
        a.a(TAG, "viewMessage message = " + message);

        SgpResource res = new SgpResource(this);

        setContentView(a_2.b.sgp_land_push_receive);
        mPushImageView = (ImageView) findViewById(a_2.a.sgpPushImg);
        String resKey = res.getResourceString("TITLE_DRAWABLE_LOGO");
        // Without a logo key the image view keeps its layout default.
        if (!TextUtils.isEmpty(resKey)) {
            mPushDrawable = res.getResourceDrawable(resKey);
            mPushImageView.setImageDrawable(mPushDrawable);
        }

        com.solrodex.sgp.c.a.a(this, new com.solrodex.sgp.c.a.a_2() {
            @Override
            public void a(int which) {
                a.a(TAG, "onClick");
                // The top screen is started 100 ms after the dialog click rather than from inside
                // the callback.
                new Handler().postDelayed(new PushShowHandler(), 100);
            }
        }, message, res.getResourceString("APP_NAME"), null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        a.d(TAG, "onDestroy");

        // Drops the drawable reference and releases the views so the activity's views are not held
        // after destroy.
        mPushDrawable = null;
        c.a(mPushImageView);
        c.a((View) findViewById(a_2.a.sgpPushReceiveBase));
    }

    /**
     * Opens the top screen, flagged as started from GCM.
     */
    private class PushShowHandler implements Runnable {
        @Override
        public void run() {
            a.a(TAG, "PushShowHandler run");
            Intent startActIntent = new Intent(getApplicationContext(), SgpTopActivity.class);
            startActIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The "GCM" extra lets the top screen tell a push-started launch from a normal one.
            startActIntent.putExtra("GCM", true);
            startActivity(startActIntent);
            finish();
        }
    }
}
