/*
 * Plays the movie named by the OPENING_MOVIE resource string full screen and leaves when it
 * completes, on the first touch, or at once when no movie name is configured. callBackActivity
 * stops playback and posts FinishHandler one second later. FinishHandler either returns a result
 * to the caller (FORTOP extra set) or starts SgpTopActivity, then finishes. isEventStarted stops a
 * touch from scheduling a second transition. onPause and onResume pause, rewind and restart
 * playback and toggle the keep-screen-on flag, so the movie resumes from its start.
 */
package com.solrodex.sgp.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.solrodex.sgp.ViewIds;
import com.solrodex.sgp.LayoutIds;
import com.solrodex.sgp.common.SgpResource;
import com.solrodex.sgp.debug.TextViewUtils;
import com.solrodex.sgp.log.Logger;

/**
 * オープニングムービー再生Activity
 *
 */
public class SgpMovieActivity extends Activity
{
	static final String TAG = SgpMovieActivity.class.getSimpleName();
	
	/**
	 * When FORTOP is true, the finish step returns result SgpTopActivity.PER_REQUEST_CODE_TOP to the
	 * caller instead of starting SgpTopActivity.
	 */
	private boolean forTop = false;
	
	/** 起動用キー名　起動元のリクエストコード */
	public static final String INTENT_KEY_REQUEST_CODE = "request_code";
	/** メニュー画面を呼び出しに対するリクエストコード */
	public static final int REQUEST_CODE_VALUE_CALL_MENU_LIST = 1;
	
	/** 起動用キー名　再生ファイル */
	public static final String INTENT_KEY_PLAY_FILE = "play_file";
	
	/** 処理済み。制御Flag */
	private boolean isEventStarted = false;
	
	private VideoView mVideoView = null;

	/**
	 * Called from the completion listener, the first touch, and onCreate when no movie name is
	 * configured.
	 */
	private void callBackActivity()
	{
		// A later touch must not start a second transition.
		isEventStarted = true;
		// しまう前にムービーを止める
		stopMovie();

		// 非同期で、次の画面へ遷移して本画面を閉じる。
		new Handler().postDelayed(new FinishHandler(), 1000);
	}
	
	/**
	 * 端末のスリープを禁止する
	 */
	private void lockWake(){
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	/**
	 * 端末のスリープ禁止を解除する
	 */
	private void releaseWake(){
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * ムービーを停止し、端末の禁止を開放する
	 */
	private void stopMovie(){
		releaseWake();
		if(mVideoView != null){
			try {
				boolean isPlay = mVideoView.isPlaying();
				if(isPlay){
					mVideoView.stopPlayback();
				}
			}
			catch(Exception e){}
			// Nulling the view makes later stopMovie, onPause and onResume calls skip playback
			// handling, so the second stop from onDestroy after a transition does no further work.
			mVideoView  = null;
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		if(intent != null){
			forTop = intent.getBooleanExtra("FORTOP", false);
		}

		// タイトルバーを非表示にする
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Android requires requestWindowFeature before setContentView; calling it after the layout
		// is set throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(LayoutIds.activityMovie);
		
		// 本レイアウトRelativeLayout
		RelativeLayout rllRoot = (RelativeLayout)findViewById(ViewIds.movieLayout);
		// 動画再生用ビュー
		mVideoView = (VideoView)findViewById(ViewIds.movieVideoView);
		
		// 余白をなくす
		mVideoView.setPadding(0, 0, 0, 0);
		mVideoView.invalidate();
		// 再生準備完了イベントの設定
		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			
			@Override
			public void onPrepared(MediaPlayer player) {
				// Playback begins as soon as the media is prepared, without waiting for a user
				// action.
				if(player != null){
					try { player.start(); } 
					catch (Exception e) {}
				}
			}
		});

		// 再生完了イベントの設定
		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
		
			@Override
			public void onCompletion(MediaPlayer player) {
				// ムービー再生完了
				Logger.debug(TAG, "onCompletion");
				callBackActivity();
			}
		});

		// エラーイベントイベントの設定
		mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			
			@Override
			public boolean onError(MediaPlayer player, int what, int extra) {
				Logger.debug(TAG, "onError");
				// Returning false leaves the error to VideoView's default handling instead of
				// marking it handled here.
				return false;
			}
		});

		// タッチイベントの設定
		rllRoot.setOnTouchListener(new View.OnTouchListener() {
			
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Logger.debug(TAG, "onTouch isEventStarted = " + isEventStarted);
				// The first touch starts the transition; later touches, and touches after the movie
				// ended or was skipped, are ignored.
				if(isEventStarted){
					return false;
				}
				isEventStarted = true;
				
				callBackActivity();
				// Returning false leaves the touch unconsumed; only the flag decides whether a
				// transition starts.
				return false;
			}
		});

		// 再生ファイルの設定
		SgpResource res = new SgpResource(this);
		
		String movieResName = res.getResourceString("OPENING_MOVIE");
		
		if(!TextUtils.isEmpty(movieResName)){
			String movie = "android.resource://" + getPackageName() + "/" + res.getResourceId(movieResName, "raw");
			mVideoView.setVideoPath(movie);
			Logger.debug(TAG, "setVideoPath movie = " + movie);
		}
		else{
			// With no movie configured the transition is still delayed one second by
			// callBackActivity.
			callBackActivity();
		}
	}

	@Override
    public void onDestroy() {
		stopMovie();
		super.onDestroy();
    }

	/**
	 * アクティビティのpause時に呼ばれる処理
	 */
	@Override
	public final void onPause() {
		// スリープ禁止を解除
		releaseWake();
		
		// 再生を停止して戻る
		if(mVideoView != null){
			try {
				mVideoView.pause();
				// Rewinding on pause means onResume starts the movie from the beginning rather
				// than where it stopped.
				mVideoView.seekTo(0);
			}
			catch(Exception e){}
		}
		super.onPause();
	}

	/**
	 * アクティビティのresume時に呼ばれる処理。
	 */
	@Override
	public final void onResume() {
		super.onResume();
		
		// スリープ禁止
		lockWake();
		
		// 再生を再開
		if(mVideoView != null){
			try {
				if(mVideoView.isPlaying()){
					mVideoView.resume();
				} else{
					mVideoView.start();
				}
			}
			catch(Exception e){}
		}
	}

	/**
	 * 完了イベントイベントを待ってActivity破棄する
	 *
	 */
	private class FinishHandler implements Runnable
	{
		/** 本Activity破棄について */
		public void run()
		{
			if(forTop){
				// The request-code constant is passed as the result code, so the calling activity
				// receives it in its result callback.
				setResult(SgpTopActivity.PER_REQUEST_CODE_TOP);
				Logger.debug(TAG, "setResult(SgpTopActivity.REQUEST_CODE)");
			}
			else{
				Intent i = new Intent(SgpMovieActivity.this, SgpTopActivity.class);
				// NEW_TASK with CLEAR_TOP removes any activities above an existing SgpTopActivity
				// in its task instead of stacking another copy.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
			TextViewUtils.cleanUpViews(findViewById(ViewIds.movieLayout));
			finish();
		}

	}

}
