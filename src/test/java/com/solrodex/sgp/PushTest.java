/*
 * Drives push handling end to end through the Start helper. FCM messages and GCM intents are
 * handed straight to the app's services, and tap() checks the single notification that results.
 * The notification's wrapped intent is then opened with Start.open, and the dialog showing the
 * push text is answered to follow the app to its next screen. Registration tests go through
 * SgpGCMRegister and take the service intent it starts. They feed that intent back to
 * GCMIntentService, then poll the server's token map and the registrar's stored state. The test
 * that sets the shared server status to 500 restores 0 in a finally block.
 */
package com.solrodex.sgp;

import static com.solrodex.sgp.WebViewTest.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.google.firebase.messaging.RemoteMessage;
import com.solrodex.game.android.def.GCMIntentService;
import com.solrodex.sgp.activity.SgpMypageActivity;
import com.solrodex.sgp.activity.SgpPushLaunchActivity;
import com.solrodex.sgp.activity.SgpSplashActivity;
import com.solrodex.sgp.activity.SgpTopActivity;
import com.solrodex.sgp.fcm.SgpFirebaseMessagingService;
import com.solrodex.sgp.gcm.SgpGCMRegister;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

/** Jobs 14 and 15: FCM and GCM pushes become notifications that open the app; GCM registration reaches the server. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	/** The one notification shown: its text, its channel registered, and the screen its tap opens. */
	static Intent tap(Application app, String text) {
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		List<Notification> all = shadowOf(nm).getAllNotifications();
		// Exactly one is required, so a push meant to show nothing that posted a notification
		// anyway would fail here.
		assertEquals(1, all.size());
		assertEquals(text, all.get(0).extras.getString(Notification.EXTRA_TEXT));
		// getNotificationChannel returns null for an unknown id, so this proves the channel was
		// created before the notification was posted.
		assertNotNull(nm.getNotificationChannel(all.get(0).getChannelId()));
		// The saved intent is what the PendingIntent wraps; opening it with Start.open stands for
		// the player's tap.
		return shadowOf(all.get(0).contentIntent).getSavedIntent();
	}

	/** A GCM push service started as the GCM library starts it, handling the intent. */
	static GCMIntentService gcm(Intent i) {
		GCMIntentService svc = Robolectric.buildService(GCMIntentService.class, i).create().get();
		// Called directly with the same intent the service was built with, so the intent is
		// handled on the test thread before the test goes on.
		svc.onHandleIntent(i);
		return svc;
	}

	@Test
	public void fcmPushOpensMyPageThenSplash() throws Exception {
		TopScreenTest.player("");
		Application app = Start.device();
		Start s = new Start();
		s.launch();
		// The app is brought fully up to the top screen first, so the push arrives while the app
		// has already started.
		s.run(20000, SgpTopActivity.class);
		SgpFirebaseMessagingService fcm = Robolectric.buildService(SgpFirebaseMessagingService.class).create().get();
		fcm.onMessageReceived(new RemoteMessage(Map.of("message", "Event starts!")));
		// Tapjoy's (fiverocks) pushes and pushes without a message show nothing
		fcm.onMessageReceived(new RemoteMessage(Map.of("message", "fiverocks push", "fiverocks", "1")));
		fcm.onMessageReceived(new RemoteMessage(Map.of("title", "no message")));
		// An FCM tap opens My Page, while a GCM tap below opens SgpPushLaunchActivity.
		assertTrue(s.open(tap(app, "Event starts!")) instanceof SgpMypageActivity);
		WebViewTest.press("Event starts!", AlertDialog.BUTTON_POSITIVE);
		assertTrue(s.run(3000, SgpSplashActivity.class) instanceof SgpSplashActivity);
		// the splash screen hands StartByFCM on, and the top screen resumes the web view timers
		assertTrue(s.run(10000, SgpTopActivity.class) instanceof SgpTopActivity);
		assertTrue(ShadowLog.getLogsForTag("SgpTopActivity").stream().anyMatch(l -> l.msg.equals("webViewResumeTimers")));
	}

	@Test
	public void gcmRegistersAndPushOpensTop() throws Exception {
		Start s = new Start();
		SgpApplication app = (SgpApplication) WebViewTest.open(s).getApplication();
		new SgpGCMRegister(app).register("000000000000");
		// The intent the registration starts carries the registration_id; handing it to the GCM
		// service completes registration as the library would.
		Intent registered = shadowOf(app).getNextStartedService();
		String id = registered.getStringExtra("registration_id");
		gcm(registered);
		// Posting the id to the server finishes asynchronously, so the registrar's flag is polled
		// rather than read once.
		assertTrue(until(5000, () -> GCMRegistrar.isRegisteredOnServer(app)));
		assertEquals(app.getTermId(), Start.server().tokens.get(id));

		gcm(new Intent(GCMBaseIntentService.RECEIVE).putExtra("message", "Gift arrived"));
		assertTrue(s.open(tap(app, "Gift arrived")) instanceof SgpPushLaunchActivity);
		WebViewTest.press("Gift arrived", AlertDialog.BUTTON_POSITIVE);
		assertTrue(s.run(3000, SgpTopActivity.class) instanceof SgpTopActivity);
	}

	@Test
	public void gcmResendsStoredIdAndDropsItWhenServerFails() throws Exception {
		SgpApplication app = (SgpApplication) WebViewTest.open(new Start()).getApplication();
		SgpGCMRegister register = new SgpGCMRegister(app);
		register.register("000000000000");
		gcm(shadowOf(app).getNextStartedService());
		assertTrue(until(5000, () -> GCMRegistrar.isRegisteredOnServer(app)));
		String id = GCMRegistrar.getRegistrationId(app);
		// a later start posts the stored id again, without asking GCM
		Start.server().tokens.clear();
		register.register("000000000000");
		// No service start means the stored id was reused instead of asking GCM again.
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(until(5000, () -> Start.server().tokens.containsKey(id)));
		// the server refuses it: the GCM registration is dropped
		Start.server().status = 500;
		try {
			register.register("000000000000");
			// On a failed post the stored id is cleared, which is seen as an empty registration
			// id.
			assertTrue(until(5000, () -> GCMRegistrar.getRegistrationId(app).isEmpty()));
		} finally {
			Start.server().status = 0;
		}
		gcm(shadowOf(app).getNextStartedService());
		assertFalse(GCMRegistrar.isRegisteredOnServer(app));
	}
}
