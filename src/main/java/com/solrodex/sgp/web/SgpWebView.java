/*
 * Hosts the game pages in a WebView set up for its activity, loads URLs with custom headers when
 * online, and runs a load-timeout watchdog. attachActivity must come first, because setup, loading
 * and navigation all use the activity. startWaiting sets a deadline two seconds ahead and starts a
 * background task that polls it, and stopWaiting clears it. If the deadline passes first, a reload
 * dialog is offered on the UI thread; otherwise the debug view is cleared.
 */
package com.solrodex.sgp.web;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.solrodex.sgp.StringIds;
import com.solrodex.sgp.ViewIds;
import com.solrodex.sgp.activity.SgpTopActivity;
import com.solrodex.sgp.activity.SgpWebviewActivity;
import com.solrodex.sgp.common.NetworkUtils;
import com.solrodex.sgp.debug.AppVersionInfo;
import com.solrodex.sgp.dialog.AlertDialogHelper;
import com.solrodex.sgp.log.Logger;
import com.solrodex.sgp.network.HttpUtility;

import java.util.Calendar;
import java.util.Map;

public class SgpWebView extends WebView {

	static final String TAG = SgpWebView.class.getSimpleName();

	/** 待ち時間：有効値 */
	private final int waitMillis = 2000;

	/**
	 * このクラスの親アクティビティ
	 */
	private SgpWebviewActivity activity = null;

	/**
	 * Javascriptインターフェース
	 */
	public JsBridge jsBridge = null;

	/**
	 * Fragments matched by substring in updateWakeLock; while null or empty, every URL releases
	 * the wake lock.
	 */
	private String[] wakeLockUrls = null;
	
	/** アプリケーションコンテキスト */
	private Context appContext = null;
	
	/** 警告ダイアログ */
	private AlertDialog reloadDialog = null;

	/** 待ち時間 */
	private StartTimeWaitTask waitTask = null;
	/**
	 * Deadline in epoch milliseconds, or 0 when no wait is active; it is only touched inside
	 * synchronized methods because the background task polls it.
	 */
	private long startTime = 0;

	private LinearLayout footerLayout;
	
	private SgpWebView selfView = null;

