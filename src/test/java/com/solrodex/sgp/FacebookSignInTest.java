/*
 * Signs in with a chosen user id through the top screen's Facebook button and checks three
 * outcomes. A device with no player gets a new player tied to that id. A player without a Facebook
 * id is linked to it. An id already on another player brings up a switch dialog: cancel signs out
 * and keeps the local term, and confirm loads the other player. Each case checks both the server's
 * player map and the local record.
 */
package com.solrodex.sgp;

import static com.solrodex.sgp.TopScreenTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.facebook.login.LoginManager;
import com.solrodex.sgp.activity.SgpTopActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import gsserver.GsServer;

/** Facebook sign-in on the top screen: create, link, or change accounts. */
@RunWith(RobolectricTestRunner.class)
public class FacebookSignInTest {

	private static void signIn(SgpTopActivity top, String fb) {
		// Sets the id that LoginManager reports for the next login. The cancel case later expects
		// it to be null again.
		LoginManager.setSignedInUser(fb);
		tap(top, ViewIds.FACEBOOK_LOGIN_BTN);
	}

	@Test
	public void newDeviceCreatesFacebookOnlyPlayer() throws Exception {
		player(null);
		Start s = new Start();
		signIn(top(s), "fb-new");
		String url = webUrl(s);
		GsServer gs = Start.server();
		// Exactly one server player after sign-in shows that a player was created, not duplicated.
		assertEquals(1, gs.players.size());
		Map<String, String> p = gs.players.values().iterator().next();
		assertEquals("fb-new", p.get("facebook_id"));
		assertEquals("fb-new", record().get("facebookId"));
		assertEquals(topUrl(p), url);
	}

	@Test
	public void authCodeAndUnlinkedIdLinks() throws Exception {
		Map<String, String> p = player("");
		Start s = new Start();
		signIn(top(s), "fb-link");
		assertEquals(topUrl(p), webUrl(s));
		assertEquals("fb-link", p.get("facebook_id"));
		assertEquals("fb-link", record().get("facebookId"));
	}

	@Test
	public void idLinkedToAnotherPlayerAsksBeforeChanging() throws Exception {
		Map<String, String> mine = player("");
		Map<String, String> other = Start.server().newPlayer("fb-other");
		Start s = new Start();
		SgpTopActivity top = top(s);
		signIn(top, "fb-other");
		AlertDialog d = dialog(s);
		assertEquals("Switch account", shadowOf(d).getTitle().toString());
		assertTrue(message(d).startsWith("Replace the data on this device"));
		press(d, AlertDialog.BUTTON_NEGATIVE);
		assertNull(LoginManager.getSignedInUser());
		assertEquals(mine.get("termId"), record().get("termId"));

		// This is a second attempt on the same activity; confirming loads the other player and
		// replaces the local auth code with theirs.
		signIn(top, "fb-other");
		press(dialog(s), AlertDialog.BUTTON_POSITIVE);
		assertEquals(topUrl(other), webUrl(s));
		assertEquals(other.get("authCode"), record().get("authCode"));
	}
}
