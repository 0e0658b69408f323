/*
 * Shows the splash layout while the device user is fetched from the server, then picks the next
 * screen. onCreate registers the notification-permission launcher on Android 13+ and starts
 * DeviceUserApi.getDevice. On success the listener stores the user and calls continueSplash.
 * continueSplash creates the notification channel and, when APPID is set, handles permission and
 * push registration before activityDispatcher. activityDispatcher posts SplashHandler a second
 * later, which opens SgpMovieActivity or SgpTopActivity and finishes. Request failures show a
 * dialog whose button closes the activity, and the back key is ignored.
 */
package com.solrodex.sgp.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.solrodex.sgp.DeviceUser;
import com.solrodex.sgp.DeviceUserApi;
import com.solrodex.sgp.LayoutIds;
import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.StringIds;
import com.solrodex.sgp.ViewIds;
import com.solrodex.sgp.common.SgpResource;
import com.solrodex.sgp.debug.AppVersionInfo;
import com.solrodex.sgp.debug.TextViewUtils;
import com.solrodex.sgp.dialog.AlertDialogHelper;
import com.solrodex.sgp.dialog.AlertDialogHelper.ButtonClickListener;
import com.solrodex.sgp.fcm.SgpFCMRegister;
import com.solrodex.sgp.log.Logger;

/**
 * スプラッシュ画像を表示するActivity
 *
 */
public class SgpSplashActivity extends FragmentActivity {

	/** ログ用TAG */
	static String TAG = SgpSplashActivity.class.getSimpleName();

	/** 権限確認 */
	private ActivityResultLauncher<String> requestPermissionLauncher;

	/** Applicationインスタンス */
	private SgpApplication mApp = null;
	/** Activityインスタンス */
	private Activity mAct = null;

	/** リソースインスタンス */
	private SgpResource mRes;

	private static final int PER_REQUEST_CODE_SPLASH = 1;
	private static final int PER_REQUEST_CODE_SETTING = 2;

	/**
	 * プッシュ通知登録を行う
	 */
	private void FirebaseMessagingInitializer() {

		// Android 13未満は通知の権限確認が不要
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			pushRegist();
			activityDispatcher();
			return;
		}

