/*
 * Hosts the app's SgpWebView page and connects it to in-app billing, ad callbacks and a heartbeat
 * watchdog. Purchases run from toExecPurchaseCallBack through BillingManager, ReceiptSender and
 * consumption, with a sendLogTask entry at each stage. Each outcome is mapped by
 * callbackReturnStatus and handed back to the page as a script built by PurchaseScripts. A
 * java.util.Timer posts one tick per second to the main-thread Handler, and when the count passes
 * the timeout set by continueWeb or heartBeat, a dialog offers to reload the page or keep waiting.
 * Lifecycle callbacks pause and resume the WebView, its sound and the timer, while exitApp and
 * onDestroy destroy the WebView and dispose the billing helper.
 */
package com.solrodex.sgp.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solrodex.sgp.DeviceUser;
import com.solrodex.sgp.LayoutIds;
import com.solrodex.sgp.StringIds;
import com.solrodex.sgp.ViewIds;
import com.solrodex.sgp.billing.BillingManager;
import com.solrodex.sgp.billing.ProductInfoLoader;
import com.solrodex.sgp.billing.Purchase2;
import com.solrodex.sgp.billing.PurchaseDataBuilder;
import com.solrodex.sgp.billing.ReceiptSender;
import com.solrodex.sgp.billing2.SkuDetailsInfo;
import com.solrodex.sgp.billing2.SkuOrder;
import com.solrodex.sgp.common.SgpResource;
import com.solrodex.sgp.debug.TextViewUtils;
import com.solrodex.sgp.dialog.AlertDialogHelper;
import com.solrodex.sgp.log.Logger;
import com.solrodex.sgp.network.ProductGetTask.ProductGetCallback;
import com.solrodex.sgp.web.JsBridge;
import com.solrodex.sgp.web.PurchaseScripts;
import com.solrodex.sgp.web.SgpWebView;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * mApplication, mPfmanager, mPfSkuRecordHash, mRes, isAdsShow, nowPurchase, isMenuShowheartCounter
 * and the send-log fields are not declared here, so they are inherited from SgpBaseActivity and
 * shared with it.
 */
public class SgpWebviewActivity extends SgpBaseActivity {
	static final String TAG = SgpWebviewActivity.class.getSimpleName();
	
	/**
	 * Passed to launchPurchaseFlow; onActivityResult in this class only logs whatever request code
	 * comes back.
	 */
	private static final int REQUEST_CODE = 2;
	private static final int PER_REQUEST_CODE_WEB = 3;
	
	/**
	 * Reassigned to the view passed into webClean, execPurchaseCallBack and toTopActivity, so
	 * those callers decide which view later scripts and reloads target.
	 */
	SgpWebView mWebView = null;	
	/**
	 * Set from the "URL" intent extra at creation; both reload dialogs reload exactly this URL.
	 */
	private String mUrl = null;
	
	/**
	 * Latest product-list JSON handed to the page; purchases read each product's "price" from it,
	 * and recovery needs it, refetching products when it is null.
	 */
	JSONObject webSendJson = null;
	
	/**
	 * Created in onCreate, or lazily in googleRecovery; exitApp and onDestroy dispose it and set
	 * it to null.
	 */
	BillingManager mPurchaseHelper;
	
	/**
	 * Counted in ticks of HEARTBEAT_PERIOD. reloadTimer starts the count at -1 and the first tick
	 * runs at once, so with 20 the remaining count reads 20, 19, … and drops below zero on the
	 * 22nd tick, about 21 seconds after the restart.
	 */
	public static final int HEARTBEAT_DEFAULT_TIMEOUT = 20;

    /**
     * Static, so it is shared by every instance. toExecPurchaseCallBack sets it before a purchase
     * starts, and on KitKat and later execPurchaseCallBack sends its script only while it is set
     * and flips it off. Only the first result of each purchase reaches the page on that path;
     * below KitKat the flag is not checked.
     */
    private static boolean purchaseCallBackSemaphore = false;
    /**
     * Toggles rather than sets; a purchase arms the flag by setting it, and the delivered result
     * toggles it off.
     */
    private static void togglePurchaseCallBackSemaphore()
    {
    	purchaseCallBackSemaphore = !purchaseCallBackSemaphore;
    }

	/**
	 * Created with no Looper argument while the activity is built on the main thread, so every
	 * heartbeat tick posted here touches views and counters on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Replaced by each reloadTimer call; stopTimers cancels it but keeps the reference.
	 */
	private Timer mytimer = null;
	/**
	 * Ticks since the last reloadTimer. It starts at -1 so the immediate first tick makes it 0;
	 * stopTimers and the expiry branch reset it to 0.
	 */
	private int mHeartBeatCount = 0;

	/**
	 * ハートビートタイマーのタイムアウト
	 */
	private int mHeartBeatTimeout = 0;
	
	/**
	 * ハートビートタイマー１秒間隔
	 */
	public static final long HEARTBEAT_PERIOD = 1000L;// ミリ秒
	private TextView mCurrentHeartBeatView = null;
	private TextView mTimerLengthView = null;
	/**
	 * Ticks since the last reloadTimer. Once it exceeds 3, the tick clears the heartBeat label, so
	 * that label stays up about three seconds.
	 */
	private int debugCount = 0;
	
    /**
     * The flag blocks a second dialog. The retry button of showReloadDialog clears the flag but
     * leaves the dialog reference set, and the next heartbeat tick dismisses it.
     */
    private AlertDialog  mReloadDialog = null;
    private boolean      isShowReloadDialog = false;
    /**
     * Mirrors mHeartBeatTimeout - mHeartBeatCount after each counted tick; the reload dialog opens
     * once it goes negative.
     */
    private int mRemainingHeartBeatCount = HEARTBEAT_DEFAULT_TIMEOUT;// 残りカウント (mHeartBeatTimeout - mHeartBeatCount)
    /**
     * While true, onResume skips the ad-manager notice, the WebView resume and the heartbeat
     * restart.
     */
    private boolean  isExit = false;
    /**
     * Set by toTopActivity so onStop skips WebView.pauseTimers. That call acts on every WebView in
     * the process, so skipping it leaves the next screen's JavaScript timers running; onCreate
     * resets it.
     */
    private boolean toTopFlg = false;
    
