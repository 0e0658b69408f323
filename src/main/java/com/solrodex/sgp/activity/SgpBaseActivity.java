/*
 * Base activity for the app's screens. At creation it registers itself with the application
 * object, creates the shared ad manager if none exists yet and sets up full-screen windows, then
 * lazily caches resource strings, the URL builder, the auth code and the term id. makeRecovery
 * takes purchases that still need processing together with a price list. It logs each one and, one
 * second later, runs a sendHandler that posts the receipt and logs the server status; when the
 * server asks, it also consumes the item and reports the sale to the ad manager. The class also
 * builds and dispatches an options menu made mostly of debug items, whose visibility depends on
 * the subclass and the release flag, and a long press opens that menu. It routes the back key
 * either to returning a result or to an exit dialog, and it sets Crashlytics custom keys.
 */
package com.solrodex.sgp.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.text.TextUtils;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.DeviceUser;
import com.solrodex.sgp.DeviceUserApi;
import com.solrodex.sgp.ViewIds;
import com.solrodex.sgp.LayoutIds;
import com.solrodex.sgp.ResourceIds;
import com.solrodex.sgp.StringIds;
import com.solrodex.sgp.common.SgpResource;
import com.solrodex.sgp.common.GsUrlBuilder;
import com.solrodex.sgp.common.VmManager;
import com.solrodex.sgp.billing.BillingManager;
import com.solrodex.sgp.billing.ProductInfoLoader;
import com.solrodex.sgp.billing.Purchase2;
import com.solrodex.sgp.billing.PurchaseDataBuilder;
import com.solrodex.sgp.billing.ReceiptSender;
import com.solrodex.sgp.billing2.SkuDetailsInfo;
import com.solrodex.sgp.billing2.SkuOrder;
import com.solrodex.sgp.dialog.AlertDialogHelper;
import com.solrodex.sgp.debug.AppVersionInfo;
import com.solrodex.sgp.debug.DebugFragment;
import com.solrodex.sgp.debug.TextViewUtils;
import com.solrodex.sgp.log.Logger;
import com.solrodex.sgp.log.PurchaseLogTask;
import com.solrodex.sgp.log.PurchaseQueryBuilder;
import com.solrodex.sgp.web.JsBridge;
import com.solrodex.sgp.fcm.SgpNotificationUtil;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses inherit onCreate, which calls initActivity and so requests a window feature;
 * requestWindowFeature only works before content is set, so a subclass must call setContentView
 * after super.onCreate.
 */
public abstract class SgpBaseActivity extends Activity implements GestureDetector.OnGestureListener {

	static final String TAG = SgpBaseActivity.class.getSimpleName();

	/**
	 * Set to this activity by initActivity and replaceable through setActivity; listeners and
	 * callbacks use it as the Context for dialogs, the ad manager and the JS bridge.
	 */
	SgpBaseActivity mActivity = null;

	// デバッグ
	public static boolean isMenuShowheartCounter = false;

	/**
	 * Tracks whether debugFragment is currently shown; menuShowAnalyze flips it after each hide or
	 * show commit.
	 */
	protected boolean showDebugFragment;
	protected DebugFragment debugFragment;

	protected BillingManager mPurchaseHelper;
	ProductInfoLoader mPfmanager;
	/**
	 * Created on the first makeRecovery call and shared by every sendHandler it schedules; each
	 * run sets its order id on this one instance right before sending.
	 */
	private ReceiptSender mReceiptSender;

	/**
	 * Built on the first getUrlMaker call and reused after that.
	 */
	protected GsUrlBuilder mMaker;
	public SgpApplication mApplication = null;
	protected SgpResource mRes;

	/**
	 * Filled from the application by paramSetting or getAuthCode while still null; once set it is
	 * not refreshed here.
	 */
	protected String mAuthCode;
	protected String mTermId;

	/**
	 * Set to true after the WebView version key is sent, so sendCrashlytics sends it at most once
	 * per activity instance.
	 */
	public boolean isSendWebVersion;

	/**
	 * Created in initActivity with this activity as the listener; onTouchEvent feeds it, and of
	 * the listener methods only onLongPress has an effect.
	 */
	GestureDetector mGestureDetector = null;

	/**
	 * Read by SKU after a successful consume to find the price reported to the ad manager; when it
	 * is null, empty or lacks the SKU, a record with price 0 is used.
	 */
	HashMap<String, SkuOrder> mPfSkuRecordHash = null;

	// logパラメータ
	protected String mAppId = null;
	protected String mAppName = null;
	/**
	 * Value of the LOG_SEND_NAME resource, passed as the first argument of every purchase log;
	 * showWebDebug also upper-cases it to build the host path.
	 */
	protected String mSendName = null;

	/**
	 * Cached on the first getUserAgent call.
	 */
	protected String mUserAgent = null;

	/**
	 * Cleared by offTapjoyShow and exposed through getIsAdsShow.
	 */
	protected boolean isAdsShow = false;
	protected boolean nowPurchase = false;

	/**
	 * Requires mApplication and its ad manager to exist, which initActivity arranges, because the
	 * ad manager is told about the new activity as well.
	 */
	public void setActivity(SgpBaseActivity activity) {
		mActivity = activity;
		mApplication.getAdManager().setActivity(activity);
	}

