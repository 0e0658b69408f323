/*
 * Routes app events to Adjust, Facebook app events and Firebase Analytics, and manages Tapjoy
 * offer-wall placements for the current SgpBaseActivity. initialize must run first: it stores the
 * activity and resource, creates the Facebook logger, configures Adjust and registers its
 * lifecycle callbacks, and fetches the placement names from the server. connectTapjoy then
 * connects with connectListener, which on success requests content for every fetched name.
 * placementListener keeps the placements map holding only placements that report available
 * content, and showOfferWall reads that map to decide whether to show, re-request or create a
 * placement. resumeTapjoy reconnects through resumeConnectListener, which re-requests only
 * currentPlacementName; most methods read the shared activity, resource and authCode fields, so
 * setActivity or initialize must have set activity beforehand.
 */
package com.solrodex.sgp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Debug;
import android.text.TextUtils;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.solrodex.sgp.activity.SgpBaseActivity;
import com.solrodex.sgp.activity.SgpMovieActivity;
import com.solrodex.sgp.activity.SgpTopActivity;
import com.solrodex.sgp.activity.SgpWebviewActivity;
import com.solrodex.sgp.common.NetworkUtils;
import com.solrodex.sgp.common.SgpResource;
import com.solrodex.sgp.log.Logger;
import com.solrodex.sgp.network.JsonPostTask;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.util.Currency;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;

import org.json.JSONObject;

/**
 * A single instance holds all SDK state, so the once-only Adjust flags and the placements map are
 * per instance rather than global.
 */
public class AdTrackingManager {
    static final String TAG = AdTrackingManager.class.getSimpleName();

    public void onContextReady(Context context) {

    }

    /** Adjust有効フラグ */
    private boolean isAdjustEnabled = false;
    /** Facebookイベントロガー */
    private AppEventsLogger facebookLogger = null;
    /** リソース */
    public SgpResource resource;
    /** 呼出し元アクティビティインスタンス */
    private SgpBaseActivity activity = null;
    /** プレースメント名 */
    public String[] placementNames = null;
    /** プレースメントのMap */
    public HashMap<String, TJPlacement> placements = null;
    public boolean isAdjustLaunchSent = false;//Adjust起動イベント送信フラグ
    public boolean isAdjustTutorialSent = false;//Adjustチュートリアルクリアイベント送信フラグ
    public String achievedLevel = null;
    /**
     * User ID sent to Tapjoy and as the Adjust auth_code parameter. It is overwritten by
     * connectTapjoy, onPurchaseFinished and setAuthCode; both connect listeners fill it from
     * SgpApplication when it is still null.
     */
    public String authCode;
    /**
     * Written by resumeTapjoy and read by resumeConnectListener after the reconnect, so it must be
     * set before the connect callback fires.
     */
    public String currentPlacementName = null;
    /**
     * Copied from activity.getCrashlytics() in initialize; it gates only the Firebase Analytics
     * purchase event in onPurchaseFinished.
     */
    private boolean isCrashlyticsEnabled = false;

    /**
     * 年齢確認の回答が保存済みかどうか
     *
     * @return true：回答保存済み false：未回答
     */
    private boolean isConsentAgeAnswered() {
        // The answer counts as given as soon as this file exists; its true/false content is not
        // read here.
        File file = new File(activity.getApplicationContext().getFilesDir(), "TapjoyBelowConsentAge");
        return file.exists();
    }

    /**
     * アカウント年齢フラグの保存
     *
     * @param belowConsentAge true：未成年の場合 false：成人の場合
     */
    private void saveBelowConsentAge(Boolean belowConsentAge) {
        try {
            File file = new File(activity.getApplicationContext().getFilesDir(), "TapjoyBelowConsentAge");
            // Opening the stream truncates any earlier answer, so the file always holds only the
            // latest choice as the text "true" or "false".
            FileOutputStream stream = new FileOutputStream(file);
            stream.write(belowConsentAge.toString().getBytes());
            stream.close();
        } catch (FileNotFoundException e) {
            Logger.logException(e, TAG, e.toString());
            Logger.logErrorWithStack(TAG, e.getMessage());
        } catch (IOException e) {
            Logger.logException(e, TAG, e.toString());
            Logger.logErrorWithStack(TAG, e.getMessage());
        }
    }

    /**
     * ADJUSTのカスタムイベント解析イベント送信
     *
     */
    public void sendCustomAdjustEvent(String eventToken, String authCode) {
        Logger.debug(TAG, "ADJUST_CUSTOM_EVENT eventToken " + eventToken + " authCode " + authCode);
        // Sends only after initialize has enabled Adjust and only for a non-empty token; unlike
        // the launch event, auth_code is attached even when it is null or empty.
        if (isAdjustEnabled && !TextUtils.isEmpty(eventToken)) {
            AdjustEvent adjustEvent = new AdjustEvent(eventToken);
            adjustEvent.addCallbackParameter("auth_code", authCode);
            Adjust.trackEvent(adjustEvent);
            Logger.warning(TAG, "ADJUST_CUSTOM_EVENT " + eventToken + " send");
        }
    }

