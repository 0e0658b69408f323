package com.solrodex.sgp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.JsResult;
import android.webkit.WebViewClient;

import com.solrodex.sgp.activity.SgpTopActivity;
import com.solrodex.sgp.activity.SgpWebviewActivity;
import com.solrodex.sgp.common.SgpResource;
import com.solrodex.sgp.web.SgpWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Job 8: the web view loads the page with its header, offers a reload, and watches the page's heartbeat. */
@RunWith(RobolectricTestRunner.class)
public class WebViewTest {

	/** Starts the app as a new player and taps My Page as a user does; returns the web view screen. */
	static SgpWebviewActivity open(Start s) throws Exception {
		return open(s, true);
	}

	static SgpWebviewActivity open(Start s, boolean online) throws Exception {
		Start.device();
		// No device record, so the tap makes the app create a new player.
		Start.server().devices.clear();
		s.launch();
		s.run(20000, SgpTopActivity.class);
		// Cut after the top screen is up, so the launch works and only the web view opens offline.
		if (!online) network(false);
		s.front.get().findViewById(ViewIds.MYPAGE_BTN).performClick();
		return (SgpWebviewActivity) s.run(20000, SgpWebviewActivity.class);
	}

	static SgpWebView view(SgpWebviewActivity a) {
		return a.findViewById(ViewIds.webView);
	}

	/** The page's alert(message), played through the WebChromeClient the app set; true once answered. */
	static boolean alert(SgpWebviewActivity a, String message) {
		// getResult is true only after confirm(); cancel() or no answer at all gives false.
		JsResult r = new JsResult(x -> { });
		shadowOf(view(a)).getWebChromeClient().onJsAlert(view(a), view(a).getUrl(), message, r);
		return r.getResult();
	}

	/** Runs the main looper until the condition holds, at most the given time. */
	static boolean until(long millis, BooleanSupplier done) throws InterruptedException {
		// idleFor moves the looper's clock 10 ms a round, while the limit is kept in real time.
		for (long end = System.currentTimeMillis() + millis; !done.getAsBoolean(); Thread.sleep(10)) {
			// Checked after the condition, so a condition that already holds gives true even with
			// a limit of 0.
			if (System.currentTimeMillis() > end) return false;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
		return true;
	}

	static boolean showing(String text) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// A dismissed dialog counts as not showing, even while it is still the latest.
		return d != null && d.isShowing() && text.equals(String.valueOf(shadowOf(d).getMessage()));
	}

	/** Waits for the dialog with the given message and presses one of its buttons. */
	static void press(int message, int button) throws InterruptedException {
		press(RuntimeEnvironment.getApplication().getString(message), button);
	}

	static void press(String text, int button) throws InterruptedException {
		// The text as the assertion message names the dialog that never came.
		assertTrue(text, until(5000, () -> showing(text)));
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Runs the button's listener and whatever it posts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void network(boolean on) {
		// A null active network reads as offline.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(on
				? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
				: null);
	}

	@Test
	public void loadsPageWithHeaderAndOffersReload() throws Exception {
		// no network as the web view opens: nothing loads and the reload dialog stays on offer
		SgpWebviewActivity a = open(new Start(), false);
		SgpApplication app = (SgpApplication) a.getApplication();
		ShadowWebView web = shadowOf(view(a));
		String offer = a.getString(StringIds.connectionError);
		// False: for 1.1 s the offer never went away.
		assertFalse(until(1100, () -> !showing(offer)));
		assertNull(web.getLastLoadedUrl());
		// its retry loads the top URL with the player's parameters and the X-SOL-UA header
		network(true);
		press(offer, AlertDialog.BUTTON_POSITIVE);
		String url = web.getLastLoadedUrl();
		Map<String, String> header = Map.of("X-SOL-UA", SgpUtility.getUserAgent(app));
		assertEquals(new SgpResource(app).getResourceString("GS_URL") + "mypage/?opensocial_owner_id="
				+ app.getAuthCode() + "&sgp_term_id=" + app.getTermId() + "&sgp_market_type=2", url);
		assertEquals(header, web.getLastAdditionalHttpHeaders());

		// the page's heartbeat runs out: keep waiting, then once more: reload
		assertTrue(alert(a, "heartbeat:1"));
		press(StringIds.heartbeatTimeout, AlertDialog.BUTTON_NEGATIVE);
		// Keep waiting only closes the dialog.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		alert(a, "heartbeat:1");
		// Loads another page first, so the check below proves the reload button loaded the top URL
		// again.
		view(a).loadUrl("about:blank");
		press(StringIds.heartbeatTimeout, AlertDialog.BUTTON_POSITIVE);
		assertEquals(url, web.getLastLoadedUrl());
		assertEquals(header, web.getLastAdditionalHttpHeaders());
	}

	@Test
	public void slowLoadAndPageErrorOfferReload() throws Exception {
		SgpWebviewActivity a = open(new Start());
		SgpWebView v = view(a);
		WebViewClient client = shadowOf(v).getWebViewClient();
		String slow = a.getString(StringIds.reloadDialogMessage);
		// a page that finishes in time: no offer
		client.onPageStarted(v, v.getUrl(), null);
		client.onPageFinished(v, v.getUrl());
		// 2.5 s passes the 2 s limit with no offer.
		assertFalse(until(2500, () -> showing(slow)));
		// a page still loading after 2 s: the offer, whose button reloads
		client.onPageStarted(v, v.getUrl(), null);
		press(StringIds.reloadDialogMessage, AlertDialog.BUTTON_POSITIVE);
		// The button reloads the current page rather than loading a URL.
		assertEquals(1, shadowOf(v).getReloadInvocations());
		// a page error: the reload dialog, whose cancel leaves the game
		client.onReceivedError(v, WebViewClient.ERROR_CONNECT, "refused", v.getUrl());
		press(StringIds.connectionError, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(a.isFinishing());
	}
}