		// When the permission is already granted, registration runs and the splash proceeds
		// without prompting.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
				PackageManager.PERMISSION_GRANTED) {
			// FCM SDK (and your app) can post notifications.
			// Permissionが有効の場合
			pushRegist();
			activityDispatcher();

		} else if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
			// 一度拒否されている場合は次へ行く
			activityDispatcher();

		} else {
			// 通知の許可を要求する
			requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
		}

	}

	/**
	 * Splash画面の利用後、次遷移の処理をする
	 */
	private void activityDispatcher() {
		// Reached directly, after push registration, or from the permission callback; each call
		// posts its own SplashHandler, which runs after 1 × 1000 = 1000 ms.
		new Handler().postDelayed(new SplashHandler(), 1 * 1000);
	}

	/**
	 * 通知チャンネルの作成
	 */
	private void createChannelIfNeeded() {

		// Oreo以上の場合はChannelの登録をする
		if (!AppVersionInfo.isApiLevelAtLeast26()) {
			return;
		}

		NotificationManager mNotificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Recreating a channel with an existing id does not change its importance, so
		// IMPORTANCE_HIGH takes effect only when the channel is first created.
		NotificationChannel channel = new NotificationChannel(
				getString(StringIds.notificationChannelId),
				getString(StringIds.notificationChannelName),
				NotificationManager.IMPORTANCE_HIGH
		);

		mNotificationManager.createNotificationChannel(channel);
	}

	/**
	 * プッシュ配信登録ルーティン
	 */
	private void pushRegist() {

		Logger.debug(TAG, "pushRegist start");

		// プッシュ配信登録
		try {
			// The sender id comes from resources; any exception from lookup or registration is
			// only logged, so the splash flow continues either way.
			String GCM_SENDER_ID = mRes.getResourceString("GCM_SENDER_ID");

			SgpFCMRegister fcmRegister = new SgpFCMRegister(this);
			fcmRegister.register(GCM_SENDER_ID);
		} catch (Exception e) {
			Logger.error(TAG, e.getMessage());
		}
	}

	private void setUpLauncher() {

		// 事前チェックAndroid 13以上だけ
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			return;
		}

		// AndroidX requires registerForActivityResult before the activity is started, which is why
		// onCreate calls this right after setting the layout.
		requestPermissionLauncher = registerForActivityResult(
				new ActivityResultContracts.RequestPermission(),
				new ActivityResultCallback<Boolean>() {
					@Override
					public void onActivityResult(Boolean isGranted) {

						if (isGranted) {
							pushRegist();
						}
						// 許可の有無に関わらず次へ進む
						activityDispatcher();
					}
				}
		);

	}

	/**
	 * サーバーへの通信成功時に処理を実行
	 */
	public void continueSplash() {

		Logger.warning(TAG, "continueSplash");

		createChannelIfNeeded();

		// onCreate never creates the resource helper, so the first server reply reaching this
		// method creates it here.
		if (mRes == null) {
			mRes = new SgpResource(this);
		}

		// APPIDが存在し、プッシュ配信利用チェック
		String APPID = mRes.getResourceString("APPID");
		// With an empty APPID push registration is skipped and the splash screen moves straight on.
		if (!TextUtils.isEmpty(APPID)) {
			// プッシュ配信利用ルーティン
			FirebaseMessagingInitializer();
		} else {
			activityDispatcher();
		}
	}

	/**
	 * Splash終了後、次の画面を表示するために定義
	 *
	 */
	private class SplashHandler implements Runnable
	{
		/** 遅延指定。スプラッシュ画面を1秒表示 */
		public void run() 
		{
			// 次画面の遷移へ
			Logger.debug(TAG, "SplashHandler run");
			
			SgpApplication application = (SgpApplication)getApplication();

			// Falls back to a helper built on the application when continueSplash has not created
			// one.
			if (mRes == null) {
				mRes = new SgpResource(application);
			}
			
			Intent intent;
			String movieResName = mRes.getResourceString("OPENING_MOVIE");

			// Only when canCreateNewId() is true and OPENING_MOVIE is non-empty does the movie
			// screen come first; every other case opens SgpTopActivity directly.
			if(application.canCreateNewId()) {
				if(!TextUtils.isEmpty(movieResName)){
					intent = new Intent(SgpSplashActivity.this, SgpMovieActivity.class);
				} else {
					// オープニグ画像が無ければ２度目にアクセスしたとき同様にTop画面を表示させる。
				    intent = new Intent(SgpSplashActivity.this, SgpTopActivity.class);
				}
			} else{
				intent = new Intent(SgpSplashActivity.this, SgpTopActivity.class);
				Logger.debug(TAG, "to SgpTopActivity start");
			}
			
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Forwards the StartByFCM flag that SgpMypageActivity sets, defaulting to false for
			// any other launch.
			intent.putExtra("StartByFCM", getIntent().getBooleanExtra("StartByFCM", false));
			startActivity(intent);
		    finish();
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Logger.info(TAG, "onCreate");

		// スプラッシュのレイアウトを設定
		setContentView(LayoutIds.activitySplash);
		setUpLauncher();

		// Application取得
		mApp = (SgpApplication)getApplication();
		mApp.setCurrentActivity(this);
		// Activity取得
		mAct = this;
		// サーバーにデバイス情報を送信開始
		try {
			DeviceUser deviceUser = mApp.getDeviceUser();

			DeviceUserApi deviceUserApi = new DeviceUserApi(mApp);
			// The result arrives through mDeviceUserListener, and only its onFinish moves the
			// splash screen on; onError ends it through a dialog.
			deviceUserApi.getDevice(mDeviceUserListener, deviceUser);
		}
		catch(Exception e){
			// Only exceptions thrown while getting the user or starting the request land here;
			// server errors reach the listener's onError instead.
			AlertDialogHelper.showMessage(mAct,new ButtonClickListener() {
				@Override
				public void onClick(int which) {
					finish();
				}
			}, getString(StringIds.initErrorMessage));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.warning(SgpSplashActivity.TAG, "onDestroy");
		TextViewUtils.cleanUpViews(findViewById(ViewIds.splashLayout));
	}

	@Override
	public void onBackPressed() {
		// バックキーを押したとしても何もしないようにする
	}

	// ==========================================================================
	/** DeviceUser API Listener */
	private DeviceUserApi.DeviceUserCallback mDeviceUserListener = new DeviceUserApi.DeviceUserCallback()
	{
		@Override
		public void onFinish(DeviceUser user) {
			Logger.debug(TAG, "deviceuser/get onFinish = " + user.toString());
			
			// The user is stored on the application before continueSplash, so later screens can
			// read it from there.
			mApp.setDeviceUser(user);
			// スプラッシュ画面を表示
			continueSplash();
		}

		@Override
		public void onError(int errorcode) {
			Logger.debug(TAG, "deviceuser/get onError = " + errorcode);
			AlertDialogHelper.showMessage(mAct, new ButtonClickListener() {
				@Override
				public void onClick(int which) {
					finish();
				}
			}, getString(StringIds.deviceUserErrorMessage));
		}
	};

}
