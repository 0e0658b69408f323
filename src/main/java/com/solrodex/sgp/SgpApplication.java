/*
 * Application object that holds app-wide game state: resources, the device user, the auth code,
 * Google and Facebook IDs, the term ID and the invitation code. It also creates the ad, VM and
 * sound managers lazily. onCreate loads resources, switches logging, activates Facebook app events
 * when an app ID is configured, can enable Crashlytics logging, and registers a tracker that
 * counts activity resumes and pauses. The auth code, term ID and Android ID hash come from the
 * DeviceUser given to setDeviceUser, so that must be set first: getTermId kills the process and
 * getAuthCode shows a dialog when it is missing. In a staging build running on a VM, auth data
 * goes through VmManager instead.
 */
package com.solrodex.sgp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import com.facebook.appevents.AppEventsLogger;
import com.solrodex.sgp.activity.SgpBaseActivity;
import com.solrodex.sgp.common.SgpResource;
import com.solrodex.sgp.common.SoundManager;
import com.solrodex.sgp.common.VmManager;
import com.solrodex.sgp.log.Logger;

import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * <pre>
 * SGP的ゲーム用アプリケーションクラス
 *
 * SGPアプリケーション共通で使う変数・メソッドを定義したクラス。
 *
 * </pre>
 */
public class SgpApplication extends Application {

  /**
   * Codes that getWarningDevice returns as strings: 0 when no check fires, 1 when isAvm is true, 9
   * when SgpUtility.checkRemodeling is true.
   */
  private static final int WARNING_DEVICE_NORMAL = 0;
  private static final int WARNING_DEVICE_VM_SIM = 1;
  private static final int WARNING_DEVICE_ROOTED = 9;

  static final String TAG = SgpApplication.class.getSimpleName();

  /**
   * Last activity passed to setCurrentActivity. showAlertDialog uses it as the dialog context and
   * shows no dialog while it is null.
   */
  private Activity mApplicationActivity = null;
  /**
   * Term ID cached from SgpUtility.getTermId or setTermId. getTermId returns it only when the
   * device user's term ID is empty.
   */
  private String mTermId = null;
  /**
   * Locally stored auth code, loaded by getGoogleId and replaced by setAuthCode. getAuthCode does
   * not return it; that method reads the device user or the VM trial data.
   */
  private String mAuthCode = null;
  private String mInvitationCode = null; // 招待コード
  private String mGoogleId = null;
  private String mFacebookId = null;

  private SgpResource mRes;
  private boolean isCrashlytics = false;
  // Activityのpause/resumeのタイミングで発行される
  private ActivityLifecycleTracker mSgpActivityLifecycleHandler;
  public boolean isDebug = false;

  private AdTrackingManager mAdManager = null;
  private VmManager mVMManager = null;
  private SoundManager mSoundManager = null;
  private DeviceUser mDeviceUser = null;

  /**
   * Result of getWarningDevice, computed on the first call and reused afterwards.
   */
  private String mWarningDevice = null;

  /**
   * アクティビティライフサイクルのトラッキング情報
   */
  private static final class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {

    /**
     * Both counters only ever grow. The app counts as foreground while resumes outnumber pauses,
     * e.g. 3 resumes and 2 pauses means one activity is resumed now.
     */
    private int pausedCount;
    private int resumedCount;

    /**
     * 現在前面にActivityを抱えているかどうかを返す
     *
     * @return true->いる
     */
    public boolean isForeground() {
      Logger.debug(TAG, "SgpActivity is Active :" + (resumedCount > pausedCount));
      return resumedCount > pausedCount;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
      ++resumedCount;
      Logger.debug(TAG, "SgpActivity resumed :" + resumedCount);
    }

    @Override
    public void onActivityPaused(Activity activity) {
      ++pausedCount;
      Logger.debug(TAG, "SgpActivity paused :" + pausedCount);
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
  }

