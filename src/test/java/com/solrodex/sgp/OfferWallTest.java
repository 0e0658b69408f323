/*
 * Sends the offer-wall alert from the page and checks the native side. The first request asks the
 * age question and logs the answer as the below-consent-age flag. Every request, answered or not,
 * ends by evaluating CLOSED in the page. Later requests skip the question, even with the network
 * off.
 */
package com.solrodex.sgp;

import static com.solrodex.sgp.WebViewTest.alert;
import static com.solrodex.sgp.WebViewTest.view;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.solrodex.sgp.activity.SgpWebviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Job 12: SGP:tapjoy asks the age question once, then tells the page the offer wall closed. */
@RunWith(RobolectricTestRunner.class)
public class OfferWallTest {

	static final String AGE = "Some ads are age-restricted, for the purpose of showing age-appropriate ads; are you considered an adult in your country or region?";
	/**
	 * This is the exact script the page receives when the wall closes, compared as a whole string.
	 */
	static final String CLOSED = "$solmare.nativeUtils.execTapjoyCb(\"offerwall\");";

	/** Asks for the wall; answers the age question when one is given; returns the script the page got. */
	static String wall(SgpWebviewActivity a, int answer) throws Exception {
		view(a).evaluateJavascript("", null);
		assertTrue(alert(a, "SGP:tapjoy:offerwall"));
		// An answer of 0 means the age question must not be showing at all.
		if (answer != 0) WebViewTest.press(AGE, answer);
		else assertFalse(WebViewTest.showing(AGE));
		return shadowOf(view(a)).getLastEvaluatedJavascript();
	}

	@Test
	public void asksAgeOnceThenTellsPageWallClosed() throws Exception {
		SgpWebviewActivity a = WebViewTest.open(new Start());
		assertEquals(CLOSED, wall(a, AlertDialog.BUTTON_POSITIVE));
		assertTrue(ShadowLog.getLogsForTag("Tapjoy").stream().anyMatch(l -> l.msg.equals("setBelowConsentAge false")));
		assertEquals(CLOSED, wall(a, 0));
	}

	@Test
	public void minorAnswerAndNoNetwork() throws Exception {
		SgpWebviewActivity a = WebViewTest.open(new Start());
		assertEquals(CLOSED, wall(a, AlertDialog.BUTTON_NEGATIVE));
		assertTrue(ShadowLog.getLogsForTag("Tapjoy").stream().anyMatch(l -> l.msg.equals("setBelowConsentAge true")));
		// With the network off, the wall still reports closed without asking again.
		WebViewTest.network(false);
		assertEquals(CLOSED, wall(a, 0));
	}
}
