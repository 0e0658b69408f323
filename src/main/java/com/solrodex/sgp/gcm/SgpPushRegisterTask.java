/*
 * Runs ServerUtilities.register on a background thread, using the registration id given as the
 * first execute argument, and unregisters from GCM when that registration fails.
 */
package com.solrodex.sgp.gcm;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gcm.GCMRegistrar;
import com.solrodex.sgp.log.SgpLog;

/**
 * Asynchronously registers the device's registration id with the server.
 * Unregisters from GCM if that fails.
 */
public class SgpPushRegisterTask extends AsyncTask<String, Void, Boolean> {
	static final String TAG = SgpPushRegisterTask.class.getSimpleName();

	private Context mContext = null;

	public SgpPushRegisterTask(final Context context) {
		this.mContext = context;
	}

	@Override
	protected Boolean doInBackground(final String... params) {
		// execute must be given at least one argument, or params[0] fails.
		final boolean isRegistered = ServerUtilities.register(this.mContext, params[0]);
		SgpLog.debug(TAG, "registered = " + isRegistered);
		if (!isRegistered) {
			GCMRegistrar.unregister(this.mContext);
			SgpLog.debug(TAG, "GCMRegistrar.unregister");
		}
		return isRegistered;
	}

	@Override
	protected void onPostExecute(final Boolean result) {
		SgpLog.debug(TAG, "onPostExecute result = " + result);
		// Releases the context reference once the task has finished.
		this.mContext = null;
	}
}
