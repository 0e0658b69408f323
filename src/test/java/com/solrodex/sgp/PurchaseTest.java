package com.solrodex.sgp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** Jobs 10 and 11: the page asks for the purchase list and buys through its commands. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	static final String CB = "$solmare.nativeUtils.";
	final Start s = new Start();

	/** The app started as a device starts it, My Page tapped as a new player: the game's web view. */
	static WebView myPage(Start s) throws Exception {
		Start.device();
		Start.server().status = 0;
		Start.server().granted.clear();
		return WebViewTest.view(WebViewTest.open(s));
	}

	/** The page's alert(message) command. */
	static void page(WebView v, String message) {
		shadowOf(v).getWebChromeClient().onJsAlert(v, v.getUrl(), message, new JsResult(r -> { }));
	}

	static void until(Start s, BooleanSupplier done) {
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
			s.run(100, Activity.class);
		}
		assertTrue(done.getAsBoolean());
	}

	/** Waits for the page to be sent a script starting with start, and returns it. */
	static String await(Start s, WebView v, String start) {
		until(s, () -> String.valueOf(shadowOf(v).getLastEvaluatedJavascript()).startsWith(start));
		return shadowOf(v).getLastEvaluatedJavascript();
	}

	/** Purchases the store holds paid and not consumed. */
	static int owned() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("billing", 0).getAll().size();
	}

	@After
	public void end() {
		Start.server().status = 0;
		if (s.front != null) s.front.pause().stop().destroy();
	}

	@Test
	public void purchaseListReachesThePage() throws Exception {
		WebView v = myPage(s);
		page(v, "get_purchaseList");
		String js = await(s, v, CB + "getPurchaseListCb('{");
		assertTrue(js, js.endsWith("}')"));
		JSONObject list = new JSONObject(js.substring(js.indexOf('{'), js.length() - 2));
		assertEquals(2, list.length());
		assertEquals("{\"name\":\"100 Coins \",\"price\":\"¥120\"}", list.getJSONObject("coin100").toString());
		assertEquals("{\"name\":\"500 Coins \",\"price\":\"¥610\"}", list.getJSONObject("coin500").toString());

		Start.server().status = 555;
		page(v, "get_purchaseList");
		await(s, v, CB + "getPurchaseListCb('')");
	}

	@Test
	public void paidPurchaseIsGrantedConsumedAndCalledBackUnpaidIsCanceled() throws Exception {
		WebView v = myPage(s);
		page(v, "get_purchaseList");
		await(s, v, CB + "getPurchaseListCb('{");
		BillingClient.setPaid("coin100");
		page(v, "execPurchase:coin100");
		String js = await(s, v, CB + "execPurchaseCb(\"coin100\",\"100\", '{");
		assertEquals(1, Start.server().granted.size());
		String order = Start.server().granted.keySet().iterator().next();
		assertEquals("coin100", Start.server().granted.get(order));
		JSONObject data = new JSONObject(js.substring(js.indexOf('{'), js.length() - 3).replace("\\u0022", "\""));
		assertEquals(order, data.getString("orderId"));
		assertEquals("100", data.getString("coin"));
		assertEquals(0, owned());

		page(v, "execPurchase:coin500");
		await(s, v, CB + "execPurchaseCb(\"coin500\",\"200\", 'null');");
		assertEquals(1, Start.server().granted.size());
	}
}