  	// begin Webview VM ドメイン表示
  	private TextView mVMHostView = null;
  	/**
  	 * Public so other code can reach them; setLoadText writes the load view, clearDebugView
  	 * empties both, and debugViewSetting recreates them.
  	 */
  	public TextView mWebLoadDebugView = null;
  	public TextView mWebScriptDebugView = null;
  	// end Webview VM ドメイン表示

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Rebuilds the DeviceUser from the DUK_ keys that onSaveInstanceState writes; the key
		// strings in both methods must match. If the constructor throws, exitApp finishes the
		// activity.
		if (null != savedInstanceState) {
			// 保存状態からの復元
			String androidId = savedInstanceState.getString("DUK_ANDROIDID");
			String appId = savedInstanceState.getString("DUK_APPID");
			String termId = savedInstanceState.getString("DUK_TERMID");
			String authCode = savedInstanceState.getString("DUK_AUTHCODE");
			String googleId = savedInstanceState.getString("DUK_GOOGLEID");
			String facebookId = savedInstanceState.getString("DUK_FACEBOOKID");
			int status = savedInstanceState.getInt("DUK_STATUS");
				
			try {
				DeviceUser mDeviceUser = new DeviceUser(androidId, appId, termId, authCode,
						googleId, facebookId, status);
				mApplication.setDeviceUser(mDeviceUser);
			} catch(Exception e){
				Logger.logException(e, TAG, "onCreate saveInstanceState Failure: " + e.getMessage() + " / " + mApplication.getDeviceUser().toString());
				this.exitApp();
			}
			Logger.logErrorWithStack(TAG, "onCreate saveInstanceState Success: " + mApplication.getDeviceUser().toString());
		}
        
        // The layout has to be set before settingWebView and debugViewSetting look up webView and
        // rootLayout by id.
        setContentView(LayoutIds.webviewActivity);
		
		paramSetting();
		
		// インテント取得
		Intent i = this.getIntent();
		// With no "URL" extra, mUrl stays null and that null is what loadPage and both reload
		// dialogs receive.
		if(i != null) {
			mUrl = i.getStringExtra("URL");
			Logger.debug(TAG, "onCreate url = " + mUrl);
		}
		settingWebView(mUrl);

		// Setup success is only logged and failure shows a toast, so onCreate goes on either way.
		if(mPurchaseHelper == null) {
			Logger.debug(TAG, "onCreate mPurchaseHelper null to setUpPurchaseHelper");
			setUpPurchaseHelper();
		}
		
		// DEBUG版で表示が出来る様に
		this.mRes = getResouse();
		if(!mRes.isRelease()) {
			debugViewSetting(getVM().isVm(),getVM().getVmHost());
		}
		this.setActivity(this);
		