  /**
   * AuthCodeが未設定かを確認
   * 未設定ならtrueを返す
   */
  public boolean canCreateNewId() {
    // True when getAuthCode gives null or empty. That includes a staging VM with no saved trial
    // auth, and a missing device user, which also shows the close-app dialog.
    boolean is_trial = TextUtils.isEmpty(getAuthCode());
    Logger.debug(TAG, "canCreateNewId = " + is_trial);
    return is_trial;
  }

  protected void exitApp() {
    // Kills this app's own process at once, so nothing after this call runs and any unsaved
    // in-memory state is lost.
    int pid = android.os.Process.myPid();

    Logger.debug(TAG, "exitApp Process.myPid " + pid);
    android.os.Process.killProcess(pid);
  }

  @Override
  public void onCreate() {
    super.onCreate();

    Logger.debug(TAG, "onCreate");

    // Skipped when getResource already created mRes, in which case the logging switch below is not
    // applied.
    if (mRes == null) {
      // リソース初期化
      mRes = new SgpResource(this);

      // ログON/OFF
      if (isDebug) {
        Logger.setEnabled(isDebug);
      } else {
        Logger.setEnabled(mRes.getDebugMode());
      }
    }

    String facebookAppId = mRes.getResourceString("FACEBOOK_APPID");

    // Facebook app event logging starts only when the FACEBOOK_APPID resource is non-empty.
    if( !TextUtils.isEmpty( facebookAppId ) ) {
      AppEventsLogger.activateApp(this);
      Logger.debug(TAG, "Facebook 初期化");
    }

    // フェブリック初期化
    boolean fabricMode = mRes.getFabricMode();
    Logger.warning(TAG, "isFabricMode = " + fabricMode);

    if (fabricMode) {

      getPackageName();
      // Read back through getCrashlytics, so it stays false unless the fabric mode resource is on.
      isCrashlytics = true;
      Logger.setCrashlyticsEnabled(true);

    }

    // Activityのライフサイクルを拾えるようにハンドラーを設定
    mSgpActivityLifecycleHandler = new ActivityLifecycleTracker();
    // Registering in onCreate lets the tracker count every activity from app start.
    // isActivityForeground needs this to have run, because the tracker field is null before it.
    registerActivityLifecycleCallbacks(mSgpActivityLifecycleHandler);
  }

  /**
   * 広告系のトラッキング情報を取得・保持するマネージャーを作成する
   *
   * @param sba SgpBaseActivity
   */
  public void setAdManager(final SgpBaseActivity sba) {
    // Only the first activity passed creates and initializes the manager; later calls, even with
    // other activities, do nothing.
    if (null == mAdManager) {
      mAdManager = new AdTrackingManager();
      mAdManager.initialize(sba);
    }
  }

  /**
   * 広告系のトラッキング情報を取得・保持するマネージャーを取得する
   */
  public AdTrackingManager getAdManager() {
    // Null until setAdManager has been called.
    return mAdManager;
  }

  /**
   * 仮想環境かどうか実機かどうかの判定を行う
   *
   * @return boolean true->仮想環境
   */
  private boolean isAvm() {
    boolean isAvm = false;

    // VM detection runs only while logging is enabled. With logging off this returns false, so
    // getWarningDevice then checks only for modification.
    if (Logger.isEnabled()) {
      String product = Build.PRODUCT;

      // A PRODUCT that starts with vbox, or that is exactly sdk or google_sdk, counts as a VM.
      if (product.indexOf("vbox") == 0) {
        isAvm = true;
      } else if (product.equals("sdk") || product.equals("google_sdk")) {
        isAvm = true;
      }
    }

    return isAvm;
  }

