/*
 * Runs the launch screen: it finds or creates the device's account on the game server, optionally
 * tied to a Facebook login, registers the device user, then opens the my-page URL in
 * SgpWebviewActivity and finishes. A my-page tap or a Facebook login success starts one of the
 * Create, GetPlay, GetOnlyFb or GetWithFb calls. Each ApiCallback stores the returned status and
 * TermAuthInfo in shared fields and calls DeviceUserApi.setDevice with a paired
 * DeviceUserCallback, which saves ids, connects Tapjoy and calls playContinue. isEventStarted
 * blocks a second start while one is running, and isStarted lets playContinue launch the web view
 * once. onCreate also resends receipts for unfinished purchases and lays the buttons over a
 * 1920x1080 key visual.
 */
package com.solrodex.sgp.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.DeviceUser;
import com.solrodex.sgp.DeviceUserApi;
import com.solrodex.sgp.DeviceUserApi.DeviceUserCallback;
import com.solrodex.sgp.LayoutIds;
import com.solrodex.sgp.TermAuthInfo;
import com.solrodex.sgp.StringIds;
import com.solrodex.sgp.ViewIds;
import com.solrodex.sgp.api.ApiCallback;
import com.solrodex.sgp.api.CreateApi;
import com.solrodex.sgp.api.CreateOnlyFbApi;
import com.solrodex.sgp.api.GetOnlyFbApi;
import com.solrodex.sgp.api.GetPlayApi;
import com.solrodex.sgp.api.GetWithFbApi;
import com.solrodex.sgp.api.LinkApi;
import com.solrodex.sgp.billing.BillingManager;
import com.solrodex.sgp.billing.BillingManager.PurchasesCallback;
import com.solrodex.sgp.billing.BillingManager.SetupListener;
import com.solrodex.sgp.billing.BillingManager.SkuDetailsListener;
import com.solrodex.sgp.billing.ProductInfoLoader;
import com.solrodex.sgp.billing.Purchase2;
import com.solrodex.sgp.billing2.SkuDetailsInfo;
import com.solrodex.sgp.common.GsUrlBuilder;
import com.solrodex.sgp.common.NetworkUtils;
import com.solrodex.sgp.debug.AppVersionInfo;
import com.solrodex.sgp.debug.TextViewUtils;
import com.solrodex.sgp.dialog.AlertDialogHelper;
import com.solrodex.sgp.dialog.AlertDialogHelper.ButtonClickListener;
import com.solrodex.sgp.log.Logger;
import com.solrodex.sgp.network.ProductGetTask;
import com.solrodex.sgp.network.UrlListTask;
import com.solrodex.sgp.network.UrlListTask.UrlListCallback;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class SgpTopActivity  extends SgpBaseActivity{

	static final String TAG = SgpTopActivity.class.getSimpleName();
	public static final int REQUEST_CODE_TOP = 2;
	/**
	 * Used as the request code when SgpMovieActivity is started; onActivityResult compares this
	 * value with the result code to recognise the return from that screen.
	 */
	public static final int PER_REQUEST_CODE_TOP = 2;

	/**
	 * Looked up lazily in createFaceBookFunction, and its login callback is registered only while
	 * this is null, so repeated findViews calls don't register a second callback.
	 */
	private LoginButton facebookLoginBtn = null;
	/**
	 * Receives the results forwarded by onActivityResult, which in turn fire the FacebookCallback
	 * registered on facebookLoginBtn.
	 */
	private CallbackManager callbackManager;
	/**
	 * Set only on the retry path in checkConnectDialogShows and cleared by doFacebookLogout; the
	 * normal login path reads the user id straight from the LoginResult.
	 */
	private String mFacebookId = null;
	private ImageButton mMyPageBtn ;
	private ImageButton mMovieBtn;

	/**
	 * Cached from mTopBase on the first setupImageView run; 0 means not measured yet, so later
	 * runs keep the first measured size.
	 */
	private int baseWidth = 0;
	private int baseHeight = 0;
	/**
	 * Measured width of the Facebook layout, cached once and used only in the "96" branch of
	 * setupImageView.
	 */
	private int facebookWidth = 0;

	/**
	 * Read from the "TO_TOP" intent extra in continueCreate; onResume uses it once to resume
	 * WebView timers and then clears it.
	 */
	private boolean toTopFlg = false;

	/**
	 * One-shot guard for playContinue; only onCreate sets it back to false, so a second
	 * playContinue call on the same instance returns at once.
	 */
	private boolean isStarted = false;

	private RelativeLayout mTopBase;
	/**
	 * Keeps setupImageView to a single run even though layoutSetting, called from onCreate and
	 * from every findViews, adds a new layout listener each time.
	 */
	private boolean isViewSetting = false;

	/**
	 * True while a start action (my-page tap, Facebook login, movie, retry) is in progress; the
	 * click handlers return early while it is set, and failure or cancel paths clear it so the
	 * user can try again.
	 */
	private boolean isEventStarted = false;

	// terminalStatus用ステータス定数
	private final int PLAY_LIMIT = 98; // プレイ制限
	private final int PLAY_STOP = 99; // 停止
	private final int PLAY_NOT_SD = 97; // ストレージ無し

	/**
	 * HTTP status from the last Facebook-related API callback; the DeviceUser callbacks compare it
	 * with 200 or 201 to decide whether to continue. createAPIListener and getAPIListener don't
	 * set it.
	 */
	private int mStatus_fromStartPlay = 0;
	/**
	 * TermAuthInfo from the most recent API callback, kept here because the paired
	 * DeviceUserCallback only receives the DeviceUser and must read term id, auth code and status
	 * from this field.
	 */
	private TermAuthInfo mPfUser_fromStartPlay = null;

	/**
	 * Product JSON built during purchase recovery; once non-null it is reused and the web product
	 * list is not fetched again.
	 */
	private JSONObject mWebSendJson=null;

	/**
	 * Read from the "StartByFCM" intent extra; handled in onResume together with toTopFlg and then
	 * cleared.
	 */
	private boolean mStartByFCM=false;

	/**
	 * Handles the result of CreateApi, used when no auth code is stored and no Facebook login is
	 * involved.
	 */
	private final ApiCallback createAPIListener = new ApiCallback(){

		@Override
		public void onError(int status){
			Logger.error(TAG, "createAPIListener onError status = " + status);
			// isFacebook false makes a retry from the network dialog rerun CreateApi or GetPlayApi
			// instead of a Facebook call.
			afterTaskError(status,false);
		}

		@Override
		public void onFinished(int status , TermAuthInfo pfUser){
			Logger.info(TAG, "createAPIListener onFinished status = " + status);
			// Stored for mDeviceUserListener_fromCreateAPI; nothing is saved to the application
			// until device registration succeeds.
			mPfUser_fromStartPlay = pfUser;
			try{
				// The DeviceUser combines the hashed Android id, the APPID resource and the
				// server's TermAuthInfo, with 0 as the last argument in every call of this file.
				DeviceUser deviceUser = new DeviceUser(mApplication.getAndroidIdHash(), mRes.getResourceString("APPID"), mPfUser_fromStartPlay, 0);
				DeviceUserApi deviceuserTask = new DeviceUserApi(mApplication);
				deviceuserTask.setDevice(mDeviceUserListener_fromCreateAPI, deviceUser);
			}catch(Exception exce){
				Logger.error(TAG, "SgpTopActivity->createAPIListener onFinished: error:" + exce.getMessage());
				AlertDialogHelper.showMessage(mActivity, new ButtonClickListener() {
					@Override
					public void onClick(int which) {
						doExit() ;
					}
				}, getString(StringIds.GENERAL_ERROR) + "(onStart)");
			}

		}
	};

	/**
	 * Finishes a fresh account creation: saves device user, term id, auth code and invitation
	 * code, sends the new-user ad event, connects Tapjoy and opens my page. Unlike the other
	 * success paths it doesn't check the play-limit status.
	 */
	private DeviceUserCallback mDeviceUserListener_fromCreateAPI = new DeviceUserCallback(){

		@Override
		public void onError(int status) {
			Logger.debug(TAG, "deviceuser/set onError = " + status);

			AlertDialogHelper.showMessage(mActivity, new ButtonClickListener() {
				@Override
				public void onClick(int which) {
					doExit() ;
				}
			}, getString(StringIds.GENERAL_ERROR));

		}

		@Override
		public void onFinish(DeviceUser deviceUser) {
			Logger.debug(TAG, "deviceuser/set onFinish = " + deviceUser.toString());
			// Done before the try block, so the device user stays stored even if a later step
			// throws.
			mApplication.setDeviceUser(deviceUser);
			try{
				mApplication.setTermId(mPfUser_fromStartPlay.getTermId());

				mApplication.setAuthCode(mPfUser_fromStartPlay);

				mApplication.setInvitationCode(mPfUser_fromStartPlay.getInvitationCode());
				// TapjoyTracker用オブジェクト初期化
				String authCode = mPfUser_fromStartPlay.getAuthCode();
				Logger.debug(TAG, "新規、広告SDK installAdManager");
				// installAdManager is called only on the two account-creation paths (here and
				// after CreateOnlyFbApi), so the new-user event is sent only for newly created
				// accounts.
				installAdManager(authCode);

				final String sdkKey = mRes.getResourceString("TAPJOY_SDK_KEY");
				// Tapjoy is connected only when the TAPJOY_SDK_KEY resource is non-empty; a
				// missing key skips it and play still continues.
				if (!TextUtils.isEmpty(sdkKey)) {
					TapjoyConnect(sdkKey,authCode);
					Logger.warning(TAG, "TapjoyConnect");
				}
				playContinue();
			}catch(Exception exce){
				// Clearing the flag lets the user tap again; the error dialog appears only when
				// logging is enabled, otherwise the failure is silent.
				isEventStarted=false;
				if (Logger.isEnabled()) {
					showMessageDialog("createAPIListener : error :" + exce.getMessage());
				}
			}
		}
	};


	/**
	 * Handles the result of GetPlayApi, used when an auth code is already stored and no Facebook
	 * login is involved.
	 */
	private final ApiCallback getAPIListener = new ApiCallback(){
		@Override
		public void onError(int status) {
			Logger.debug(TAG, "getAPIListener onError status = " + status);
			afterTaskError(status,false);
		}


		@Override
		public void onFinished(int status, TermAuthInfo pfUser) {
			Logger.warning(TAG, "SgpGetAPI getAPIListener onFinished");
			mPfUser_fromStartPlay = pfUser;
			try{
				DeviceUser deviceUser = new DeviceUser(mApplication.getAndroidIdHash(), mRes.getResourceString("APPID"), mPfUser_fromStartPlay, 0);

				DeviceUserApi deviceuserTask = new DeviceUserApi(mApplication);
				deviceuserTask.setDevice(mDeviceUserListener_fromGetAPI, deviceUser);

			}catch(Exception exce){
				Logger.error(TAG, "SgpTopActivity->getAPIListener onFinished: error:" + exce.getMessage());
				AlertDialogHelper.showMessage(mActivity, new ButtonClickListener() {
					@Override
					public void onClick(int which) {
						doExit();
					}
				}, getString(StringIds.GENERAL_ERROR) + "(onStart)");
			}
		}
	};


	/**
	 * Finishes the existing-account path; the auth code is not written again here because the
	 * request was built from the stored one.
	 */
	private DeviceUserCallback mDeviceUserListener_fromGetAPI = new DeviceUserCallback(){
		@Override
		public void onError(int status) {

			Logger.debug(TAG, "deviceuser/set onError = " + status);

			AlertDialogHelper.showMessage(mActivity, new ButtonClickListener() {
				@Override
				public void onClick(int which) {
					doExit() ;
				}
			}, getString(StringIds.GENERAL_ERROR));
		}

		@Override
		public void onFinish(DeviceUser deviceUser) {
			Logger.debug(TAG, "deviceuser/set onFinish = " + deviceUser.toString());

			mApplication.setDeviceUser(deviceUser);
			try{
				// A status above 0 in the server's reply means play is restricted: a message is
				// shown and its button exits the app.
				if(mPfUser_fromStartPlay.getStatus()>0){
					//プレイ制限
					 Logger.info(TAG, "プレイ制限");
					terminalStatus(PLAY_LIMIT);
				}else{
					mApplication.setTermId(mPfUser_fromStartPlay.getTermId());

					//invitation SAVE
					mApplication.setInvitationCode(mPfUser_fromStartPlay.getInvitationCode());

					// TapjoyTracker用オブジェクト初期化
					final String sdkKey = mRes.getResourceString("TAPJOY_SDK_KEY");
					if (!TextUtils.isEmpty(sdkKey)) {
						TapjoyConnect(sdkKey, mPfUser_fromStartPlay.getAuthCode());
						Logger.warning(TAG, "TapjoyConnect");
					}
					playContinue();
				}
			}catch(Exception exce){
				isEventStarted=false;
				if (Logger.isEnabled()) {
					showMessageDialog("getAPIListener error :" + exce.getMessage());
				}
			}
		}
	};


	/**
	 * Handles GetOnlyFbApi, the Facebook login path used when no auth code is stored on the
	 * device.
	 */
	private final ApiCallback getOnlyFBAPIListener = new ApiCallback(){
		@Override
		public void onError(int status) {
			Logger.debug(TAG, "getOnlyFBListener onError status = " + status);
			afterTaskError(status,true);
		}
		@Override
		public void onFinished(int status, TermAuthInfo pfUser) {
			Logger.info(TAG, "getOnlyFBAPIListener onFinished pfUser = " + pfUser);
			mStatus_fromStartPlay = status;
			mPfUser_fromStartPlay = pfUser;

			// A 404 means the server has no account for this Facebook id, so one is created with
			// CreateOnlyFbApi from the returned TermAuthInfo; any other success status goes
			// straight to device registration.
			if (mStatus_fromStartPlay == HttpURLConnection.HTTP_NOT_FOUND) {

				final String url = getUrlMaker().getCreateUrl();
				Logger.warning(TAG, "SgpGetOnlyFBAPI → 404 → SgpCreateOnlyFBAPI");
				CreateOnlyFbApi createFbOnlyTask = new CreateOnlyFbApi(url, getUserAgent(), mApplication.getWarningDevice());
				createFbOnlyTask.createOnlyFb(createOnlyFBListener, mPfUser_fromStartPlay);

			} else {
				try{
					DeviceUser deviceUser = new DeviceUser(mApplication.getAndroidIdHash(), mRes.getResourceString("APPID"), mPfUser_fromStartPlay, 0);
					DeviceUserApi deviceuserTask = new DeviceUserApi(mApplication);
					deviceuserTask.setDevice(mDeviceUserListener_fromGetOnlyFBAPI, deviceUser);

				}catch(Exception exce){
					Logger.error(TAG, "SgpTopActivity->getOnlyFBAPIListener onFinished: error:" + exce.getMessage());
					AlertDialogHelper.showMessage(mActivity, new ButtonClickListener() {
						@Override
						public void onClick(int which) {
							doExit();
						}
					}, getString(StringIds.GENERAL_ERROR) + "(onStart)");
				}
			}
		}
	};

	/**
	 * Finishes the GetOnlyFb path; it saves ids and continues only when the API answered exactly
	 * 200.
	 */
	private DeviceUserCallback mDeviceUserListener_fromGetOnlyFBAPI = new DeviceUserCallback(){

		@Override
		public void onError(int status) {
			Logger.debug(TAG, "deviceuser/set onError = " + status);

			AlertDialogHelper.showMessage(mActivity, new ButtonClickListener() {
				@Override
				public void onClick(int which) {
					doExit() ;
				}
			}, getString(StringIds.GENERAL_ERROR));
		}

		@Override
		public void onFinish(DeviceUser deviceUser) {
			Logger.debug(TAG, "deviceuser/set onFinish = " + deviceUser.toString());

			mApplication.setDeviceUser(deviceUser);
			try{
				// Play-restricted accounts are logged out of Facebook before the exit message, so
				// the next launch doesn't reuse this login.
				if (mPfUser_fromStartPlay.getStatus() > 0) {
					//プレイ制限
					Logger.info(TAG, "getOnlyFBListener onFinished プレイ制限");
					//FBログアウト
					doFacebookLogout();

					terminalStatus(PLAY_LIMIT);

				} else {
					// For any other success status nothing further happens in this callback.
					if (mStatus_fromStartPlay == HttpURLConnection.HTTP_OK) {

						mApplication.setTermId(mPfUser_fromStartPlay.getTermId());
						mApplication.setAuthCode(mPfUser_fromStartPlay);
						mApplication.setInvitationCode(mPfUser_fromStartPlay.getInvitationCode());

						final String sdkKey = mRes.getResourceString("TAPJOY_SDK_KEY");
						if (!TextUtils.isEmpty(sdkKey)) {
							TapjoyConnect(sdkKey, mPfUser_fromStartPlay.getAuthCode());
							Logger.warning(TAG, "TapjoyConnect");
						}
						playContinue();

					}
				}
			}catch(Exception exce){
				// Unlike the non-Facebook paths, a failure here also logs the user out of
				// Facebook.
				isEventStarted=false;
				//FBログアウト
				doFacebookLogout();
				if (Logger.isEnabled()) {
					showMessageDialog("getOnlyFBListener error :" + exce.getMessage());
				}
			}
		}
	};

//--CreateOnlyFBAPI------------------------------------------------------------------------------------------
	private final ApiCallback createOnlyFBListener =new ApiCallback(){
		// Handles CreateOnlyFbApi, reached only after GetOnlyFbApi returned 404; the error path
		// treats it as a Facebook flow for retries.
		@Override
		public void onError(int status) {
			Logger.debug(TAG, "createOnlyFBListener onError status = " + status);
			afterTaskError(status,true);
		}

		@Override
		public void onFinished(int status, TermAuthInfo pfUser) {
			Logger.info(TAG, "SgpCreateOnlyFBAPI onFinished pfUser = " + pfUser);

			mStatus_fromStartPlay = status;
			mPfUser_fromStartPlay = pfUser;
			try {
				DeviceUser deviceUser = new DeviceUser(mApplication.getAndroidIdHash(), mRes.getResourceString("APPID"), mPfUser_fromStartPlay, 0);
				DeviceUserApi deviceuserTask =new DeviceUserApi(mApplication);
				deviceuserTask.setDevice(mDeviceUserListener_fromCreateOnlyFBAPI, deviceUser);

			} catch(Exception exce) {
				Logger.error(TAG, "SgpTopActivity->createOnlyFBListener onFinished: error:" + exce.getMessage());
				AlertDialogHelper.showMessage(mActivity, new ButtonClickListener() {
					@Override
					public void onClick(int which) {
						doExit();
					}
				}, getString(StringIds.GENERAL_ERROR) + "(onStart)");
			}
		}
	};

	/**
	 * Finishes the Facebook-only account creation; it continues only when the create call answered
	 * 201, and sends the new-user ad event like the plain creation path.
	 */
	private DeviceUserCallback mDeviceUserListener_fromCreateOnlyFBAPI = new DeviceUserCallback(){

		@Override
		public void onError(int status) {
			Logger.debug(TAG, "deviceuser/set onError = " + status);

			AlertDialogHelper.showMessage(mActivity, new ButtonClickListener() {
				@Override
				public void onClick(int which) {
					doExit() ;
				}
			}, getString(StringIds.GENERAL_ERROR));
		}

		@Override
		public void onFinish(DeviceUser deviceUser) {
			Logger.debug(TAG, "deviceuser/set onFinish = " + deviceUser.toString());

			mApplication.setDeviceUser(deviceUser);
			try {
				if (mPfUser_fromStartPlay.getStatus() > 0) {
					// プレイ制限
					Logger.info(TAG, "createOnlyFBListener onFinished プレイ制限");
					// FBログアウト
					doFacebookLogout();
					terminalStatus(PLAY_LIMIT);

				} else {
					// A 201 means a new account was created; other statuses end the callback
					// without further action.
					if (mStatus_fromStartPlay == HttpURLConnection.HTTP_CREATED) {

						mApplication.setTermId(mPfUser_fromStartPlay.getTermId());
						mApplication.setAuthCode(mPfUser_fromStartPlay);
						mApplication.setInvitationCode(mPfUser_fromStartPlay.getInvitationCode());

						String authCode = mPfUser_fromStartPlay.getAuthCode();
						Logger.debug(TAG, "SgpCreateOnlyFBAPI 新規、広告SDK installAdManager");
						installAdManager(authCode);

						final String sdkKey = mRes.getResourceString("TAPJOY_SDK_KEY");
						if (!TextUtils.isEmpty(sdkKey)) {
							TapjoyConnect(sdkKey, authCode);
							Logger.warning(TAG, "createOnlyFBListener TapjoyConnect");
						}
						playContinue();
					}
				}

			} catch (Exception exce) {
				isEventStarted=false;
				// FBログアウト
				doFacebookLogout();
				if (Logger.isEnabled()) {
					showMessageDialog("createOnlyFBListener error :" + exce.getMessage());
				}
			}
		}
	};

//--GetWithFBAPI------------------------------------------------------------------------------------------
	private final ApiCallback getWithFBListener = new ApiCallback(){
		// Handles GetWithFbApi, the Facebook login path used when an auth code is already stored,
		// so the server may return the same or a different account.
		@Override
		public void onError(int status) {
			Logger.debug(TAG, "getWithFBListener onError status = " + status);
			afterTaskError(status,true);
		}
		@Override
		public void onFinished(int status, TermAuthInfo pfUser) {
			Logger.info(TAG, "getWithFBListener onFinished pfUser = " + pfUser);
			mStatus_fromStartPlay = status;
			mPfUser_fromStartPlay = pfUser;
			try{
				DeviceUser deviceUser = new DeviceUser(mApplication.getAndroidIdHash(), mRes.getResourceString("APPID"), mPfUser_fromStartPlay, 0);

				// Compares the auth code stored on the device with the one the server returned for
				// this Facebook id to detect a switch to another account.
				String before_authCode = mApplication.getAuthCode();
				// Get<WithFB/OnlyFB>APIを実行しSS鯖から取得してきたpfUser情報
				String after_authCode = mPfUser_fromStartPlay.getAuthCode();

				// A 404 means the Facebook id is not tied to any account yet, so LinkApi links it
				// to the current account; that call passes null where the other calls pass the
				// warning-device value.
				if (mStatus_fromStartPlay == HttpURLConnection.HTTP_NOT_FOUND) {
					GsUrlBuilder gsUrl = getUrlMaker();
					final String userAgent = getUserAgent();
					final String linkUrl = gsUrl.getLinkUrl();
					Logger.info(TAG, "SgpGetWithFBAPI → 404 → SgpLinkAPI");
					LinkApi linkTask = new LinkApi(linkUrl, userAgent, null);
					linkTask.link(linkListener, mPfUser_fromStartPlay);


				} else if (mStatus_fromStartPlay == HttpURLConnection.HTTP_OK && !TextUtils.isEmpty(before_authCode) && !TextUtils.isEmpty(after_authCode) && before_authCode.compareTo(after_authCode) != 0){
					Logger.debug(TAG, "**既存AuthCodeあり：変更あり**");
					AlertDialogHelper.showDialogWithTitle(mActivity, new ButtonClickListener() {
						@Override
						public void onClick(int which) {
							if (which == AlertDialog.BUTTON_POSITIVE) {
								DeviceUserApi deviceuserTask = new DeviceUserApi(mApplication);
								// deviceUser is declared inside the try block and captured by this
								// listener.
								deviceuserTask.setDevice(mDeviceUserListener_fromWithFBAPI, deviceUser);
							} else {
								Logger.debug(TAG, "上書きキャンセル、更新なし");
								mMyPageBtn.setActivated(false);
								isEventStarted = false;
								doFacebookLogout();
							}
						}
					}, getString(StringIds.CHANGE_MESSAGE), getString(StringIds.CHANGE_TITLE));

				} else {
					Logger.debug(TAG, "**既存AuthCodeあり：変更なし**");
					DeviceUserApi deviceuserTask = new DeviceUserApi(mApplication);
					deviceuserTask.setDevice(mDeviceUserListener_fromWithFBAPI, deviceUser);
				}

			}catch(Exception exce){
				Logger.error(TAG, "SgpTopActivity->createOnlyFBListener onFinished: error:" + exce.getMessage());
				AlertDialogHelper.showMessage(mActivity, new ButtonClickListener() {
					@Override
					public void onClick(int which) {
						doExit();
					}
				}, getString(StringIds.GENERAL_ERROR) + "(onStart)");
			}
		}
	};

	/**
	 * Finishes the GetWithFb path, whether reached directly or after the overwrite confirmation.
	 */
	private DeviceUserCallback mDeviceUserListener_fromWithFBAPI = new DeviceUserCallback(){

		@Override
		public void onError(int status) {
			Logger.debug(TAG, "deviceuser/set onError = " + status);

			AlertDialogHelper.showMessage(mActivity, new ButtonClickListener() {
				@Override
				public void onClick(int which) {
					doExit() ;
				}
			}, getString(StringIds.GENERAL_ERROR));
		}

		@Override
		public void onFinish(DeviceUser deviceUser) {
			Logger.debug(TAG, "deviceuser/set onFinish = " + deviceUser.toString());

			// Compares the auth code stored before this callback with the one inside the
			// DeviceUser the registration returned.
			String before_authCode = mApplication.getAuthCode();
			String after_authCode = deviceUser.getAuthCode();

			mApplication.setDeviceUser(deviceUser);

			try{
				if(mPfUser_fromStartPlay.getStatus()>0){
					//プレイ制限
					 Logger.info(TAG, "getWithFBListener onFinished プレイ制限");
					 //FBログアウト
					doFacebookLogout();

					terminalStatus(PLAY_LIMIT);
				}else{
					// Same code: only term id and invitation code are refreshed. Different code or
					// none stored: the auth code is also saved and, if an ad manager exists, given
					// the new code before Tapjoy connects.
					if (!TextUtils.isEmpty(before_authCode) && before_authCode.compareTo(after_authCode)==0) {
						Logger.debug(TAG, "**既存AuthCodeあり：変更なし**");

						mApplication.setTermId(mPfUser_fromStartPlay.getTermId());
						mApplication.setInvitationCode(mPfUser_fromStartPlay.getInvitationCode());

						final String sdkKey = mRes.getResourceString("TAPJOY_SDK_KEY");
						if (!TextUtils.isEmpty(sdkKey)) {
							TapjoyConnect(sdkKey, after_authCode);

							Logger.debug(TAG, "SgpGetWithFBAPI getWithFBListener TapjoyConnect");

						}
						playContinue();
					} else {
						Logger.debug(TAG, "**既存AuthCodeあり：変更あり**");
						//既存AuthCodeあり：変更あり(上書きOK)
						mApplication.setTermId(mPfUser_fromStartPlay.getTermId());
						mApplication.setAuthCode(mPfUser_fromStartPlay);

						mApplication.setInvitationCode(mPfUser_fromStartPlay.getInvitationCode());

						// TapjoyTracker用オブジェクト初期化
						final String sdkKey = mRes.getResourceString("TAPJOY_SDK_KEY");
						if (!TextUtils.isEmpty(sdkKey)) {
							if(mApplication.getAdManager() != null){
								mApplication.getAdManager().setAuthCode(mPfUser_fromStartPlay.getAuthCode());
							}
							TapjoyConnect(sdkKey,mPfUser_fromStartPlay.getAuthCode());
							Logger.warning(TAG, "getWithFBListener TapjoyConnect");
						}
						playContinue();
					}
				}
			}catch(Exception exce){
				isEventStarted=false;
				//FBログアウト
				doFacebookLogout();
				if (Logger.isEnabled()) {
					showMessageDialog("getWithFBListener error :" + exce.getMessage());
				}
			}
		}
	};


	//============================================================================
	private final ApiCallback linkListener = new ApiCallback() {
		// Handles LinkApi, reached only after GetWithFbApi returned 404; failures are treated as a
		// Facebook flow for retries.
		@Override
		public void onError(int status) {
			Logger.debug(TAG, "linkListener onError status = " + status);
			afterTaskError(status,true);
		}

		@Override
		public void onFinished(int status, TermAuthInfo pfUser) {
			Logger.info(TAG, "SgpLinkAPI linkListener onFinished pfUser = " + pfUser);

			mStatus_fromStartPlay = status;
			mPfUser_fromStartPlay = pfUser;
			try {
				DeviceUser deviceUser = new DeviceUser(mApplication.getAndroidIdHash(), mRes.getResourceString("APPID"), mPfUser_fromStartPlay, 0);
				DeviceUserApi deviceuserTask = new DeviceUserApi(mApplication);
				deviceuserTask.setDevice(mDeviceUserListener_fromlinkListener, deviceUser);

			} catch(Exception exce) {
				Logger.error(TAG, "SgpTopActivity->createOnlyFBListener onFinished: error:" + exce.getMessage());
				AlertDialogHelper.showMessage(mActivity, new ButtonClickListener() {
					@Override
					public void onClick(int which) {
						doExit() ;
					}
				}, getString(StringIds.GENERAL_ERROR) + "(onStart)");
			}
		}
	};

	/**
	 * Finishes the link path; unlike the other DeviceUser callbacks it checks no play-limit status
	 * and saves no term id or auth code, only connects Tapjoy and continues.
	 */
	private DeviceUserCallback mDeviceUserListener_fromlinkListener = new DeviceUserCallback(){

		@Override
		public void onError(int status) {
			Logger.debug(TAG, "deviceuser/set onError = " + status);
			AlertDialogHelper.showMessage(mActivity, new ButtonClickListener() {
				@Override
				public void onClick(int which) {
					doExit() ;
				}
			}, getString(StringIds.GENERAL_ERROR));
		}

		@Override
		public void onFinish(DeviceUser deviceUser) {
			Logger.debug(TAG, "deviceuser/set onFinish = " + deviceUser.toString());

			mApplication.setDeviceUser(deviceUser);
			try{
				final String sdkKey = mRes.getResourceString("TAPJOY_SDK_KEY");
				if (!TextUtils.isEmpty(sdkKey)) {
					TapjoyConnect(sdkKey, mPfUser_fromStartPlay.getAuthCode());
					Logger.warning(TAG, "linkListener TapjoyConnect");
				}

				playContinue();

			}catch(Exception exce){
				isEventStarted=false;
				//FBログアウト
				doFacebookLogout();
				if (Logger.isEnabled()) {
					showMessageDialog("linkListener error :" + exce.getMessage());
				}
			}
		}
	};

	/**
	 * API処理の失敗時の振り分け
	 */
	private void afterTaskError(int status, boolean isFacebook) {
		Logger.debug(TAG, "afterTaskError status = " + status + " isFacebook = " + isFacebook + " isEventStarted = " + isEventStarted);
		// Status 0 clears the start flag and offers a retry that repeats the same kind of request.
		// 555, logged as maintenance, still proceeds to my page. Any other status logs out of
		// Facebook, even on non-Facebook paths, and shows afterError with isStart true.
		if (status == 0) {
			isEventStarted = false;
			checkConnectDialogShows(isFacebook);
		} else if (status == 555) {
			Logger.debug(TAG, "メンテナンス中");
			playContinue();
		} else {
			doFacebookLogout();
			afterError("GS", status, true);
		}
	}

	/**
	 * 全チェックOKの場合:playContinue
	 */
	private void playContinue() {
		// Reached from every success path; isStarted keeps a second success or a 555 answer from
		// opening the web view twice.
		Logger.warning(TAG, "playContinue isEventStarted " + isEventStarted + " isStarted" + " = " + isStarted);
		if(isStarted){
			Logger.debug(TAG, "playContinue return");
			return;
		}
		isStarted = true;

		try{

			// The URL is passed to SgpWebviewActivity in the "URL" extra.
			final String url = createTopUrl();

			Intent intent = new Intent(getApplicationContext(),SgpWebviewActivity.class);
			intent.putExtra("URL",url);

			Logger.debug(TAG, "url: = " + url);
			// NEW_TASK with CLEAR_TOP is combined with finish() below, so Back from the web view
			// doesn't return to this screen.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

			// スプラッシュオフ
			TextViewUtils.hideView(findViewById(ViewIds.SPLASH_VIEW));
			TextViewUtils.hideView(findViewById(ViewIds.LOGO_VIEW));

			//クラッシュトラッキングに AuthCode,termID を登録
			if(mApplication.getCrashlytics()){
				// Attaches the stored auth code and term id to crash reports only when the
				// application's Crashlytics switch is on.
				FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
				crashlytics.setCustomKey("auth",mApplication.getAuthCode());
				crashlytics.setCustomKey("term",mApplication.getTermId());

			}

			startActivity(intent);


			// If anything above throws, isStarted stays true, so later playContinue calls on this
			// instance return early.
			finish();

		}catch(Exception exce){
			if (Logger.isEnabled()) {
				showMessageDialog("SgpTopActivity.playContinue: error :" + exce.getMessage());
			}
		}
	}

	/**
	 * Builds the my-page URL; mAppId is loaded lazily from the APPID resource. With an empty app
	 * id the bare my-page URL is used, otherwise getGsParam("?") is appended to it.
	 */
	private String createTopUrl() {
		GsUrlBuilder gsUrl = getUrlMaker();
		if (mAppId == null) {
			mAppId = mRes.getResourceString("APPID");
		}
		String topUrl;
		if (TextUtils.isEmpty(mAppId)) {
			topUrl = gsUrl.getMypageUrl();
		} else {
			topUrl = gsUrl.getMypageUrl() + mApplication.getGsParam("?");
		}
		Logger.info(TAG, "createTopUrl topUrl = " + topUrl);
		return topUrl;
	}

	/**
	 * Creates the ad manager with this activity only when the application has none, then sends the
	 * new-user event with the given auth code.
	 */
	private void installAdManager(String authCode) {
		Logger.debug(TAG, "installAdManager authCode " + (TextUtils.isEmpty(authCode) ? "empty" : "set"));
		if (mApplication.getAdManager() == null) {
			mApplication.setAdManager(this);
		}
		mApplication.getAdManager().sendNewUserEvent(this, authCode);
	}

	/**
	 * Maps one of the three status constants to its message and shows it through startupError,
	 * whose dialog exits the app; any other value does nothing.
	 */
	private void terminalStatus(int status) {
		Logger.debug(TAG, "terminalStatus status = " + status);

		switch (status) {
		case PLAY_LIMIT: // 制限
			try{
				startupError(StringIds.PLAY_LIMIT_MESSAGE);
			}catch(Exception exce){
				if (Logger.isEnabled()) {
					showMessageDialog("SgpTopActivity.terminalStatus: error :" + exce.getMessage());
				}
			}
			break;
		case PLAY_STOP: // 停止
			try{
				startupError(StringIds.PLAY_STOP_MESSAGE);
			}catch (Exception exce) {
				if (Logger.isEnabled()) {
					showMessageDialog("SgpTopActivity.terminalStatus: error :" + exce.getMessage());
				}
			}
			break;
		case PLAY_NOT_SD: // SDカード無し
			try{
				startupError(StringIds.NOT_SD_MESSAGE);
			}catch(Exception exce){
				if (Logger.isEnabled()) {
					showMessageDialog("SgpTopActivity.terminalStatus: error :" + exce.getMessage());
				}
			}
			break;
		}
	}

	/**
	 * Called from onCreate: online leads to continueCreate, which wires the buttons; offline shows
	 * the retry dialog first.
	 */
	private void checkConnected(){
		Logger.debug(TAG, "checkConnected");
		if (NetworkUtils.isNetworkConnected(this)) {
			continueCreate();
		}else{
			checkConnectDialogShow();
		}
	}

	/**
	 * Retry calls continueCreate, which checks the network again; Cancel exits the app.
	 */
	private void checkConnectDialogShow() {
		Logger.debug(TAG, "checkConnectDialogShow");
		String[] buttons = {
				getString(StringIds.RETRY),
				getString(android.R.string.cancel)
				};

		ButtonClickListener listener = new ButtonClickListener() {
			@Override
			public void onClick(int which) {
				if (which == AlertDialog.BUTTON_POSITIVE) {
					continueCreate();
				}else{
					doExit() ;
				}
			}
		};

		AlertDialogHelper.createDialogWithButtons(this, listener, getString(StringIds.NETWORK_ERROR), null , buttons);
	}

	//<エラーダイアログのリトライ時>起動時のエラーハンドリング
	private void checkConnectDialogShows(final boolean isFacebook) {
		// Offers a retry after an API returned status 0 and rebuilds the request from stored
		// state. A Facebook retry uses the stored Facebook id and picks GetWithFb when the
		// mAuthCode field is set, else GetOnlyFb; a plain retry picks Create or GetPlay from the
		// stored auth code.
		Logger.debug(TAG, "checkConnectDialogShows isFacebook = " + isFacebook);
		String[] buttons = {
				getString(StringIds.RETRY),
				getString(android.R.string.cancel)
				};

		ButtonClickListener listener = new ButtonClickListener() {
			@Override
			public void onClick(int which) {
				if (which == AlertDialog.BUTTON_POSITIVE) { // retry
					//start playing of api
					Logger.error(TAG, "checkConnectDialogShows isEventStarted true");
					// Set before the request goes out so taps on the other buttons are ignored
					// while it runs.
					isEventStarted = true;
					if (isFacebook) {
						mFacebookId = mApplication.getFacebookId();
					} else {
						mFacebookId = null;
					}

					String authCode = mApplication.getAuthCode();
					if (mTermId == null) {
						mTermId = mApplication.getTermId();
					}
					// The request takes its term id from the application, not from mTermId, which
					// is only filled here if empty.
					TermAuthInfo user = new TermAuthInfo(mApplication.getTermId(), authCode, null, mFacebookId);

					GsUrlBuilder gsUrl = getUrlMaker();
					if (isFacebook) {
						String getUrl = gsUrl.getGetUrl();
						if (! TextUtils.isEmpty(mAuthCode)) {

							Logger.info(TAG, "SgpGetWithFBAPI user = " + user);
							GetWithFbApi getWithFbTask = new GetWithFbApi(getUrl, getUserAgent(), mApplication.getWarningDevice());
							getWithFbTask.getWithFb(getWithFBListener, user);
						} else {
							Logger.info(TAG, "SgpGetOnlyFBAPI user = " + user);
							GetOnlyFbApi getOnlyFbTask = new GetOnlyFbApi(getUrl, getUserAgent(), mApplication.getWarningDevice());
							getOnlyFbTask.getOnlyFb(getOnlyFBAPIListener, user);
						}

					} else {
						if (TextUtils.isEmpty(authCode)){
							// Create call
							Logger.info(TAG, "SgpCreateAPI start");
							String createUrl = gsUrl.getCreateUrl();
							CreateApi createTask = new CreateApi(createUrl, getUserAgent(), mApplication.getWarningDevice());
							createTask.create(createAPIListener, user);

						}else{
							// Get call
							Logger.info(TAG, "SgpGetAPI start");
							String getUrl = gsUrl.getGetUrl();
							GetPlayApi getTask = new GetPlayApi(getUrl, getUserAgent(), mApplication.getWarningDevice());
							getTask.getPlay(getAPIListener, user);
						}
					}
				}else{
					doExit() ;
				}
			}
		};

		AlertDialogHelper.createDialogWithButtons(this, listener, getString(StringIds.NETWORK_ERROR), null , buttons);
	 }

	/**
	 * Wires the screen after the network check; a storage check failure stops here before any
	 * button gets a listener.
	 */
	private void continueCreate() {
		Logger.debug(TAG, "continueCreate");
		if (!NetworkUtils.isNetworkConnected(this)) {
			checkConnectDialogShow();
		}

		try{
			// SDカード無し
			try {
				// A thrown exception is treated as missing storage: the PLAY_NOT_SD message is
				// shown and its button exits the app.
				SgpUtility.checkStorage(this);
			} catch (Exception storageExce) {
				terminalStatus(PLAY_NOT_SD);
				Logger.debug(TAG, "checkStorage false");
				return;
			}
			// Attaches the my-page, movie and Facebook handlers and applies the layout.
			findViews();

			Intent intent = getIntent();
			if (intent != null) {
				// The extras decide whether onResume resumes WebView timers.
				toTopFlg = intent.getBooleanExtra("TO_TOP", false);

				mStartByFCM=intent.getBooleanExtra("StartByFCM",false);

				Logger.warning(TAG, "intent toTopFlg = " + toTopFlg+" mStartByFCM = " + mStartByFCM);
			}
		}catch(Exception exce){
		Logger.error(TAG, "continueCreate Exception");
		if (Logger.isEnabled()) {
			showMessageDialog("SgpTopActivity.continueCreate : error :" + exce.getMessage());
		}
		}

	}

	/**
	 * Called from continueCreate, startupError and afterError; layoutSetting runs even if wiring a
	 * button threw, because it sits outside the try block.
	 */
	private void findViews() {
		Logger.debug(TAG, "findViews");

		try{
			createStartFunction();
			createMovieFunction();
			createFaceBookFunction();

		}catch(Exception exce){
			if (Logger.isEnabled()) {
				showMessageDialog("SgpTopActivity.findViews error :" + exce.getMessage());
			}
		}
		layoutSetting();
	}

		/**
		 * mypage表示ボタン
		 */
		@SuppressLint("ClickableViewAccessibility")
		private void createStartFunction() {
			// The button is looked up once and reused; each call resets its activated state and
			// replaces its click listener.
			if (mMyPageBtn == null) {
				 mMyPageBtn = (ImageButton) findViewById(ViewIds.MYPAGE_BTN);
			}
			mMyPageBtn.setActivated(false);
			mMyPageBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Logger.debug(TAG, "createStartFunction isEventStarted = " + isEventStarted);
					// Ignored while another start action is running; the flag is cleared only by
					// failure or cancel paths.
					if (isEventStarted) {
						return;
					}
					mMyPageBtn.setActivated(true);
					isEventStarted = true;
					final String authCode = mApplication.getAuthCode();

					TermAuthInfo user = new TermAuthInfo(mApplication.getTermId(), authCode, null, null);
					Logger.debug(TAG, "mMyPageBtn click user = " + user);
					GsUrlBuilder gsUrl = getUrlMaker();
					// No stored auth code means a new account is created; otherwise the existing
					// account is fetched.
					if (TextUtils.isEmpty(authCode)) {
						Logger.info(TAG, "SgpCreateAPI start");
						String createUrl = gsUrl.getCreateUrl();
						CreateApi createTask = new CreateApi(createUrl, getUserAgent(), mApplication.getWarningDevice());
						createTask.create(createAPIListener, user);
					}else{
						// Get call
						Logger.info(TAG, "SgpGetAPI start");
						String getUrl = gsUrl.getGetUrl();
						GetPlayApi getTask = new GetPlayApi(getUrl, getUserAgent(), mApplication.getWarningDevice());
						getTask.getPlay(getAPIListener, user);
					}
				}
			});
		}

	private void createFaceBookFunction() {

		// The CallbackManager is created once, and the login callback is attached only on the
		// first call, when the button is still null.
		if (callbackManager == null) {
			callbackManager = CallbackManager.Factory.create();
		}

		if (facebookLoginBtn == null) {
			facebookLoginBtn = (LoginButton) findViewById(ViewIds.FACEBOOK_LOGIN_BTN);
			facebookLoginBtn.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

			@Override
			public void onSuccess(LoginResult loginResult) {
				// ログイン結果からFacebookのユーザーIDを取得する
					Logger.info(TAG, "onSuccess isEventStarted = " + isEventStarted);
					// A second login result while a start action is running is ignored; the
					// Facebook id is stored only for the first.
					if(isEventStarted){
						return;
					}
					isEventStarted = true;
					String facebookId = loginResult.getAccessToken().getUserId();
					mApplication.setFacebookId(facebookId);
					Logger.debug(TAG, "onSuccess facebookId = " + facebookId);

					// mAuthCode and mTermId are filled from the application only when still null,
					// so values read earlier are kept.
					if (mAuthCode == null) {
						mAuthCode = mApplication.getAuthCode();
					}

					if (mTermId == null) {
						mTermId = mApplication.getTermId();
					}

					GsUrlBuilder gsUrl = getUrlMaker();
					TermAuthInfo user = new TermAuthInfo(mTermId, mAuthCode, null, facebookId);
					String getUrl = gsUrl.getGetUrl();

					// An existing auth code leads to GetWithFb, which may link or switch accounts;
					// without one, GetOnlyFb finds or creates a Facebook-only account.
					if (! TextUtils.isEmpty(mAuthCode)) {
						Logger.info(TAG, "SgpGetWithFBAPI");
						GetWithFbApi getWithFbTask = new GetWithFbApi(getUrl, getUserAgent(), mApplication.getWarningDevice());

						getWithFbTask.getWithFb(getWithFBListener, user);
					}else{
						Logger.info(TAG, "SgpGetOnlyFBAPI");
						GetOnlyFbApi getOnlyFbTask = new GetOnlyFbApi(getUrl, getUserAgent(), mApplication.getWarningDevice());

						getOnlyFbTask.getOnlyFb(getOnlyFBAPIListener, user);
					}
			}

			@Override
			public void onCancel() {
				// ログインがキャンセルされた時に呼ばれます。
				Logger.debug(TAG, "Facebook onCancel");
				// Cancel and error only log out; isEventStarted stays as it was, since it is set
				// only on success.
				doFacebookLogout();

			}

			@Override
			public void onError(FacebookException exception) {
				// エラーが起きた時に呼ばれます。
				Logger.error(TAG, "Facebook onError");
				doFacebookLogout();

			}
			});
		}
	}

	private void createMovieFunction(){
	    // Looked up once and reused; the listener is replaced on every findViews call.
	    if (mMovieBtn == null) {
	        mMovieBtn = (ImageButton)findViewById(ViewIds.MOVIE_BTN);
        }

	    mMovieBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Logger.info(TAG, "createMovieFunction isEventStarted = " + isEventStarted);

				if(isEventStarted){
					return;
				}
				mMovieBtn.setActivated(true);
				isEventStarted = true;
				Intent intent = new Intent(SgpTopActivity.this,SgpMovieActivity.class) ;
				// FORTOP and request_code are read by SgpMovieActivity; the return is handled in
				// onActivityResult.
				intent.putExtra("FORTOP",true);
				intent.putExtra("request_code",1);

				SgpTopActivity.this.startActivityForResult(intent, PER_REQUEST_CODE_TOP);
			}
		});
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data){
		Logger.debug(TAG, "onActivityResult requestCode = " + requestCode + " resultCode = " + resultCode);
			// The return from the movie screen is recognised when resultCode equals
			// PER_REQUEST_CODE_TOP (2); it then clears the start flag and deactivates the movie
			// button.
			if (PER_REQUEST_CODE_TOP == resultCode) {
			Logger.debug(TAG, "for SgpMovieActivity");
			isEventStarted=false;
			super.onActivityResult(requestCode, resultCode, data);
			if(mMovieBtn == null){
				mMovieBtn = (ImageButton)findViewById(ViewIds.MOVIE_BTN);
			}
			if(mMovieBtn != null){
				mMovieBtn.setActivated(false);
			}
		}else if (requestCode == 64206) {
			try{
				super.onActivityResult(requestCode, resultCode, data);
				callbackManager.onActivityResult(requestCode, resultCode, data);
			} catch (Exception exce) {
				if (Logger.isEnabled()) {
					showMessageDialog("SgpTopActivity.onActivityResult: error :" + exce.getMessage());
				}
				Logger.debug(TAG, "afterError(AP, 500)");
				// Status 500 falls into the default case of afterError, so the message ends with
				// "CODE:AP500" and its button exits.
				afterError("AP", 500);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters: the layout is set before checkConnected wires the buttons, and the flags
		// are reset so a new instance can start and launch the web view again.
		super.onCreate(savedInstanceState);
		Logger.debug(TAG, "onCreate");

		setContentView(LayoutIds.TOP_LAYOUT);
		layoutSetting();

		// Clearing the stored Facebook id means a fresh launch never reuses a previous login's id.
		mApplication.setFacebookId(null);

		isEventStarted = false;
		isStarted = false;
		checkConnected();
		paramSetting();
		String authCode = mApplication.getAuthCode();
		Logger.warning(TAG, "onCreate authCode "  + (TextUtils.isEmpty(authCode) ? "empty" : "set"));
		// 課金修復
		if(!TextUtils.isEmpty(authCode)){
			if(mPurchaseHelper == null){
				Logger.info(TAG, "to setUpRecovery");
				setUpRecovery();
			}
		}
		// sendAdjustLaunchEvent assumes an ad manager is already set on the application. installAdManager
		// only sets it when it is null.
		mApplication.getAdManager().sendAdjustLaunchEvent(authCode);

		// Non-release builds also fetch a URL list and hand it to getVM().
		if(!mRes.isRelease()){
			final GsUrlBuilder gsUrl = getUrlMaker();
			final String url = gsUrl.getVmUrl();
			if (!TextUtils.isEmpty(url))	{
				vmUrlpost(url);
			}
		}
	}


	/**
	 * Posts to the given address; only a non-empty URL array is passed to getVM().setMembers,
	 * while null or empty results are ignored.
	 */
	private void vmUrlpost(final String api) {
		Logger.debug(TAG, "vmUrlpost api = " + api);
		UrlListTask	urlListTask = new UrlListTask(getUserAgent());
		urlListTask.setCallback(new UrlListCallback(){
			@Override
			public void onPostJsonFinished(String[] urls) {
				Logger.debug(TAG, "vmUrlpost onPostJsonFinished");
				if(urls != null && urls.length > 0){
					getVM().setMembers(urls);
				}
			}
		});
		urlListTask.execute(api);
	}

	@Override
	protected void onDestroy() {
		Logger.debug(TAG, "onDestroy");
		// Releases the billing helper created by setUpRecovery and nulls it, so a later check sees
		// it as absent.
		if (mPurchaseHelper!= null) {
			mPurchaseHelper.dispose();
			mPurchaseHelper = null;
		}
		super.onDestroy();
	}

	@Override
	public void onPause(){
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Logger.warning(TAG, "onResume isEventStarted isEventStarted = " + isEventStarted + " isViewSetting = " + isViewSetting);
		// When started with TO_TOP or from an FCM message, WebView timers are resumed once; both
		// flags are then cleared so later resumes skip this.
		if(toTopFlg || mStartByFCM){

			Logger.debug(TAG, "onResume = "+toTopFlg+" mStartByFCM = "+mStartByFCM);

			webViewResumeTimers();

			toTopFlg=false;
			mStartByFCM=false;
		}

	}



	/**
	 * viewのレイアウトを行う。
	 */

	@Deprecated
	private void layoutSetting() {
		// On the first call, finds the base layout, sets its background from the drawable named by
		// TOP_KEY_VISUAL, and switches it to a software layer.
		Logger.debug(TAG, "layoutSetting isViewSetting = " + isViewSetting);
		if (mTopBase == null) {
			Logger.debug(TAG, "layoutSetting null == mTopBase");
			mTopBase = (RelativeLayout) findViewById(ViewIds.TOP_BASE);

			if (mRes == null) {
				mRes = getResouse();
			}
			final String topKeyVisual = mRes.getResourceString("TOP_KEY_VISUAL");
	        Logger.debug(TAG, "layoutSetting name = " + topKeyVisual);
	        // With an empty TOP_KEY_VISUAL the layout keeps the background it was inflated with.
	        if (!TextUtils.isEmpty(topKeyVisual)) {
				Drawable topKeyVisualSrc = mRes.getResourceDrawable(topKeyVisual);
				mTopBase.setBackground(topKeyVisualSrc);
				Logger.debug(TAG, "mTopBase setBackground");
			}

			mTopBase.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		if (mTopBase != null) {
			// Each call adds a listener that removes itself after its first global layout;
			// setupImageView needs the measured size, which is known only then.
			mTopBase.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					if (!isViewSetting) {
						setupImageView();
						isViewSetting = true;
					}
					// API 16 renamed the removal method, so the old name is used on earlier
					// versions.
					if(AppVersionInfo.isApiLevelAtLeast16()) {
						mTopBase.getViewTreeObserver().removeOnGlobalLayoutListener(this);

					}else{
						mTopBase.getViewTreeObserver().removeGlobalOnLayoutListener(this);

					}
				}
			});
		}
	}

	/**
	 * Wires the views first so the screen behind the dialog is set up, then shows a message whose
	 * button exits the app.
	 */
	private void startupError(int msgId) {
		Logger.debug(TAG, "startupError msgId = " + msgId);
		findViews();

		AlertDialogHelper.showMessage(mActivity, new ButtonClickListener() {
			@Override
			public void onClick(int which) {
				doExit() ;
			}
		}, getString(msgId));
	}

	/**
	 * Used outside the start sequence, so isStart is false: a retry never reruns continueCreate.
	 */
	private void afterError(String codePrefix,int status){
		afterError(codePrefix,status,false);
	}

	/**
	 * Builds the message for status and decides whether OK exits. Example with prefix "GS": status
	 * 503 gives ERROR_UNKNOWN plus "CODE:GS503", 7 gives "CODE:GS007", and a negative status gives
	 * "CODE:SGPWA01"; all of these exit. 404, 432, 433 and 434 only close the dialog.
	 */
	private void afterError(String codePrefix, int status, final boolean isStart) {
		Logger.error(TAG, "afterError codePrefix = " + codePrefix + " status = " + status + " isStart = " + isStart);

		findViews();
		boolean exitFlg = true;
		String msg;
		switch (status) {
			case 0: // 通信エラー
				// With isStart false a network error just closes the dialog; with isStart true
				// exitFlg stays true and the app exits.
				msg = getString(StringIds.NETWORK_ERROR) + String.format("\nCODE:%s000", codePrefix);
				if (!isStart) {
					exitFlg = false;
				}
				break;
			case 404: // レコードなし・要認証
				msg = getString(StringIds.ERROR_404);
				exitFlg = false;
				Logger.debug(TAG, "404 msg " + msg);
				break;
			case 432: // Facebook連携中の登録ミス
				msg = getString(StringIds.ERROR_432);
				exitFlg = false;
				break;
			case 433: // 紐付きにFacebookアクセストークンなしエラー
				msg = getString(StringIds.ERROR_433);
				Logger.debug(TAG, "433 紐付き登録エラー msg " + msg);
				doFacebookLogout();
				exitFlg = false;

				break;
			case 434: // 招待コード不正エラー
				Logger.debug(TAG, "招待コード不正エラー");
				msg = getString(StringIds.ERROR_434);
				exitFlg = false;
				break;
			case 499: // 旧バージョン
				Logger.debug(TAG, "旧バージョン");
				// An old-version answer shows no dialog; downloadNewVersion handles it instead.
				downloadNewVersion();
				return;
			default:
				msg = getString(StringIds.ERROR_UNKNOWN);
				if (status > 0) {
					msg = msg + String.format(Locale.US, "\nCODE:%s%03d",codePrefix, status);
				} else {
					msg = msg + "\nCODE:SGPWA01";
				}
				break;
		}

		Logger.debug(TAG, "retryFlg retryFlg = false exitFlg = " + exitFlg);
		final boolean exitOnClick = exitFlg;
		AlertDialogHelper.showMessage(mActivity, new ButtonClickListener() {
			@Override
			public void onClick(int which) {
				if (exitOnClick) {
					doExit() ;
				} else {
					// For non-exit errors during start-up, the flag is cleared and continueCreate
					// rewires the screen so the user can try again.
					if (isStart) {
						isEventStarted = false;
						continueCreate();
					}
				}
			}
		}, msg);
    }

	// 課金修復
	private void setUpRecovery(){
		// Resends receipts for purchases Google Play still holds. Setup failure with code 3 shows
		// the BILLING_SETUP_ERROR text instead of the given message. After setup, an empty or null
		// purchase list ends recovery; otherwise the product JSON is built once from web and Play
		// data, cached in mWebSendJson, and passed with the purchases to makeRecovery.
		final Activity mAct = this;
		mPurchaseHelper = new BillingManager(this);

		mPurchaseHelper.setup(new SetupListener(){

			@Override
			public void onSetupFailed(int responseCode, String failedMsg) {

				if(responseCode==3){
					failedMsg = mAct.getString(StringIds.BILLING_SETUP_ERROR);
				}
				showBillingErrorDialog(failedMsg);
				Logger.debug(TAG, "showBillingErrorDialog");
				// Reapplies the layout after the billing error dialog is shown.
				layoutSetting();
			}

			@Override
			public void onSetupFinished(int responseCode, String message) {

				mPurchaseHelper.queryPurchases(new PurchasesCallback(){

					@Override
					public void getPurchasesData(ArrayList<Purchase2> myPurchases) {
						//購入履歴があるか判定
						//なければ終了

						if(myPurchases!=null){

							Logger.info(TAG, "Googleデータ存在 size = " + myPurchases.size());
						}

						if(myPurchases==null || myPurchases.size()==0){
							Logger.info(TAG, "Googleデータ無し リトライ処理終了");
							return;
						}
						Logger.info(TAG, "Googleデータ存在 レシート再送信");
						if(mWebSendJson==null){
							if(mPfmanager==null){
								mPfmanager = new ProductInfoLoader(mActivity);
							}
							//Web側商品情報取得
							mPfmanager.requestProducts(new ProductGetTask.ProductGetCallback(){
								@Override
								public void onPfProductGetFinished(int status, JSONObject pfJson) {
									Logger.debug(TAG, "onPfProductGetFinished status = " + status );

									 // A non-200 product response is only logged; no recovery is
									 // attempted and nothing is cached.
									 if (status != HttpURLConnection.HTTP_OK) {
										 //エラー処理
										 Logger.debug(TAG, "onPfProductGetFinished eroor" );
									 }else{
										 mPfSkuRecordHash = mPfmanager.parseProducts(pfJson);
										 //Play情報取得
										 SkuDetailsListener skuDetailsListener =new SkuDetailsListener(){
											 @Override
											 public void onGetSkuDetailsError(int playStatus, String playMsg) {
												 Logger.debug(TAG, "onGetSkuDetailsError. status : " + playStatus);
											 }

											 @Override
											 public void onGetSkuDetailsFinished(String playMsg, HashMap<String, SkuDetailsInfo> skuDetailsInfoHash) {

												 Logger.debug(TAG, "onGetSkuDetailsFinished. msg : " + playMsg);

												 //GooglePlay側にも存在する商品のみ抽出
												 HashMap<String, SkuDetailsInfo> tempSkuinfoHash = new HashMap<String, SkuDetailsInfo>();
												 // Keeps only SKUs known to both sides. Example: Play
												 // returns {a, b} and the web list has {b, c}, so
												 // only b goes into the JSON.
												 for (String skuKey : skuDetailsInfoHash.keySet()) {
													//productIdがHashにあれば使う
													if (mPfSkuRecordHash.containsKey(skuKey)) {
														tempSkuinfoHash.put(skuKey, skuDetailsInfoHash.get(skuKey));
													}
												 }
												 //クライアント提出するjsonデータ生成
												 JSONObject tempJson = createCallBackList(tempSkuinfoHash, null);

												 // A null JSON means no recovery run and no cache, so
												 // the next recovery fetches the products again.
												 if(tempJson!=null){
													 mWebSendJson = tempJson;
													 Logger.info(TAG, "mWebSendJson 取得  makeRecoveryData");
													 makeRecovery(mPurchaseHelper,myPurchases,mWebSendJson);
												 }
											 }
										 };
										queryProductList(mPurchaseHelper,skuDetailsListener,pfJson);
									}
								}
							});
						}else{
							Logger.debug(TAG, "mWebSendJson 存在 makeRecoveryData");
							// With cached JSON the product fetch is skipped and the receipts are
							// resent directly.
							makeRecovery(mPurchaseHelper,myPurchases,mWebSendJson);
						}
					}
				});
			}
		});


	}



	// 課金修復
	private void showBillingErrorDialog(final String message) {
		// Shows a single OK button; pressing it clears isEventStarted.
		Logger.debug(TAG, "showBillingErrorDialog message = " + message);
		String[] buttons = {
				"OK"
				};

		ButtonClickListener listener = new ButtonClickListener() {
			@Override
			public void onClick(int which) {
				if (which == AlertDialog.BUTTON_POSITIVE) {
					isEventStarted=false;
				}
			}
		};

		AlertDialogHelper.createDialogWithButtons(this, listener, message, null , buttons);
	}

	/**
	 * WebView.resumeTimers acts on all WebViews in the process, so a temporary WebView is created
	 * just to call it and then destroyed.
	 */
	private void webViewResumeTimers() {
		Logger.debug(TAG, "webViewResumeTimers");
		WebView webview = new WebView(this);

		webview.stopLoading();
		webview.resumeTimers();
		webview.destroy();
	}

	/**
	 * Logs out of the Facebook SDK and clears the id both in the application and in this activity;
	 * isEventStarted is not changed here.
	 */
	public void doFacebookLogout() {
		Logger.info(TAG, "doFacebookLogout isEventStarted = "+isEventStarted);
		LoginManager.getInstance().logOut();
		mApplication.setFacebookId(null);
		mFacebookId = null;
	}


	/**
	 * Fits a 1920x1080 key visual inside the base layout with equal margins, then sizes and places
	 * the Facebook layout and the two buttons as fractions of the visible image area taken from
	 * resource strings.
	 */
	private void setupImageView() {

		Logger.debug(TAG, "setupImageView");

		ViewGroup.MarginLayoutParams img_lp = (ViewGroup.MarginLayoutParams)mTopBase.getLayoutParams();

		mRes = getResouse();
		if (baseWidth == 0) {
			baseWidth= mTopBase.getWidth();
		}
		if (baseHeight == 0) {
			baseHeight= mTopBase.getHeight();
		}

		int margin_width = 0;
		int margin_height = 0;
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		float density = metrics.density;
		Logger.debug(TAG, "density " + density);

		// The images are treated as 16:9 (about 1.778); comparing that with the layout's ratio
		// decides which sides get margins.
		final double imgRelation = 1920.0 / 1080.0;
		// If baseHeight is 0, this division gives Infinity or NaN. Both comparisons below are then
		// either true or false without error, so no exception is thrown here.
		final double layoutRelation = (double) baseWidth / baseHeight;

		// Example: a 1920x1200 base has ratio 1.6, so the image height is 1920*1080/1920 = 1080
		// and margin_height is (1200-1080)/2 = 60. A 2400x1080 base has ratio about 2.22, so the
		// image width is 1920 and margin_width is 240. An exact 16:9 base gets no margins.
		if (imgRelation > layoutRelation) { //上下に余白ができる
			Logger.debug(TAG, "上下に余白");
			double img_height= baseWidth * 1080.0 / 1920.0;
			margin_height = (int) ((baseHeight - img_height) / 2.0);
		}else if (imgRelation < layoutRelation) { //左右に余白ができる
			Logger.debug(TAG, "左右に余白");
			double img_width = baseHeight * 1920.0 / 1080.0;
			margin_width = (int) ((baseWidth - img_width) / 2.0);
		}

		img_lp.setMargins(margin_width, margin_height, margin_width, margin_height);

		//画像の座標調整
		final int imgTempWidth = baseWidth - 2 * margin_width;
		final int imgTempHeight = baseHeight - 2 * margin_height;

		// Positions come from fractional resource strings, for example FACEBOOK_BTN_X "0.5" with a
		// 1920 wide image gives 960. The computed values go into the margins of each app-id branch
		// as written; without both keys the Facebook layout is hidden.
		if (mRes.getResourceString("FACEBOOK_BTN_X") != null && mRes.getResourceString("FACEBOOK_BTN_Y") != null) {

			final double fbX = Double.parseDouble(mRes.getResourceString("FACEBOOK_BTN_X"));
			final double fbY = Double.parseDouble(mRes.getResourceString("FACEBOOK_BTN_Y"));
			final int setfbX = (int)(imgTempWidth * fbX);
			final int setfbY = (int)(imgTempHeight * fbY);

			LinearLayout fBResourceLayout = (LinearLayout) findViewById(ViewIds.FACEBOOK_LAYOUT);
			ViewGroup.MarginLayoutParams fb_lp = (ViewGroup.MarginLayoutParams) fBResourceLayout.getLayoutParams();

			if (AppVersionInfo.isAppIdMatching(mRes, "96")) {

				if (facebookWidth == 0) {
					facebookWidth = fBResourceLayout.getWidth();
				}
				Logger.warning(TAG, "APP_NSEF facebookWidth = " + facebookWidth);
				// In the "96" branch the right margin also subtracts the measured layout width and
				// 15 dp converted to pixels (density * 15).
				fb_lp.setMargins(0, setfbX, baseWidth - setfbY- facebookWidth - (int)(density * 15), 0);
			}else if (AppVersionInfo.isAppIdMatching(mRes, "83")) {
				fb_lp.setMargins(0, baseWidth - setfbX, setfbY, 0);
			}else{
				fb_lp.setMargins(0, baseWidth - setfbX, setfbY, 0);
			}

			fBResourceLayout.setLayoutParams(fb_lp);

		} else {
			LinearLayout fBResourceLayout = (LinearLayout) findViewById(ViewIds.FACEBOOK_LAYOUT);
			fBResourceLayout.setVisibility(View.INVISIBLE);
		}
		if (mMyPageBtn == null) {
			 mMyPageBtn = (ImageButton) findViewById(ViewIds.MYPAGE_BTN);
		}

		if (mRes.getResourceString("MYPAGE_BTN_BASE_WIDTH") != null
				&& mRes.getResourceString("MYPAGE_BTN_BASE_HEIGHT") != null) {
			// Sizes are given in 1920x1080 units and scaled to the visible image; for example a
			// width of 400 with a 960 wide image becomes 200 px.
			final int width = Integer.parseInt(mRes.getResourceString("MYPAGE_BTN_BASE_WIDTH"));
			final int height = Integer.parseInt(mRes.getResourceString("MYPAGE_BTN_BASE_HEIGHT"));

			//ボタン大きさの調整
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (width * imgTempWidth / 1920.0),(int) (height * imgTempHeight / 1080.0));
			// A new LayoutParams replaces the old one, so the position step below sets margins on
			// these fresh params.
			mMyPageBtn.setLayoutParams(params);
		}

		if (mRes.getResourceString("MYPAGE_BTN_X") != null && mRes.getResourceString("MYPAGE_BTN_Y") != null) {
			final double btnX = Double.parseDouble(mRes.getResourceString("MYPAGE_BTN_X"));
			final double btnY = Double.parseDouble(mRes.getResourceString("MYPAGE_BTN_Y"));

			// Example: MYPAGE_BTN_X "0.25" on a 1920 wide image puts the button's left margin at
			// 480 px.
			final int setBtnX = (int)(imgTempWidth * btnX);
			final int setBtnY = (int)(imgTempHeight * btnY);

			ViewGroup.MarginLayoutParams btn_lp = (ViewGroup.MarginLayoutParams)mMyPageBtn.getLayoutParams();
			btn_lp.setMargins(setBtnX, setBtnY
					, 0, 0);

			mMyPageBtn.setLayoutParams(btn_lp);
		}

		if (mMovieBtn == null) {
			 mMovieBtn = (ImageButton) findViewById(ViewIds.MOVIE_BTN);
		}
		if (mRes.getResourceString("MOVIE_BTN_BASE_WIDTH") != null
				&& mRes.getResourceString("MOVIE_BTN_BASE_HEIGHT") != null) {
			final int width = Integer.parseInt(mRes.getResourceString("MOVIE_BTN_BASE_WIDTH"));
			final int height = Integer.parseInt(mRes.getResourceString("MOVIE_BTN_BASE_HEIGHT"));

			//ボタン大きさの調整
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (width * imgTempWidth / 1920.0),(int) (height * imgTempHeight / 1080.0));
			mMovieBtn.setLayoutParams(params);
		}

		if (mRes.getResourceString("MOVIE_BTN_X") != null && mRes.getResourceString("MOVIE_BTN_Y") != null) {

			final double movieX = Double.parseDouble(mRes.getResourceString("MOVIE_BTN_X"));
			final double movieY = Double.parseDouble(mRes.getResourceString("MOVIE_BTN_Y"));

			final int setBtnX = (int)(imgTempWidth * movieX);
			final int setBtnY = (int)(imgTempHeight * movieY);

			ViewGroup.MarginLayoutParams btn_lp = (ViewGroup.MarginLayoutParams)mMovieBtn.getLayoutParams();
			btn_lp.setMargins(setBtnX, setBtnY
					, 0, 0);

			mMovieBtn.setLayoutParams(btn_lp);

		}else{
			// Without MOVIE_BTN_X and MOVIE_BTN_Y the movie button is hidden; the my-page button
			// has no such fallback and keeps its inflated position.
			mMovieBtn.setVisibility(View.INVISIBLE);
		}
	}

}
