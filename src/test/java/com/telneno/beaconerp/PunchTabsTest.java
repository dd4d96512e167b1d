/*
 * Tests the punch section's tab host, its re-download screen and its ERP tab under Robolectric,
 * using the helpers of PunchTestBase. Each test seeds the SQLite tables or the settings row,
 * starts a screen with the intent its tab carries, clicks, and then checks the toast, the screen
 * it opens and the rows left behind.
 */
package com.telneno.beaconerp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.net.NetworkInfo;
import android.widget.TabHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Re-download (SettingFragment), back to ERP (ERPFragment) and the tabs (BeaconMainActivity). */
public class PunchTabsTest extends PunchTestBase {

	/**
	 * The same row failedRedownloadKeepsTheStoredStations inserts, in the
	 * comid|comname|titles|staff_type order that stations() reads.
	 */
	private static final String OLD_STATION = "9|舊案場|舊職務|1";

	private static List<String> stations() {
		// A null where reads every station row, in _id order.
		return rows("attendance_station", "comid,comname,titles,staff_type", null);
	}

	@Test
	public void punchSectionHasPunchHistoryRedownloadAndErpTabs() {
		TabHost host = start(BeaconMainActivity.class, null).getTabHost();
		List<String> tabs = new ArrayList<>();
		for (String tag : new String[] {"punch", "cloud", "setting", "erp"}) {
			TabHost.TabSpec spec = shadowOf(host).getSpecByTag(tag);
			// Each entry joins the tab's label to the short class name of its content intent, so a
			// swapped label or target fails the list comparison.
			tabs.add(shadowOf(spec).getIndicatorLabel() + "=" + shadowOf(spec).getContentAsIntent().getComponent().getShortClassName());
		}
		assertEquals(Arrays.asList("打卡=.PagetabFragment", "歷史紀錄=.CloudFragment", "重新下載=.SettingFragment", "ERP=.ERPFragment"), tabs);
		assertEquals("punch", host.getCurrentTabTag());
	}

	@Test
	public void redownloadReplacesStationsAndPostsThenSignsInAgain() throws Exception {
		settings("0912345678", "1234");
		insert("attendance_station", "comid", "9", "comname", "舊案場", "titles", "舊職務", "staff_type", "1");
		// A post of the old station, so the check below can show that re-downloading removes it.
		insert("post_data", "comid", "9", "secondname", "舊職務");
		SettingFragment s = start(SettingFragment.class, tab("setting"));
		s.findViewById(R.id.butSave).performClick();
		// Saving must open Login and finish the settings screen.
		leavesFor(s, ".Login");
		assertEquals("已下載社區案場資料!!", ShadowToast.getTextOfLatestToast());
		// Only the downloaded station is left; the old comid 9 row is gone.
		assertEquals(Arrays.asList("1001|信義大樓|主任秘書|1"), stations());
		assertEquals(7, rows("post_data", "_id", null).size());
		assertTrue(rows("post_data", "_id", "comid = '9'").isEmpty());
		// The HashSet merges duplicate rows, so this holds for any number of settings rows as long
		// as each keeps the user and has an empty password.
		assertEquals(Collections.singleton("0912345678|"), new HashSet<>(rows("settings", "appuser,password", null)));
	}

	@Test
	public void failedRedownloadKeepsTheStoredStations() throws Exception {
		settings("0900000000", "");
		insert("attendance_station", "comid", "9", "comname", "舊案場", "titles", "舊職務", "staff_type", "1");
		SettingFragment s = start(SettingFragment.class, tab("setting"));
		// No active network; the earlier one is kept so it can be restored.
		NetworkInfo was = network(null);
		s.findViewById(R.id.butSave).performClick();
		assertEquals("請檢查網路是否正常連線中!!", ShadowToast.getTextOfLatestToast());
		network(was);
		s.findViewById(R.id.butSave).performClick();
		// The second click gets past the network check, and waitFor polls until the
		// download-failure toast appears.
		waitFor(() -> "社區案場資料下載失敗!!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(Arrays.asList(OLD_STATION), stations());
		assertFalse(s.isFinishing());
	}

	@Test
	public void erpTabSwitchesBluetoothOffAndOpensTheErpSignIn() throws Exception {
		// Bluetooth is switched on first so that the ERP tab can be seen turning it off.
		BluetoothAdapter.getDefaultAdapter().enable();
		ERPFragment e = start(ERPFragment.class, tab("erp"));
		assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
		leavesFor(e, ".RegisterActivity");
	}

	@Test
	public void erpTabOpensTheErpSignInOnADeviceWithoutBluetooth() throws Exception {
		// The tab intent is read before Bluetooth support is removed, so only the ERP screen
		// starts on a phone without it.
		android.content.Intent erp = tab("erp");
		org.robolectric.shadows.ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		leavesFor(start(ERPFragment.class, erp), ".RegisterActivity");
	}
}
