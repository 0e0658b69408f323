/*
 * Checks the launch path through a Start whose open() records each screen's simple class name, so
 * tests can compare the exact order of screens. device() sets up the game server either with this
 * device's record, for a known player, or with none, for a new player. until() steps the device in
 * 100 ms slices; because no activity is a Void, run never returns early. The tests cover splash to
 * top, an empty APPID, a registration error dialog, push token posting, the opening movie, and the
 * install referrer with the install activity.
 */
package com.solrodex.sgp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.solrodex.sgp.activity.SgpInstallActivity;
import com.solrodex.sgp.activity.SgpMovieActivity;
import com.solrodex.sgp.activity.SgpTopActivity;
import com.solrodex.sgp.common.SgpResource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/** Jobs 1, 2, 3 and 17: the start, push registration, the opening movie, install referrer and activity. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Filled only by open(), so a started intent that is never opened does not appear here.
	 */
	final List<String> screens = new ArrayList<>();
	final Start start = new Start() {
		@Override
		public Activity open(Intent intent) {
			Activity a = super.open(intent);
			screens.add(a.getClass().getSimpleName());
			return a;
		}
	};

	/** The device with the game server holding this device's record (a known player) or none. */
	static Application device(String termId, String authCode) throws Exception {
		Application app = Start.device();
		String id = ((SgpApplication) app).getAndroidIdHash();
		// Removing first clears any record left by an earlier test; with a null authCode the
		// device stays unknown to the server.
		Start.server().devices.remove(id);
		if (authCode != null) {
			// Map.of rejects null values, so a non-null authCode also needs a non-null termId.
			Start.server().devices.put(id, Map.of("androidId", id, "appId", "sgp0001", "termId", termId,
					"authCode", authCode, "googleId", "", "facebookId", ""));
		}
		return app;
	}

	Activity launch(Application app) {
		return start.launch();
	}

	void until(BooleanSupplier done) {
		// At most 100 rounds of 100 ms, about ten seconds, before the final assert.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			start.run(100, Void.class);
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void knownPlayerGoesFromSplashToTop() throws Exception {
		// A known player skips the opening movie, so only two screens are expected.
		launch(device("100777", "a1b2c3"));
		start.run(10000, SgpTopActivity.class);
		assertEquals(List.of("SgpSplashActivity", "SgpTopActivity"), screens);
	}

	@Test
	public void withoutAppIdSplashStillMovesOn() throws Exception {
		Application app = device("100776", "a0b1c2");
		// the device lookup waits in the task queue until the splash screen reads an empty APPID
		CountDownLatch hold = new CountDownLatch(1);
		AsyncTask.execute(() -> {
			try {
				hold.await();
			} catch (InterruptedException e) {
			}
		});
		Activity splash = launch(app);
		// The splash screen's resources are swapped through reflection for settings whose APPID is
		// empty, while the lookup is still held back.
		ReflectionHelpers.setField(splash, "mRes", new SgpResource(LocalStoreTest.setting(app, "APPID", "")));
		// Releasing the latch lets the queued device lookup run against the swapped resources.
		hold.countDown();
		start.run(10000, SgpTopActivity.class);
		assertEquals(List.of("SgpSplashActivity", "SgpTopActivity"), screens);
	}

	@Test
	public void serverErrorShowsDialogThenNewPlayerSeesOpeningMovie() throws Exception {
		Application app = device(null, null);
		Activity splash;
		// The failing status is restored in finally even if the dialog never shows, so later tests
		// see a working server.
		Start.server().status = 555;
		try {
			splash = launch(app);
			until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		} finally {
			Start.server().status = 0;
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("The device could not be registered.", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Pressing OK on the error dialog must finish the splash screen rather than move on.
		assertTrue(splash.isFinishing());

		launch(app);
		start.run(10000, SgpTopActivity.class);
		// The first splash screen failed, and the second launch, as a new player, passes through
		// the movie: four entries in all.
		assertEquals(List.of("SgpSplashActivity", "SgpSplashActivity", "SgpMovieActivity", "SgpTopActivity"), screens);
	}

	@Test
	public void pushTokenIsPostedWithTermIdAndGivenToAdjust() throws Exception {
		Application app = device("100778", "d4e5f6");
		launch(app);
		// The token is posted asynchronously, so the test waits until the server maps some token
		// to this term id.
		until(() -> Start.server().tokens.containsValue("100778"));
		String token = app.getSharedPreferences("fcm", 0).getString("token", null);
		assertEquals("100778", Start.server().tokens.get(token));
		assertTrue(ShadowLog.getLogsForTag("Adjust").stream().anyMatch(l -> l.msg.equals("setPushToken " + token)));
	}

	@Test
	public void movieTouchedLeadsToTopAndFromTopReturnsItsResult() throws Exception {
		Application app = Start.device();
		Activity movie = start.open(new Intent(app, SgpMovieActivity.class));
		View root = movie.findViewById(ViewIds.movieLayout);
		shadowOf(root).getOnTouchListener().onTouch(root, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(movie.isFinishing());
		// This read takes the top screen's intent from the queue, so the later run() cannot open
		// it.
		assertEquals(SgpTopActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// With FORTOP the movie ends by itself with result code 2 instead of starting the top
		// screen.
		Activity forTop = start.open(new Intent(app, SgpMovieActivity.class).putExtra("FORTOP", true));
		until(forTop::isFinishing);
		assertEquals(2, shadowOf(forTop).getResultCode());
		start.run(300, Void.class);
		// A top screen here could only come from the FORTOP movie, because the earlier intent was
		// already taken.
		assertFalse(screens.contains("SgpTopActivity"));
	}

	@Test
	public void installReferrerReachesAdjustAndInstallActivityOpensStartScreen() throws Exception {
		Application app = device("100779", "a7b8c9");
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
				.putExtra("referrer", "utm_source=ads"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowLog.getLogsForTag("Adjust").stream()
				.anyMatch(l -> l.msg.equals("AdjustReferrerReceiver.onReceive utm_source=ads")));

		launch(app);
		start.run(10000, SgpTopActivity.class);
		Activity install = start.open(new Intent(app, SgpInstallActivity.class));
		// The screens are splash, top, install, then the top screen the install activity opens, so
		// the fourth is top.
		until(() -> install.isFinishing() && screens.size() == 4);
		assertEquals("SgpTopActivity", screens.get(3));
	}
}
