/*
 * Shows a push message taken from the "message" extra in a dialog titled with the APP_NAME
 * resource. After the dialog button is pressed, it opens SgpSplashActivity with StartByFCM set,
 * 100 ms later. onCreate routes through onNewIntent, so a first launch and redelivery to a running
 * instance take the same path. A null or empty message goes straight to the splash screen without
 * the flag. onStop clears the lock-screen and screen-on window flags.
 */
package com.solrodex.sgp.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.WindowManager;

import com.solrodex.sgp.ViewIds;
import com.solrodex.sgp.LayoutIds;
import com.solrodex.sgp.common.SgpResource;
import com.solrodex.sgp.debug.TextViewUtils;
import com.solrodex.sgp.dialog.AlertDialogHelper;
import com.solrodex.sgp.dialog.AlertDialogHelper.ButtonClickListener;
import com.solrodex.sgp.log.Logger;

/**
 * プッシュ機能で表示する画面です
 */
public class SgpMypageActivity extends Activity
{
	static final String TAG = SgpMypageActivity.class.getSimpleName();
	
	/**
	 * メッセージ表示メソッド
	 * @param message 表示するメッセージ
	 */
	private void viewMessage(String message)
	{
		Logger.debug(TAG, "viewMessage message = " + message);
		SgpResource res = new SgpResource(this);
		
		// The layout is set only on the message path, so after an empty message the mypage layout
		// lookup in onDestroy can return null.
		setContentView(LayoutIds.activityMypage);
		
		// ダイアログを閉じた際、スプラッシュ画面に遷移する。
		AlertDialogHelper.createDialogWithButtons(this,new ButtonClickListener() 
		{
			@Override
			public void onClick(int which)
			{
				Logger.debug(TAG, "onClick");
				new Handler().postDelayed(new MyPageHandler(), 100);
			}
		},
		message, res.getResourceString("APP_NAME"), null);

	}
	
	/**
	 * Activityが起動したときに呼ばれるメソッド
	 * 値を取り出し、メッセージを表示します
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		onNewIntent(getIntent());
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.warning(SgpMypageActivity.TAG, "onDestroy");
		TextViewUtils.cleanUpViews(findViewById(ViewIds.mypageLayout));
	}

	/**
	 * バックグランドで既に起動しているときに呼ばれるメソッド
	 */
	@Override
	protected void onNewIntent(Intent intent) 
	{
		super.onNewIntent(intent);
		Logger.debug(TAG, "onNewIntent");
		
		// メッセージを取得。空の場合はスプラッシュ画面へ遷移する
		String message = null;
		if(intent != null){
			message = intent.getStringExtra("message");
		}
		// Both a missing extra and an empty string take the splash path, and this instance
		// finishes without showing anything.
		if(TextUtils.isEmpty(message)){
			Intent i = new Intent(getApplicationContext(), SgpSplashActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
		} else {
			// メッセージを画面に表示
			viewMessage(message);
		}
	}

	@Override
	protected void onStop() 
	{
		super.onStop();
		Logger.debug(TAG, "onStop");
		// Clearing these when the screen stops means it no longer shows over the lock screen or
		// turns the display on.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
	}

	/**
	 * 遅延指定を伴う画面表示処理
	 *
	 */
	private class MyPageHandler implements Runnable
	{
		public void run() 
		{
			Logger.debug(TAG, "MyPageHandler run");
			Intent i = new Intent(getApplicationContext(), SgpSplashActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// SgpSplashActivity forwards this flag to whichever screen it opens next.
			i.putExtra("StartByFCM", true);
			startActivity(i);
			finish();
		}
	}
}