	/**
	 * Joins all nine values into one query string through PurchaseQueryBuilder and starts a new
	 * PurchaseLogTask for it, so each call makes its own request; the phase is logged at error
	 * level so it shows in filtered logs.
	 */
	protected void sendLogTask(String sendName, String authcode, String sku,
			String price, String phase, String orderId, String status,
			String consumed, String extra) {
		Logger.error(TAG, "sendLogTask phase : " + phase);
		String param = PurchaseQueryBuilder.buildPurchaseQuery(sendName,
				authcode, sku, price, phase, orderId, status, consumed, extra);
		new PurchaseLogTask().execute(param);
	}

	/**
	 * Passes the callback and product JSON straight to the billing manager.
	 */
	protected void queryProductList(BillingManager helper,
			BillingManager.SkuDetailsListener cb, JSONObject productJson) {
		helper.queryProductList(cb, productJson);
	}

	protected void showMessageDialog(String message) {
		AlertDialogHelper.showSimpleMessageWithTitle(this, message, null);
	}

	/**
	 * Runnable that makeRecovery posts for one recovered purchase. It sends the receipt to the
	 * purchase URL and logs each stage with a phase code: 701 on any server reply, 801 before
	 * consuming, 901 when consuming succeeds after an HTTP 201, 913 when consuming fails or
	 * succeeds after another status, and 912 when the reply says not to consume.
	 */
	protected class sendHandler implements Runnable {

		public String mSendData;
		public Purchase2 mPurchase;
		public BillingManager helper;

		public sendHandler(BillingManager helper, Purchase2 purchase,
				String sendData) {
			this.helper = helper;
			mPurchase = purchase;
			mSendData = sendData;
		}

		@Override
		public void run() {
			// The shared sender is tagged with this purchase's order id before the send starts, so
			// the order id belongs to the purchase being sent.
			mReceiptSender.setOrderId(mPurchase.getOrderId());

			// レシート送信
			mReceiptSender.sendReceipt(new ReceiptSender.ReceiptListener() {

				@Override
				public void onReceiptAPIFinished(int status,
						boolean toConsume, String body) {
					if (mPurchase == null) {
						sendLogTask(mSendName, mAuthCode, mPurchase.getSku(), "",
								"911", mPurchase.getOrderId(),
								String.valueOf(status), null, null);
						return;
					}

					Logger.debug(TAG, "onReceiptSendFinished status " + status
							+ " toConsume = " + toConsume);

					sendLogTask(mSendName, mAuthCode, mPurchase.getSku(), "",
							"701", mPurchase.getOrderId(),
							String.valueOf(status), null, null);

					// toConsume comes from the receipt API result; only a true value leads to
					// consuming, and a false value leaves the purchase unconsumed.
					if (toConsume) {
						// Without a billing manager the consume step cannot run, so the purchase
						// stays unconsumed and no later phase is logged.
						if (helper == null) {
							Logger.warning(TAG,
									"mReceiptSender.sendReceipt null == helper");
							return;
						}

						sendLogTask(mSendName, mAuthCode, mPurchase.getSku(), "",
								"801", mPurchase.getOrderId(),
								String.valueOf(status), null, null);

						helper.consumeItem(mPurchase,
								new BillingManager.ConsumeListener() {

									@Override
									public void onItemConsumeListenerSucceeded() {

										// Consuming succeeded, but the reward is reported only
										// when the receipt call returned 201 Created; any other
										// status, for example 200, logs 913 instead.
										if (status == HttpURLConnection.HTTP_CREATED) {
											SkuOrder skuRecode = null;
											if (mPfSkuRecordHash != null
													&& mPfSkuRecordHash.size() > 0) {
												skuRecode = mPfSkuRecordHash.get(mPurchase.getSku());
											}
											// A SKU not found in the record map is still reported,
											// with price 0, so the ad manager is told about every
											// purchase that ends in 201 and a successful consume.
											if(skuRecode == null) {
												skuRecode = new SkuOrder();
												skuRecode.sku = mPurchase.getSku();
												skuRecode.price = 0;
											}
											
											if (mApplication.getAdManager() != null) {
												Logger.debug(TAG, "購入結果をAdManagerに通知 skuRecode.sku = " + skuRecode.sku + " skuRecode.price " + skuRecode.price);
												mApplication.getAdManager().onPurchaseFinished(mActivity, mApplication.getAuthCode(), skuRecode.sku, skuRecode.price);
											}

											sendLogTask(mSendName, mAuthCode,
													mPurchase.getSku(), "",
													"901",
													mPurchase.getOrderId(),
													String.valueOf(status),
													null, null);
										} else {
											sendLogTask(mSendName, mAuthCode,
													mPurchase.getSku(), "",
													"913",
													mPurchase.getOrderId(),
													String.valueOf(status),
													null, null);
										}

									}

									@Override
									public void onItemConsumeListenerFailure() {
										sendLogTask(mSendName, mAuthCode,
												mPurchase.getSku(), "",
												"913",
												mPurchase.getOrderId(),
												String.valueOf(status),
												String.valueOf(false), null);
									}
								});

					} else {
						sendLogTask(mSendName, mAuthCode, mPurchase.getSku(), "",
								"912", mPurchase.getOrderId(),
								String.valueOf(status), null, null);
					}
				}
			}, createPurchaseAPI(), mSendData);
		}

	}

	/**
	 * Used as the endpoint for sendReceipt; getUrlMaker builds the URL builder on first use.
	 */
	String createPurchaseAPI() {
		return getUrlMaker().getPurchaseUrl();
	}