    /**
     * ADJUSTの起動イベント解析イベント送信（初回のみ）
     *
     */
    public void sendAdjustLaunchEvent(String authCode) {
        Logger.debug(TAG, "AdjustSendLaunchEvent isAdjust = " + isAdjustEnabled + " isAdjustLaunch = " + isAdjustLaunchSent + " authCode " + authCode);
        // isAdjustLaunchSent lives only in this instance, so "first time only" holds per
        // AdTrackingManager object, not across app restarts.
        if (isAdjustEnabled && !isAdjustLaunchSent) {
            // The token comes from the activity's resource, not from the resource field, so it
            // follows whichever activity was last set.
            String adjustLaunckEventToken = activity.getResouse().getResourceString("ADJUST_LAUNCH");
            // When the token is missing, the sent flag stays false, so a later call can still send
            // the event once a token is available.
            if (!TextUtils.isEmpty(adjustLaunckEventToken)) {
                AdjustEvent adjustEvent = new AdjustEvent(adjustLaunckEventToken);
                if (!TextUtils.isEmpty(authCode)) {
                    adjustEvent.addCallbackParameter("auth_code", authCode);
                }
                Adjust.trackEvent(adjustEvent);
                // The flag is set only after trackEvent has been called, so a call that was
                // skipped or threw does not count as sent.
                isAdjustLaunchSent = true;
                Logger.debug(TAG, "AdjustSendLaunchEvent send");
            }
        }
    }

    /**
     * ADJUSTのチュートリアル完了イベント解析イベント送信（初回のみ）
     *
     */
    public void sendAdjustTutorialClearEvent(String authCode) {
        Logger.debug(TAG, "ADJUST_TUTORIAL_CLEAR isAdjust " + isAdjustEnabled + " isAdjustTutorialSend " + isAdjustTutorialSent);
        if (isAdjustEnabled && !isAdjustTutorialSent) {
            // Same once-only pattern as the launch event, keyed on ADJUST_TUTORIAL_CLEAR and
            // guarded by its own flag.
            String tutorialID = activity.getResouse().getResourceString("ADJUST_TUTORIAL_CLEAR");
            Logger.debug(TAG, "tutorialID = " + tutorialID + " authCode " + authCode);
            if (!TextUtils.isEmpty(tutorialID)) {
                AdjustEvent adjustEvent = new AdjustEvent(tutorialID);
                adjustEvent.addCallbackParameter("auth_code", authCode);
                Adjust.trackEvent(adjustEvent);
                isAdjustTutorialSent = true;
                Logger.warning(TAG, "AdjustSendTutorialEndEvent send");
            }
        }
    }

    /**
     * facebookログ レベル到達イベント
     */
    public void sendFacebookLevelEvent(String achievedLevel) {
        // resource must already be set, as initialize does; this method does not fall back to
        // activity.getResouse().
        String facebookAPPID = resource.getResourceString("FACEBOOK_APPID");
        this.achievedLevel = achievedLevel;
        if (!TextUtils.isEmpty(facebookAPPID)) {
            // Creates the logger lazily, with the activity as context, when initialize skipped it;
            // once created it is reused by every Facebook event.
            if (facebookLogger == null) {
                facebookLogger = AppEventsLogger.newLogger(activity);
            }
        }
        // With no app ID and no earlier logger, the event is dropped without any error.
        if (facebookLogger != null) {
            Logger.info(TAG, "send EVENT_NAME_ACHIEVED_LEVEL eventValue = " + achievedLevel);
            Bundle parameters = new Bundle();
            parameters.putString("fb_level", achievedLevel);
            facebookLogger.logEvent("fb_mobile_level_achieved", parameters);
        }
    }

    /**
     * facebookログ チュートリアル完了イベント
     *
     */
    public void sendFacebookTutorialEndEvent() {
        Logger.debug(TAG, "FacebookSendTutorialEndEvent");
        String facebookAPPID = resource.getResourceString("FACEBOOK_APPID");
        if (!TextUtils.isEmpty(facebookAPPID)) {
            if (facebookLogger == null) {
                facebookLogger = AppEventsLogger.newLogger(activity);
            }
        }
        if (facebookLogger != null) {
            // The completion event carries a fixed value of 1.0 and no parameters.
            facebookLogger.logEvent("fb_mobile_tutorial_completion", 1.0);
            Logger.debug(TAG, "AppEventsConstants.EVENT_NAME_COMPLETED_TUTORIAL");
        }
    }

