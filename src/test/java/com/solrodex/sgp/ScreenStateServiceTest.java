/*
 * Starts SgpScreenStateService, then stores a push preference and posts a notification, so cleanup
 * has something to remove. It sends screen-on and user-present broadcasts and checks which
 * activity each one starts. User present must empty the "pref" preferences, cancel every
 * notification and stop the service. After that, a further screen-on starts nothing.
 */
package com.solrodex.sgp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.solrodex.sgp.activity.SgpMypageActivity;
import com.solrodex.sgp.activity.SgpTopActivity;
import com.solrodex.sgp.common.SgpScreenStateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 16: screen on opens My Page; user present cleans up and opens the top screen. */
@RunWith(RobolectricTestRunner.class)
public class ScreenStateServiceTest {

	/**
	 * Each call takes one started intent from the queue and returns its class name, or null when
	 * nothing was started.
	 */
	String broadcast(Application app, String action) {
		app.sendBroadcast(new Intent(action));
		// Idling the main looper lets the receiver run before the started activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedActivity();
		return started == null ? null : started.getComponent().getClassName();
	}

	@Test
	public void screenOnOpensMypageAndUserPresentCleansUpAndOpensTop() throws Exception {
		Application app = Start.device();
		// create and startCommand run in the system's order before any broadcast is sent.
		Robolectric.buildService(SgpScreenStateService.class).create().startCommand(0, 1);
		SharedPreferences pref = app.getSharedPreferences("pref", Context.MODE_PRIVATE);
		pref.edit().putString("push", "message").commit();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(1, new Notification.Builder(app, "sgp_push").setSmallIcon(android.R.drawable.star_on).build());

		assertEquals(SgpMypageActivity.class.getName(), broadcast(app, Intent.ACTION_SCREEN_ON));
		assertEquals(SgpTopActivity.class.getName(), broadcast(app, Intent.ACTION_USER_PRESENT));
		assertTrue(pref.getAll().isEmpty());
		assertEquals(0, shadowOf(nm).size());
		assertEquals(SgpScreenStateService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// Null shows the service's receiver no longer reacts once it has stopped.
		assertNull(broadcast(app, Intent.ACTION_SCREEN_ON));
	}
}
