package com.solrodex.sgp;

import static com.solrodex.sgp.WebViewTest.alert;
import static com.solrodex.sgp.WebViewTest.until;
import static com.solrodex.sgp.WebViewTest.view;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.media.MediaPlayer;
import android.webkit.JsResult;

import com.solrodex.sgp.activity.SgpTopActivity;
import com.solrodex.sgp.activity.SgpWebviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** Job 9: the page's commands, sent as alert/confirm messages through the app's JsChromeClient. */
@RunWith(RobolectricTestRunner.class)
public class PageCommandTest {

	/** The page's confirm(message), whose result is true once answered OK. */
	static JsResult confirm(SgpWebviewActivity a, String message) {
		// The no-op receiver keeps the answer in r itself, so getResult() reports whether the
		// client confirmed it.
		JsResult r = new JsResult(x -> { });
		shadowOf(view(a)).getWebChromeClient().onJsConfirm(view(a), view(a).getUrl(), message, r);
		return r;
	}

	static boolean ended(MediaPlayer player) {
		return shadowOf(player).getState() == ShadowMediaPlayer.State.END;
	}

	static List<String> logs(String tag) {
		return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
	}

	@Test
	public void pageCommands() throws Exception {
		List<MediaPlayer> players = new ArrayList<>();
		// Every source reports a 60-second length and no preparation delay, so no player ends on
		// its own during the test.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Players are kept in creation order: index 0 is the first BGM, 1 the second BGM and 2 the
		// SE.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		Start s = new Start();
		SgpWebviewActivity a = WebViewTest.open(s);
		SgpApplication app = (SgpApplication) a.getApplication();

		// BGM plays (looping) until sound_off stops it; then get_sound says off and nothing plays
		alert(a, "play_bgm:bgm01");
		MediaPlayer bgm = players.get(0);
		assertTrue(until(3000, bgm::isPlaying));
		assertTrue(bgm.isLooping());
		assertTrue(alert(a, "sound_off"));
		assertTrue(until(3000, () -> ended(bgm)));
		assertFalse(confirm(a, "get_sound").getResult());
		alert(a, "play_se:se01");
		// With sound off, play_se must not even create a player, so only the first BGM is in the
		// list.
		assertEquals(1, players.size());
		// sound on: an SE plays beside the BGM, and each stops on its own command
		alert(a, "sound_on");
		assertTrue(confirm(a, "get_sound").getResult());
		alert(a, "play_bgm:bgm01");
		MediaPlayer bgm2 = players.get(1);
		assertTrue(until(3000, bgm2::isPlaying));
		alert(a, "play_se:se01");
		MediaPlayer se = players.get(2);
		assertTrue(until(3000, se::isPlaying));
		alert(a, "stop_se");
		assertTrue(until(3000, () -> ended(se)));
		// Stopping the SE must leave the BGM playing.
		assertTrue(bgm2.isPlaying());
		alert(a, "stop_bgm");
		assertTrue(until(3000, () -> ended(bgm2)));

		alert(a, "to_clipboard:INVITE42");
		assertEquals("INVITE42", a.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());

		// the ad stand-ins get the tutorial end, Adjust events with the auth code and the game status
		ShadowLog.clear();
		alert(a, "tutorial_clear");
		alert(a, "SGP:adjust:tok1");
		alert(a, "SGP:game_status:7");
		// The expected auth code is read from the app, so the check holds whatever code the start
		// assigned.
		assertEquals(List.of("trackEvent test-adjust-tutorial {auth_code=" + app.getAuthCode() + "} revenue null",
				"trackEvent tok1 {auth_code=" + app.getAuthCode() + "} revenue null"), logs("Adjust"));
		assertEquals(List.of("logEvent fb_mobile_tutorial_completion 1.0", "logEvent fb_mobile_level_achieved Bundle[{fb_level=7}]"),
				logs("Facebook"));

		assertTrue(alert(a, "goToTop"));
		assertTrue(s.run(5000, SgpTopActivity.class) instanceof SgpTopActivity);
	}

	@Test
	public void unknownCommandsAreAnswered() throws Exception {
		SgpWebviewActivity a = WebViewTest.open(new Start());
		// "play_bgm:" has an empty name. Each message must still be answered true without closing
		// the activity.
		for (String m : new String[] {"foo", "SGP:foo", "heartbeat:x", "play_bgm:"}) {
			assertTrue(m, alert(a, m));
		}
		assertFalse(a.isFinishing());
		// any other confirm() asks the player and answers the page with the choice
		JsResult r = confirm(a, "Leave?");
		WebViewTest.press("Leave?", android.app.AlertDialog.BUTTON_POSITIVE);
		assertTrue(r.getResult());
	}
}
