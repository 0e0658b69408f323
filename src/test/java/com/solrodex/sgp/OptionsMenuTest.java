/*
 * Opens the top screen's options menu and checks three items. The version dialog shows the right
 * title and text. Deleting data clears the server's device record and the local term id and kills
 * the process, and a second try reports an error. The web-host chooser lists the server's VM
 * members; a choice sets the game-server URL, and item 0 restores the GS_URL resource.
 */
package com.solrodex.sgp;

import static com.solrodex.sgp.TopScreenTest.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Process;
import android.view.Menu;
import android.widget.TextView;

import com.solrodex.sgp.activity.SgpTopActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

/** The options menu of the top screen: version, deleting the device user, the web host. */
@RunWith(RobolectricTestRunner.class)
public class OptionsMenuTest {

	/** Opens the options menu as a long press does and picks the item with the given id or title. */
	private static void pick(SgpTopActivity top, int id, String title) {
		// Resetting here makes getLatestAlertDialog return a dialog that this pick opened, not an
		// older one.
		ShadowAlertDialog.reset();
		top.openOptionsMenu();
		Menu menu = shadowOf(top).getOptionsMenu();
		// A title, when given, overrides id with the id of the item whose text matches.
		for (int i = 0; title != null && i < menu.size(); i++) {
			if (title.contentEquals(menu.getItem(i).getTitle())) id = menu.getItem(i).getItemId();
		}
		// performIdentifierAction returns false when no item has this id, which fails the test.
		assertTrue(menu.performIdentifierAction(id, 0));
	}

	@Test
	public void versionDialog() throws Exception {
		player("");
		SgpTopActivity top = top(new Start());
		pick(top, ViewIds.menuVersion, null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("SGP Game", shadowOf(d).getTitle());
		assertEquals("Version 1.0.0  (build 1)", ((TextView) shadowOf(d).getView().findViewById(ViewIds.versionText)).getText().toString());
	}

	@Test
	public void deleteDeviceUserOnServerAndDevice() throws Exception {
		String term = player("").get("termId");
		Start s = new Start();
		SgpTopActivity top = top(s);
		SgpApplication app = (SgpApplication) top.getApplication();
		app.setTermId(term);
		pick(top, 0, "Delete data");
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		press(dialog(s), AlertDialog.BUTTON_POSITIVE);
		assertTrue(Start.server().devices.isEmpty());
		assertNull(SgpUtility.getTermId(app));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));

		// The device record is gone by now, so this second delete shows the error message.
		pick(top, 0, "Delete data");
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("The data could not be deleted.", message(dialog(s)));
	}

	@Test
	public void webHostFromServerList() throws Exception {
		player("");
		Start s = new Start();
		SgpTopActivity top = top(s);
		// Runs in 100 ms steps, up to 50 of them, until the VM member list has arrived; the
		// chooser would otherwise lack those hosts.
		for (int i = 0; i < 50 && !top.getVM().hasVmMembers(); i++) s.run(100, Void.class);
		pick(top, ViewIds.menuWebHost, null);
		ShadowAlertDialog d = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertArrayEquals(new CharSequence[] {"default", "vm-web1", "vm-web2"}, d.getItems());
		d.clickOnItem(2);
		assertEquals("https://vm-web2.webhost.example/SGP/", top.getGsUrl());
		d.clickOnItem(0);
		assertEquals(top.getString(R.string.GS_URL), top.getGsUrl());
	}
}
