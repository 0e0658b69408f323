package com.solrodex.sgp.fcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.solrodex.sgp.log.Logger;

import java.util.Map;

/**
 * Receives FCM messages and turns data payloads that carry a "message" value into a status-bar
 * notification through SgpNotificationUtil. Messages with an empty data map or no "message" key
 * are ignored.
 */
public class SgpFirebaseMessagingService extends FirebaseMessagingService {

    static final String TAG = SgpFirebaseMessagingService.class.getSimpleName();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // 受信メッセージからの抽出
        Map<String, String> dataMap = remoteMessage.getData();
        // NULLチェック
        if (! dataMap.isEmpty() && dataMap.get(SgpFCMConf.EXTRA_MESSAGE) != null) {
            // Fiverocksから送信されたプッシュは無視する
            if (dataMap.get("fiverocks") == null) {
                // Messages that also carry a "fiverocks" key skip the notification, yet the debug
                // log below still runs for them.
                SgpNotificationUtil.generateNotification(getApplicationContext(), dataMap.get(SgpFCMConf.EXTRA_MESSAGE));
            }
            Logger.debug(TAG,"SgpNotificationUtil.generateNotification");
        }
    }
}
