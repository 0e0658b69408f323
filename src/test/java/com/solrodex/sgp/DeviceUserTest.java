/*
 * Calls DeviceUserApi's get and set against the server's devices map and checks what the callback
 * reports. It gets the request object itself when no record exists or one was just stored.
 * Otherwise it gets a DeviceUser from the server's entry, 999 for another app's entry, 600 for an
 * entry without androidId, or a forced status passed through. A second test pins how TermAuthInfo
 * and DeviceUser read JSON: which key wins, which nulls become empty, and which inputs throw.
 */
package com.solrodex.sgp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import gsserver.GsServer;

/** DeviceUserApi's statuses; TermAuthInfo and DeviceUser parsing. */
@RunWith(RobolectricTestRunner.class)
public class DeviceUserTest {

	/** What the callback got: the DeviceUser, or the error status. */
	static Object call(SgpApplication app, DeviceUser user, boolean set) throws Exception {
		// A one-element array lets the anonymous callback store either a DeviceUser or an Integer
		// status, which call returns as is.
		Object[] got = new Object[1];
		DeviceUserApi.DeviceUserCallback cb = new DeviceUserApi.DeviceUserCallback() {
			public void onError(int status) {
				got[0] = status;
			}

			public void onFinish(DeviceUser u) {
				got[0] = u;
			}
		};
		if (set) new DeviceUserApi(app).setDevice(cb, user); else new DeviceUserApi(app).getDevice(cb, user);
		// Idles the main looper for up to about five seconds, until either callback has stored
		// something.
		for (int i = 0; i < 500 && got[0] == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return got[0];
	}

	@Test
	public void deviceUserApiStatuses() throws Exception {
		SgpApplication app = (SgpApplication) Start.device();
		GsServer gs = Start.server();
		DeviceUser req = new DeviceUser(app.getAndroidIdHash(), "sgp0001", "T1", "A1", "", "", 0);
		// Removes any record for this device, so the first get sees none.
		gs.devices.remove(req.getAndroidId());
		assertSame(req, call(app, req, false)); // 202: no record
		assertSame(req, call(app, req, true)); // 201: stored
		Map<String, String> rec = gs.devices.get(req.getAndroidId());
		assertEquals("A1", rec.get("authCode"));

		// Replaces the record with a copy that stays live in the devices map. Each put or remove
		// below therefore changes what the next get sees.
		Map<String, String> entry = new HashMap<>(rec);
		entry.put("termId", "T9");
		gs.devices.put(req.getAndroidId(), entry);
		assertEquals("T9", ((DeviceUser) call(app, req, false)).getTermId()); // 200: the server's entry
		entry.put("appId", "sgp0002");
		assertEquals(999, call(app, req, false)); // 200 for another app
		entry.remove("androidId");
		assertEquals(600, call(app, req, false)); // entry without androidId
		gs.status = 555;
		try {
			assertEquals(555, call(app, req, false));
		} finally {
			gs.status = 0;
		}
	}

	@Test
	public void termAuthInfoAndDeviceUserParsing() throws Exception {
		TermAuthInfo t = new TermAuthInfo(new JSONObject(
				"{termId:'1',authCode:'A',facebookId:'no',facebook_id:'fb',invitationCode:'INV',userType:'1',status:'2'}"));
		assertEquals("fb", t.getFacebookId());
		assertEquals("INV", t.getInvitationCode());
		assertEquals(2, t.getStatus());
		assertNull(t.getGoogleId());
		// Checks that toString keeps a percent sign in the invitation code intact.
		assertTrue(new TermAuthInfo(new JSONObject("{termId:'1',authCode:'A',invitationCode:'5%OFF'}")).toString().contains("5%OFF"));
		// A missing or empty termId, or a missing or empty authCode, each throws.
		for (String bad : new String[] {"{authCode:'A'}", "{termId:'',authCode:'A'}", "{termId:'1'}", "{termId:'1',authCode:''}"}) {
			assertThrows(JSONException.class, () -> new TermAuthInfo(new JSONObject(bad)));
		}

		DeviceUser d = new DeviceUser(new JSONObject("{androidId:'x',termId:'7',googleId:null}"), 200);
		assertEquals("7", d.getTermId());
		// A JSON null for googleId, or an absent appId, comes back as an empty string.
		assertEquals("", d.getGoogleId());
		assertEquals("", d.getAppId());
		d = new DeviceUser(new JSONObject("{androidId:'x',appId:null,termId:null,authCode:null,facebookId:null}"), 200);
		assertEquals("", d.getAppId() + d.getTermId() + d.getAuthCode() + d.getFacebookId());
		assertThrows(JSONException.class, () -> new DeviceUser(new JSONObject("{androidId:null}"), 200));
		assertThrows(JSONException.class, () -> new DeviceUser(new JSONObject("{androidId:'',appId:'a'}"), 200));
	}
}
