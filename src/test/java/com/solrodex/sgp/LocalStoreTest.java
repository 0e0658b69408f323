package com.solrodex.sgp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.solrodex.sgp.common.SoundManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Job 18 and the rules under it: SgpUtility's record, SgpApplication's term id and auth code choices. */
@RunWith(RobolectricTestRunner.class)
public class LocalStoreTest {

	/**
	 * This prefix starts the auth line in the stored text.
	 */
	static final String KEY = "com.solrodex.sgp=";

	/** The app as a new process would have it: a new SgpApplication over the same files. */
	static SgpApplication restart(Application app) {
		// A fresh instance attached to the same base context can see only what was written to
		// storage.
		SgpApplication next = new SgpApplication();
		// attach is hidden from the SDK, so it is reached by reflection.
		ReflectionHelpers.callInstanceMethod(Application.class, next, "attach",
				ClassParameter.from(Context.class, app.getBaseContext()));
		return next;
	}

	/** The app built with another value for one string setting (SVNO, APPID). */
	static Context setting(Application app, String name, String value) {
		Resources r = app.getResources();
		int id = r.getIdentifier(name, "string", app.getPackageName());
		// Only getString for the one id is overridden; every other resource comes from the real
		// app.
		Resources other = new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
			@Override
			public String getString(int i) {
				return i == id ? value : super.getString(i);
			}
		};
		return new ContextWrapper(app) {
			@Override
			public Resources getResources() {
				return other;
			}
		};
	}

	@Test
	public void termIdAuthLineAndSoundFlagSurviveRestartAndServerNumberKeepsStoresApart() throws Exception {
		SgpApplication app = (SgpApplication) Start.device();
		app.setTermId("100123");
		app.setAuthCode(new TermAuthInfo("100123", "A1b2", "g1", "fb1"));
		new SoundManager(null).setSoundEnabled(app, false, true);

		SgpApplication next = restart(app);
		// This DeviceUser has an empty term id, so getTermId falls back to the local record.
		next.setDeviceUser(new DeviceUser("x", "sgp0001", "", "", "", "", 0));
		assertEquals("100123", next.getTermId());
		assertEquals("g1", next.getGoogleId());
		assertEquals("fb1", next.getFacebookId());
		assertEquals("A1b2", SgpUtility.getAuthCode(next)[0]);
		assertFalse(new SoundManager(null).loadSoundSetting(next));

		// Under SVNO 0 the same files give no term id and the default sound flag, so the setting
		// separates the stores.
		Context other = setting(app, "SVNO", "0");
		assertNull(SgpUtility.getTermId(other));
		assertTrue(new SoundManager(null).loadSoundSetting(other));
		SgpUtility.setTermId(other, "900");
		assertEquals("900", SgpUtility.getTermId(other));
		assertEquals("100123", SgpUtility.getTermId(next));
	}

	@Test
	public void recordHoldsTermLineAndOneAuthLineAndRejectsBadCharacters() throws Exception {
		Context c = Start.device();
		// The two-argument form throws here, before any term id is stored.
		assertThrows(Exception.class, () -> SgpUtility.setAuthCode(c, "A1"));
		SgpUtility.setTermId(c, "T1");
		// no auth line yet: an empty auth code
		assertArrayEquals(new String[] {"", null, null}, SgpUtility.getAuthCode(c));
		SgpUtility.setAuthCode(c, "A1", "g", null);
		SgpUtility.setTermId(c, "T2");
		SgpUtility.setAuthCode(c, "A2", null, "f");
		assertEquals("T2\n" + KEY + "A2\t\tf\n", SgpUtility.loadData(c, null, false));
		assertArrayEquals(new String[] {"A2", "", "f"}, SgpUtility.getAuthCode(c));

		assertThrows(IllegalArgumentException.class, () -> SgpUtility.setTermId(c, "T-3"));
		assertThrows(IllegalArgumentException.class, () -> SgpUtility.setTermId(c, " "));
		assertThrows(IllegalArgumentException.class, () -> SgpUtility.setAuthCode(c, "A 3"));
		assertEquals("T2\n" + KEY + "A2\t\tf\n", SgpUtility.loadData(c, null, false));

		SgpUtility.saveData(c, null, false, "T 4\n" + KEY + "A4\t\t\n");
		assertNull(SgpUtility.getTermId(c));
		assertEquals("A4", SgpUtility.getAuthCode(c)[0]);
		assertEquals("\n" + KEY + "A4\t\t\n", SgpUtility.loadData(c, null, false));
		// a bad line 0 and no auth line: line 0 is cleared and an empty auth line added
		SgpUtility.saveData(c, null, false, "T 5\n");
		assertEquals("", SgpUtility.getAuthCode(c)[0]);
		assertEquals("\n" + KEY + "\n", SgpUtility.loadData(c, null, false));
	}

	@Test
	public void termIdPrefersServerValueAndAuthCodeKeepsIdsUnlessChanged() throws Exception {
		SgpApplication app = (SgpApplication) Start.device();
		app.setTermId("L1");
		// The server's non-empty term id wins over the local L1.
		app.setDeviceUser(new DeviceUser("x", "sgp0001", "P1", "", "", "", 0));
		assertEquals("P1", app.getTermId());
		app.setDeviceUser(new DeviceUser("x", "sgp0001", "", "", "", "", 0));
		assertEquals("L1", app.getTermId());

		// An empty auth code stores no auth line. While the code stays the same, an empty or null
		// id keeps the stored one. A new auth code drops both old ids.
		String[][] steps = {
				// auth code, google id, facebook id, stored auth line after the call
				{"", "g0", "f0", null},
				{"A1", "g1", null, "A1\tg1\t"},
				{"A1", "", "f1", "A1\tg1\tf1"},
				{"A1", null, "", "A1\tg1\tf1"},
				{"A1", "g2", "f1", "A1\tg2\tf1"},
				{"A2", null, null, "A2\t\t"},
		};
		for (String[] s : steps) {
			app.setAuthCode(new TermAuthInfo("L1", s[0], s[1], s[2]));
			assertEquals("L1\n" + (s[3] == null ? "" : KEY + s[3] + "\n"), SgpUtility.loadData(app, null, false));
		}
	}
}
