/*
 * Runs each API class against the game server and records what its callback delivers. A 404
 * finishes the two Facebook lookups with the request's own entry, but the play lookup gets no
 * entry. A bad entry, or a 200 without one, becomes 424. A final test starts a one-route HTTP
 * server that echoes the request method, to check that HttpGetTask sends GET.
 */
package com.solrodex.sgp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solrodex.sgp.api.ApiCallback;
import com.solrodex.sgp.api.CreateApi;
import com.solrodex.sgp.api.GetOnlyFbApi;
import com.solrodex.sgp.api.GetPlayApi;
import com.solrodex.sgp.api.GetWithFbApi;
import com.solrodex.sgp.api.LinkApi;
import com.solrodex.sgp.common.GsUrlBuilder;
import com.solrodex.sgp.common.SgpResource;
import com.solrodex.sgp.network.HttpGetTask;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.Map;

/** The API classes' answers to the server's statuses: 404 as a finish for the Facebook lookups, 424 for a bad or missing entry; the GET task's method. */
@RunWith(RobolectricTestRunner.class)
public class ApiStatusTest {

	/**
	 * This is the last status the callback saw; -1 means no answer yet.
	 */
	private int status;
	private TermAuthInfo entry;
	/**
	 * onError clears entry, so a stale entry from an earlier call cannot satisfy a later
	 * assertion.
	 */
	private final ApiCallback callback = new ApiCallback() {
		@Override
		public void onFinished(int s, TermAuthInfo e) {
			status = s;
			entry = e;
		}

		@Override
		public void onError(int s) {
			status = s;
			entry = null;
		}
	};

	/**
	 * Idles the main looper up to 500 times with 10 ms sleeps, about five seconds, so posted
	 * callbacks can run. It returns -1 if no callback came.
	 */
	private int await() throws InterruptedException {
		status = -1;
		for (int i = 0; i < 500 && status == -1; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return status;
	}

	private static String getUrl() {
		return new GsUrlBuilder(new SgpResource(RuntimeEnvironment.getApplication())).getGetUrl();
	}

	@Test
	public void notFoundFinishesOnlyTheFacebookLookups() throws Exception {
		Map<String, String> p = TopScreenTest.player("");
		// Uses the player from TopScreenTest.player with an empty Facebook id. The lookup is by an
		// id that no player has.
		TermAuthInfo unlinked = new TermAuthInfo(p.get("termId"), p.get("authCode"), null, "fb-none");
		new GetOnlyFbApi(getUrl(), "ua", "0").getOnlyFb(callback, unlinked);
		assertEquals(404, await());
		// assertSame shows that on 404 these lookups hand back the very request object, not a
		// parsed copy.
		assertSame(unlinked, entry);
		new GetWithFbApi(getUrl(), "ua", "0").getWithFb(callback, unlinked);
		assertEquals(404, await());
		assertSame(unlinked, entry);

		TermAuthInfo nobody = new TermAuthInfo("999", "x", null, null);
		new GetPlayApi(getUrl(), "ua", "0").getPlay(callback, nobody);
		assertEquals(404, await());
		// Unlike the Facebook lookups, the play lookup delivers no entry on 404.
		assertNull(entry);
		new LinkApi(getUrl().replace("get/", "link/"), "ua", null).link(callback, nobody);
		assertEquals(404, await());
		new CreateApi("http://127.0.0.1:1/", "ua", "0").create(callback, nobody);
		assertEquals(0, await());
	}

	@Test
	public void badEntryIs424() throws Exception {
		Map<String, String> p = TopScreenTest.player("fb-bad");
		String term = p.get("termId"), auth = p.get("authCode");
		// Blanking the server player's termId makes its stored entry invalid, while the request
		// still carries the old term and auth code.
		p.put("termId", "");
		new GetPlayApi(getUrl(), "ua", "0").getPlay(callback, new TermAuthInfo(term, auth, null, null));
		assertEquals(424, await());
		new GetWithFbApi(getUrl(), "ua", "0").getWithFb(callback, new TermAuthInfo(term, auth, null, "fb-bad"));
		assertEquals(424, await());
		new GetOnlyFbApi(getUrl(), "ua", "0").getOnlyFb(callback, new TermAuthInfo(null, null, null, "fb-bad"));
		assertEquals(424, await());

		// a 200 without an entry is an error too
		Start.server().status = 200;
		// The finally block restores status 0 even when an assertion fails, so later tests get
		// normal answers.
		try {
			new GetPlayApi(getUrl(), "ua", "0").getPlay(callback, new TermAuthInfo(term, auth, null, null));
			assertEquals(424, await());
			new GetWithFbApi(getUrl(), "ua", "0").getWithFb(callback, new TermAuthInfo(term, auth, null, "fb-bad"));
			assertEquals(424, await());
		} finally {
			Start.server().status = 0;
		}
	}

	@Test
	public void getTaskSendsGet() throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", ex -> {
			// Echoes the request method as the body. The callback's JSON carries this body under
			// the key entry, which the last assertion reads.
			byte[] b = ex.getRequestMethod().getBytes();
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		http.start();
		JSONObject[] got = new JSONObject[1];
		try {
			HttpGetTask task = new HttpGetTask("ua");
			task.setCallback(r -> got[0] = r);
			task.execute("http://127.0.0.1:" + http.getAddress().getPort() + "/");
			WebViewTest.until(5000, () -> got[0] != null);
		} finally {
			http.stop(0);
		}
		assertEquals("GET", got[0].getString("entry"));
	}
}