	/**
	 * Merges price data into list, keyed by SKU, as {"name": ..., "price": ...}. The name is the
	 * title text with any part from the first "(" onward cut off, so "Gem (Game)" becomes "Gem ". A
	 * "(" at index 0 is kept. A null map returns list unchanged, which may be null.
	 */
	protected JSONObject createCallBackList(
			HashMap<String, SkuDetailsInfo> googleDataMap, JSONObject list) {
		if (googleDataMap == null) {
			Logger.debug(TAG, "createCallBackList googleDataMap null");
			return list;
		}

		if (list == null) {
			list = new JSONObject();
		}

		// A JSONException on one SKU is logged and the loop goes on, so a bad entry skips only
		// itself; put replaces any earlier entry for the same SKU in list.
		for (String key : googleDataMap.keySet()) {
			JSONObject itemData = new JSONObject();
			SkuDetailsInfo sku = googleDataMap.get(key);

			try {
				String name = sku.getTitle();
				int pos = name.indexOf("(");
				if (pos > 0) {
					name = name.substring(0, pos);
				}
				itemData.put("name", name);
				itemData.put("price", sku.getPrice());
				list.put(sku.getSku(), itemData);
			} catch (JSONException e) {
				Logger.error(TAG, "createCallBackList JSONException");
				e.printStackTrace();
			}

		}

		return list;
	}

	/**
	 * Called from onCreate after super.onCreate. The application is cast and registered as the
	 * current activity before the ad manager can be created from this activity. Both branches add
	 * FLAG_FULLSCREEN and clear FLAG_FORCE_NOT_FULLSCREEN; they differ only in the title feature
	 * they request.
	 */
	private void initActivity(boolean isFullScreen) {
		if (mGestureDetector == null) {
			mGestureDetector = new GestureDetector(this, this);
		}

		mActivity = this;
		mApplication = (SgpApplication) getApplication();
		mRes = getResouse();

		if (mApplication == null) {
			finish();
		}

		mApplication.setCurrentActivity(this);

		// The ad manager is created once per application, from whichever activity initializes
		// first while none exists.
		if (mApplication.getAdManager() == null) {
			Logger.debug(TAG, "onCreate setAdManager");
			mApplication.setAdManager(this);
		}

		if (isFullScreen) {
			// ノーステータス
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		}
	}

	/**
	 * Fills each cached value only while it is still null, so repeated calls cost little and never
	 * overwrite a value already set. Resource strings come from mRes, and the auth code and term
	 * id come from the application.
	 */
	protected void paramSetting() {

		if (mRes == null) {
			mRes = new SgpResource(this);
		}

		if (mAppId == null) {
			mAppId = mRes.getResourceString("APPID");
		}

		if (mAppName == null) {
			mAppName = mRes.getResourceString("APP_NAME");
		}

		if (mSendName == null) {
			mSendName = mRes.getResourceString("LOG_SEND_NAME");
		}

		// The auth code is masked in the logs; they show only whether it is null.
		Logger.info(TAG, "paramSetting before mAuthCode = " + (mAuthCode == null ? "null" : "****"));
		if (mAuthCode == null) {
			mAuthCode = mApplication.getAuthCode();
		}
		Logger.info(TAG, "paramSetting mAuthCode = " + (mAuthCode == null ? "null" : "****"));

		Logger.info(TAG, "paramSetting before mTermId = " + mTermId);
		if (mTermId == null) {
			mTermId = mApplication.getTermId();
		}
		Logger.info(TAG, "paramSetting mTermId = " + mTermId);
	}

