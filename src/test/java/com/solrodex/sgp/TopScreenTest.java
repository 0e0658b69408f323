package com.solrodex.sgp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.webkit.WebView;

import com.facebook.login.LoginManager;
import com.solrodex.sgp.activity.SgpTopActivity;
import com.solrodex.sgp.activity.SgpWebviewActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import java.util.HashMap;
import java.util.Map;

import gsserver.GsServer;

/** The top screen's My Page button, and the error dialogs its requests end in. */
@RunWith(RobolectricTestRunner.class)
public class TopScreenTest {

	/** Sets up the device and the server: a player on this device linked to fb, or a new device when fb is null. */
	static Map<String, String> player(String fb) throws Exception {
		// Clears what an earlier test left on the server: a forced status, its devices and its
		// players.
		Application app = Start.device();
		GsServer gs = Start.server();
		gs.status = 0;
		gs.devices.clear();
		gs.players.clear();
		if (fb == null) return null;
		Map<String, String> p = gs.newPlayer(fb);
		// Keyed by getAndroidIdHash(), the same key record() reads back.
		String id = ((SgpApplication) app).getAndroidIdHash();
		gs.devices.put(id, new HashMap<>(Map.of("androidId", id, "appId", "sgp0001", "termId", p.get("termId"),
				"authCode", p.get("authCode"), "googleId", "", "facebookId", fb)));
		return p;
	}

	/** The server's device record of this device. */
	static Map<String, String> record() {
		return Start.server().devices.get(((SgpApplication) RuntimeEnvironment.getApplication()).getAndroidIdHash());
	}

	/** Launches the app as the device does and runs it to the top screen. */
	static SgpTopActivity top(Start s) {
		s.launch();
		// run gives the front activity even when it is not of the asked class, so the type is
		// checked here.
		Activity a = s.run(15000, SgpTopActivity.class);
		assertTrue(a instanceof SgpTopActivity);
		return (SgpTopActivity) a;
	}

	/** Runs the device until an alert dialog shows (after ShadowAlertDialog.reset()) and returns it. */
	static AlertDialog dialog(Start s) {
		// Void.class names no activity, so each run goes its full 100 ms; after 100 rounds, about
		// 10 s, this gives null.
		for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) s.run(100, Void.class);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message(AlertDialog d) {
		// getMessage is a CharSequence; String.valueOf turns a missing message into "null" rather
		// than throwing.
		return String.valueOf(shadowOf(d).getMessage());
	}

	/** Runs the device to the web view and returns the URL it loaded. */
	static String webUrl(Start s) {
		Activity a = s.run(15000, SgpWebviewActivity.class);
		assertTrue(a instanceof SgpWebviewActivity);
		return shadowOf((WebView) a.findViewById(ViewIds.webView)).getLastLoadedUrl();
	}

	/** The top URL with the player's parameters. */
	static String topUrl(Map<String, String> p) {
		// With authCode "a1" and termId "t1": GS_URL +
		// "mypage/?opensocial_owner_id=a1&sgp_term_id=t1&sgp_market_type=2".
		return RuntimeEnvironment.getApplication().getString(R.string.GS_URL) + "mypage/?opensocial_owner_id=" + p.get("authCode")
				+ "&sgp_term_id=" + p.get("termId") + "&sgp_market_type=2";
	}

	/** Presses a dialog's button; its listener runs on the main looper, and a dialog it leads to is the latest. */
	static void press(AlertDialog d, int which) {
		d.getButton(which).performClick();
		// Reset between click and idle: the listener has not run yet, so only a dialog it shows
		// can become the latest.
		ShadowAlertDialog.reset();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void tap(Activity a, int id) {
		// Reset first, so dialog() waits for a dialog this tap causes and not one left from
		// before.
		ShadowAlertDialog.reset();
		a.findViewById(id).performClick();
	}

	@After
	public void serverBack() {
		// A test that fails midway would otherwise leave its error status on the server for the
		// next test.
		Start.server().status = 0;
	}

	@Test
	public void newPlayerCreatesAndOpensMyPage() throws Exception {
		player(null);
		Start s = new Start();
		tap(top(s), ViewIds.MYPAGE_BTN);
		String url = webUrl(s);
		// The tap alone created exactly one player.
		assertEquals(1, Start.server().players.size());
		Map<String, String> p = Start.server().players.values().iterator().next();
		assertEquals(p.get("termId"), record().get("termId"));
		assertEquals(p.get("authCode"), record().get("authCode"));
		Application app = RuntimeEnvironment.getApplication();
		assertEquals(p.get("termId"), SgpUtility.getTermId(app));
		assertEquals(p.get("authCode"), SgpUtility.getAuthCode(app)[0]);
		assertEquals(topUrl(p), url);
	}

	@Test
	public void returningPlayerOpensMyPageUnlessRestricted() throws Exception {
		Map<String, String> p = player("");
		Start s = new Start();
		tap(top(s), ViewIds.MYPAGE_BTN);
		assertEquals(topUrl(p), webUrl(s));

		// Status 1 on the player: the next My Page request is refused.
		p.put("status", "1");
		s = new Start();
		SgpTopActivity top = top(s);
		tap(top, ViewIds.MYPAGE_BTN);
		assertEquals("This device cannot play the game at the moment.", message(dialog(s)));
		// Half a second after the refusal the top screen is still in front, so no web view opened.
		assertTrue(s.run(500, SgpWebviewActivity.class) == top);
	}

	@Test
	public void errorStatusesShowTheirMessages() throws Exception {
		player("");
		Start s = new Start();
		SgpTopActivity top = top(s);
		String[][] cases = {{"404", "No user data was found. Please sign in again."},
				{"432", "This Facebook account could not be registered."},
				{"433", "The Facebook sign-in has expired. Please sign in again."},
				{"434", "The invitation code is not valid."},
				{"500", "An unexpected error occurred.\nCODE:GS500"}};
		for (String[] c : cases) {
			Start.server().status = Integer.parseInt(c[0]);
			// Signed in afresh each round, so the check below shows that every error status signs
			// out of Facebook.
			LoginManager.setSignedInUser("fb");
			tap(top, ViewIds.MYPAGE_BTN);
			AlertDialog d = dialog(s);
			assertEquals(c[1], message(d));
			assertNull(LoginManager.getSignedInUser());
			press(d, AlertDialog.BUTTON_POSITIVE);
			// 500 is kept last, as it is the one case whose OK kills the process.
			assertEquals(c[0].equals("500"), ShadowProcess.wasKilled(Process.myPid()));
		}

		Start.server().status = 0;
		// A fresh launch, since the 500 case killed the process.
		s = new Start();
		top = top(s);
		// Set only once the top screen is up, so that only the tap's request gets 499.
		Start.server().status = 499;
		tap(top, ViewIds.MYPAGE_BTN);
		AlertDialog d = dialog(s);
		assertEquals("A new version is available. Please update the app.", message(d));
		press(d, AlertDialog.BUTTON_POSITIVE);
		// OK on 499 opens the store page of this package.
		Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("https://play.google.com/store/apps/details?id=com.solrodex.sgp", store.getDataString());
	}
}