    /**
     * Tapjoy接続
     *
     */
    private TJConnectListener connectListener = new TJConnectListener() {

        // Tapjoy SDKの認証に成功したらこのメソッドが呼ばれる。
        @Override
        public void onConnectSuccess() {

            // The listener may run before resource is set, so it resolves resource from the
            // activity before calling isRelease.
            if (resource == null) {
                resource = activity.getResouse();
            }
            // SDK debug output is on for every non-release build.
            Tapjoy.setDebugEnabled(!resource.isRelease());
            /** ユーザーIDをTapjoyに送信 */
            if (authCode == null) {
                // Falls back to the ID held by SgpApplication when connectTapjoy was called
                // without one.
                SgpApplication application = (SgpApplication) activity.getApplication();
                authCode = application.getAuthCode();
            }
            Tapjoy.setUserID(authCode);

            /** Tapjoyにアクティビティを設定 */
            Tapjoy.setActivity(activity);

            /** 広告IDの利用をオプトアウトする。 */
            Tapjoy.optOutAdvertisingID(activity, true);

            // The sender ID is read only for the log line below.
            String senderId = resource.getResourceString("GCM_SENDER_ID");
            Logger.warning(TAG, "Tapjoy onConnectSuccess setUserID = " + authCode + " senderId = " + senderId);
            // プレースメントのMapを生成する。
            if (placements == null) {
                // The map has to exist before any request, because
                // placementListener.onRequestSuccess writes into it.
                placements = new HashMap<String, TJPlacement>();
            }
            /** プレースメントをロード */
            if (placementNames != null && placementNames.length > 0) {
                try {
                    // Each requestContent reports back through placementListener, which adds the
                    // placement to the map only if content is available.
                    for (String name : placementNames) {
                        Logger.info(TAG, "** name ** " + name);
                        /** プレースメント情報を取得 */
                        TJPlacement placement = Tapjoy.getPlacement(name, placementListener);
                        // Tapjoyにユーザーのゲーム内識別子を設定する。
                        Tapjoy.setUserID(authCode);
                        /** プレースメントを更新(画面にはまだ出ない) */
                        placement.requestContent();
                    }
                } catch (Exception e) {
                    // The try wraps the whole loop, so an exception for one name also skips every
                    // name after it.
                    Logger.error(TAG, "onConnectSuccess Exception");
                }
            }
        }

        // Tapjoy SDKで認証が失敗するとこのメソッドが実行される。
        @Override
        public void onConnectFailure() {
            Logger.error(TAG, "Tapjoy connect failed!");
        }
    };

    /**
     * Tapjoy再接続
     *
     */
    private TJConnectListener resumeConnectListener = new TJConnectListener() {

        // Tapjoy SDKの認証に成功したらこのメソッドが呼ばれる。
        @Override
        public void onConnectSuccess() {

            // Runs after showOfferWall or an onResume path has called resumeTapjoy, and repeats
            // the same setup as connectListener before re-requesting one placement.
            Logger.warning(TAG, "Tapjoy resume onConnectSuccess mCurrentPlacementName = " + currentPlacementName);

            if (resource == null) {
                resource = activity.getResouse();
            }
            Tapjoy.setDebugEnabled(!resource.isRelease());
            /** ユーザーIDをTapjoyに送信 */
            if (authCode == null) {
                SgpApplication application = (SgpApplication) activity.getApplication();
                authCode = application.getAuthCode();
            }
            Tapjoy.setUserID(authCode);

            /** Tapjoyにアクティビティを設定 */
            Tapjoy.setActivity(activity);

            /** 広告IDの利用をオプトアウトする。 */
            Tapjoy.optOutAdvertisingID(activity, true);

            // プレースメントのMapを生成する。
            if (placements == null) {
                placements = new HashMap<String, TJPlacement>();
            }
            // The web layer is hidden first, even when no placement name was given, because the
            // content is not ready to show yet.
            offTapjoyShow(currentPlacementName);
            // Only the placement stored by resumeTapjoy is re-requested, not the full
            // placementNames list.
            if (currentPlacementName != null) {
                try {
                    /** 指定されたプレースメント名のプレースメント情報を取得 */
                    TJPlacement tjPlacement = Tapjoy.getPlacement(currentPlacementName, placementListener);
                    // Tapjoyにユーザーのゲーム内識別子を設定する。
                    Tapjoy.setUserID(authCode);
                    /** プレースメントを更新(画面にはまだ出ない) */
                    tjPlacement.requestContent();
                } catch (Exception e) {
                    // A failure is logged only, and the map keeps whatever entry it already had
                    // for this name.
                    Logger.error(TAG, "resume onConnectSuccess Exception");
                }
            }
        }

        // Tapjoy SDKで認証が失敗するとこのメソッドが実行される。
        @Override
        public void onConnectFailure() {
            Logger.error(TAG, "Tapjoy resume connect failed!");
        }
    };