	/**
	 * コンストラクタ
	 */
	public SgpWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		appContext = context.getApplicationContext();
		selfView = this;
	}

	/** スタート時間の同期 */
	private synchronized long getStartTime() {
		return this.startTime;
	}

	/** スタート時間をクリアをする */
	private synchronized void clearStartTime() {
		Logger.debug(TAG, "clearStartTime");
		startTime = 0;
	}
	
	/** リロードダイアログを閉じる */
	private void dismissReloadDialog() {
		if(reloadDialog != null) {
			try {
				reloadDialog.dismiss();
			} catch (Exception e) {
				//なにもしない
			}
			reloadDialog = null;
		}
	}

	/** スタート時間を更新 */
	private synchronized void updateStartTime() {
		if(reloadDialog == null) {
			// While a reload dialog is up the deadline is set to 0 instead; a call at 10,000 ms
			// with no dialog sets it to 12,000 ms.
			startTime = Calendar.getInstance().getTimeInMillis() + waitMillis;
		} else {
			startTime = 0;
		}
	}

	/** 指定したURLでWebViewを読み込む */
	private void loadUrlWithHeaders(String url, boolean isRecovery) {
		Logger.debug(TAG, "loadUrlWithExtraHeaders isRecovery = " + isRecovery);
		boolean isConnected = NetworkUtils.isNetworkConnected(appContext);
		if (isConnected) {
			
			// ヘッダ情報をHashMapに格納し、パラメータとして渡す
			final Map<String, String> headers = HttpUtility.createHeaders(activity);

			// In the recovery case recoveryBilling is called and the URL is not loaded here; the
			// other two branches load the same URL with the headers, and the VM branch only adds
			// logging.
			if(isRecovery) {
				activity.recoveryBilling();
			} else {
				if(activity.getVM().isVm()) {
					Logger.debug(TAG, "loadUrlWithExtraHeaders SERVER_DEBUG url = " + url);
					Logger.debug(TAG, "gsUrl = " + activity.getGsUrl());
					this.loadUrl(url, headers);
				} else {
					this.loadUrl(url, headers);
				}
			}
		} else {
			Logger.debug(TAG, "mActivity.showReloadDialog");
			// When offline nothing is loaded and the activity shows its reload dialog.
			activity.showReloadDialog();
		}

	}

	/** 待ち時間の処理結果を反映する */
	private synchronized void onWaitFinished(boolean result) {
		// Called on the UI thread from onPostExecute; a timeout builds the dialog only if none
		// exists, and its positive button reloads the current page.
		if (result) {
			//ダイアログを出す
			if (reloadDialog == null) {
				final String[] buttons = new String[] {
						activity.getApplicationContext().getString(StringIds.reloadDialogPositive),
						activity.getApplicationContext().getResources().getString(
								android.R.string.cancel)
				};
				final String strMessage = activity.getString(StringIds.reloadDialogMessage);
				reloadDialog = AlertDialogHelper.createDialogWithButtons(activity,
						new AlertDialogHelper.ButtonClickListener() {
							@Override
							public void onClick(int which) {
								if(which == AlertDialog.BUTTON_POSITIVE) {
									try {
										selfView.reload();
									} catch (Exception e) {
										//なにもしない
									}
								}
							}
						}, strMessage, null, buttons);
			}
		} else {
			activity.clearDebugView();
		}
		// Clearing the task lets the next startWaiting launch a fresh one.
		if (waitTask != null) {
			waitTask = null;
		}
	}

	/**
	 * 待ち時間用タスクが参照するスタート時間
	 */
	private volatile long startTimeSnapshot;

	/**
	 * WebView設定
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void setupWebView() {
		Logger.debug(TAG, "webViewSeting");
		setVerticalScrollbarOverlay(true);
		// initialize JavaScript, plugin settings
		getSettings().setPluginState(WebSettings.PluginState.ON);		// プラグイン設定を可能にする
		getSettings().setJavaScriptEnabled(true);						// JavaScript設定を可能にする

		getSettings().setDomStorageEnabled(true);						// WebStorageを保存可能にする

		// Remote debugging of page content is enabled only for non-release resources on API 19 and
		// later.
		if (activity.getResouse().isRelease()) {
			// do nothing
		} else {
			if (AppVersionInfo.isApiLevelAtLeast19()) {
				Logger.error(TAG, "setWebContentsDebuggingEnabled");
				setWebContentsDebuggingEnabled(true);
			}
		}

		// Below API 18 the HTML5 database path is set to a private app directory named
		// localstorage.
		if (!AppVersionInfo.isApiLevelAtLeast18()) {
			// enable Web Databases (For HTML5-supported web apps)
			final Context context = activity.getApplicationContext();
			final String databasePath = context.getDir("localstorage", Context.MODE_PRIVATE).getPath();
			Logger.debug(TAG, "webViewSeting databasePath = " + databasePath);
			getSettings().setDatabasePath(databasePath);
		}

		if (AppVersionInfo.isApiLevelAtLeast21()) {
			// From API 21, mixed HTTP content is allowed on HTTPS pages and third-party cookies
			// are accepted for this view.
			getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
			CookieManager cookieMgr = CookieManager.getInstance();
			cookieMgr.setAcceptThirdPartyCookies(this, true);
		}

		// window.openで新しいWindowが開かないようにする
		getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
		getSettings().setSupportMultipleWindows(false);
	}

	/** mypageを含むURLの場合はリカバリ処理を行う */
	public void reloadIfRecovery(String url) {
		boolean isRecovery = false;

		// data: URLは処理を行わない。
		if (url.indexOf("data:") == 0) return;

		// Requires mypage after the first character, so a URL that starts with mypage does not
		// count.
		if (url.indexOf("mypage") > 0) {
			isRecovery = true;
			Logger.info(TAG, "url.indexOf(mypage) isRecovery true");
		}
		Logger.debug(TAG, "isRecovery = " + isRecovery);
		if(isRecovery) {
			loadUrlWithHeaders(url, isRecovery);
		}
	}

	/** ブラウザの戻るボタンの処理 */
	@Override
	public void goBack() {
		Intent intent = new Intent(activity.getApplicationContext(), SgpTopActivity.class);
		// The back action never walks page history; it brings SgpTopActivity forward, clearing
		// activities above it, and finishes this one.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
		activity.finish();
	}

	/** スクリーンロック制御 */
	public void updateWakeLock(String currentUrl) {
		// data: URLは処理を行わない。
		if (currentUrl.indexOf("data:") == 0) return;

		if (wakeLockUrls != null && wakeLockUrls.length > 0) {
			for (String url : wakeLockUrls) {
				// Any configured fragment contained in the URL keeps the screen on; data: URLs
				// return earlier and leave the wake state unchanged.
				if (currentUrl.contains(url)) {
					activity.lockWake();
					return;
				}
			}
		}
		activity.releaseWake();
	}



	/**
	 * アクティビティをアタッチする
	 * @param activity この WebView をホストするアクティビティ
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public void attachActivity(SgpWebviewActivity activity) {

		// Only the first attached activity is kept, but settings and both clients are reapplied on
		// every call; the bridge is created once and shared with each new chrome client.
		if(this.activity == null) {
			this.activity = activity;
		}
		setupWebView();

		if (jsBridge == null) {
			jsBridge = new JsBridge(this.activity);
		}
		setWebViewClient(new SgpWebViewClient(this.activity));
		setWebChromeClient(new JsChromeClient(this.activity, jsBridge));

		setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				SgpWebView.this.activity.openOptionsMenu();
				return false;
			}
		});

	}

	/** Footerの表示、非表示設定 */
	public void setFooterVisible(boolean visible) {
		// The footer is looked up once and cached; if the activity has no such view, every call
		// does nothing.
		if (footerLayout == null) {
			footerLayout = (LinearLayout)activity.findViewById(ViewIds.footerLayout);
		}

		if (visible) {
			//表示
			if (footerLayout != null && footerLayout.getVisibility() != View.VISIBLE) {
				footerLayout.setVisibility(View.VISIBLE);
				footerLayout.postInvalidate();
			}
		} else {
			//非表示
			if (footerLayout != null && footerLayout.getVisibility() == View.VISIBLE) {
				footerLayout.setVisibility(View.GONE);
				footerLayout.postInvalidate();
			}
		}
	}


	public void loadPage(final String url) {
		loadUrlWithHeaders(url, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.info(TAG, "onResume");
		// resumeTimers resumes JavaScript timers for all WebViews in the process, not only this
		// one.
		this.resumeTimers();
	}

	/** タイムアウト監視を開始する */
	public void startWaiting() {
		// If a task is already polling, this only moves its deadline two seconds later. If a
		// dialog was showing, the deadline is set to 0 before the dialog is dismissed, so the new
		// task ends at once with false.
		updateStartTime();
		if (waitTask == null) {
			dismissReloadDialog();
			waitTask = new StartTimeWaitTask();
			waitTask.execute();
		}
	}

	/** タイムアウト監視を停止する */
	public void stopWaiting() {
		clearStartTime();
		dismissReloadDialog();
	}
	
	private class StartTimeWaitTask extends AsyncTask<Void, Void, Boolean>{

		@Override
		protected Boolean doInBackground(Void... params) {
			// Polls every 100 ms until the deadline is cleared (false) or passed (true); a
			// deadline of 12,000 ms and a clock of 12,050 ms give true.
			startTimeSnapshot = 0;
			boolean isTimeout;
			do {
				startTimeSnapshot = getStartTime();
				if (startTimeSnapshot == 0) {
					isTimeout = false;
					break;
				}
				if (Calendar.getInstance().getTimeInMillis() > startTimeSnapshot) {
					isTimeout = true;
					break;
				} else {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} while(true);
			// Reads the deadline again, so a stopWaiting that lands after the loop still turns a
			// timeout into false.
			startTimeSnapshot = getStartTime();
			if (startTimeSnapshot == 0) {
				return false;
			} else {
				return isTimeout;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onWaitFinished(result);
		}
	}
}
