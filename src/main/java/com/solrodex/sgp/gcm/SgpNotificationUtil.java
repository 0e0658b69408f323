/*
 * Builds and posts a status-bar notification for a push message. The activity to open on tap, the
 * title and the icons are looked up through SgpResource. makeIntent wraps the message into an
 * intent for that activity, and the intent becomes the notification's tap action. Any exception
 * along the way is logged and no notification is posted.
 */
package com.solrodex.sgp.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.solrodex.sgp.StringIds;
import com.solrodex.sgp.common.SgpResource;
import com.solrodex.sgp.log.Logger;

/**
 * Notification utility.
 */
public class SgpNotificationUtil {
    private static final String TAG = SgpNotificationUtil.class.getSimpleName();

    /**
     * Shows a notification for the push message.
     *
     * @param context context
     * @param message message
     */
    public static void generateNotification(Context context, String message) {
        Logger.debug(TAG, "generateNotification message = " + message);

        try {
            SgpResource resource = new SgpResource(context);

            String className = resource.getResourceString("GCM_PUSH_CLASS_NAME");

            // Every call uses request code 0, and FLAG_UPDATE_CURRENT replaces the extras of the
            // existing PendingIntent. As long as the target class is the same, tapping an older
            // notification therefore delivers the newest message.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                    makeIntent(context, className, message),
                    PendingIntent.FLAG_UPDATE_CURRENT);

            String title = resource.getResourceString("APP_NAME");
            // The small icon falls back in order: the drawable named "s_icon", then
            // resource.getIcon, then the platform info icon. A result of 0 means the lookup found
            // nothing, and the last fallback ensures 0 is never used.
            int icon = resource.getResourceId("s_icon", "drawable");
            if (icon == 0) {
                icon = resource.getIcon(context);
            }
            if (icon == 0) {
                icon = android.R.drawable.ic_dialog_info;
            }

            NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(context, context.getString(StringIds.NOTIFICATION_CHANNEL_ID));
            notiBuilder.setSmallIcon(icon);

            String tapIcon = resource.getResourceString(SgpGCMConf.DRAWABLE_PUSH_TAP_ICON);
            if (!TextUtils.isEmpty(tapIcon)) {
                Drawable drawable = resource.getResourceDrawable(tapIcon);
                if (drawable != null) {
                    // The drawable is read as a BitmapDrawable to get its bitmap. Any other
                    // drawable type throws here, and the catch below skips the whole notification.
                    notiBuilder.setLargeIcon(((BitmapDrawable)drawable).getBitmap());
                }
            }

            notiBuilder.setContentTitle(title);
            notiBuilder.setTicker(message);
            notiBuilder.setContentText(message);
            notiBuilder.setContentIntent(contentIntent);
            // Auto-cancel removes the notification from the status bar once the user taps it.
            notiBuilder.setAutoCancel(true);
            notiBuilder.setWhen(System.currentTimeMillis());

            NotificationManager notiManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // The icon resource ID doubles as the notification ID. A new push with the same icon
            // therefore replaces the previous notification instead of adding another.
            notiManager.notify(icon, notiBuilder.build());
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * Builds the intent started when the notification is tapped.
     *
     * @param context context
     * @param className activity class name
     * @param message message
     * @return intent
     */
    private static Intent makeIntent(Context context, String className, String message) {
        Logger.debug(TAG, "makeIntent = " + className + " message = " + message);
        Intent intent = new Intent();
        intent.setClassName(context, className);

        // With CLEAR_TOP plus SINGLE_TOP, a target activity already at the top of its task
        // receives this intent through onNewIntent instead of being recreated.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The message is stored under SgpGCMConf.EXTRA_MESSAGE, the same key the service reads
        // from the incoming GCM intent.
        intent.putExtra(SgpGCMConf.EXTRA_MESSAGE, message);

        return intent;
    }
}