  /**
   * 警告表示対象のデバイスタイプ
   * 通常環境もしくは仮想環境、もしくは改造済み環境
   */
  public String getWarningDevice() {
    // Checks run only once. For example, an emulator with logging on gives "1", and later calls
    // return the cached value without checking again.
    if (null == mWarningDevice) {
      int ret_device = WARNING_DEVICE_NORMAL;
      // The VM check comes first, so a modified emulator still reports 1, not 9.
      if (isAvm()) {
        // 仮想環境判定
        ret_device = WARNING_DEVICE_VM_SIM;
      } else {
        boolean is_rooted = SgpUtility.checkRemodeling(this.getApplicationContext());
        if (is_rooted) {
          ret_device = WARNING_DEVICE_ROOTED;
        }
      }
      mWarningDevice = String.valueOf(ret_device);
    }
    return mWarningDevice;
  }

  /**
   * Activityが前面にあるかを返す
   *
   * @return true->前面にある
   */
  public boolean isActivityForeground() {
    // Depends on onCreate having created the tracker.
    return mSgpActivityLifecycleHandler.isForeground();
  }

  /**
   * AndroidIDハッシュを取得
   */
  public String getAndroidIdHash() {
    // Stays empty if reading or hashing fails, because the exception is caught and only logged.
    String retVal = "";
    if (mDeviceUser == null) {
      // mDeviceUser未設定の場合は自身のAndroidIDを返す
      try {
        // AndroidID取得
        String androidId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        // SHA1でハッシュ化
        MessageDigest mDigest = MessageDigest.getInstance("SHA-1");
        // ハッシュとして返す
        byte[] result = mDigest.digest(androidId.getBytes());
        // Reads the 20-byte SHA-1 digest as a positive BigInteger and prints it as lowercase hex
        // padded to 40 digits, so leading zero bytes still show as zeros.
        retVal = String.format("%040x", new BigInteger(1, result));
      } catch (Exception e) {
        Logger.logException(e, TAG, "getAndroidIdHash: " + e.getMessage());
      }
    } else {
      // mDeviceUser設定済みの場合はmDeviceUser内の値を返す
      retVal = mDeviceUser.getAndroidId();
    }
    return retVal;
  }

  /**
   * APP認証コードを取得
   *
   * @return 認証コード
   */
  public String getAuthCode() {
    String retVal = "";

    // In a staging build on a VM, the trial auth saved through VmManager takes the place of the
    // device user. Element 0 is the auth code, and element 1 is a Facebook ID that is cached when
    // non-empty.
    if (getResource().isStaging()) {
      //VMチェック
      mVMManager = getVMManager();
      if (mVMManager.isVm()) {
        String[] ret = mVMManager.loadTrialAuth(this);
        // A null result, or fewer than two elements, means no trial auth, so null is returned. An
        // empty element 0 also gives null.
        if (null == ret || ret.length <= 1) {
          return null;
        }
        if (!TextUtils.isEmpty(ret[1])) {
          mFacebookId = ret[1];
        }
        if (!TextUtils.isEmpty(ret[0])) {
          return ret[0];
        }
        return null;
      }
    }

    // An empty auth code from the device user is logged as an exception but still returned.
    if (mDeviceUser != null) {
      retVal = mDeviceUser.getAuthCode();
      if (TextUtils.isEmpty(retVal)) {
        Exception e = new Exception("pfAuthCode is empty");
        Logger.logException(e, TAG, "pfAuthCode is empty");
      }
    } else {
      // mDeviceUser未設定の場合は処理しない
      String error = "getAuthCode DeviceUser information not initialized.";
      Logger.logErrorWithStack(TAG, error);
      // With no device user, the user is told to close the app and an empty string is returned.
      showAlertDialog();
      retVal = "";
    }
    return retVal;
  }

  /**
   * Crashlyticsの利用状態
   *
   * @return true->有効
   */
  public boolean getCrashlytics() {
    return isCrashlytics;
  }

