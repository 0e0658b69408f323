/*
 * Broadcasts received push messages within the app and posts them as status-bar notifications that
 * open a configured activity. generateNotification can run in two passes. When an image URL is
 * given without a bitmap, big pictures are supported and the device is online, it starts a
 * download and returns. The download callback then calls it again with flg true, which always
 * builds the notification, with or without a picture. The tap target, app name and icons come from
 * SgpResource lookups. Both methods catch and print any exception, so a failed notification is
 * dropped.
 */
package com.solrodex.sgp.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.solrodex.sgp.common.SgpResource;
import com.solrodex.sgp.log.SgpLog;
import com.solrodex.sgp.net.BitmapLoadTask;
import com.solrodex.sgp.system.connectivity.ConnectionChecker;

public class SgpNotificationUtil {
    static final String TAG = SgpNotificationUtil.class.getSimpleName();
    public static final String DRAWABLE_PUSH_TAP_ICON = "DRAWABLE_PUSH_TAP_ICON";

    /**
     * メッセージの配信を行う。 Notify that new message is received.
     * 
     * @param context
     *            application's context.
     * @param message
     *            message to be displayed
     */
    public static void displayMessage(final Context context, final String message) {
        try {
            // Only receivers registered for this package-specific action get the message.
            final String action = context.getApplicationContext().getPackageName() + ".DISPLAY_MESSAGE";
            Intent intent = new Intent(action);
            intent.putExtra("message", message);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param message
     * @param imageUrl
     */
    public static void generateNotification(final Context context, final String message, final Bitmap bitmap,
    										final String imageUrl) {
    	// Passes flg false, so a missing bitmap may start a download before anything is posted.
    	generateNotification(context, message, bitmap, imageUrl, false);
    }

    /**
     * @param message
     * @param imageUrl
     * @param flg
     *            true : ダウンロードに失敗してもnotificationを生成する。
     */
    public static void generateNotification(final Context context, final String message, final Bitmap bitmap,
                                            final String imageUrl, final boolean flg) {
        SgpLog.debug(TAG, "generateNotification message = " + message + " image_url = " + imageUrl + " flg = " + flg);
        try {
            final SgpResource resources = new SgpResource(context);

            final String pushReceiveClass = resources.getResourceString("GCM_PUSH_CLASS_NAME");
            SgpLog.debug(TAG, "pushReceiveClass = " + pushReceiveClass);

            // タップした際に起動（通知）するIntentの設定
            final Intent notification = new Intent();
            notification.setClassName(context, pushReceiveClass);
            // 既存のActivityがあれば再利用し、その上のActivityを閉じる
            notification.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            notification.putExtra("message", message);
            notification.putExtra("image_url", imageUrl);
            notification.putExtra("view_type", "activity");

            // 画像URLがあり画像が未取得の場合は、ダウンロード後に改めて通知を生成する
            if (!flg && NotificationSettings.isBigPictureSupported() && bitmap == null
                    && !TextUtils.isEmpty(imageUrl)
                    && ConnectionChecker.isConnected(context)) {
                final BitmapLoadTask task = new BitmapLoadTask(context);
                task.setOnFinishedListener(new BitmapLoadTask.OnBitmapFinishedListener() {

                    @Override
                    public void onFinished(final Bitmap bitmap) {
                        // Whatever bitmap the task returns, even null, is used, because flg true
                        // skips the download branch and prevents a loop.
                        generateNotification(context, message, bitmap, imageUrl, true);
                    }
                });
                task.execute(imageUrl);
            } else {
                // Extras are ignored when intents are compared. Request code 0 with
                // FLAG_UPDATE_CURRENT therefore reuses one PendingIntent, and a newer notification
                // replaces the extras that taps on older ones deliver.
                final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notification, PendingIntent.FLAG_UPDATE_CURRENT);
                final String appName = resources.getResourceString("APP_NAME");
                // The icon falls back from the "s_icon" drawable to resources.getIcon, then to the
                // system info icon, so a zero id never reaches the builder.
                int icon = resources.getResourceId("s_icon", "drawable");
                if (icon == 0) {
                    icon = resources.getIcon(context);
                }
                if (icon == 0) {
                    icon = android.R.drawable.ic_dialog_info;
                }

                // 通知をNotificationCompat.Builder生成
                final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                builder.a(icon);

                // スモールアイコンとびだしサムネイルアイコンを別々に定義したい場合
                if (Build.VERSION.SDK_INT >= 11) {
                	String drawableName = resources.getResourceString(DRAWABLE_PUSH_TAP_ICON);
                	if (!TextUtils.isEmpty(drawableName)) {
                        Drawable dr = resources.getResourceDrawable(drawableName);
                        if (dr != null) {
                            // The drawable is cast to BitmapDrawable. Any other drawable type
                            // throws here, and no notification is posted.
                            final Bitmap largeIcon = ((BitmapDrawable)dr).getBitmap();
                        	builder.setLargeIcon(largeIcon);
                        }
                	}
                }

                builder.a(appName);
                builder.c(message);
                builder.b(message);
                builder.a(contentIntent);
                builder.a(true);
                builder.a(System.currentTimeMillis());

                // 画像指定のある場合はStyle設定
                if (bitmap != null && NotificationSettings.isBigPictureSupported()) {
                    // The constructor binds the style to the builder, so it takes effect without
                    // being stored.
                    final NotificationCompat.BigPictureStyle bigPicStyle = new NotificationCompat.BigPictureStyle(builder);
                    bigPicStyle.a(bitmap);
                    bigPicStyle.a(appName);
                    bigPicStyle.b(message);
                }

                // 通知を発行
                final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // The icon id doubles as the notification id, so a new notification with the same
                // icon replaces the previous one instead of stacking.
                manager.notify(icon, builder.a());
            }
        } catch (Exception e) {
            SgpLog.debug(TAG, "Exception");
            e.printStackTrace();
        }
    }
}
