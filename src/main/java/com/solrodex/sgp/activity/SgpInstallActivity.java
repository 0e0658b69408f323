/*
 * Passes the launching intent to the application's ad manager when one exists, records itself as
 * the current activity, then finishes itself 10 ms later through a posted runnable; if
 * getApplication() yields null, nothing is posted and this code never finishes it.
 */
package com.solrodex.sgp.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.log.Logger;

/**
 * インストール時のIntentを広告マネージャーに渡し、そのまま終了するActivity
 *
 */
public class SgpInstallActivity extends Activity
{
	static String TAG = SgpInstallActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Logger.debug(TAG, "onCreate");

	    SgpApplication mApp = (SgpApplication)getApplication();
		if(mApp != null){
			mApp.setCurrentActivity(this);
			if(mApp.getAdManager() != null) {
				mApp.getAdManager().openStartScreen(this, this.getIntent());
				Logger.debug(TAG, "application.getAdManager installed");
			}
			// Finishing is deferred to a later message-loop turn rather than done inside onCreate,
			// so the ad manager call above returns first.
			new Handler().postDelayed(new finishHandler(), 10);
		}

	}
	
	/**
	 * 非同期の指定時間後に画面を閉じるハンドラー
	 *
	 */
	private class finishHandler implements Runnable
	{
		@Override
		public void run(){
			try {
				Logger.debug(TAG, "finish");
				finish();
			}
			catch(Exception e){e.printStackTrace();};
		}
	}
}