  /**
   * デバイスユーザーを取得
   *
   * @return デバイスユーザー
   */
  public DeviceUser getDeviceUser() {
    DeviceUser deviceUser = null;

    // On a staging VM a new DeviceUser is built on every call from the Android ID hash and the
    // APPID resource, and it is never cached. The result is null if construction throws.
    if (getResource().isStaging()) {
      //VMチェック
      mVMManager = getVMManager();
      if (mVMManager.isVm()) {
        try {
          deviceUser = new DeviceUser(getAndroidIdHash(), mRes.getResourceString("APPID"), "", ""
            , "", "", 0);
        } catch (Exception e) {
          e.printStackTrace();
        }
        return deviceUser;
      }
    }

    // The first call otherwise builds and caches a DeviceUser. Because mDeviceUser is still null
    // here, getAndroidIdHash hashes the real ANDROID_ID.
    if (mDeviceUser == null) {

      try {
        mDeviceUser = new DeviceUser(getAndroidIdHash(), mRes.getResourceString("APPID"), "", "", "", "", 0);
      } catch (Exception e) {
        e.printStackTrace();
        // Left null on failure, so the next call tries to build it again.
        mDeviceUser = null;
      }
      deviceUser = mDeviceUser;
    }
    else {
      deviceUser = mDeviceUser;
    }
    return deviceUser;
  }

  /**
   * Facebook id を取得
   *
   * @return Facebook ID
   */
  public String getFacebookId() {
    return mFacebookId;
  }

  /**
   * Google ID を取得
   *
   * @return google ID
   */
  public String getGoogleId() {
    // Loaded from SgpUtility.getAuthCode as auth code, Google ID, Facebook ID in that order, and
    // any missing trailing element clears its field. The load is skipped only once mAuthCode is
    // non-null, so a null stored auth code reloads on every call.
    if (null == mAuthCode) {
      try {
        String[] ret = SgpUtility.getAuthCode(this);
        mAuthCode = ret[0];
        if (ret.length > 1) {
          mGoogleId = ret[1];
        } else {
          mGoogleId = null;
        }
        if (ret.length > 2) {
          mFacebookId = ret[2];
        } else {
          // 同様にnullクリアする
          mFacebookId = null;
        }
      } catch (Exception e) {
        mAuthCode = null;
        mGoogleId = null;
      }
      // Never returns null, e.g. a one-element result gives an empty Google ID.
      if (null == mGoogleId) {
        mGoogleId = "";
      }
    }
    return mGoogleId;
  }

  /**
   * URL用パラメータを取得
   *
   * @return URL用パラメータ
   */
  public String getGsParam(String param) {
    // getAuthCode and getTermId may show a dialog or kill the process when no device user is set.
    String authCode = getAuthCode();
    String termId = getTermId();
    StringBuilder sb = new StringBuilder();
    if (param != null && param.length() > 0) {
      // param is prepended with no separator, so e.g. "x=1&" with auth code A and term ID T gives
      // "x=1&opensocial_owner_id=A&sgp_term_id=T&sgp_market_type=2".
      sb.append(param);
    }
    sb.append("opensocial_owner_id=").append(authCode);
    sb.append("&sgp_term_id=").append(termId);
    sb.append("&sgp_market_type=").append("2");
    return sb.toString();
  }

  /**
   * 招待コードの取得
   *
   * @return mInvitationCode
   */
  public String getInvitationCode() {
    return mInvitationCode;
  }

  /**
   * リソースを取得
   *
   * @return mRes
   */
  public SgpResource getResource() {
    // Created on demand, so it works even if called before onCreate has set mRes.
    if (mRes == null) {
      mRes = new SgpResource(this);
    }
    return mRes;
  }

  /**
   * サウンドマネージャを取得
   *
   * @param sba SgpBaseActivity
   * @return mSoundManager
   */
  public SoundManager getSoundManager(SgpBaseActivity sba) {
    // Only the first activity passed builds the SoundManager; later arguments are ignored.
    if (mSoundManager == null) {
      mSoundManager = new SoundManager(sba);
      Logger.debug(TAG, "new SgpSoundManager");
    }
    return mSoundManager;
  }

