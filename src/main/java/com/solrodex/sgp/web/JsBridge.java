/*
 * Wraps the application's SoundManager, its ad-tracking manager and the clipboard behind simple
 * methods for the web layer. The constructor fetches the SoundManager once from the application,
 * and releaseSound clears it, after which the null-guarded methods do nothing. Annotated methods
 * are meant for page script, while JsChromeClient calls the rest when it decodes alert commands.
 */
package com.solrodex.sgp.web;

import android.content.Context;
import android.text.ClipboardManager;
import android.webkit.JavascriptInterface;

import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.activity.SgpBaseActivity;
import com.solrodex.sgp.common.SoundManager;
import com.solrodex.sgp.log.Logger;

public class JsBridge {
	private static final String TAG = JsBridge.class.getSimpleName();
	private SgpBaseActivity activity = null;
	private SgpApplication application = null;
	private SoundManager soundManager = null;


	/**
	 * The activity's application must be an SgpApplication, or the cast fails; the sound manager
	 * obtained here is bound to this activity.
	 */
	public JsBridge(SgpBaseActivity activity) {
		this.activity = activity;

		application = (SgpApplication) activity.getApplication();
		if(application != null) {
			if(soundManager == null) {
				soundManager = application.getSoundManager(this.activity);
			}
		}
	}

	/** BGMを一時停止する */
	public void pauseSound() {
		if(soundManager != null) {
			soundManager.pauseBgmForAds();
		}
	}

	/**
	 * Stops every sound and drops the manager reference; pauseSound, resumeSound, playSe and
	 * stopSe check for null and then do nothing.
	 */
	public void releaseSound() {
		soundManager.stopAll();
		soundManager = null;
	}

	/** BGMを再開する */
	public void resumeSound() {
		if(soundManager != null) {
			soundManager.resumeBgm();
		}
	}

	/**
	 * Passes the event name together with the application's auth code to the ad manager in a
	 * single call.
	 */
	public void trackAdjustEvent(String event) {
		 application.getAdManager().sendCustomAdjustEvent(event, application.getAuthCode());
	 }

	 public void trackAuthCode() {
		 application.getAdManager().sendAdjustTutorialClearEvent(application.getAuthCode());
	 }

	 public void trackGameStatus(String gameStatus) {
		 application.getAdManager().sendFacebookLevelEvent(gameStatus);
	 }

	 public void trackTutorialEnd() {
		 application.getAdManager().sendFacebookTutorialEndEvent();
	 }

	 /**
	  * テキストをクリップボードにコピーする
	  * @param clipBoardText コピーするテキスト
	  */
	public void copyToClipboard(String clipBoardText) {
		Logger.debug(TAG, "toClipboard message " + clipBoardText);
		// Uses the android.text ClipboardManager, whose setText replaces the current clip with
		// plain text.
		ClipboardManager cm = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setText(clipBoardText);
	}

	/**
	 * 現在のサウンド設定を取得
	 */
	@JavascriptInterface
	public boolean getSound(){
		return soundManager.loadSoundSetting(activity);
	}

	/**
	 * BGM音を再生
	 */
	@JavascriptInterface
	public void playBgm(String playMusic) {
		Logger.debug(TAG, "playBgm name = " + playMusic);
		soundManager.playBgm(playMusic, true);
	}

	/**
	 * SE音を再生
	 */
	@JavascriptInterface
	public void playSe(String playMusic) {
		if(soundManager != null) {
			// For app ids 96 and 103 any playing SE is stopped before the new one starts, so
			// effects do not overlap; for other ids they can play together.
			if (activity.getmAppId().equals("96")
					|| activity.getmAppId().equals("103")) {
				stopSe();
			}
			soundManager.playSe(playMusic);
		}
	}

	/**
	 * サウンド設定を変更
	 */
	@JavascriptInterface
	public boolean setSound(boolean isOn) {
		return soundManager.setSoundEnabled(activity, isOn, true);
	}

	/**
	 * BGMを停止
	 */
	@JavascriptInterface
	public void stopBgm() {
		Logger.debug(TAG, "stopBgm()");
		soundManager.stopBgm();
	}

	/**
	 * SEを停止
	 */
	@JavascriptInterface
	public void stopSe() {
		if(soundManager != null) {
			soundManager.stopSe();
		}
	}

	/**
	 * BGM音をループ指定で再生
	 */
	@JavascriptInterface
	public void playBgm(String playMusic, boolean isLoop) {
		Logger.debug(TAG, "playBgm name = " + playMusic + " isLoop = " + isLoop);
		soundManager.playBgm(playMusic, isLoop);
	}

	/**
	 * アカウント切り替え処理
	 */
	@JavascriptInterface
	public void changeAccount() {
	}

	/**
	 * アカウント登録処理
	 */
	@JavascriptInterface
	public void registAccount() {
	}


}
