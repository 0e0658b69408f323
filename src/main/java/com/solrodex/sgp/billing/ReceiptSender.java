/*
 * Sends receipt data to a server endpoint through a GmReceiptSenderTask created with the stored
 * auth code, terminal id and override time. It turns the JSON reply into one ReceiptListener call.
 * The reply's "status" decides success: 201 succeeds and also passes on the reply's "data" string,
 * and 430, 437 and 446 succeed with no data. Any other status fails, and a null or unreadable
 * reply is reported as status -1 and logged together with the order id. setOrderId lets a caller
 * change the order id that appears in those log entries.
 */
package com.solrodex.sgp.billing;

import android.annotation.SuppressLint;
import android.content.Context;

import com.solrodex.sgp.log.Logger;
import com.solrodex.sgp.network.GmReceiptSenderTask;

import org.json.JSONObject;

public class ReceiptSender {

    static final String TAG = ReceiptSender.class.getSimpleName();

    private Context context = null;
    
    private String termId = null;
    private String overrideTime = null;
    private String authCode = null;
    private String orderId = null;


    public ReceiptSender(Context context, String authCode, String termId, String overrideTime, String orderId) {
        this.context = context;
        this.authCode = authCode;
        this.termId = termId;
        this.overrideTime = overrideTime;
        this.orderId = orderId;
    }

    @SuppressLint("DefaultLocale")
	public void sendReceipt(final ReceiptListener listener, String url, String sendData) {
        Logger.debug(TAG, "sendGMReceiptTaskStart url = "+ url +" sendData = " + sendData);

        GmReceiptSenderTask gmReceiptSenderTask = new GmReceiptSenderTask(context, authCode, termId, overrideTime);
        gmReceiptSenderTask.setCallback(new GmReceiptSenderTask.GmReceiptCallback() {
            @Override
            public void onResult(JSONObject json) {
                Logger.debug(TAG, "onSendFinished json = " + json);
                // These defaults are what the listener receives if the reply is null or "status"
                // cannot be read: status -1, no success and no data.
                boolean isSuccess = false;
                String param = null;
                int status = -1;
                try {
                    if (json == null) {
                        throw new NullJsonException();
                    }

                    // "status" is read as a string and parsed, so a reply whose status is not
                    // numeric falls into the general exception handler.
                    status = Integer.parseInt(json.getString("status"));
                    Logger.debug(TAG, "sendGMSaveReceiptTaskStart status " + status);

                    switch (status) {
                        // These statuses count as success but carry no receipt data, so the
                        // listener gets a null param.
                        case 446:
                        case 437:
                        case 430:
                            isSuccess = true;
                            break;
                        // 成功
                        case 201: {
                            param = json.getString("data");
                            Logger.debug(TAG, "sendGMSaveReceiptTaskStart param " + param);
                            isSuccess = true;

                        }
                        break;
                        // 失敗
                        default:
                            break;
                    }

                    if (listener != null) {
                        listener.onReceiptAPIFinished(status, isSuccess, param);
                    }
                } catch (NullJsonException ex) {
                    Logger.error(TAG, "onSendFinished SgpNullSetJsonDataException");
                    if (listener != null) {
                        listener.onReceiptAPIFinished(status, isSuccess, null);
                    }
                    Logger.logException(ex, TAG, String.format("SgpNullSetJsonDataException / orderId : %s / status: %d / authCode : %s", orderId, status, authCode));

                } catch(Exception ex) {
                    Logger.error(TAG, "onSendFinished Exception");
                    if (listener != null) {
                        listener.onReceiptAPIFinished(status, isSuccess, null);
                    }

                    Logger.logException(ex, TAG, String.format("Exception / orderId : %s / status: %d / JSON: %s / authCode : %s", orderId, status, json.toString(), authCode));
                }
            }
        });
        gmReceiptSenderTask.execute(url, sendData);
    }

    /**
     * Thrown only inside sendReceipt, so that a null reply is handled and logged apart from other
     * failures.
     */
    private class NullJsonException extends Exception {
    }

    public interface ReceiptListener {
        void onReceiptAPIFinished(int result, boolean isSuccess, String receiptParam);
    }

    /**
     * Only changes the order id that appears in later error log entries.
     */
    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }
}
