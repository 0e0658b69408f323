/*
 * Uploads an FCM registration token to the device token endpoint. startTask runs register on an
 * AsyncTask. register reads authCode and termId from SgpApplication, builds the endpoint URL and
 * the form body, and calls postDeviceToken. postDeviceToken performs the POST and throws on any
 * status other than 200 or 201. The boolean result is only logged, so nothing is retried or
 * reported to the caller.
 */
package com.solrodex.sgp.fcm;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.common.GsUrlBuilder;
import com.solrodex.sgp.common.PushBodyBuilder;
import com.solrodex.sgp.log.Logger;
import com.solrodex.sgp.network.HttpUtility;

import java.io.IOException;
import java.io.PrintStream;
import java.net.HttpURLConnection;

/**
 * FCMプッシュの対応クラス
 * AsyncTaskを用いてデバイストークンの登録を行う
 */
public class SgpPushManager {
    private final static String TAG = SgpPushManager.class.getSimpleName();

    private Context mContext = null;

    /**
     * RegID取得後の背景処理
     */
    private AsyncTask<String, Void, Boolean> mRegisterTask;

    public SgpPushManager(Context context) {
        // Stores whatever context it is given; SgpFCMRegister passes the application context.
        mContext = context;
    }

    /**
     * タスクを走らせる
     */
    public void startTask(final String regId) {
        // 通信対応処理
        mRegisterTask = new AsyncTask<String, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(String... params) {
                // The network call runs off the main thread here, because HttpURLConnection work
                // is not allowed on the main thread.
                boolean isRegist = register(mContext, params[0]);
                Logger.info(TAG, "doInBackground isRegist " + isRegist);
                return isRegist;
            }
        };
        // Each call creates a fresh AsyncTask, since an AsyncTask instance can be executed only
        // once.
        mRegisterTask.execute(regId);
    }

    /**
     * PostData編集
     * contextが無い、またはregIdが空の場合は何もせずtrueを返す
     */
    public static boolean register(Context context, String regId) {
        // A null context or an empty regId is skipped but still reported as true, so the log
        // cannot tell these cases apart from a successful upload.
        if(context == null) {
            return true;
        }
        if (TextUtils.isEmpty(regId)) {
            return  true;
        }

        String url;
        String body;
        try {
            // The application context must be an SgpApplication; otherwise the cast throws and the
            // catch below returns false.
            SgpApplication application = (SgpApplication) context.getApplicationContext();
            String authCode = application.getAuthCode();
            String termId = application.getTermId();

            GsUrlBuilder urlBuilder = new GsUrlBuilder(application.getResource());
            url = urlBuilder.getDeviceTokenRegistUrl();

            /** リクエストボディ生成処理 */
            body = PushBodyBuilder.build(regId, authCode, termId);

            /** 通信実行 */
            postDeviceToken(url, body);
        } catch (Exception e) {
            Logger.error(TAG, "register Failed: " + e.getMessage());
            // Any exception, including any status other than 200 or 201 from postDeviceToken,
            // turns into false here.
            return false;
        }

        return true;
    }

    /**
     * サーバーにデバイストークンを登録する
     * @param endPoint APIURL
     * @param body リクエストボディ
     * @throws IOException
     */
    private static void postDeviceToken(String endPoint, String body) throws IOException {
        Logger.debug(TAG, "postDeviceToken" + " endpoint = " + endPoint);
        HttpURLConnection conn = null;
        int status;

        try {
            /** コネクション設定 */
            conn = HttpUtility.openConnection(endPoint);

            // setDoOutput is required before getOutputStream, and it makes the connection send a
            // request body.
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type",
                            "application/x-www-form-urlencoded;charset=UTF-8");

            /** Body追加 */
            PrintStream ps = new PrintStream(conn.getOutputStream());
            // Closing the stream sends the body before getResponseCode reads the reply.
            ps.print(body);
            ps.close();

            /** ステータスコード */
            status = conn.getResponseCode();
            Logger.info(TAG, "status = " + status);

            /** 結果処理 */
            if (status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_CREATED) {

            } else {
                /** 失敗を返す */
                throw new IOException("Post failed with error code " + status);
            }
        } finally {
            // The connection is closed in finally, so it is released on success, on a non-2xx
            // status and when an I/O error occurs.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
