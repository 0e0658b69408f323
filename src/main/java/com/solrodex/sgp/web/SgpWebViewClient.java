package com.solrodex.sgp.web;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solrodex.sgp.activity.SgpWebviewActivity;
import com.solrodex.sgp.common.SgpResource;
import com.solrodex.sgp.log.Logger;

/**
 * Joins the page's start, finish and error to the web view's and the activity's page hooks.
 */
public class SgpWebViewClient extends WebViewClient {

    static final String TAG = SgpWebViewClient.class.getSimpleName();

    private final SgpWebviewActivity activity;

    public SgpWebViewClient(SgpWebviewActivity activity) {
        this.activity = activity;
    }

    /** Starts the slow-load watch. */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Logger.debug(TAG, "onPageStarted url = " + url);
        // The load text appears only while the progress option is on.
        if (SgpResource.isProgressShow) {
            activity.setLoadText("onPageStarted " + url);
        }
        ((SgpWebView) view).startWaiting();
    }

    /** Stops the watch, then sets the screen lock and billing recovery for the page. */
    @Override
    public void onPageFinished(WebView view, String url) {
        Logger.debug(TAG, "onPageFinished url = " + url);
        // This client must only be set on an SgpWebView, or the cast throws.
        SgpWebView webView = (SgpWebView) view;
        // Stopped first so the slow-load watch cannot fire for a page that has already finished.
        webView.stopWaiting();
        activity.sendCrashlytics(url, view.getSettings().getUserAgentString());
        webView.updateWakeLock(url);
        // Recovery is decided by the finished URL; BillingRecoveryTest fires this hook to trigger
        // the resend.
        webView.reloadIfRecovery(url);
    }

    /** Called for main-frame errors only: offers the reload dialog. */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Logger.error(TAG, "onReceivedError " + errorCode + " " + description + " url = " + failingUrl);
        ((SgpWebView) view).stopWaiting();
        // The watch is stopped before the dialog so it does not keep running for a page that
        // failed.
        activity.showReloadDialog();
    }
}