  /**
   * 端末ID(term_id)を取得する
   */
  public String getTermId() {

    // With no device user the process is killed; the empty return is reached only if killProcess
    // returns.
    if (mDeviceUser == null) {
        // mDeviceUser未設定の場合はアプリを終了する
        Logger.logErrorWithStack(TAG, "getTermId DeviceUser information not initialized.");
        exitApp();
        return "";
    }

    final String pfTermId = mDeviceUser.getTermId();

    // Read from SgpUtility only once. A null result or a failure becomes an empty string, so it is
    // not reloaded.
    if (mTermId == null) {
        try {
            mTermId = SgpUtility.getTermId(this);
        } catch (Exception e) {
            mTermId = null;
        }
        if (null == mTermId) {
            mTermId = "";
        }
    }

    // The platform term ID wins whenever it is non-empty, and the local one is used only when the
    // platform one is empty and the local one is not. For example, platform empty and local T
    // gives T, while both empty returns the platform value.
    if( !TextUtils.isEmpty( pfTermId ) || TextUtils.isEmpty( mTermId ) ) {
        // PF側のtermIdを優先する
        Logger.debug(TAG, "getTermId PF " + pfTermId);
        return pfTermId;
    } else {
        // PF側のtermIdが空の際にはローカルを優先させる
        Logger.debug(TAG, "getTermId Local " + mTermId);
        return mTermId;
    }

  }

  /**
   * VMマネージャーを取得
   *
   * @return mVMManager
   */
  public VmManager getVMManager() {
    if (mVMManager == null) {
      mVMManager = new VmManager();
    }
    return mVMManager;
  }

  /**
   * AuthCodeをセット
   *
   * @param ti TermAuthInfo.java
   */
  public void setAuthCode(TermAuthInfo ti) {
    setAuthCode(ti.getAuthCode(), ti.getGoogleId(), ti.getFacebookId());
  }

  /**
   * Android認証コードをセット.
   *
   * @param authCode オープンソーシャルID
   */
  private void setAuthCode(String authCode, String googleId, String facebookId) {
    //VMチェック
    if (getResource().isStaging()) {
      // On a staging VM only the auth code and Facebook ID are saved, to VmManager. The Google ID
      // is dropped and the local fields stay as they were.
      mVMManager = getVMManager();
      if (mVMManager.isVm()) {
        mVMManager.saveTrialAuth(this, authCode, facebookId);
        return;
      }
    }

    boolean updateFlg = false;
    // An empty or null auth code changes nothing.
    if (TextUtils.isEmpty(authCode)) {
      Logger.info(TAG, "setAuthCode:authCode is empty");
      return;
    }
    // With an unchanged auth code, only non-empty Google or Facebook IDs that differ from the
    // cached ones are taken, and nothing is saved unless one of them changed.
    if (null != mAuthCode && mAuthCode.equals(authCode)) {
      Logger.info(TAG, "setAuthCode:authCode is not change");
      if (!TextUtils.isEmpty(googleId)) {
        if (TextUtils.isEmpty(mGoogleId)) {
          Logger.info(TAG, "setAuthCode:new GoogleId " + googleId);
          mGoogleId = googleId;
          updateFlg = true;
        } else {
          if (!mGoogleId.equals(googleId)) {
            Logger.info(TAG, "setAuthCode:new GoogleId update before " + mGoogleId + " after " + googleId);
            mGoogleId = googleId;
            updateFlg = true;
          }
        }
      }
      if (!TextUtils.isEmpty(facebookId)) {
        if (TextUtils.isEmpty(mFacebookId)) {
          Logger.info(TAG, "setAuthCode:new facebookID " + facebookId);
          mFacebookId = facebookId;
          updateFlg = true;
        } else {
          if (!mFacebookId.equals(facebookId)) {
            Logger.info(TAG, "setAuthCode:new facebookID update before " + mFacebookId + " after " + facebookId);
            mFacebookId = facebookId;
            updateFlg = true;
          }
        }
      }
      if (!updateFlg) {
        Logger.info(TAG, "!updateFlg return");
        return;
      }
    } else {
      // A new auth code replaces all three values, including IDs that are null.
      mAuthCode = authCode;
      mGoogleId = googleId;
      mFacebookId = facebookId;
    }
    // Nulls become empty strings before saving, e.g. a new auth code with no Google ID stores an
    // empty Google ID.
    if (null == mGoogleId) {
      mGoogleId = "";
    }
    if (null == mFacebookId) {
      mFacebookId = "";
    }
    // A failed save is only logged; the in-memory values are already updated.
    try {
      Logger.info(TAG, "setAuthCode:set:" + mAuthCode + " googleID:" + mGoogleId + " facebookID:" + mFacebookId);
      SgpUtility.setAuthCode(this, mAuthCode, mGoogleId, mFacebookId);
    } catch (Exception e) {
      Logger.error(TAG, e.getMessage());
    }
  }

