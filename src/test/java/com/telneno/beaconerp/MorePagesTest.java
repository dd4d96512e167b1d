/*
 * Tests pages 2 to 4 of the main screen: the own-card list, logout and the settings entry on the
 * last page, Bluetooth across a trip to settings, and the punch page handing over to Login. Each
 * test starts the main screen for id 101 and taps a page tab before checking lists, stored data,
 * or the started activity.
 */
package com.telneno.beaconerp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.database.DatabaseUtils;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import db.DbControll;
import view.ConfirmDialog;

/** Pages 2 to 4 of the main screen: punch, own card and more. */
public class MorePagesTest extends ErpTestBase {

	@Test
	public void ownCardListsTheSignedInProfile() throws Exception {
		// directory waits until the contact groups are loaded before the card page is read.
		directory("101");
		page(3);
		ListView list = layout(MainActivity.palcardFragment.getListView());
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			shown.append(text(list.getChildAt(i), R.id.txt)).append(':').append(text(list.getChildAt(i), R.id.txt2)).append('|');
		}
		// Each card row shows a label and its value, one row per profile field.
		assertEquals("姓名:王小明|職稱:泰恩科技 工程師|部門:資訊部|員工編號:101|ERP權限:2|", shown.toString());
	}

	@Test
	public void logoutClearsTheUserAndReturnsToSignIn() throws Exception {
		received("102", "陳大文", "在嗎");
		// An earlier sign-in, a message, and saved com and friend values give logout something to
		// clear.
		signedInBefore("alice");
		prefs().edit().putString("com", "2").putString("friend", "202").commit();
		MainActivity a = directory("101");
		page(4);
		click(a, "登出");
		((ConfirmDialog) ShadowDialog.getLatestDialog()).ok.performClick();
		// Logout leaves id, com and friend as empty strings rather than removing them, hence "//".
		assertEquals("//", prefs().getString("id", "?") + "/" + prefs().getString("com", "?") + "/" + prefs().getString("friend", "?"));
		assertTrue(new DbControll(app()).getGCM(null).isEmpty());
		assertEquals(0, DatabaseUtils.queryNumEntries(db(), "settings"));
		assertEquals(RegisterActivity.class.getName(), started(a).getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void settingsEntryOpensTheSettingScreen() throws Exception {
		MainActivity a = main("101");
		page(4);
		click(a, a.getString(R.string.set));
		assertEquals(Setting.class.getName(), started(a).getComponent().getClassName());
	}

	@Test
	public void bluetoothIsOnAgainAfterReturningFromSettings() throws Exception {
		MainActivity a = main("101");
		page(4);
		click(a, a.getString(R.string.set));
		android.app.Instrumentation i = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
		// The instrumentation walks the screen through leaving, stopping, restarting and resuming;
		// Bluetooth is off while away in settings and on again after resume.
		i.callActivityOnUserLeaving(a);
		i.callActivityOnPause(a);
		i.callActivityOnStop(a);
		assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
		i.callActivityOnRestart(a);
		i.callActivityOnStart(a);
		i.callActivityOnResume(a);
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
	}

	@Test
	public void punchPageOpensThePunchSignIn() throws Exception {
		MainActivity a = main("101");
		page(2);
		// Opening page 2 at once starts Login for a result and finishes the main screen.
		ShadowActivity.IntentForResult login = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Login.class.getName(), login.intent.getComponent().getClassName());
		assertTrue(a.isFinishing());
	}
}