	/**
	 * For each purchase whose SKU appears in priceList, builds the receipt payload with that
	 * price, logs phase 601 and schedules a sendHandler 1000 ms later. SKUs missing from priceList
	 * are skipped with a log line, and a null payload is skipped silently. Each purchase gets its
	 * own Handler and runnable, so three matching purchases start three sends about one second
	 * later.
	 */
	protected void makeRecovery(BillingManager helper,
			ArrayList<Purchase2> purcahseList, JSONObject priceList) {
		Logger.info(TAG, "makeRecovery");

		// Created before the loop so every scheduled sendHandler shares one sender that holds the
		// application's auth code and term id.
		if (mReceiptSender == null) {
			mReceiptSender = new ReceiptSender(this, mApplication
					.getAuthCode(), mApplication.getTermId(), "", "");
		}

		for (Purchase2 purchase : purcahseList) {
			try {
				String sku = purchase.getSku();
				Logger.info(TAG, "makeRecovery purchase.getSku() = " + sku);
				if (priceList.has(sku)) {
					JSONObject priceData = priceList.getJSONObject(sku);
					// getString throws when "price" is absent; the catch below then skips only
					// this purchase.
					String price = priceData.getString("price");

					String sendData = PurchaseDataBuilder.buildPurchaseData(
							purchase, price);
					if (sendData != null) {
						// Makes sure mSendName and mAuthCode are filled before the first log for
						// this purchase is sent.
						paramSetting();

						// ログ送信
						sendLogTask(mSendName, mAuthCode,
								purchase.getSku(), "",
								"601",
								purchase.getOrderId(), null, null, null);

						if (mReceiptSender == null) {
							mReceiptSender = new ReceiptSender(mActivity,
									mAuthCode, mTermId, "", "");
						}

						// new Handler() binds to the calling thread's looper, so makeRecovery must
						// run on a thread that has one, such as the main thread.
						Handler handler = new Handler();
						handler.postDelayed(new sendHandler(helper, purchase,
								sendData), 1000);

					}

				} else {
					Logger.info(TAG, "makeRecovery not sku");
				}
			} catch (JSONException e) {
				Logger.debug(TAG, "makeRecovery JSONException");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Passes true, so each subclass that does not override this starts full screen.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.info(TAG, "onCreate");

		initActivity(true);
	}

	/**
	 * Fetches the code from the application on first use, casting the application itself if
	 * initActivity has not yet run.
	 */
	public String getAuthCode() {

		if (mAuthCode == null) {
			if (mApplication == null) {
				mApplication = (SgpApplication) getApplication();
			}
			mAuthCode = mApplication.getAuthCode();
		}
		return mAuthCode;
	}

	/**
	 * Returns false while the application reference is unset, otherwise the application's
	 * Crashlytics setting.
	 */
	public boolean getCrashlytics() {
		boolean value = false;
		if (mApplication != null) {
			value = mApplication.getCrashlytics();
		}
		return value;
	}

	public String getGsUrl() {
		return getUrlMaker().getGsUrl();
	}

	public boolean getIsAdsShow() {
		return isAdsShow;
	}

	public boolean getNowPurchase() {
		return nowPurchase;
	}

	/**
	 * Returns the cached SgpResource, taking it from the application on first use; initActivity
	 * and onCreateOptionsMenu both store the result back into mRes.
	 */
	public SgpResource getResouse() {
		if (mRes == null) {
			if (mApplication == null) {
				mApplication = (SgpApplication) getApplication();
			}
			mRes = mApplication.getResource();
		}
		return mRes;
	}

	/**
	 * The builder is created once from the resource object and the application's VM manager and
	 * reused for every URL after that.
	 */
	public GsUrlBuilder getUrlMaker() {
		if (mMaker == null) {
			mMaker = new GsUrlBuilder(getResouse(), mApplication.getVMManager());
		}
		return mMaker;
	}

	protected String getUserAgent() {
		if (mUserAgent == null) {
			mUserAgent = SgpUtility.getUserAgent(this);
		}
		return mUserAgent;
	}

	public VmManager getVM() {
		return mApplication.getVMManager();
	}

	public String getmAppId() {
		return mAppId;
	}

	protected void doExit() {
		exitApp();
	}

	/**
	 * Clears keep-screen-on, sends the task to the background and then kills the process, so the
	 * normal teardown callbacks cannot be relied on after this.
	 */
	protected void exitApp() {
		Logger.debug(TAG, "exitApp");
		releaseWake();
		moveTaskToBack(true);
		Process.killProcess(Process.myPid());
	}

	public boolean isActivityForeground() {
		return mApplication.isActivityForeground();
	}

	/**
	 * Keeps the screen on while this window is visible; onPause and exitApp clear the flag again.
	 */
	public void lockWake() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Clearing keep-screen-on here means a paused activity never holds the screen on, even if
	 * lockWake was called.
	 */
	@Override
	public void onPause() {

		releaseWake();
		super.onPause();
	}

	public void releaseWake() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	public void restartPlay() {
		Logger.debug(TAG, "restartPlay");
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Skips empty keys or values; any exception raised while setting the key is logged and
	 * swallowed.
	 */
	public void setCrashlyticsParam(String key, String value) {
		try {
			if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
				FirebaseCrashlytics.getInstance().setCustomKey(key, value);
				Logger.info(TAG, "setString key " + key + " value " + value);
			}
		} catch (Exception e) {
			Logger.error(TAG, e.getMessage());
		}
	}

	/**
	 * Runs only when the application enables Crashlytics. The URL is stored with the getGsUrl
	 * prefix removed, so the prefix followed by "game/top" is stored as "game/top"; a null or
	 * empty URL is stored as an empty string.
	 */
	public void sendCrashlytics(String url, String uaString) {
		Logger.info(TAG, "sendCrashlytics url " + url);
		Logger.info(TAG, "sendCrashlytics uaString " + uaString);
		if (mApplication != null && mApplication.getCrashlytics()) {
			if (!TextUtils.isEmpty(url)) {
				// GSのURL部分を取り除く
				String gsUrl = getGsUrl();
				if (!TextUtils.isEmpty(gsUrl) && url.startsWith(gsUrl)) {
					url = url.substring(gsUrl.length());
				}
			} else {
				url = "";
			}
			setCrashlyticsParam("url", url);
			Logger.info(TAG, "sendCrashlytics url " + url);

			// WebViewのバージョンは一度だけ送る
			if (!isSendWebVersion && !TextUtils.isEmpty(uaString)) {
				int pos = uaString.indexOf("Chrome");
				if (pos > 0) {
					String[] parts = uaString.substring(pos, uaString.length()).split(" ");
					if (parts != null && parts.length > 0) {
						setCrashlyticsParam("webView", parts[0]);
						isSendWebVersion = true;
						Logger.info(TAG, "sendCrashlytics webView " + parts[0]);
					}
				}
			}
		}
	}

	public void toastShow(String msg) {
		if (!Logger.isEnabled())
			return;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public boolean onFling (MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public boolean onScroll (MotionEvent e1, MotionEvent e2,
			float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress (MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp (MotionEvent e) {
		return false;
	}

	@Override
	public boolean onDown (MotionEvent e) {
		return false;
	}

	/**
	 * The only gesture with an effect: a long press opens the options menu through mActivity,
	 * which goes through the openOptionsMenu override below.
	 */
	@Override
	public void onLongPress (MotionEvent e) {
		mActivity.openOptionsMenu();
	}

	/**
	 * An event the detector reports as handled is consumed here; otherwise the default activity
	 * handling runs.
	 */
	@Override
	public boolean onTouchEvent (MotionEvent event) {
		if (mGestureDetector != null) {
			// タッチ中
			if (mGestureDetector.onTouchEvent(event)) {
				return true;
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Only the positive button exits; any other button just closes the dialog.
	 */
	private void confirmExit() {
		Logger.debug(TAG, "confirmExit");

		AlertDialogHelper.ButtonClickListener listener = new AlertDialogHelper.ButtonClickListener() {
			@Override
			public void onClick (int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					exitApp();
				}
			}
		};

		AlertDialogHelper.showDialog(this, listener, getString(StringIds.confirmExit));
	}

	/**
	 * Toggles the static progress flag shared by all activities; onCreateOptionsMenu reads it to
	 * pick the star icon, so the caller invalidates the menu afterwards.
	 */
	public void chengeProgress () {
		boolean result = !SgpResource.isProgressShow;
		Logger.debug(TAG, "chengeProgress result isShow " + result);
		SgpResource.isProgressShow = !SgpResource.isProgressShow;
	}

	/**
	 * Two-step delete. After the user confirms, the server record for the application's android id
	 * hash is deleted. On error a message is shown and the app exits when it is dismissed. On
	 * success a Yes/No dialog offers to also delete the local data files and VM data, and the app
	 * exits with either answer.
	 */
	private void confirmDelete () {

		AlertDialogHelper.ButtonClickListener listener = new AlertDialogHelper.ButtonClickListener() {
			@Override
			public void onClick (int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					try {
						String androidIdHash = mApplication.getAndroidIdHash();
						// Only the id hash is set; the other fields are empty strings and 0.
						DeviceUser user = new DeviceUser(androidIdHash, "", "", "", "",
								"", 0);
						DeviceUserApi.DeviceUserCallback callback = new DeviceUserApi.DeviceUserCallback() {

							@Override
							public void onError (int statusCode) {
								Logger.debug(TAG,
										"deviceuser/delete onError = "
												+ statusCode);
								AlertDialogHelper.ButtonClickListener exitListener = new AlertDialogHelper.ButtonClickListener() {
									@Override
									public void onClick (int which) {
										exitApp();
									}
								};

								AlertDialogHelper.showMessage(mActivity,
										exitListener, getString(StringIds.deleteError));
							}

							@Override
							public void onFinish (DeviceUser user) {
								Logger.debug(TAG, "deviceuser/delete onFinish = " + user.toString());
								String[] buttonLabels = { "Yes", "No" };
								AlertDialogHelper.ButtonClickListener listener = new AlertDialogHelper.ButtonClickListener() {
									@Override
									public void onClick (int which) {
										if (which == DialogInterface.BUTTON_POSITIVE) {
											try {
												// Calls deleteDataFile with both flag values and
												// then clears VM data; if any step throws, the stack
												// trace is printed and the app still exits.
												SgpUtility.deleteDataFile(
														mActivity, null, true);
												SgpUtility.deleteDataFile(
														mActivity, null, false);
												mApplication.getVMManager()
														.clearVmData(mActivity);
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
										exitApp();
									}
								};

								String message = "PF上で当該端末のユーザー情報を削除しました。\n引き続き端末上の共通領域ファイル及びアプリ保存値を削除しますか？";
								AlertDialogHelper.createDialogWithButtons(
										mActivity, listener, message, null,
										buttonLabels);
							}
						};
						DeviceUserApi api = new DeviceUserApi(mApplication);
						api.deleteDevice(callback, user);
					} catch (Exception e) {
						Logger.error(TAG, "confirmDelete " + e.getMessage());
					}

				}
			}
		};

		AlertDialogHelper.showDialog(this, listener, getString(StringIds.confirmDelete));
	}

	/**
	 * Does nothing when the VM manager has no members. Builds a choice list: entry 0 is "default"
	 * and entry n+1 is member n, and each member maps to a host URL made from its name and the
	 * upper-cased send name. Picking 0 clears the VM host and picking k sets host k-1; the choice
	 * takes effect at once, and OK only logs.
	 */
	private void showWebDebug () {
		Logger.info(TAG, "showWebDebug");

		final VmManager vmManager = getVM();

		if (!vmManager.hasVmMembers()) {
			return;
		}

		if (mSendName == null) {
			mSendName = mRes.getResourceString("LOG_SEND_NAME");
		}

		String title = mSendName.toUpperCase();

		int memberNums = vmManager.getMemberCount();
		Logger.info(TAG, "showWebDebug memberNums = " + memberNums);
		// With 3 members the labels array has 4 entries and webDebugMembers has 3, so whichButton
		// 2 selects webDebugMembers[1].
		String[] buttonLabels = new String[memberNums + 1];
		buttonLabels[0] = "default";

		final String[] webDebugMembers = new String[memberNums];
		final String[] memberNames = vmManager.getMembers();

		for (int n = 0; n < memberNums; n++) {

			// In developer builds each name gets a "vm-" prefix unless it already starts with one.
			if (getResouse().isDeveloper() && !memberNames[n].startsWith("vm-")) {
				memberNames[n] = "vm-" + memberNames[n];
			}

			String url = "https://" + memberNames[n] + ".webhost.example/" + title + "/";
			webDebugMembers[n] = url;

			buttonLabels[n + 1] = memberNames[n];
			Logger.error(TAG, "showWebDebug names = " + memberNames[n]);
		}

		int nDefItem = 0;

		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle("web host 選択ダイアログ")
				.setSingleChoiceItems(buttonLabels, nDefItem,
						new DialogInterface.OnClickListener() {
							public void onClick (DialogInterface dialog,
									int whichButton) {
								Logger.debug(TAG, "whichButton = "
										+ whichButton);
								if (whichButton == 0) {
									vmManager.clearVmHost();
									Logger.info(TAG, "setVmHost null");
								} else {
									vmManager.setVmHost(webDebugMembers[whichButton - 1]);
								}

							}
						})
				.setPositiveButton(getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick (DialogInterface dialog,
									int whichButton) {
								Logger.debug(TAG, "OK whichButton = "
										+ whichButton);
							}
						})
				.show();
	}

	/**
	 * A positive "resultCode" extra means another activity started this one for a result. The
	 * activity then returns RESULT_OK and finishes; otherwise the exit dialog appears.
	 */
	private void backCallerActivity() {

		Intent intent = getIntent();

		int requestCode = intent.getIntExtra("resultCode", 0);
		Logger.debug(TAG, "backCallerActivity requestCode = " + requestCode);

		if (requestCode > 0) {

			returnCaller(RESULT_OK);
			finish();
			return;
		}

		confirmExit();
	}

	/**
	 * Sets the result code with no data intent and finishes.
	 */
	private void returnCaller(int result) {
		setResult(result, null);
		finish();
	}

	/**
	 * Back is consumed on both key down and key up, so the default back handling never runs; the
	 * action fires only on key up, once per press.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		Logger.debug(TAG, "dispatchKeyEvent");

		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				backCallerActivity();
			}
			return true;
		}

		return super.dispatchKeyEvent(event);
	}

	/**
	 * On screens larger than LARGE, the shared configuration reports LARGE while the framework
	 * opens the menu, and the original size bits are restored right after. Smaller screens go
	 * straight to the default.
	 */
	@Override
	public void openOptionsMenu () {
		Configuration config = getResources().getConfiguration();
		int originalScreenLayout = config.screenLayout;
		if ((originalScreenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
			config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
			super.openOptionsMenu();
			config.screenLayout = originalScreenLayout;
		} else {
			super.openOptionsMenu();
		}
	}

	/**
	 * Any button on the dialog opens the store page for this package with NO_HISTORY, then clears
	 * keep-screen-on, finishes and kills the process, so this dialog gives no way to keep using
	 * the running version.
	 */
	public void downloadNewVersion () {

		Logger.debug(TAG, "downloadNewVersion()");

		final String message = getString(StringIds.newVersionMessage);

		String appName = mRes.getResourceString("APP_NAME");

		AlertDialogHelper.ButtonClickListener listener = new AlertDialogHelper.ButtonClickListener() {
			@Override
			public void onClick (int which) {

				Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + getApplication().getPackageName());
				Logger.debug(TAG, "downloadNewVersion uri " + uri);
				Intent intent = new Intent() //
						.setAction(Intent.ACTION_VIEW) //
						.setData(uri)//
						.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(intent);

				releaseWake();
				finish();
				Process.killProcess(Process.myPid());
			}
		};
		AlertDialogHelper.showMessageWithTitle(this, listener, message, appName);
	}

	/**
	 * Builds the version text: name "1.2" with code 45 gives "Version 1.2  (build 45)", and a code
	 * of 0 or less leaves out the build part. The invitation rows are hidden when the application
	 * has no code, and the campaign rows are hidden while campaignCode is empty. Any exception,
	 * such as a missing view, is logged and no dialog appears.
	 */
	@SuppressLint("InflateParams")
	private void viewVersion () {
		Logger.debug(TAG, "viewVersion");

		// バージョン情報
		try {

			String appName = getResouse().getResourceString("APP_NAME");
			View view = LayoutInflater.from(this).inflate(
					LayoutIds.versionDialog, null);

			AppVersionInfo ver = AppVersionInfo
					.getInstance(this);
			int verCode = ver.getVersionCode();
			String appVersion = String.format("Version %s", ver.getVersionName());
			if (verCode > 0) {
				appVersion += String.format(Locale.US, "  (build %d)", verCode);
			}

			TextView textAppVer = (TextView) view.findViewById(ViewIds.versionText);
			textAppVer.setText(appVersion);

			final String invitationCode = mApplication.getInvitationCode();
			String campaignCode = "";

			if (!TextUtils.isEmpty(invitationCode)) {
				TextView text = (TextView) view.findViewById(ViewIds.invitationCodeText);
				text.setText(invitationCode);
			} else {
				View invitationCodeLabel = (TextView) view.findViewById(ViewIds.invitationCodeLabel);
				invitationCodeLabel.setVisibility(View.GONE);

				View invitationCodeArea = view.findViewById(ViewIds.invitationCodeArea);
				invitationCodeArea.setVisibility(View.GONE);
			}

			TextView campaignCodeTextView = (TextView) view.findViewById(ViewIds.campaignCodeText);

			if (!TextUtils.isEmpty(campaignCode)) {
				campaignCodeTextView.setText(campaignCode);
			} else {
				View label = view.findViewById(ViewIds.campaignCodeLabel);
				label.setVisibility(View.GONE);

				campaignCodeTextView.setVisibility(View.GONE);
			}

			Button buttonCopy = (Button) view.findViewById(ViewIds.copyButton);
			// Copy puts the invitation code on the clipboard as plain text, using the code as the
			// clip label too, then shows a short confirmation.
			buttonCopy.setOnClickListener(new Button.OnClickListener() {

				@Override
				public void onClick (View v) {

					ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
					ClipData.Item item = new ClipData.Item(invitationCode);
					String[] mimeType = new String[] { "text/plain" };
					ClipDescription description = new ClipDescription(invitationCode, mimeType);
					ClipData clipData = new ClipData(description, item);

					clipboard.setPrimaryClip(clipData);

					AlertDialogHelper.showSimpleMessage(mActivity, getString(StringIds.copiedMessage));
				}
			});

			String okText = getString(android.R.string.ok);
			String[] btnLabels = { okText };

			AlertDialogHelper.createDialogWithView(this, null, null, appName,
					btnLabels, view);

		} catch (Exception e) {
			Logger.error(TAG, e.getMessage());
		}
	}

	/**
	 * Posts a local notification with fixed text, for testing notification display.
	 */
	private void menuPushAction () {
		Logger.debug(TAG, "menuPushAction");
		SgpNotificationUtil.generateNotification(getApplicationContext(), "★test_push_message★");
	}

	/**
	 * Flips a static flag, so the change is seen by every activity in the process.
	 */
	private void menuShowCounter () {
		isMenuShowheartCounter = !isMenuShowheartCounter;
		Logger.debug(TAG, "menuShowCounter isMenuShowheartCounter = "
				+ isMenuShowheartCounter);
	}

	/**
	 * The first show adds the fragment into mainContainer and onto the back stack; later toggles
	 * only hide or show that same instance. commitAllowingStateLoss lets the toggle run even after
	 * the activity state was saved.
	 */
	private void menuShowAnalyze () {
		// デバッグ用アナライズ表示
		if (showDebugFragment) {
			FragmentTransaction transaction = getFragmentManager()
					.beginTransaction();
			transaction.hide(debugFragment);
			transaction.commitAllowingStateLoss();

			showDebugFragment = false;
		} else {
			FragmentTransaction transaction = getFragmentManager()
					.beginTransaction();

			if (debugFragment == null) {
				Logger.debug(TAG, "new debugFragment");
				debugFragment = new DebugFragment();
				transaction.add(ViewIds.mainContainer, debugFragment, "debugFragment");
				transaction.addToBackStack(null);
			} else {
				transaction.show(debugFragment);
			}

			transaction.commitAllowingStateLoss();

			showDebugFragment = true;
		}
	}

	/**
	 * Reads the default display's refresh rate in frames per second and logs it.
	 */
	public float showRefreshRate () {
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		float refreshRate = display.getRefreshRate(); // 画面のリフレッシュレートを取得する
		Logger.debug(TAG, "showRefreshRate = " + refreshRate);
		return refreshRate;
	}

	/**
	 * Only the webview subclass handles the callback; any other activity just logs an error.
	 */
	public void webAudienceCallBack (String postData, boolean isChecked) {
		if (this instanceof SgpWebviewActivity) {
			((SgpWebviewActivity) this).sendWebAudienceCB(postData, isChecked);
		} else {
			Logger.error(TAG, "webAudienceCallBack not SgpWebViewActivity");
		}
	}

	/**
	 * Clears isAdsShow in every activity, but only the webview subclass runs the callback for the
	 * placement.
	 */
	public void offTapjoyShow (String placementName) {
		Logger.debug(TAG, "offTapjoyShow name = " + placementName);
		isAdsShow = false;
		if (this instanceof SgpWebviewActivity) {
			//Tapjoyの呼び出し
			((SgpWebviewActivity) this).execTapjoyCb(placementName);
		}
	}

	/**
	 * Skipped when the application has no ad manager; the auth code is masked in the log.
	 */
	protected void TapjoyConnect (String id, String authCode) {
		Logger.error(TAG, "TapjoyConnect authCode = " + (authCode == null ? "null" : "****"));
		//Tapjoyのコネクト
		if (mApplication.getAdManager() != null) {
			mApplication.getAdManager().connectTapjoy(getApplicationContext(),
					id, authCode);
			Logger.warning(TAG, "connectTapjoy");
		}
	}

	/**
	 * Inflates the base menu and, in debug mode, adds a delete item with id Menu.FIRST. Visibility
	 * is then set by subclass: the top activity hides the top, offer and sound items and shows the
	 * counter only to developers, while the webview activity shows most debug items in non-release
	 * builds. Each visibility call checks its item for null first.
	 */
	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		getMenuInflater().inflate(ResourceIds.optionsMenuResId, menu);

		if (getResouse().getDebugMode()) {
			// デバッグのみ
			MenuItem deleteIt = menu.add(Menu.NONE,
					Menu.FIRST, Menu.NONE, getString(StringIds.menuDelete));
			deleteIt.setIcon(android.R.drawable.ic_menu_delete);
		}

		MenuItem topIt = menu.findItem(ViewIds.menuTop);
		MenuItem exitIt = menu.findItem(ViewIds.menuClose);
		MenuItem pushIt = menu.findItem(ViewIds.menuPush);
		MenuItem webIt = menu.findItem(ViewIds.menuWebHost);
		MenuItem countIt = menu.findItem(ViewIds.menuCounter);
		MenuItem analyzeIt = menu.findItem(ViewIds.menuAnalyze);
		MenuItem loadTapjoy = menu.findItem(ViewIds.menuOfferwall);
		MenuItem reLoadTapjoy = menu.findItem(ViewIds.menuNoCoins);
		MenuItem versionIt = menu.findItem(ViewIds.menuInfo);
		MenuItem seIt = menu.findItem(ViewIds.menuSe);
		MenuItem progressIt = menu.findItem(ViewIds.menuProgress);

		// The star icon reflects the shared progress flag; the progress item toggles the flag and
		// invalidates the menu so this method runs again.
		if (SgpResource.isProgressShow && progressIt != null) {
			progressIt.setIcon(android.R.drawable.btn_star_big_on);
		} else {
			progressIt.setIcon(android.R.drawable.btn_star_big_off);
		}

		mRes = getResouse();
		boolean isRelease = mRes.isRelease();
		boolean developer = mRes.isDeveloper();
		int svno = mRes.getSvno();

		Logger.warning(TAG, "isRelease = " + isRelease + " isDevelop = "
				+ developer + " svno = " + svno);

		if (this instanceof SgpTopActivity) {
			Logger.debug(TAG, "SgpTopActivity");

			if (topIt != null) {
				topIt.setVisible(false);
			}

			if (pushIt != null) {
				pushIt.setVisible(!isRelease);
			}

			if (webIt != null) {
				webIt.setVisible(!isRelease);
			}

			if (loadTapjoy != null) {
				loadTapjoy.setVisible(false);
			}

			if (reLoadTapjoy != null) {
				reLoadTapjoy.setVisible(false);
			}

			if (countIt != null) {
				countIt.setVisible(developer);
			}

			if (analyzeIt != null) {
				analyzeIt.setVisible(!isRelease);
			}
			
			if (progressIt != null) {
				progressIt.setVisible(!isRelease);
			}

			if (seIt != null) {
				seIt.setVisible(false);
			}
		}

		if (this instanceof SgpWebviewActivity) {

			if (topIt != null) {
				topIt.setVisible(!isRelease);
			}

			if (pushIt != null) {
				pushIt.setVisible(!isRelease);
			}

			if (webIt != null) {
				webIt.setVisible(false);
			}

			if (countIt != null) {
				countIt.setVisible(!isRelease);
			}

			if (analyzeIt != null) {
				analyzeIt.setVisible(!isRelease);
			}

			if (loadTapjoy != null) {
				loadTapjoy.setVisible(!isRelease);
			}

			if (reLoadTapjoy != null) {
				reLoadTapjoy.setVisible(!isRelease);
			}

			if (progressIt != null) {
				progressIt.setVisible(!isRelease);
			}

			if (seIt != null) {
				// mAppId must already be filled, for example by paramSetting, before the menu is
				// built; only app ids "96" and "103" can show the sound item.
				if (mAppId.equals("96") || mAppId.equals("103")) {
					seIt.setVisible(!isRelease);
				} else {
					seIt.setVisible(false);
				}
			}
		}

		if (exitIt != null) {
			// The close item is always hidden.
			exitIt.setVisible(false);
		}

		if (versionIt != null) {
			versionIt.setVisible(!isRelease);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Dispatches by item id. Any id not matched, including the debug delete item added with
	 * Menu.FIRST, falls through to confirmDelete. Returns true for every item, so none reaches the
	 * default handling.
	 */
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		Logger.debug(TAG, "onOptionsItemSelected");
		if (item.getItemId() == ViewIds.menuVersion) {
			viewVersion();
		} else if (item.getItemId() == ViewIds.menuExit) {
			confirmExit();
		} else if (item.getItemId() == ViewIds.menuTop) {
			// Only the webview activity goes back to the top activity. CLEAR_TOP removes
			// activities above an existing top instance, the TO_TOP extra marks the intent, and
			// both containers' views are released before this activity finishes.
			if (this instanceof SgpWebviewActivity) {
				Intent intent = new Intent(getApplication(),
						SgpTopActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("TO_TOP", true);

				startActivity(intent);

				TextViewUtils.releaseView(findViewById(ViewIds.mainContainer));
				TextViewUtils.releaseView(findViewById(ViewIds.contentContainer));

				finish();
			}
		} else if (item.getItemId() == ViewIds.menuClose
				|| item.getItemId() == ViewIds.menuInfo) {
			// 何もしない
		} else if (item.getItemId() == ViewIds.menuPush) {
			menuPushAction();
		} else if (item.getItemId() == ViewIds.menuWebHost) {
			showWebDebug();
		} else if (item.getItemId() == ViewIds.menuOfferwall) {
			mApplication.getAdManager().checkAgeAndShowOfferWall("launchOfferwall");
		} else if (item.getItemId() == ViewIds.menuNoCoins) {
			mApplication.getAdManager().checkAgeAndShowOfferWall("noCoins");
		} else if (item.getItemId() == ViewIds.menuCounter) {
			menuShowCounter();
		} else if (item.getItemId() == ViewIds.menuAnalyze) {
			menuShowAnalyze();
		} else if (item.getItemId() == ViewIds.menuProgress) {
			chengeProgress();
			invalidateOptionsMenu();
		} else if (item.getItemId() == ViewIds.menuSe) {

			if (mAppId.equals("96")) {
				// num is drawn from 1 to 180, and 39 is bumped to 40, so 39 never plays and 40 is
				// twice as likely. The name is padded to four digits: 7 gives "n5_v_0007", 42
				// gives "n5_v_0042" and 150 gives "n5_v_0150".
				Random rand = new Random();
				int min = 1;
				int max = 180;
				int num = rand.nextInt(max) + min;

				if (num == 39) {
					num = num + 1;
				}

				// Numbers from 10 to 99 get two padding zeros and 100 and above get one.
				if (num < 100) {
					if (num < 10) {
						new JsBridge(mActivity).playSe("n5_v_000" + num);
					} else {
						new JsBridge(mActivity).playSe("n5_v_00" + num);
					}
				} else {
					new JsBridge(mActivity).playSe("n5_v_0" + num);
				}
			} else if (mAppId.equals("103")) {
				// Picks one of five suffixes with equal chance; "15" gives "voice_001_00015_00".
				String voiceArray[] = { "04", "08", "15", "19", "20" };
				Random rand = new Random();

				int r = rand.nextInt(voiceArray.length);
				String voice = voiceArray[r];

				new JsBridge(mActivity).playSe("voice_001_000" + voice + "_00");
			}
		} else {
			confirmDelete();
		}
		return true;
	}
}
