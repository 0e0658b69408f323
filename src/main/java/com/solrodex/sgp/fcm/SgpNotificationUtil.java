/*
 * Posts a status-bar notification for a push message. generateNotification reads the app name, the
 * target activity class, the icons and the channel id from resources. It builds a PendingIntent
 * through makeIntent that opens that activity with the message as an extra, then sets up and posts
 * a NotificationCompat notification. Any exception during this is caught and logged, so a failing
 * lookup drops the notification silently.
 */
package com.solrodex.sgp.fcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.solrodex.sgp.StringIds;
import com.solrodex.sgp.common.SgpResource;
import com.solrodex.sgp.log.Logger;

/**
 * Push通知ステータスバー発行クラス
 */
public class SgpNotificationUtil {
    private final static String TAG = SgpNotificationUtil.class.getSimpleName();

    /**
     * ステータスバーに表示
     * @param msg ステータスバーに表示するメッセージ
     */
    public static void generateNotification(Context context, String msg) {
        Logger.debug(TAG, "generateNotification message = " + msg);
        try {
            SgpResource rWrapper = new SgpResource(context);
            int requestID = 0;
            // With request code 0 and FLAG_UPDATE_CURRENT, each new notification reuses the same
            // PendingIntent slot and replaces its message extra, so tapping an older notification
            // opens the activity with the latest message.
            PendingIntent pending = PendingIntent.getActivity(context, requestID, makeIntent(context, rWrapper.getResourceString("FCM_PUSH_CLASS_NAME"), msg), PendingIntent.FLAG_UPDATE_CURRENT);
            String title = rWrapper.getResourceString("APP_NAME");

            int imgID = rWrapper.getResourceId("s_icon", "drawable");
            // Icon fallback order: the "s_icon" drawable, then the app icon, then the system info
            // icon, so setSmallIcon always gets a non-zero id.
            if(imgID == 0) {
                // アプリアイコン取得
                imgID = rWrapper.getIcon(context);
            }
            if(imgID == 0){
                // アイコンがない場合
                imgID = android.R.drawable.ic_dialog_info;
            }

            // 通知ビルダーを生成
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setSmallIcon(imgID);

            // タップ用アイコン設定
            String largeIcon = rWrapper.getResourceString("DRAWABLE_PUSH_TAP_ICON");
            if (! TextUtils.isEmpty(largeIcon)) {
                Drawable draw = rWrapper.getResourceDrawable(largeIcon);
                if (draw != null) {
                    // The cast assumes a bitmap drawable; any other drawable type throws, and the
                    // outer catch then drops the whole notification.
                    BitmapDrawable bitmapDrawable = (BitmapDrawable) draw;
                    builder.setLargeIcon(bitmapDrawable.getBitmap());
                }
            }
            builder.setContentTitle(title);           // タイトルを設定
            builder.setTicker(msg);
            builder.setContentText(msg);             // テキストを設定
            builder.setContentIntent(pending);         // 通知をタップ時に発行する pending Intent を設定
            builder.setAutoCancel(true);         // 通知をタップ時にステータスバーから削除
            builder.setWhen(System.currentTimeMillis());       // 通知タイムスタンプを現在時刻に

            // The notification id below is imgID, so later pushes that use the same icon replace
            // the visible notification instead of stacking.
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // OS ver.8(API Level 26)以上対応
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Notifications posted without a channel on API 26 and above are not shown, so the
                // channel id is set there from a string resource.
                builder.setChannelId(context.getString(StringIds.NOTIFICATION_CHANNEL_ID));
            }

            // 通知を表示
            notificationManager.notify(imgID, builder.build());
        } catch (Exception e) {
            // Only the message is logged; the caller gets no signal that the notification was not
            // posted.
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * 通知タップ発行時のIntentを生成
     */
    private static Intent makeIntent(Context context, String className, String message) {
        Logger.debug(TAG, "makeIntent = " + className + " message = " + message);

        Intent i = new Intent();
        // The class name from the FCM_PUSH_CLASS_NAME resource is resolved in this app's own
        // package.
        i.setClassName(context, className);

        // FLAG_ACTIVITY_SINGLE_TOP：最前面にある場合は再生成しない / FLAG_ACTIVITY_CLEAR_TOP：すでにタスクが存在している場合に紐付いているActivityを検索
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        i.putExtra(SgpFCMConf.EXTRA_MESSAGE, message);
        return i;
    }
}
