package com.solrodex.sgp;

import static com.solrodex.sgp.PurchaseTest.CB;
import static com.solrodex.sgp.PurchaseTest.await;
import static com.solrodex.sgp.PurchaseTest.owned;
import static com.solrodex.sgp.PurchaseTest.page;
import static com.solrodex.sgp.PurchaseTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.solrodex.sgp.activity.SgpTopActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Job 7: a paid purchase whose receipt never reached the server is resent and consumed. */
@RunWith(RobolectricTestRunner.class)
public class BillingRecoveryTest {
	/**
	 * The front activity of this Start is torn down in end() after each test.
	 */
	final Start s = new Start();

	/** A purchase paid while the purchase API answers an error: the page hears 900, the store keeps it. */
	private WebView unsent() throws Exception {
		WebView v = PurchaseTest.myPage(s);
		page(v, "get_purchaseList");
		await(s, v, CB + "getPurchaseListCb('{");
		BillingClient.setPaid("coin100");
		Start.server().status = 555;
		page(v, "execPurchase:coin100");
		await(s, v, CB + "execPurchaseCb(\"coin100\",\"900\"");
		assertEquals(1, owned());
		assertTrue(Start.server().granted.isEmpty());
		// The status is reset before returning so that the resend can succeed.
		Start.server().status = 0;
		return v;
	}

	private void resent() {
		// Polls until the store's owned count is zero, which means the purchase was consumed.
		until(s, () -> owned() == 0);
		// Exactly one grant, for coin100, shows the receipt was sent once.
		assertEquals(List.of("coin100"), List.copyOf(Start.server().granted.values()));
	}

	@After
	public void end() {
		Start.server().status = 0;
		if (s.front != null) s.front.pause().stop().destroy();
	}

	@Test
	public void resentFromTheTopScreen() throws Exception {
		page(unsent(), "goToTop");
		assertTrue(s.run(10000, SgpTopActivity.class) instanceof SgpTopActivity);
		resent();
	}

	@Test
	public void resentWhenMyPageFinishesLoading() throws Exception {
		WebView v = unsent();
		// Calls the client's onPageFinished directly instead of loading a page, which reaches its
		// recovery hook.
		shadowOf(v).getWebViewClient().onPageFinished(v, v.getUrl());
		resent();
	}
}