  public void setCurrentActivity(Activity currentActivity) {
    this.mApplicationActivity = currentActivity;
  }

  /**
   * デバイスユーザーを設定
   *
   */
  public void setDeviceUser(DeviceUser deviceUser) {
    //VMチェック
    if (getResource().isStaging()) {
      mVMManager = getVMManager();
      // On a staging VM the device user is never stored, so getDeviceUser builds a new one each
      // time.
      if (mVMManager.isVm()) {
        return;
      }
    }
    mDeviceUser = deviceUser;
  }

  public void setFacebookId(String facebookId) {
    this.mFacebookId = facebookId;
  }

  public void setGoogleId(String googleId) {
    // Empty or unchanged IDs are ignored. Otherwise the ID is saved with the current auth code and
    // Facebook ID, which stay null if nothing has loaded them yet.
    if(TextUtils.isEmpty(googleId)) {
      return;
    }
    if(null != mGoogleId) {
      if(mGoogleId.compareTo(googleId) == 0) {
        return;
      }
    }
    mGoogleId = googleId;
    try {
      SgpUtility.setAuthCode(this, mAuthCode, mGoogleId, mFacebookId);
    } catch(Exception e) {
      Logger.error(TAG, "setGoogleId Exception");
    }
  }

  /**
   * 招待コードの設定
   */
  public void setInvitationCode(String code) {
    mInvitationCode = code;
  }

  /**
   * 端末ID(term_id)をセット.
   */
  public void setTermId(String termId) {
    // A null or whitespace-only term ID is ignored, and so is one equal to the cached value.
    if ((null == termId) || (termId.trim().length() == 0)) {
      Logger.info(TAG, "setTermId null");
      return;
    }
    if (null != mTermId && mTermId.compareTo(termId) == 0) {
      Logger.info(TAG, "setTermId 更新なし");
      return;
    }
    // The field is updated before saving, so a failed save still changes the in-memory term ID.
    mTermId = termId;
    try {
      SgpUtility.setTermId(this, termId);
      Logger.debug(TAG, "setTermId 更新 = " + mTermId);
    } catch (Exception e) {
      Logger.error(TAG, e.getMessage());
    }
  }

  public void showAlertDialog() {

    // Without a current activity there is no context for the dialog, so only the exception is
    // logged.
    if (mApplicationActivity == null) {
      String message = "Activity is null.";
      Exception e = new Exception(message);
      Logger.logException(e, TAG, message);
      return;
    }

    //AlertDialogを表示
    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this.mApplicationActivity);
    // The dialog has a message only, with no buttons or action. Each call also logs an exception
    // so that the event is recorded.
    alertDialog.setMessage("Please close the app.");
    alertDialog.create().show();

    Exception e = new Exception("showAlertDialog is called");
    Logger.logException(e, TAG, "showAlertDialog is called");
  }
}