    /**
     * Tapjoyプレースメントのイベントを処理するリスナー
     */
    private TJPlacementListener placementListener = new TJPlacementListener() {

        @Override
        public void onClick(TJPlacement placement) { }

        /** プレースメントを閉じたとき */
        @Override
        public void onContentDismiss(TJPlacement tjplacement) {
            // After the user closes a placement, its content is requested again so that the next
            // showOfferWall can find it ready.
            String name = tjplacement.getName();
            Logger.info(TAG, "onContentDismiss for tjplacement " + name);
            Tapjoy.setUserID(authCode);
            /** コンテンツを再リクエスト */
            tjplacement.requestContent();
            Logger.info(TAG, "onContentDismiss offTapjoyShows");
            // Tells the web view to hide its Tapjoy layer now that the content has closed.
            offTapjoyShow(name);
        }

        @Override
        public void onContentReady(TJPlacement placement) {
            String name = placement.getName();
            Logger.info(TAG, "onContentReady tjplacement.getName(): " + name);
        }

        @Override
        public void onContentShow(TJPlacement placement) {
            String name = placement.getName();
            Logger.info(TAG, "onContentShow = " + name);
        }

        @Override
        public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId) {
            // 現状、ログ出力のみ
            Logger.debug(TAG, "Tapjoy onPurchaseRequest");
        }

        @Override
        public void onRequestFailure(TJPlacement placement, TJError error) {
            // Failures leave the placements map unchanged, so an entry added by an earlier success
            // stays in place.
            Logger.info(TAG, "onRequestFailure error: " + error.message);
            // サーバーとの通信処理後
        }

        // Only this callback adds or removes map entries; every path in this class creates the map
        // before it issues a request, so placements is non-null here.
        @Override
        public void onRequestSuccess(TJPlacement tjPlacement) {

            String name = tjPlacement.getName();
            Logger.warning(TAG, "mTJPlacementListener onRequestSuccess " + name);
            // サーバーとの通信処理後
            if (tjPlacement.isContentAvailable()) {
                Logger.info(TAG, "onRequestSuccess put");
                // Keyed by placement name, so a later success for the same name replaces the
                // earlier placement object.
                placements.put(name, tjPlacement);
            } else {
                Logger.info(TAG, "onRequestSuccess !isContentAvailable remove");
                // A success without content removes the name, and showOfferWall then takes its
                // branch that creates a new placement.
                placements.remove(name);
            }
        }

