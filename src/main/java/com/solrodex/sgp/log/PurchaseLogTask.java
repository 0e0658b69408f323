/*
 * Sends a purchase log in the background by appending the first execute argument after "?" to a
 * fixed URL. It opens the connection through HttpUtility and reads only the HTTP status code,
 * which becomes the task result. onPostExecute only logs that code.
 */
package com.solrodex.sgp.log;

import android.os.AsyncTask;

import com.solrodex.sgp.network.HttpUtility;

import java.net.HttpURLConnection;

/**
 * 課金時ログ送信
 */
public class PurchaseLogTask extends AsyncTask<String, Void, Integer> {
    static final String TAG = PurchaseLogTask.class.getSimpleName();

    final String logUrl = "https://log.game-vendor.example/app/purchase_action.php";

    @Override
    protected Integer doInBackground(String... params) {
        // The result stays -1 when no argument is given, when no connection is returned, or when
        // reading the status throws.
        int responseCode = -1;

        if (params == null || params.length <= 0) return responseCode;

        String urlStr = logUrl + "?" + params[0];
        Logger.warning(TAG, "LOG_API = " + urlStr);

        HttpURLConnection con = HttpUtility.openConnection(urlStr);
        if(con == null){
            Logger.error(TAG, "connection null");
            return responseCode;
        }

        try {
            // Reading the status code makes the request; the response body is never read.
            responseCode = con.getResponseCode();
            Logger.warning(TAG, "LOG_STATUS connection status = " + responseCode);
        }catch(Exception e){
            Logger.error(TAG, "Exception");
        }finally {
            if(con != null){
                con.disconnect();
            }
        }

        return responseCode;
    }

    @Override
    protected void onPostExecute(Integer result) {
        Logger.debug(TAG, "onPostExecute status = " + result);
    }
}
