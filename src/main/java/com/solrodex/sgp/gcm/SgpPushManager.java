package com.solrodex.sgp.gcm;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gcm.GCMRegistrar;
import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.common.GsUrlBuilder;
import com.solrodex.sgp.common.PushBodyBuilder;
import com.solrodex.sgp.log.Logger;
import com.solrodex.sgp.network.HttpUtility;

import java.io.IOException;
import java.io.PrintStream;
import java.net.HttpURLConnection;

/**
 * Sends the GCM registration ID to the server.
 */
public class SgpPushManager {
    private static final String TAG = SgpPushManager.class.getSimpleName();

    private Context mContext = null;

    private AsyncTask<String, Void, Boolean> mRegisterTask;

    /**
     * @param context context
     */
    public SgpPushManager(Context context) {
        mContext = context;
    }

    /**
     * Registers the ID with the server in the background.
     *
     * @param regId registration ID
     */
    public void startTask(final String regId) {
        mRegisterTask = new AsyncTask<String, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(String... params) {
                // Runs on a worker thread; the network post must not run on the main thread.
                boolean isRegist = register(mContext, params[0]);
                Logger.info(TAG, "doInBackground isRegist " + isRegist);
                return isRegist;
            }

            @Override
            protected void onPostExecute(Boolean status) {
                Logger.info(TAG, "startTask onPostExecute " + status);

                try {
                    // Only a successful post marks the device as registered on the server.
                    if (status) {
                        GCMRegistrar.setRegisteredOnServer(mContext, true);
                    } else {
                        // Server registration failed: drop the GCM registration as well
                        GCMRegistrar.unregister(mContext);
                    }
                } catch (Exception e) {
                    Logger.error(TAG, e.getMessage());
                }

                // Releases the finished task so the manager holds no task reference.
                mRegisterTask = null;
            }
        };
        mRegisterTask.execute(regId);
    }

    /**
     * Registers the ID with the server.
     * @param context context
     * @param regId registration ID
     * @return false only if the request failed
     */
    public static boolean register(Context context, String regId) {
        // A missing context or empty ID counts as success, so the caller does not unregister from
        // GCM on this path.
        if (context == null || TextUtils.isEmpty(regId)) {
            return true;
        }

        boolean success = false;
        try {
            // The cast requires the application class to be SgpApplication; otherwise the
            // exception makes this return false.
            SgpApplication app = (SgpApplication) context.getApplicationContext();
            String authCode = app.getAuthCode();
            String termId = app.getTermId();
            postDeviceToken(new GsUrlBuilder(app.getResource()).getDeviceTokenRegistUrl(), PushBodyBuilder.build(regId, authCode, termId));
            success = true;
        } catch (Exception e) {
            Logger.error(TAG, "register Failed: " + e.getMessage());
        }

        return success;
    }

    /**
     * Posts the device token to the server.
     * @param url endpoint
     * @param params form-encoded body
     * @throws IOException on connection failure or an unexpected status
     */
    private static void postDeviceToken(String url, String params) throws IOException {
        Logger.debug(TAG, "postDeviceToken endpoint = " + url);

        HttpURLConnection conn = null;
        try {
            conn = HttpUtility.openConnection(url);

            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

            // The body is written with the platform default charset although the header declares
            // UTF-8.
            PrintStream printStream = new PrintStream(conn.getOutputStream());
            printStream.print(params);
            printStream.close();

            int status = conn.getResponseCode();
            Logger.info(TAG, "status = " + status);
            // Only 200 and 201 count as success; any other status, redirects included, is turned
            // into an IOException.
            if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_CREATED) {
                throw new IOException("Post failed with error code " + status);
            }
        } finally {
            // Disconnect runs on both success and failure so the connection is always released.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