		// Clears any earlier toTopActivity request so onStop pauses WebView timers again.
		this.toTopFlg = false;
	}
	
	/**
	 * 未保存購入データのリカバリー
	 *  */
	private void googleRecovery() {
		// Looks for purchases that are still outstanding and passes any to recoveryReceipt.
		// Without a helper it creates one and queries only inside onSetupFinished, because the
		// query needs finished setup; a failed setup is only logged and nothing is recovered. A
		// null or empty purchase list does nothing.
		Logger.debug(TAG, "googleRecovery");
		if(this.mPurchaseHelper == null) {
			this.mPurchaseHelper = new BillingManager(this);
			this.mPurchaseHelper.setup(new BillingManager.SetupListener() {
				
				@Override
				public void onSetupFinished(int status, String msg) {
					Logger.debug(TAG, "onIabSetupFinished status " + status + " meg " + msg);
					mPurchaseHelper.queryPurchases(new BillingManager.PurchasesCallback() {
						
						@Override
						public void getPurchasesData(ArrayList<Purchase2> mPurchaseList) {
							
							if(mPurchaseList != null && mPurchaseList.size() > 0) {
								
								Logger.info(TAG, "Google未保存データ存在  レシート保存後リカバー");
								
								recoveryReceipt(mPurchaseList);
							}
						}
					});
				}

				@Override
				public void onSetupFailed(int status, final String msg) {
					Logger.debug(TAG, "onSetupFailed status = " + status);
				}
			});
		} else {
			mPurchaseHelper.queryPurchases(new BillingManager.PurchasesCallback() {
				
				@Override
				public void getPurchasesData(ArrayList<Purchase2> mPurchaseList) {

					if(mPurchaseList != null && mPurchaseList.size() > 0) {
						
						Logger.info(TAG, "Google未保存データ存在  レシート再送信");
						
						recoveryReceipt(mPurchaseList);
					}
				}
			});
		}
			
	}
	
	/**
	 * リカバリー処理
	 * @param mPurchaseList
	 */
	private void recoveryReceipt(final ArrayList<Purchase2> mPurchaseList) {
		Logger.debug(TAG, "recoveryReceipt");
		
		// When no product JSON is cached, recovery first runs the same chain as
		// getPurchaseListCallBack: fetch products, parse them into mPfSkuRecordHash and query SKU
		// details. It then builds the JSON and calls makeRecovery. A non-200 product status, a
		// SKU-details error or a null createCallBackList result ends recovery after only a log
		// entry.
		if(webSendJson == null) {
			// 送信用JSONが無い場合はプロダクトAPIを再実行する
			
			if(mPfmanager == null) {
				mPfmanager = new ProductInfoLoader(this);
			}

			mPfmanager.requestProducts(new ProductGetCallback() {

				@Override
				public void onPfProductGetFinished(int status, JSONObject json) {
					Logger.debug(TAG, "onPfProductGetFinished status = " + status);
					
					if(status != HttpURLConnection.HTTP_OK) {
						Logger.debug(TAG, "onPfProductGetFinished eroor");
					} else {
							mPfSkuRecordHash = mPfmanager.parseProducts(json);
							
							BillingManager.SkuDetailsListener mSkuDetailsListener = new BillingManager.SkuDetailsListener() {
								
								@Override
								public void onGetSkuDetailsFinished(final String msg, final HashMap<String, SkuDetailsInfo> map) {
									Logger.debug(TAG, "onGetSkuDetailsFinished. msg : " + msg);
									
									//取得したプロダクトが管理情報に存在するかをチェック
									HashMap<String, SkuDetailsInfo> mPurchaceSuccessProductPropertyRecordHash = new HashMap<String, SkuDetailsInfo>();
									
									// Keeps only the SKUs that the product API also lists; for
									// example, if details come back for A and B but the product
									// hash holds only A, the result carries A alone.
									for(String key : map.keySet()){
										if(mPfSkuRecordHash.containsKey(key)){
											mPurchaceSuccessProductPropertyRecordHash.put(key, map.get(key));
										}
									}
									JSONObject mJsondata = createCallBackList(mPurchaceSuccessProductPropertyRecordHash, null);
									if(mJsondata != null){
										// Cached so later purchases can look up prices without
										// refetching.
										webSendJson = mJsondata;
										makeRecovery(mPurchaseHelper, mPurchaseList, webSendJson);
									}
								}
								
								@Override
								public void onGetSkuDetailsError(final int status, final String msg) {
									Logger.debug(TAG, "onGetSkuDetailsError. status : " + status);
								}
							};
							
							queryProductList(mPurchaseHelper, mSkuDetailsListener, json);
					}
				}
				
			});
			
		} else {
			Logger.info(TAG, "Google未保存データ存在");
			makeRecovery(mPurchaseHelper, mPurchaseList, webSendJson);
		}
	}
	
	/**
	 * Setup runs asynchronously; a success is only logged, and a failure shows a short toast with
	 * fixed text.
	 */
	private void setUpPurchaseHelper() {
		Logger.debug(TAG, "setUpPurchaseHelper");
		mPurchaseHelper = new BillingManager(this);
		mPurchaseHelper.setup(new BillingManager.SetupListener() {
			
			@Override
			public void onSetupFinished(int status,String msg) {
				Logger.debug(TAG, "onIabSetupFinished status " + status + " meg " + msg);
			}

			@Override
			public void onSetupFailed(int status,String msg) {
				Logger.debug(TAG, "onSetupFailed status " + status + " meg " + msg);
				Toast.makeText(mActivity, "BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	private void settingWebView(final String url) {
		Logger.debug(TAG, "settingWebView");
		mWebView = (SgpWebView) findViewById(ViewIds.webView);
		// With no webView in the layout, doExit leads through exitApp to finish, and the method
		// returns before touching the view.
		if(mWebView == null){
			doExit();
			return;
		}
		// スクロールバーをサイトビューに重ねるように
		mWebView.setVerticalScrollbarOverlay(true);
		// Attached before loadPage so the view can reach this activity while the first page loads.
		mWebView.attachActivity(this);
		mWebView.setBackgroundColor(Color.TRANSPARENT);
		mWebView.jsBridge.setSound(mWebView.jsBridge.getSound());
		this.mUrl = url;
		mWebView.loadPage(url);
	}
	
	/**
	 * デバックViewセッティング
	 * 
	 * */
	private void debugViewSetting(final boolean isVM , final String url) {
		
		// Adds overlay labels to rootLayout at top margins of 0, 50, 100, 200 and 500 pixels: the
		// heartbeat counter, the heartBeat label, the VM host, the load text and the script text.
		// onCreate calls it only for non-release builds.
		Logger.debug(TAG, "debugViewSetting isVm " + isVM + " url " + url);
		if(mCurrentHeartBeatView == null) {
			mCurrentHeartBeatView = new TextView(this);
			mCurrentHeartBeatView.setTextColor(Color.WHITE);
		}
		mCurrentHeartBeatView.setText("");
		RelativeLayout layout = (RelativeLayout)SgpWebviewActivity.this.findViewById(ViewIds.rootLayout);
		layout.addView(mCurrentHeartBeatView);
		
		if(mTimerLengthView == null) {
			mTimerLengthView = new TextView(this);
			mTimerLengthView.setTextColor(Color.RED);
		}
		
		RelativeLayout.LayoutParams timerLengthParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		timerLengthParams.setMargins(0, 50, 0, 0);
		timerLengthParams.addRule(RelativeLayout.ALIGN_BOTTOM);
		layout.addView(mTimerLengthView,timerLengthParams);
		mTimerLengthView.setText("");
		
		// begin Webview VM ドメイン表示
		if(mVMHostView == null && isVM){
			RelativeLayout.LayoutParams webVM_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			String HostName;
			
			// "hotfixes"を含むURLは"hotfixes"と表示し、
			// それ以外はスキーム以降最初の"."までを表示する
			
			if(url.contains("hotfixes")){
				HostName = "hotfixes";
			}
			else{
				HostName = url.substring(8, url.indexOf("."));
			}

			mVMHostView = new TextView(this);
			mVMHostView.setTextColor(Color.RED);
			webVM_params.setMargins(0, 100, 0, 0);
			layout.addView(mVMHostView,webVM_params);
			mVMHostView.setText(HostName); 
			mVMHostView.setTextSize(14);
			mVMHostView.invalidate();
		}
		
		// Views from an earlier call are passed to TextViewUtils.cleanTextView before new ones
		// take their place.
		if(mWebLoadDebugView != null) {
			TextViewUtils.cleanTextView(mWebLoadDebugView);
			Logger.debug(TAG, "debugViewSetting cleanTextView");
		}
		mWebLoadDebugView = new TextView(this);
		RelativeLayout.LayoutParams web_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		mWebLoadDebugView.setBackgroundColor(Color.WHITE);
		mWebLoadDebugView.setTextColor(Color.RED);
		web_params.setMargins(0, 200, 0, 0);
		layout.addView(mWebLoadDebugView,web_params);
		mWebLoadDebugView.setTextSize(10);
		mWebLoadDebugView.invalidate();
		
		if(mWebScriptDebugView != null) {
			TextViewUtils.cleanTextView(mWebScriptDebugView);
			Logger.debug(TAG, "mWebScriptDebugView cleanTextView");
		}
		mWebScriptDebugView = new TextView(this);
		RelativeLayout.LayoutParams script_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		script_params.setMargins(0, 500, 0, 0);
		layout.addView(mWebScriptDebugView,script_params);
		mWebScriptDebugView.setBackgroundColor(Color.WHITE);
		mWebScriptDebugView.setTextColor(Color.BLUE);
		mWebScriptDebugView.setTextSize(10);
		mWebScriptDebugView.invalidate();
		// end Webview VM ドメイン表示
		
	}
	
	/**
	 * WebView添付画面クリア処理
	 * @param view
	 */
	private void webClean(final SgpWebView view) {
		
			// Stores the given view in mWebView first, so the field follows whatever view the
			// caller passes. The clients are cleared and the context menu is unregistered before
			// the view leaves its parent. destroy sits in finally so it runs even when the removal
			// throws.
			mWebView = view;
			Logger.debug(TAG, "webClean");
			if(mWebView != null){
				mWebView.setWebChromeClient(null);
				mWebView.setWebViewClient(null);
				unregisterForContextMenu(mWebView);
				
				try{
					// DISPOSE前にレイアウトから消去
					ViewGroup webParent = (ViewGroup) mWebView.getParent();
					if(webParent != null) {
						webParent.removeView(mWebView);	
					}
				}
				catch(Exception e){
					Logger.error(TAG, "clear webView fail");
					e.printStackTrace();
				}
				finally {
					mWebView.destroy();
					Logger.debug(TAG, "webClean finally");
				}
				
				Logger.debug(TAG, "webClean finish");
				
			} else {
				Logger.debug(TAG, "webClean null");
			}
			
			// Destroying the page also stops the heartbeat, and the remaining count goes back to
			// the default so debug output starts fresh.
			stopTimers();
			mRemainingHeartBeatCount = HEARTBEAT_DEFAULT_TIMEOUT; // 初期化
	}
	
	/**
	 * 終了前関数
	 */
	@Override
	protected void doExit() {
		// Every exit path through doExit runs the full exitApp teardown.
		exitApp();
	}
	
	/**
	 * 終了処理
	 */
	@Override
	protected void exitApp() {
		
		// The base-class teardown runs first. Then sound is released while the JsBridge is still
		// reachable, the WebView is destroyed, billing is disposed and the activity finishes.
		super.exitApp();
		
		Logger.debug(TAG, "exitApp");

		if(mWebView != null){
			JsBridge jsBridge = mWebView.jsBridge;
			if(jsBridge != null) {
				jsBridge.releaseSound();
			}
		}
		
		// WebView解放
		webClean(mWebView);

		// The field is nulled after dispose, so a later onDestroy does not dispose the helper a
		// second time.
		if (mPurchaseHelper != null) {
			Logger.debug(TAG, "onDestroy mPurchaseHelper.dispose");
			mPurchaseHelper.dispose();
			mPurchaseHelper = null;
		}
		
		finish();
	}
	
	@Override
	public void onStart(){
		super.onStart();
		Logger.debug(TAG, "onStart");
		// While an ad is showing, only the WebView is resumed and sound stays paused until endAds.
		// The reflective call means a missing onResume method only prints a stack trace.
		if(isAdsShow) {
		
			if (mWebView != null) {
				try {
					mWebView.getClass().getMethod("onResume").invoke(mWebView);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			Logger.warning(TAG, "onStart isAdsShow");
		} else {
			resumeSound();
		}
	}
	
	@Override
	public void onStop(){
		super.onStop();
		Logger.debug(TAG, "onStop");
		// Skipped after toTopActivity so the process-wide WebView timers keep running for the next
		// screen.
		if(mWebView != null && !toTopFlg) {
			mWebView.pauseTimers();
		}
		stopTimers();
	}
	
	@Override
	public void onDestroy() {
		// Repeats exitApp's teardown except finish, since the activity is already going away.
		Logger.debug(TAG, "onDestroy");
		if(mWebView != null){
			JsBridge jsBridge = mWebView.jsBridge;
			if(jsBridge != null) {
				jsBridge.releaseSound();
			}
		}
		webClean(mWebView);
		if (mPurchaseHelper != null) {
			Logger.debug(TAG, "onDestroy mPurchaseHelper.dispose()");
			mPurchaseHelper.dispose();
			mPurchaseHelper = null;
		}
		stopTimers();
		super.onDestroy();
	}
	
	/**
	 * 一時停止処理
	 */
	@Override
	public void onPause() {
		Logger.debug(TAG, "onPause");
		
		if(mWebView != null){
			try {
				// Called through reflection like onResume, so a failure only prints a stack trace;
				// pause then stops sound and the heartbeat.
				mWebView.getClass().getMethod("onPause").invoke(mWebView);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		pauseSound();
		
		stopTimers();
		super.onPause();
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onResume(){
		super.onResume();
		
		Logger.debug(TAG, "onResume isExit = " + isExit);
		
		// Also restarts the heartbeat with the default timeout, except while an ad is showing;
		// then the timer stays stopped until continueWeb, heartBeat or the keep-waiting button
		// restarts it.
		if(!isExit) {
			if (mApplication.getAdManager() != null) {
			    mApplication.getAdManager().onContextReady(this);
			}
			
			if(mWebView != null){
				try {
					mWebView.getClass().getMethod("onResume").invoke(mWebView);
					Logger.info(TAG, "to WebView onResume");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			Logger.debug(TAG, "onResume isAdsShow = " + isAdsShow);
			
			if(!isAdsShow) {
				Logger.debug(TAG, "onResume to continueWeb");
				continueWeb();
			}
		}
	}
	
	@Override
	public boolean dispatchKeyEvent(final KeyEvent e) {
		// Every path ends in super.dispatchKeyEvent; ENABLE_WEB_BACK and canGoBack only decide
		// which of the two calls is reached and what gets logged.
		if (e.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (e.getAction() == KeyEvent.ACTION_UP) {
				
				SgpResource res = new SgpResource(this);
				if (res.getBooleValue("ENABLE_WEB_BACK")) {
					
					Logger.debug(TAG, "EnableWebBack() true");
					if (mWebView != null) {
						if (mWebView.canGoBack()) {
							return super.dispatchKeyEvent(e);
						}
					}
				}
			}
		}
		Logger.debug(TAG, "super.dispatchKeyEvent(e)");
		return super.dispatchKeyEvent(e);
	}

	/**
	 * ポーズの解除
	 */
	public void continueWeb() {
		Logger.debug(TAG, "continueWeb");

		// Restarts the watchdog with the default of 20 ticks, dropping any custom timeout set
		// through heartBeat.
		reloadTimer(HEARTBEAT_DEFAULT_TIMEOUT);
	}
	
	/**
	 * タイマー再起動
	 * 
	 * @param timeout
	 */
	private void reloadTimer(final int timeout) {
		// -1 makes the immediate first tick read 0 elapsed. Cancelling the old timer first ensures
		// only one timer feeds ticks.
		mHeartBeatCount = -1;
		debugCount = 0;
		mHeartBeatTimeout = timeout;
		if (mytimer != null) {
			mytimer.cancel();
			mytimer = null;
		}
		mytimer = new Timer();

		mytimer.schedule(new HeartBeatTimerTask(), 0L, HEARTBEAT_PERIOD);
	}
	
	/**
	 * タイマー停止
	 */
	private void stopTimers() {
		Logger.debug(TAG, "stopTimers");
		// Cancels without nulling; reloadTimer later replaces the cancelled timer. The remaining
		// count is left as is, and webClean resets it.
		if(mytimer != null){
			mytimer.cancel();
			Logger.info(TAG, "mytimer.cancel");
		}
		mHeartBeatCount = 0;
	}

	/**
	 * タイマークラス
	 * 
	 * 
	 */
	private class HeartBeatTimerTask extends TimerTask {
		/**
		 * Runs on the Timer's background thread and only starts a thread that posts to the
		 * main-thread handler, so all counter and view changes happen on the main thread.
		 */
		@Override
		public void run() {
			new HeartBeatTickThread().start();
		}
	}

	/**
	 * タスククラス
	 * 
	 * 
	 */
	private class HeartBeatTickThread extends Thread {
		@SuppressLint("SetTextI18n")
		@Override
		public void run() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Both counters advance on every tick, including the one that only dismisses a
					// leftover dialog, so that tick still uses up one second of the timeout.
					mHeartBeatCount++;
					debugCount++;
					
					// A tick that finds a reload dialog left over from a retry dismisses it and
					// skips counting for that tick; a dialog still on offer stays.
					if(mReloadDialog != null && !isShowReloadDialog) {
						Logger.info(TAG, "MyThread closeReloadDialog");
						closeReloadDialog();
					} else {
					
						// For example, with a timeout of 20, the tick that brings the count to 5
						// leaves 15.
						mRemainingHeartBeatCount = mHeartBeatTimeout - mHeartBeatCount;

						// The counter text appears only when the inherited menu switch is on;
						// otherwise both labels are blanked on every tick.
						if (isMenuShowheartCounter) {
							if(mCurrentHeartBeatView != null ){
								mCurrentHeartBeatView.setText("CurrentHeartBeatCount = "+ mRemainingHeartBeatCount + " TimerLength = " + mHeartBeatTimeout);
								mCurrentHeartBeatView.invalidate();
							}
							
							Logger.info(TAG, "reloadTimer mHeartBeatCount = " +	 mHeartBeatCount);
							
							if(debugCount > 3) {
								if(mTimerLengthView != null) {
									mTimerLengthView.setText("");
									mTimerLengthView.invalidate();
								}
							}
						} else {
							if(mCurrentHeartBeatView != null ){
								mCurrentHeartBeatView.setText("");
								mCurrentHeartBeatView.invalidate();
							}
							if(mTimerLengthView != null){
								mTimerLengthView.setText("");
								mTimerLengthView.invalidate();
							}
						}
						
						// On expiry the dialog is offered only when a WebView exists. In either
						// case the timer is cancelled and the counters reset, so no more ticks
						// arrive until a dialog button or heartBeat restarts it.
						if (mRemainingHeartBeatCount < 0) {
							Logger.info(TAG, "MyThread CurrentHeartBeatCount = " + mRemainingHeartBeatCount);
							
							if(mWebView != null) {
								Logger.debug(TAG, "null != mWebView showSelectReloadDialog");
								showSelectReloadDialog();
							} else {
								Logger.debug(TAG, "null == mWebView not showSelectReloadDialog");
							}
							mytimer.cancel();
							debugCount = 0;
							mHeartBeatCount = 0;
						}
					}
				}
			});
		}
	}

	/**
	 * 購入結果処理
	 * @param webView
	 * @param	productCode productCode
	 * @param	status status
	 * @param	param param
	 */
	@SuppressLint({ "SetJavaScriptEnabled" , "NewApi"})
	final void execPurchaseCallBack(final SgpWebView webView ,  final String productCode , final int status , final String param) {
		
		// Sends one purchase result to the page: maps the status, rebinds mWebView to the given
		// view, builds the script and resumes sound. Sound resumes whenever the view is non-null,
		// even when the KitKat-and-later path skips the script because the semaphore is already
		// off.
		Logger.debug(TAG, "execPurchaseCallBack productId = " + productCode +" status = "+ status + " param = " + param);

		// callbackReturnStatus also clears nowPurchase, so every delivered result ends the
		// purchase state.
		final int returnStatus = callbackReturnStatus(status);
		
		this.mWebView = webView;
		if(webView != null) {
			final String sendScript = PurchaseScripts
					.purchaseCallbackScript(productCode, returnStatus, param);
			Logger.info(TAG, "sendScript = " + sendScript);
			
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				// Before KitKat, a javascript: URL is the only way to run the script, and it is
				// sent every time.
				webView.loadUrl("javascript:" + sendScript);
				
			} else {
				if(purchaseCallBackSemaphore) {
					togglePurchaseCallBackSemaphore();
	                // Posted to the view so evaluateJavascript runs on the WebView's own thread,
	                // whichever thread the billing callback arrived on.
	                webView.post(new Runnable() {
	                            @Override
	                            public void run() {
	                                webView.evaluateJavascript(sendScript, null);
	                            }
	                        });
	                
	               
				}
				
			}
			
			// 購入終了 効果音再生
			resumeSound();
		}
	}
	
	/*
	 * JSONでPF_LISTをJSに渡す
	 */
	@SuppressLint({ "SetJavaScriptEnabled" , "NewApi"})
	private void execGetPurcheseListCb(final SgpWebView webView,final JSONObject productListJson) {
		
		Logger.debug(TAG, "execGetPurcheseListCb start");
		
		// Cached before the null check, so a failed product fetch stores null. Later purchases
		// then price at "0", and recoveryReceipt refetches products.
		webSendJson = productListJson;
		
		if(webView == null) {
			// Without a view to receive the list, the user gets the retry or cancel dialog
			// instead.
			showReloadDialog();
			Logger.error(TAG, "execGetPurcheseListCb webView is null showReloadDialog");
		} else {
			
			final String script = PurchaseScripts.purchaseListCallbackScript(productListJson);
			Logger.info(TAG, "execGetPurcheseListCb script = " + script);

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				Logger.debug(TAG, "19以下");
				webView.loadUrl("javascript:" + script);
			} else {
				webView.post(new Runnable() {
					@Override
					public void run() {
						webView.evaluateJavascript(script, null);
					}
				});
			}
		}
	}
	
	public int callbackReturnStatus(final int status) {
		
		Logger.info(TAG, "callbackReturnStatus  status = " + status);
		
		// Each listed status maps to a fixed page code and any other maps to 900; for example 201
		// gives 100, 437 gives 904 and 404 gives 900. The call also clears nowPurchase, even when
		// it is made only to build a log argument.
		int responceStatus = 200;
		
		switch (status) {
			case -1005:
				responceStatus = 200;
				break;
			case 430:
			case 446:
				responceStatus = 902;
				break;
			case 437:
				responceStatus = 904;
				break;
			case 500:
			case 999:
				responceStatus = 903;
				break;
			case 200:
			case 201:
				responceStatus = 100;
				break;
			case 447:
				responceStatus = 905;
				break;
			default:
				responceStatus = 900;
				break;
		}
		
		Logger.debug(TAG, "callbackReturnStatus status " + status + " responceStatus = " + responceStatus);
		
		nowPurchase = false;
		return responceStatus;
	}
	
	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		// Writes the seven DeviceUser fields under the DUK_ keys that onCreate reads back after a
		// restart.
		Logger.debug(TAG, "onSaveInstanceState : " + mApplication.getDeviceUser().toString());
		outState.putString("DUK_ANDROIDID", mApplication.getDeviceUser()
				.getAndroidId());
		outState.putString("DUK_APPID", mApplication.getDeviceUser()
				.getAppId());
		outState.putString("DUK_TERMID", mApplication.getDeviceUser()
				.getTermId());
		outState.putString("DUK_AUTHCODE", mApplication.getDeviceUser()
				.getAuthCode());
		outState.putString("DUK_GOOGLEID", mApplication.getDeviceUser()
				.getGoogleId());
		outState.putString("DUK_FACEBOOKID", mApplication.getDeviceUser()
				.getFacebookId());
		outState.putInt("DUK_STATUS", mApplication.getDeviceUser().getStatus());
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		// The gesture detector is inherited; an event it handles is consumed here and never
		// reaches the default handling.
		if ( mGestureDetector != null) {
			if ( mGestureDetector.onTouchEvent(event)) {
				Logger.debug(TAG, "onTouchEvent");
				return true;
			}
		}
    	return super.onTouchEvent(event);
    }
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		// Only logs; nothing is passed on from here.
		Logger.debug(TAG, "onActivityResult requestCode = " + requestCode
				+ " resultCode = " + resultCode);
	}
	 
	/**
	 * 購入実行
	 */
	public void toExecPurchaseCallBack(final String productCode) {
		
		// Armed before any outcome, including the early exits, so on KitKat and later the first
		// result this call produces reaches the page.
		purchaseCallBackSemaphore = true;
		
        // A null product code starts no purchase and is reported as -1005, which
        // callbackReturnStatus turns into 200.
        if (productCode == null) {
            execPurchaseCallBack(mWebView, null, -1005, null);
            return;
        }
        
        // Fills in mSendName, mAuthCode and mTermId where still unset, before they are used in logs and the receipt.
        paramSetting();
        
        // Without a billing helper the page gets 900 at once and no purchase log is written.
        if (mPurchaseHelper != null ) {
			pauseSound();	// 購入音制御
			nowPurchase = true;
			Logger.debug(TAG, "mPurchaseHelper.inAppPurchase");
			// Read once so every log entry and the receipt for this purchase carry the same
			// override value.
			final String timeOverride = getTimeOverride();
	    	
			// The first log of the flow. Later stages log 201 or 514, then 301, then 401 or 411,
			// and finally 501, 515 or 516; purchase failures log 513, 502, 511 or 512 instead.
			sendLogTask(mSendName, mAuthCode, productCode, timeOverride, "101", null, null, null,null);
			mPurchaseHelper.launchPurchaseFlow(
					new BillingManager.PurchaseListener() {

						@Override
						public void onPurchaseFinished(int status, final String msg, final Purchase2 purchase) {
							Logger.debug(TAG, "onPurchaseFinished status = " + status + " msg = " + msg);
							
							if(purchase != null) {
								Logger.debug(TAG, "null != purchase");
								
								// Falls back to "0" when no product JSON is cached or the product
								// key or its price is missing, since getJSONObject and getString
								// throw JSONException.
								String price = "0";
								if(webSendJson != null) {
									try {
										price = webSendJson.getJSONObject(productCode).getString("price");
									} catch (JSONException e) {
										e.printStackTrace();
									}	
								}
								
								final String senderData = PurchaseDataBuilder.buildPurchaseData(purchase, price);

								// If the purchase data cannot be built, the page gets 900 and the
								// receipt is never sent.
								if (senderData == null) {
									Logger.error(TAG, "null == senderData");
									execPurchaseCallBack(mWebView, productCode, 900, null);
									
									sendLogTask(mSendName, mAuthCode,productCode, timeOverride,
											"514", purchase.getOrderId(), null, null, "900");
								} else {
									sendLogTask(mSendName, mAuthCode, productCode, timeOverride,
											"201", purchase.getOrderId(), null, null,null);
									
									// Built per purchase with the auth code, term id, time
									// override and order id; sendReceipt also gets
									// createPurchaseAPI() and the built data.
									ReceiptSender receiptSender = new ReceiptSender(mActivity, mAuthCode, mTermId, timeOverride, purchase.getOrderId());
									
									receiptSender.sendReceipt(new ReceiptSender.ReceiptListener() {
											
										@Override
										public void onReceiptAPIFinished(int httpstatus, boolean isSucess,final String message) {
													
													Logger.debug(TAG, "onReceiptSendFinished status "
																 + httpstatus + " toConsume = " + isSucess + " param = " + message);
													sendLogTask(mSendName, mAuthCode, 
																productCode, timeOverride, 
																"301", purchase.getOrderId(), String.valueOf(httpstatus)	, 
																		null, null);
													
													// Only an accepted receipt leads to consumption. A
													// rejected one reports the raw HTTP status with no
													// message and leaves the purchase unconsumed, so a
													// later queryPurchases can still find it.
													if (isSucess) {
														if (httpstatus == HttpURLConnection.HTTP_CREATED){
														sendLogTask(mSendName, mAuthCode, 
																 productCode, timeOverride, 
																 "401", purchase.getOrderId(), String.valueOf(httpstatus), 
																 		null, null);
														} else {
														sendLogTask(mSendName, mAuthCode, 
																 productCode, timeOverride, 
																 "411", purchase.getOrderId(), String.valueOf(httpstatus), 
																 		null, null);
														}
														
														// The page hears about the result only after
														// consumption finishes, whether it succeeds or
														// fails.
														mPurchaseHelper.consumeItem(purchase, new BillingManager.ConsumeListener() {
															
															@Override
															public void onItemConsumeListenerSucceeded() {
																
																// Only a 201 receipt is reported to the ad manager.
																// Its SKU and price come from mPfSkuRecordHash, and
																// a new SkuOrder with price 0 stands in when the SKU
																// is missing.
																if(httpstatus == HttpURLConnection.HTTP_CREATED) {
																	SkuOrder skuRecode = null;
																	if ( mPfSkuRecordHash != null && mPfSkuRecordHash.size() > 0 )
																		skuRecode = mPfSkuRecordHash.get(purchase.getSku());
																	if ( skuRecode == null ) {
																		skuRecode = new SkuOrder();
																		skuRecode.sku = purchase.getSku();
																		skuRecode.price = 0;
																	}
																	if (mApplication.getAdManager() != null) {
																		Logger.debug(TAG, "購入結果をAdManagerに通知"
																				+ " skuRecode.sku = " + skuRecode.sku
																				+ " skuRecode.price " + skuRecode.price);
																		mApplication.getAdManager().onPurchaseFinished(
																				mActivity,
																				mApplication.getAuthCode(),
																				skuRecode.sku,
																				skuRecode.price);
																	}
																}
																
																// The page receives purchase.getSku() here, while
																// the other result paths send the requested
																// productCode.
																execPurchaseCallBack(mWebView, purchase.getSku(), httpstatus, message);
																
																if(httpstatus == HttpURLConnection.HTTP_CREATED) {
																sendLogTask(mSendName, mAuthCode, 
																		productCode, timeOverride, 
																		"501", purchase.getOrderId(), String.valueOf(httpstatus), 
																				null, String.valueOf(callbackReturnStatus(httpstatus)));
																} else {
																sendLogTask(mSendName, mAuthCode, 
																		productCode, timeOverride, 
																		"516", purchase.getOrderId(), String.valueOf(httpstatus), 
																				null, String.valueOf(callbackReturnStatus(httpstatus)));
																}
															}
																
															@Override
															public void onItemConsumeListenerFailure() {
																// A failed consumption still reports the receipt
																// status and message, but writes no log entry.
																execPurchaseCallBack(mWebView, purchase.getSku(), httpstatus, message);										
															}
														});
											
													} else {
														Logger.info(TAG, "productId = "+ productCode +" status = " + httpstatus);
														
														execPurchaseCallBack(mWebView, productCode, httpstatus,null);
														
														sendLogTask(mSendName, mAuthCode, 
																productCode, timeOverride, 
																"515", purchase.getOrderId(), String.valueOf(httpstatus), 
																	null, String.valueOf(callbackReturnStatus(httpstatus)));
													}
												}
											}, createPurchaseAPI(), senderData);
								}
							} else {
								Logger.debug(TAG, "purchase is null");
								execPurchaseCallBack(mWebView, productCode, 900, null);
								sendLogTask(mSendName, mAuthCode, 
											productCode, timeOverride, "513", 
												null, String.valueOf(status), null, 
													String.valueOf(callbackReturnStatus(status)));
							}
						}
							
						@Override
						public void onPurchaseErrow(int status, String msg) {
							
							Logger.debug(TAG, "onPurchaseErrow status = " + status + " msg = " + msg);
							
							// -1005 passes straight through as 200 for the page; status 7 takes
							// the query-and-recover branch; anything else becomes 900.
							if(status == -1005) {
								execPurchaseCallBack(mWebView, productCode, status, null);
								
								sendLogTask(mSendName, mAuthCode, productCode, timeOverride, "502",
											null, null, null, String.valueOf(callbackReturnStatus(status)));
							} else if(status == 7) {
								Logger.info(TAG,"アイテム所持");
								// Recovers outstanding purchases only when product JSON is cached,
								// since this path does not refetch products the way
								// recoveryReceipt does. The page gets -1005, which maps to 200,
								// whether or not recovery runs.
								mPurchaseHelper.queryPurchases(new BillingManager.PurchasesCallback() {
									
									@Override
									public void getPurchasesData(ArrayList<Purchase2> mPurchaseList) {
										if(mPurchaseList != null && mPurchaseList.size() > 0 && webSendJson != null) {
											makeRecovery(mPurchaseHelper, mPurchaseList, webSendJson);
											Logger.info(TAG, "makeRecovery");
										}
										execPurchaseCallBack(mWebView, productCode, -1005, null);
										sendLogTask(mSendName, mAuthCode, productCode, timeOverride, "511",
												null, null, null, String.valueOf(callbackReturnStatus(status)));
									}
								});
								
							} else {
								execPurchaseCallBack(mWebView, productCode, 900, null);
								sendLogTask(mSendName, mAuthCode, productCode, timeOverride, "512", 
											null, null, null, String.valueOf(callbackReturnStatus(status)));
							}
						}	
					},
					REQUEST_CODE, productCode);
        } else {
        	execPurchaseCallBack(mWebView, productCode, 900, null);
        }
    }
	
	private String getTimeOverride() {
		String timeOverride = "";
		
		// Only non-release builds read the override. It splits the full URL on "&" and takes the
		// value of the first segment starting with "now_time_override="; for example,
		// "x?a=1&now_time_override=abc" gives "abc". If the parameter directly follows "?", its
		// segment does not start with that prefix, so "" is returned.
		if(!mRes.isRelease()){
			String url = mWebView.getUrl();
			if(!TextUtils.isEmpty(url) && url.contains("now_time_override")){
				String[] split = url.split("&");
				for(int i=0; i<split.length; i++){
					if(split[i].startsWith("now_time_override=")){
						timeOverride = split[i].substring("now_time_override=".length());
						break;
					}
				}
			}
		}
		
		return timeOverride;
	}
	
	/**
	 * ファンベーストCallback実行
	 * @param	placementId placementId
	 * @param	isShow isShow
	 */
	public void sendWebAudienceCB(final String placementId , final boolean isShow) {
		Logger.info(TAG, "sendWebAudienceCB placementID:isShow = " + placementId
				+ ":" + isShow);
		// Does nothing without a WebView. Unlike execPurchaseCallBack, it calls evaluateJavascript
		// directly instead of posting, so the caller must already be on the WebView's thread.
		if (mWebView == null) {
			return;
		}
		String script = PurchaseScripts.fanCallbackScript(placementId,
				isShow);
		Logger.error(TAG, "FB webAudienceCallBack placementID:isShow = " + placementId + ":" + isShow);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			mWebView.loadUrl("javascript:" + script);
			Logger.info(TAG, "loadUrl ★ script = " + script);
		} else {
			mWebView.evaluateJavascript(script, null);
			Logger.info(TAG, "evaluateJavascript ★ script = " + script);
		}
	}
	
	/**
	 * WebView効果音ポーズ
	 */
	public void pauseSound() {
		// Both sound methods do nothing until a WebView with a JsBridge exists.
		if(mWebView != null && mWebView.jsBridge != null){
			Logger.debug(TAG, "pauseSound");
			mWebView.jsBridge.pauseSound();
		}
	}
	
	/**
	 * WebView効果音復帰
	 */
	public void resumeSound() {
		if(mWebView != null && mWebView.jsBridge != null){
			Logger.warning(TAG, "resumeSound");
			mWebView.jsBridge.resumeSound();
		}
	}
	
	/**
	 * オファーウォール表示
	 */
	public void showOfferWall(String spot) {
		Logger.debug(TAG, "showOfferWall = " + spot);
		// Setting isAdsShow makes onStart and onResume skip sound resume and the heartbeat restart
		// until endAds clears it.
		pauseSound();
		isAdsShow = true;
		mApplication.getAdManager().checkAgeAndShowOfferWall(spot);
	}
	
	/**
	 * 広告表示
	 */
	public void startAds() {
		pauseSound();
		isAdsShow = true;
	}
	
	/**
	 * 広告表示終了
	 */
	public void endAds() {
		// Clears the ad state and resumes sound, but does not restart the heartbeat.
		isAdsShow = false;
		resumeSound();
	}
	/**
	 * TapjoyCallBack実行
	 * @param	param param
	 */
	@SuppressLint({ "SetJavaScriptEnabled" , "NewApi"})
	public void execTapjoyCb(final String param) {
		final String sendScript = PurchaseScripts
				.tapjoyCallbackScript(param);
		Logger.debug(TAG, "execTapjoyCb param = " + param + " script = " + sendScript);
		// The unbraced if covers only the following if/else, so resumeSound below runs even when
		// mWebView is null, where it does nothing.
		if( mWebView != null )
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				Logger.debug(TAG, "19以下");
				mWebView.loadUrl("javascript:" + sendScript);
			} else {
				mWebView.evaluateJavascript(sendScript, null);
			}
		// 購入終了 効果音再生
		resumeSound();
	}
	
	public void recoveryBilling() {
		Logger.debug(TAG, "recoveryBilling");
		// Public entry to googleRecovery, which creates and sets up the billing helper first if
		// needed.
		googleRecovery();	
	}

	/**
	 * パーチェースリスト取得
	 * @param webView
	 */
	public void getPurchaseListCallBack(final SgpWebView webView) {
		Logger.info(TAG, "getPurchaseListCallBack start");
		// Without a billing helper the page gets a null list, which also clears the cached
		// webSendJson.
		if (mPurchaseHelper == null) {
			Logger.debug(TAG, "getPurchaseListCallBack null is mPurchaseHelper");
			execGetPurcheseListCb(webView, null);
			return;
		}
		
		if (mPfmanager == null) {
			mPfmanager = new ProductInfoLoader(this);
		}
		
		// Fetches products, parses them into mPfSkuRecordHash, queries the store's SKU details and
		// sends the page only the SKUs both sides know. A non-200 fetch sends null, while a
		// SKU-details error sends nothing at all.
		mPfmanager.requestProducts(new ProductGetCallback() {

			@Override
			public void onPfProductGetFinished(int status, JSONObject json) {
				if (status != HttpURLConnection.HTTP_OK) {
					Logger.debug(TAG, "onPfProductGetFinished eroor");
					execGetPurcheseListCb(webView, null);
					Logger.debug(TAG, "to execGetPurcheseListCb");
				} else {
					mPfSkuRecordHash = mPfmanager.parseProducts(json);

					BillingManager.SkuDetailsListener mSkuDetailsListener = new BillingManager.SkuDetailsListener() {

						@Override
						public void onGetSkuDetailsFinished(final String msg,
								final HashMap<String, SkuDetailsInfo> map) {

							// 取得したプロダクトが管理情報に存在するかをチェック
							HashMap<String, SkuDetailsInfo> mPurchaceSuccessProductPropertyRecordHash = new HashMap<String, SkuDetailsInfo>();

							for (String key : map.keySet()) {
								if (mPfSkuRecordHash.containsKey(key)) {
									mPurchaceSuccessProductPropertyRecordHash.put(key, map.get(key));
								}
							}

							JSONObject mJsondata = createCallBackList(mPurchaceSuccessProductPropertyRecordHash, null);
							Logger.info(TAG, "to execGetPurcheseListCb");
							// Also caches the list in webSendJson for later price lookups and
							// recovery.
							execGetPurcheseListCb(webView, mJsondata);
						}

						@Override
						public void onGetSkuDetailsError(final int status,
								final String msg) {
							Logger.debug(TAG, "onGetSkuDetailsError. status : " + status);
						}
					};

					queryProductList(mPurchaseHelper, mSkuDetailsListener, json);
				}
			}

		});
	}
	

	public void heartBeat(final int count){
		// The label only shows while the counter menu switch is on, and the fourth tick after the
		// restart clears it again.
		if(mTimerLengthView != null &&  isMenuShowheartCounter) {
			mTimerLengthView.setText("heartBeat = " + count);
			mTimerLengthView.setTextSize(14);
			mTimerLengthView.setTypeface(Typeface.MONOSPACE,Typeface.BOLD);
			mTimerLengthView.invalidate();
		}
		// The count becomes the new timeout; for example, heartBeat(30) opens the dialog on the
		// 32nd tick, and heartBeat(0) opens it on the second tick, about a second in.
		reloadTimer(count);
	}
	
	public void toTopActivity(final SgpWebView view) {
		Logger.debug(TAG, "toTopActivity");
		// Set before webClean so the onStop that follows this activity's finish leaves WebView
		// timers running.
		this.toTopFlg = true;
		if(view != null){
			mWebView = view;
			webClean(view);
			Logger.debug(TAG, "view.webClean");
		}
		// The helper is disposed here but the field is not set to null.
		if(mPurchaseHelper != null){
			mPurchaseHelper.dispose();
			Logger.debug(TAG, "mPurchaseHelper dispose");
		}
		
		// インテント作成
		Intent i = new Intent(getApplication(), SgpTopActivity.class);
		i.putExtra("TO_TOP", true);
        // CLEAR_TOP with NEW_TASK brings SgpTopActivity forward and drops activities above it; the
        // TO_TOP extra travels with the intent.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        // 画面遷移
        startActivity(i);
        finish();
	}
	
	/**
	 * 再接続ダイアログ
	 */
	public void showReloadDialog() {
		
		    Logger.debug(TAG, "showReloadDialog mUrl = " + mUrl);
		    
		    // Returns early while either reload dialog is up, so at most one is shown.
		    if(isShowReloadDialog){
		    	Logger.debug(TAG, "isShowReloadDialog true return");
		    	return ;
		    }
		    
		    isShowReloadDialog = true;
	        final String[] buttonLabels = new String[2];
	        buttonLabels[0] = getResources().getString(StringIds.retry);
	        buttonLabels[1] = getResources().getString(android.R.string.cancel);
	       
	        mReloadDialog = AlertDialogHelper.createDialogWithButtons(this,new AlertDialogHelper.ButtonClickListener() {
	             @Override
	             public void onClick(int which) {
	            	 // Retry clears the flag but keeps mReloadDialog, and the next heartbeat tick
	            	 // sees that pair and dismisses the dialog. Cancel closes the dialog and exits
	            	 // the app.
	            	 if(which == AlertDialog.BUTTON_POSITIVE){
	            		 isShowReloadDialog = false;
	            		 mWebView.loadPage(mUrl);
	            	 } else {
	            		 closeReloadDialog();
	            		 doExit();
	            	 }
	             }
	        }, getString(StringIds.connectionError), null, buttonLabels);
	        
	}
	
	private void closeReloadDialog() {
		
		Logger.info(TAG, "closeReloadDialog");
		
		if(mReloadDialog != null){
	        // Errors from dismiss are ignored, so the reference and the flag are still cleared.
	        try {
				mReloadDialog.dismiss();
			} catch (Exception e) {
			}
	        mReloadDialog = null;
		}
		
		isShowReloadDialog = false;
	}
	
	
	private void showSelectReloadDialog() {
		
	    Logger.debug(TAG, "showSelectReloadDialog");
	    
	    if(isShowReloadDialog){
	    	Logger.debug(TAG, "showSelectReloadDialog true return");
	    	return ;
	    }
	    
	    isShowReloadDialog = true;
        final String[] buttonLabels = new String[2];
        buttonLabels[0] = getString(StringIds.reload);
        buttonLabels[1] = getString(StringIds.continueWaiting);
       
        mReloadDialog = AlertDialogHelper.createDialogWithButtons(this,new AlertDialogHelper.ButtonClickListener() {
             @Override
             public void onClick(int which) {
            	 // Reload closes the dialog and reloads mUrl without restarting the timer. Keep
            	 // waiting restarts the timer with the default timeout, then closes the dialog.
            	 if(which == AlertDialog.BUTTON_POSITIVE){
            		 closeReloadDialog();
            		 mWebView.loadPage(mUrl);
            	 } else {
            		 reloadTimer(HEARTBEAT_DEFAULT_TIMEOUT);
            		 closeReloadDialog();
            	 }
             }
        }, getString(StringIds.heartbeatTimeout), null, buttonLabels);
	        
	}
	
	/**
	 * 各種情報を表示に出力
	 * 
	 * @param msg
	 */
	public void setLoadText(String msg){
		Logger.debug(TAG, "setText " + msg);
		// A null or empty message leaves the previous text in place.
		if(mWebLoadDebugView != null && !TextUtils.isEmpty(msg)){
			mWebLoadDebugView.setText(msg);
			mWebLoadDebugView.invalidate();
		}
	}
	
	public void clearDebugView(){
		
		Logger.info(TAG, "clearDebugView " + SgpResource.isProgressShow);
		
		// Both views are null in release builds, where debugViewSetting is never called, so this
		// does nothing there.
		if(mWebLoadDebugView != null){
			mWebLoadDebugView.setText("");
			mWebLoadDebugView.invalidate();
		}
		
		if(mWebScriptDebugView != null){
			mWebScriptDebugView.setText("");
			mWebScriptDebugView.invalidate();
		}
	}
}
