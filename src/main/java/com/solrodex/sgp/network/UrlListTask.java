/*
 * POSTs an optional body and, on HTTP 200 only, turns a reply shaped like a JSON string array into
 * a plain String array. It strips square brackets and double quotes and splits the rest on commas.
 * Any other status, or an IOException, leaves the result null. onPostExecute passes the array or
 * null to the callback set through setCallback.
 */
package com.solrodex.sgp.network;

import android.os.AsyncTask;

import com.solrodex.sgp.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;

/**
 * URLデータをPOST送信する
 * 送信処理はAsyncTaskで次の処理にまわす
 */
public class UrlListTask extends AsyncTask<String, Void, String[]> {

    static final String TAG = UrlListTask.class.getSimpleName();

    private String extraHeader = null;

    public UrlListTask(String extraHeader) {
        this.extraHeader = extraHeader;
    }

    private UrlListCallback callback = null;

    /**
     * バックグラウンドで処理
     * @param params 0:URL、1:ポストデータ
     * @return String[] UrList
     */
    @Override
    protected String[] doInBackground(String... params) {

        HttpURLConnection urlConnection = HttpUtility.openConnection(params[0]);
        Logger.warning(TAG, "doInBackground url = " + params[0]);
        urlConnection = HttpUtility.setupConnection(urlConnection, "POST", extraHeader);

        String[] stringUrlArray = null;

        try {

            //POST送信データが存在する場合
            String postData = params.length > 1 ? params[1] : null;
            if (postData != null) {
                Logger.info(TAG, "POST_Data = " + postData);

                //接続の開始
                PrintStream ps = new PrintStream(urlConnection.getOutputStream());
                ps.print(postData);
                ps.close();
            }

            //サーバーからのレスポンスを受け取ります
            int postStatus = urlConnection.getResponseCode();

            Logger.warning(TAG, "connection status = " + postStatus);

            // Only 200 counts as success here, whereas JsonPostTask also accepts 201 and 202.
            switch (postStatus) {

                //データの受信成功
                case HttpURLConnection.HTTP_OK:

                    //レスポンスデータを読み込みます
                    InputStream is = urlConnection.getInputStream();
                    String data = HttpUtility.readStream(is);
                    Logger.warning(TAG, "connection success data = " + data);
                    // For example, ["x","y"] becomes x,y and then {"x","y"}. Spaces after commas
                    // are kept, and "[]" yields an array holding one empty string, because
                    // splitting an empty string returns that string.
                    stringUrlArray = data
                            .replaceAll("\\[", "")
                            .replaceAll("\\]", "")
                            .replaceAll("\"", "")
                            .split(",", 0);
                    for (String url : stringUrlArray) {
                        Logger.warning(TAG, "connection success urls = " + url);
                    }
                    break;

                //通信失敗
                default:
                    Logger.debug(TAG, "default status = " + postStatus);
                    break;
            }

        }
        //何かしらの例外
        catch (IOException e) {
            Logger.error(TAG, "IOException = " + e.getMessage());
        }
        finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return stringUrlArray;
    }


    /**
     * バックグランド処理終了
     * @param urls バックグランド処理で取得したURL一覧
     */
    @Override
    protected void onPostExecute(String[] urls) {
        // The callback runs on the main thread and receives null on any failure.
        if(callback != null) callback.onPostJsonFinished(urls);
    }

    /**
     * POSTした結果をコールバックで取得するためのコールバック
     */
    public interface UrlListCallback {
        void onPostJsonFinished(String[] urls);
    }

    /**
     * Callbackの設定
     * @param callback
     */
    public void setCallback(UrlListCallback callback){
        this.callback = callback;
    }

}