        @Override
        public void onRewardRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String itemId, int quantity) {}
    };

    /**
     * Adjustライフサイクルハンドラ
     * アクティビティのonResume/onPauseをAdjustへ通知する。
     */
    private static final class AdjustLifecycleHandler implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

        @Override
        public void onActivityStarted(Activity activity) {}

        @Override
        public void onActivityResumed(Activity activity) {
            Adjust.onResume();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Adjust.onPause();
        }

        @Override
        public void onActivityStopped(Activity activity) {}

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

        @Override
        public void onActivityDestroyed(Activity activity) {}
    }

    /**
     * Tapjoy接続
     *
     * @param context コンテキスト
     */
    public void connectTapjoy(Context context, String tapjoyKey, String authCode) {
        // Stores the user ID before connecting so connectListener can send it once the connection
        // succeeds.
        Logger.info(TAG, "connectTapjoy tapjoyKey = " + tapjoyKey + " authCode = " + authCode);
        this.authCode = authCode;
        // Requires activity to be set, since the network check uses it, and resource to be set for
        // the release check below.
        if (!TextUtils.isEmpty(tapjoyKey) && NetworkUtils.isNetworkConnected(activity)) {
            // If the SDK is already connected, no new connect is made and only the user ID is
            // updated, so connectListener does not run again.
            if (!Tapjoy.isConnected()) {
                Hashtable<String, String> connectFlags = new Hashtable<String, String>();
                // The legacy-ID fallback is always requested; logging and the user-ID flag are
                // added only for non-release builds.
                connectFlags.put("TJC_OPTION_ALLOW_LEGACY_ID_FALLBACK", "true");
                if (!resource.isRelease()) {
                    connectFlags.put("TJC_OPTION_ENABLE_LOGGING", "true");
                    Logger.info(TAG, "connectTapjoy ENABLE_LOGGING true *****");
                    connectFlags.put("TJC_OPTION_USER_ID", this.authCode);
                    Logger.info(TAG, String.format("connectTapjoy USER_ID %s *****", this.authCode));
                }
                /** Tapjoy SDK初期設定 */
                Logger.info(TAG, "***** Tapjoy connect実行 *****");
                // Asynchronous: placements are requested later, in
                // connectListener.onConnectSuccess.
                Tapjoy.connect(context, tapjoyKey, connectFlags, connectListener);
            } else {
                /** ユーザーIDをTapjoyに送信 */
                Logger.error(TAG, "***** Tapjoy connect 済み setUserId = " + authCode);
                Tapjoy.setUserID(authCode);
            }
        }
    }

    /**
     * AdjustとFacebookの初期化
     */
    public void initialize(SgpBaseActivity activityBase) {
        Logger.info(TAG, "Create");
        // Must run before the other methods, which read this field.
        activity = activityBase;
        Context context = activity.getApplicationContext();
        if (resource == null) {
            resource = activity.getResouse();
        }
        isCrashlyticsEnabled = activity.getCrashlytics();

        String facebookAppId = resource.getResourceString("FACEBOOK_APPID");
        if (!TextUtils.isEmpty(facebookAppId)) {
            Logger.debug(TAG, "create FACEBOOK_APPID facebookAppId " + facebookAppId);
            // This logger uses the application context; the lazy creation in the Facebook event
            // methods uses the activity instead.
            facebookLogger = AppEventsLogger.newLogger(context);
        }

        String adjustToken = resource.getResourceString("ADJUST_APP_TOKEN");
        Logger.debug(TAG, "AdjustToken = " + adjustToken);
        if (!TextUtils.isEmpty(adjustToken)) {
            resource.getSvno();
            try {
                boolean isRelease = resource.isRelease();
                // Release builds report to Adjust's production environment and all other builds to
                // sandbox.
                String environment = isRelease ? AdjustConfig.ENVIRONMENT_PRODUCTION : AdjustConfig.ENVIRONMENT_SANDBOX;
                boolean isDebugger = Debug.isDebuggerConnected();
                Logger.debug(TAG, "Adjust isDebugger = " + isDebugger + " isRelease = " + isRelease);
                // set proper log level for given environment

                LogLevel logLevel = null;
                // Log level choice: an attached debugger gives VERBOSE whatever the build;
                // otherwise a release build gives ASSERT, so almost no output, and a debug build
                // gives ERROR.
                if (isDebugger) {
                    logLevel = LogLevel.VERBOSE;
                } else if (isRelease) {
                    logLevel = LogLevel.ASSERT;
                } else {
                    logLevel = LogLevel.ERROR;
                }
                Logger.debug(TAG, "Adjust level = " + logLevel);
                AdjustConfig config = new AdjustConfig(activity, adjustToken, environment);
                config.setLogLevel(logLevel);
                Adjust.onCreate(config);
                // Adjust needs resume and pause notices to track sessions; the handler supplies
                // them from the activity lifecycle.
                activity.getApplication().registerActivityLifecycleCallbacks(new AdjustLifecycleHandler());
            }catch (Exception e){
                Logger.error(TAG,"Exception Adjust " + e.toString());
            }
            // Set after the try, so Adjust counts as enabled whenever a token exists, whether or
            // not the setup above threw.
            isAdjustEnabled = true;
        }

        // Placement names are fetched only when a Tapjoy key is configured and no list is held
        // yet; a failed fetch resets the list to null, so a later initialize tries again.
        if (!TextUtils.isEmpty(resource.getResourceString("TAPJOY_SDK_KEY")) && placementNames == null) {
            Logger.debug(TAG, "create getPlacementList");
            loadPlacementList(context);
        }
    }

    /**
     * 購入完了
     *
     * @param authCode      認証
     * @param sku           商品
     * @param purchaseValue 購入額
     */
    public void onPurchaseFinished(final SgpBaseActivity activity, String authCode, String sku, int purchaseValue) {
        Logger.debug(TAG, "finishedPurchase sku = " + sku + " price " + purchaseValue);
        // Overwrites the shared user ID, which later Tapjoy calls also use.
        this.authCode = authCode;
        boolean isNewUser = false;
        // A null authCode or sku sends nothing to any SDK.
        if (authCode != null && sku != null) {
            SgpResource resouse = activity.getResouse();
            // "NewUser" is the sku that sendNewUserEvent passes; it turns every branch below into
            // a registration event instead of a purchase.
            if (sku.compareTo("NewUser") == 0) {
                isNewUser = true;
            }
            Logger.debug(TAG, "finishedPurchase isNewUser = " + isNewUser);
            /** 購入結果をFacebookに送信 */
            if (facebookLogger != null) {
                // Facebook failures are swallowed, so Adjust and Firebase still receive the event.
                try {
                    if (isNewUser) {
                        facebookLogger.logEvent("fb_mobile_complete_registration");
                        Logger.debug(TAG, "finishedPurchase EVENT_NAME_COMPLETED_REGISTRATION");
                    } else {
                        // The amount is treated as whole yen: a purchaseValue of 480 is logged as
                        // 480 in JPY.
                        BigDecimal logPrice = BigDecimal.valueOf(purchaseValue);
                        facebookLogger.logPurchase(logPrice, Currency.getInstance(Locale.JAPAN));
                        Logger.debug(TAG, "finishedPurchase logPurchase = " + purchaseValue);
                    }
                } catch (Exception e) {
                }
            }
            /** 購入結果をAdjustに送信 */
            if (isAdjustEnabled) {
                try {
                    if (isNewUser) {
                        // The token is read without an emptiness check; any exception from the
                        // event is swallowed like the Facebook one.
                        String eventId = resouse.getResourceString("ADJUST_NEWUSER_EVENT_TOKEN");
                        AdjustEvent adjustEvent = new AdjustEvent(eventId);//イベントタグ指定
                        adjustEvent.addCallbackParameter("auth_code", authCode);
                        Adjust.trackEvent(adjustEvent);
                        Logger.debug(TAG, "finishedPurchase Adjust isNewUser");
                    } else {
                        String eventId = resouse.getResourceString("ADJUST_CUSTOM_EVENT_TOKEN");
                        AdjustEvent adjustEvent = new AdjustEvent(eventId);
                        adjustEvent.addCallbackParameter("auth_code", authCode);
                        // Revenue is passed as 480.0 JPY for a purchaseValue of 480, under the
                        // ADJUST_CUSTOM_EVENT_TOKEN event.
                        adjustEvent.setRevenue(purchaseValue, "JPY");
                        Adjust.trackEvent(adjustEvent);
                        Logger.debug(TAG, "finishedPurchase Adjust eventId = " + eventId);
                    }
                } catch (Exception e) {
                }
            }
            /* 購入結果をFirebase Analyticsに送信 */
            if (isCrashlyticsEnabled && !isNewUser) {
                Logger.warning(TAG, "Crashlytics logPurchase  " + sku + " price = " + purchaseValue);
                try {
                    // Uses the manager's stored activity, not the activity parameter.
                    FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(this.activity);
                    // 購入商品情報を設定
                    Bundle item = new Bundle();
                    item.putString(FirebaseAnalytics.Param.ITEM_NAME, sku);
                    Bundle params = new Bundle();
                    params.putString(FirebaseAnalytics.Param.AFFILIATION, "Google Store");
                    // Currency.toString returns the ISO code, so the parameter value is "JPY".
                    params.putString(FirebaseAnalytics.Param.CURRENCY, Currency.getInstance("JPY").toString());
                    params.putParcelableArray(FirebaseAnalytics.Param.ITEMS, new Bundle[]{item});
                    // The int amount is stored as a double, e.g. 480 becomes 480.0.
                    params.putDouble(FirebaseAnalytics.Param.VALUE, purchaseValue);
                    analytics.logEvent(FirebaseAnalytics.Event.PURCHASE, params);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * プレイスメント一覧ロード
     *
     * @param context コンテキスト
     */
    public void loadPlacementList(Context context) {
        if (null == context) {
            Logger.info(TAG, "getPlacementList null == context");
        }
        // The endpoint comes from the activity's URL maker, so activity must be set before this is
        // called.
        String tapjoyApi = activity.getUrlMaker().getNativeUrl();
        Logger.info(TAG, "tapjoyApi = " + tapjoyApi);
        // The request runs asynchronously; placementNames stays as it was until onResult runs.
        JsonPostTask task = new JsonPostTask(SgpUtility.getUserAgent(context));
        task.setCallback(new JsonPostTask.JsonCallback() {
            @Override
            public void onResult(JSONObject jsonObject) {
                try {
                    // -1 stands for a missing status so that it never equals 200.
                    int status = -1;
                    if (jsonObject.has("status")) {
                        // A status that is not an Integer throws here, and the catch below clears
                        // the list.
                        status = (int) jsonObject.get("status");
                    }
                    // statusが200の場合のみプレースメント名を取り出す
                    if (HttpURLConnection.HTTP_OK == status) {
                        if (jsonObject.has("data")) {
                            JSONObject dataJsonObject = (JSONObject) jsonObject.get("data");
                            JSONObject tapjoyJsonObject = dataJsonObject.getJSONObject("tapjoy");
                            // The placement value arrives as a JSON-array-like string and is
                            // parsed by hand below.
                            String placements = tapjoyJsonObject.getString("placement");
                            if (placements != null) {
                                // Trace: a value of ["a","b"] becomes "a","b" after removing the
                                // brackets, then splits into "a" and "b" with quotes, and the loop
                                // strips the quotes to give a and b.
                                String afterReplace = placements.replaceAll("\\[", "").replaceAll("\\]", "");
                                String afterSplit[] = afterReplace.split(",");
                                int length = afterSplit.length;
                                if (length > 0) {
                                    // A new array replaces the old list, so names from an earlier
                                    // response are not kept.
                                    placementNames = new String[length];
                                    for (int i = 0; i < length; i++) {
                                        String placementName = afterSplit[i].replaceAll("\"", "");
                                        placementNames[i] = placementName;
                                    }
                                }
                            }
                        }
                    } else {
                        // Any non-200 status clears the list, so connectListener preloads nothing
                        // and initialize will fetch again.
                        placementNames = null;
                    }
                } catch (Exception e) {
                    placementNames = null;
                }
            }
        });
        // Starts the POST; connectTapjoy does not wait for this result.
        task.execute(tapjoyApi);
    }

    /*
     * 新規ユーザー登録イベント送信
     */
    public void sendNewUserEvent(SgpBaseActivity activity, String authCode) {
        Logger.debug(TAG, "install NewUser authCode " + authCode);
        // A value of 0 with the "NewUser" sku sends the registration events to Facebook and Adjust
        // and skips Firebase.
        onPurchaseFinished(activity, authCode, "NewUser", 0);
    }

    public void openStartScreen(Activity activity,Intent moveIntent){
        Logger.debug(TAG, "installed");
        // Reads OPENING_MOVIE from a new SgpResource built on the activity parameter, while the
        // Intent below is built from and started on the stored activity.
        SgpApplication mainApplication = (SgpApplication) activity.getApplication();
        SgpResource resource = new SgpResource(activity);
        if (mainApplication != null) {
            String movieUri = resource.getResourceString("OPENING_MOVIE");
            Intent intent;
            // The opening movie is shown only when SgpApplication allows a new ID and a movie is
            // configured; otherwise the top screen opens.
            if (mainApplication.canCreateNewId() && !TextUtils.isEmpty(movieUri)) {
                // 新規ID作成可能 && オープニング動画が設定されている場合
                intent = new Intent(this.activity.getApplication(), SgpMovieActivity.class);
            } else {
                // それ以外はトップ画面へ遷移
                intent = new Intent(this.activity.getApplication(), SgpTopActivity.class);
            }
            // NEW_TASK with CLEAR_TOP, so the target screen starts with the activities above it in
            // its task cleared.
            intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.activity.startActivity(intent);
        }
    }

    /**
     * TapJoyレイヤ非表示
     *
     * @param name 入力されたTapjoyレイヤ名
     */
    public void offTapjoyShow(String name) {
        Logger.warning(TAG, "offTapjoyShows name = " + name);
        // Only a SgpWebviewActivity has a Tapjoy layer to hide; for any other activity this call
        // only logs.
        if (activity instanceof SgpWebviewActivity) {
            activity.offTapjoyShow(name);
            Logger.debug(TAG, "no Tapjoy offTapjoyShow");
        }
    }

    /**
     * onResume用TapJoy再接続処理
     *
     * @param context コンテキスト
     */
    public void resumeTapjoy(Context context, String tapjoyKey, String currentPlacementName) {
        Logger.error(TAG, "resumeTapjoy tapjoyKey = " + tapjoyKey + " currentPlacementName = " + currentPlacementName);
        // Stored before connecting so resumeConnectListener knows which placement to re-request.
        this.currentPlacementName = currentPlacementName;
        // Unlike connectTapjoy, this connects again even when the SDK is already connected, so the
        // resume listener always runs after success.
        if (!TextUtils.isEmpty(tapjoyKey) && NetworkUtils.isNetworkConnected(activity)) {
            Hashtable<String, String> connectFlags = new Hashtable<String, String>();
            connectFlags.put("TJC_OPTION_ALLOW_LEGACY_ID_FALLBACK", "true");
            if (!resource.isRelease()) {
                connectFlags.put("TJC_OPTION_ENABLE_LOGGING", "true");
                Logger.info(TAG, "connectTapjoy ENABLE_LOGGING true *****");
                // Uses the stored authCode, since this method takes no user ID.
                connectFlags.put("TJC_OPTION_USER_ID", authCode);
                Logger.info(TAG, String.format("connectTapjoy USER_ID %s *****", authCode));
            }
            /** Tapjoy SDK初期設定 */
            Logger.info(TAG, "***** Tapjoy connect実行 resume *****");
            Tapjoy.connect(context, tapjoyKey, connectFlags, resumeConnectListener);
        }
    }

    /**
     * Asks the age question at most once per install, as long as the answer file is saved, then
     * opens the offer wall with the given placement name.
     */
    public void checkAgeAndShowOfferWall(final String name) {
        //一度回答した場合はダイアログを表示しない
        if (!isConsentAgeAnswered()) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
            dialog.setTitle("Age-Restricted Ads");
            dialog.setMessage("Some ads are age-restricted, for the purpose of showing age-appropriate ads; are you considered an adult in your country or region?");
            dialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // "Yes" means the user is an adult, so below-consent-age is false; it is both
                    // saved and passed to Tapjoy before the wall opens.
                    saveBelowConsentAge(false);
                    Tapjoy.getPrivacyPolicy().setBelowConsentAge(false);
                    showOfferWall(name);
                }
            });
            dialog.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                public void onClick(DialogInterface dialog, int which) {
                    // "No" stores and sends below-consent-age as true, then opens the wall the
                    // same way.
                    saveBelowConsentAge(true);
                    Tapjoy.getPrivacyPolicy().setBelowConsentAge(true);
                    showOfferWall(name);
                }
            });
            // The dialog is non-blocking; the method returns at once and the wall opens from a
            // button callback.
            dialog.show();
        } else {
            // On later calls the saved answer is not re-applied to Tapjoy here, and the wall opens
            // directly.
            showOfferWall(name);
        }
    }

    /**
     * 広告ウォール表示選択(レイヤ表示)
     *
     */
    public void showOfferWall(final String name) {
        Logger.info(TAG, "selectShowOfferWall name = " + name);
        if (resource == null) {
            resource = activity.getResouse();
        }
        String tapjoySdkKey = resource.getResourceString("TAPJOY_SDK_KEY");
        if (!TextUtils.isEmpty(tapjoySdkKey)) {
            Logger.info(TAG, "selectShowOfferWall tapjoySdkKey = " + tapjoySdkKey);
            if (NetworkUtils.isNetworkConnected(activity)) {
                // When Tapjoy is disconnected, resumeTapjoy reconnects and requests this name, and
                // the layer is hidden until the user tries again.
                if (Tapjoy.isConnected()) {
                    if (placements == null) {
                        placements = new HashMap<String, TJPlacement>();
                    }
                    // Tapjoyレイヤ表示
                    boolean isConstains = placements.containsKey(name);
                    Logger.info(TAG, "ShowPlacement isConstains = " + isConstains + " name = " + name);
                    // A map hit means an earlier request reported content; only content already
                    // loaded is shown at once.
                    if (isConstains) {
                        TJPlacement placement = placements.get(name);
                        String placementName = placement.getName();
                        if (placement.isContentReady()) {
                            Logger.info(TAG, "ShowPlacement isContentReady showContent " + placementName);
                            placement.showContent();
                        } else if (placement.isContentAvailable()) {
                            Logger.info(TAG, "ShowPlacement isContentAvailable requestContent " + placementName);
                            Tapjoy.setUserID(authCode);
                            placement.requestContent();
                            offTapjoyShow(placement.getName());
                        } else {
                            Logger.warning(TAG, "ShowPlacement not isContentAvailable " + placementName);
                            Tapjoy.setUserID(authCode);
                            placement.requestContent();
                            offTapjoyShow(placement.getName());
                        }
                    } else {
                        // For a name not in the map, a new placement is requested;
                        // onRequestSuccess adds it to the map if content exists, ready for the
                        // next call.
                        Tapjoy.setActivity(activity);
                        TJPlacement placement = Tapjoy.getPlacement(name, placementListener);
                        Tapjoy.setUserID(authCode);
                        placement.requestContent();
                        offTapjoyShow(name);
                    }
                } else {
                    resumeTapjoy(activity.getApplicationContext(), tapjoySdkKey, name);
                    Logger.debug(TAG, "!Tapjoy.isConnected resumeTapjoy");
                    offTapjoyShow(name);
                }
            } else {
                Logger.info(TAG, "selectShowOfferWall !NetworkUtils.isConnected");
                // Every path that does not show content hides the web layer, so the screen never
                // waits on a placement that cannot appear.
                offTapjoyShow(name);
            }
        } else {
            Logger.info(TAG, "selectShowOfferWall not TAPJOY_SDK_KEY");
            offTapjoyShow(name);
        }
    }

    public void setActivity(SgpBaseActivity activity) {
        // A null argument is ignored and the previous activity is kept.
        if (activity != null) {
            Logger.debug(TAG, "setActivity " + activity.getClass().getSimpleName());
            this.activity = activity;
        }
    }

    /**
     * Sets the user ID that later Tapjoy and Adjust calls use, without sending it anywhere itself.
     */
    public void setAuthCode(String code){
        authCode = code;
    }
}
