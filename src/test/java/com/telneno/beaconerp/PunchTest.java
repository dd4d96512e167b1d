/*
 * Tests punching in, out and overtime on PagetabFragment and the per-day history in CloudFragment,
 * with punches sent to the test server object server. The helpers seed attendance_data rows, read
 * the history list as "state / status and time" strings, pick a day in the date picker and tap a
 * row by its time. Each test checks dialog messages, the rows left on the phone (an empty uptime
 * means not uploaded) and what the server stored, read through punch(). Several tests depend on
 * the wall clock: times are rounded down to whole seconds so that formatted strings match, and one
 * test sleeps past the one-hour upload limit.
 */
package com.telneno.beaconerp;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.database.sqlite.SQLiteDatabase;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Punch in / out / overtime (PagetabFragment) and history (CloudFragment). */
public class PunchTest extends PunchTestBase {

	private static String time(long millis) {
		// Only whole seconds survive this format, so tests round millis down before comparing.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
	}

	/** A punch of alice's at station 1001 stored on the phone; uptime "" means not uploaded. */
	private static void stored(String status, long millis, String uptime) {
		insert("attendance_data", "comid", "1001", "uuid", SITE_1001, "status", status, "time", time(millis),
				"uptime", uptime, "phone", "0912345678", "proxy", "0", "post", "主任秘書");
	}

	/** The history's rows as "state / status and time". */
	private static List<String> history(CloudFragment c) {
		ListView list = c.getListView();
		List<String> out = new ArrayList<>();
		// A null convertView makes the adapter build a fresh row for each position.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			out.add(((TextView) row.findViewById(R.id.PageTabName)).getText() + " / "
					+ ((TextView) row.findViewById(R.id.PageTabURL)).getText());
		}
		return out;
	}

	/** Picks the day of millis in the history's day picker. */
	private static void showDay(CloudFragment c, long millis) {
		c.findViewById(R.id.but_sel).performClick();
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(millis);
		((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(day.get(Calendar.YEAR),
				day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		// Applies the picked date, which the history uses to choose the day it lists.
		press(BUTTON_POSITIVE);
	}

	/** Taps the history row of the punch at millis. */
	private static void tap(CloudFragment c, long millis) {
		List<String> rows = history(c);
		for (int i = 0; i < rows.size(); i++) {
			// The first row whose text ends with the formatted time is the one tapped.
			if (rows.get(i).endsWith(time(millis))) {
				c.getListView().performItemClick(null, i, i);
				return;
			}
		}
		// Failing here lists the rows that were shown, so a wrong day or time shows up in the
		// error.
		throw new AssertionError(time(millis) + " not in " + rows);
	}

	@Test
	public void punchInGoesToTheServerAndAnOfflinePunchOutIsKeptForTheHistory() throws Exception {
		PagetabFragment p = punchTab("punch", PagetabFragment.class);
		assertEquals("王小明 信義大樓", text(p, R.id.tvUserName) + " " + text(p, R.id.tvAppUser));
		// Waits for the clock's first tick before punching.
		waitFor(() -> !text(p, R.id.tvNowTime).isEmpty());
		p.findViewById(R.id.img_punch_in).performClick();
		assertEquals("上班打卡??", message());
		press(BUTTON_POSITIVE);
		waitFor(() -> message().equals("王小明開始上班，祝您工作順利!!"));
		// The server got status 1, with the phone number as StaffID, station 1001, the post and
		// proxy 0.
		assertEquals("1|0912345678|1001|主任秘書|0", punch(0, "Status", "StaffID", "comid", "Post", "Proxy"));
		// The phone keeps the punch with the server's UPTime, which marks it as uploaded.
		assertEquals(Arrays.asList("1|" + punch(0, "UPTime")), rows("attendance_data", "status,uptime", null));
		assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());

		// With no network, the punch out below fails and stays on the phone.
		network(null);
		p.findViewById(R.id.img_punch_out).performClick();
		press(BUTTON_POSITIVE);
		assertEquals("打卡失敗! *請查看打卡歷史*", message());
		press(BUTTON_POSITIVE);
		// Opens the history with the intent the punch screen started, as the app would.
		CloudFragment c = start(CloudFragment.class, opened(p));
		assertEquals("1", text(c, R.id.tvDataNumber));
		assertTrue(history(c).contains("未上傳，1小時內需上傳\n請點擊此處做上傳動作 / 下班    " + rows("attendance_data", "time", "status=2").get(0)));
		// Only the punch in reached the server.
		assertEquals(1, server.punches().size());
	}

	@Test
	public void unreachableServerKeepsThePunchOfflineAndTheCountersShowWhatIsUnsent() throws Exception {
		long now = System.currentTimeMillis();
		// One punch is unsent and two hours old, and one is uploaded and three hours old; the
		// counters below show 0 unsent within the hour and 1 unsent past it.
		stored("1", now - 2 * 3600_000, "");
		stored("2", now - 3 * 3600_000, time(now));
		PagetabFragment p = punchTab("punch", PagetabFragment.class);
		waitFor(() -> !text(p, R.id.tvNowTime).isEmpty());
		assertEquals("0筆資料未上傳，請1小時內完成上傳。", text(p, R.id.tvText1));
		assertEquals("1筆資料，超過上傳1小時數，失敗。", text(p, R.id.tvText2));
		server.stop();
		p.findViewById(R.id.img_overtime).performClick();
		assertEquals("加班打卡??", message());
		press(BUTTON_POSITIVE);
		waitFor(() -> message().equals("打卡失敗! *請查看打卡歷史*"));
		// The overtime punch is the third row, status 3 with an empty uptime.
		assertEquals(Arrays.asList("3|"), rows("attendance_data", "status,uptime", "_id > 2"));
		waitFor(() -> text(p, R.id.tvText1).equals("1筆資料未上傳，請1小時內完成上傳。"));
	}

	@Test
	public void proxyEntryShowsOnlyForPropertyManagersAndHeadSecretaries() throws Exception {
		// Each case holds a postgroup, a title and whether img_a_punch is expected to show; the
		// last case has the right title but no group.
		String[][] stations = {{"物業服務", "主任秘書", "shown"}, {"物業服務", "物業經理", "shown"},
				{"物業服務", "行政秘書", "hidden"}, {"安全維護", "保全組長", "hidden"}, {"", "主任秘書", "hidden"}};
		settings("0912345678", "");
		for (String[] s : stations) {
			// The table is emptied in each pass, so the screen sees only that case's station.
			try (SQLiteDatabase db = db()) {
				db.delete("attendance_station", null, null);
			}
			insert("attendance_station", "comid", "1001", "postgroup", s[0], "titles", s[1]);
			PagetabFragment p = start(PagetabFragment.class, null);
			assertEquals(s[0] + s[1], s[2], shown(p, R.id.img_a_punch) ? "shown" : "hidden");
		}
	}

	@Test
	public void historyShowsTheChosenDayAndUploadsAPendingPunch() throws Exception {
		settings("0912345678", "");
		// pending is one minute old, inside the hour, and twoDaysAgo is on another day.
		long now = System.currentTimeMillis() / 1000 * 1000, pending = now - 60_000, twoDaysAgo = now - 48 * 3600_000;
		stored("2", pending, "");
		// An uploaded punch one second earlier, on the same day as pending.
		stored("1", pending - 1000, time(pending));
		stored("3", twoDaysAgo, "");
		CloudFragment c = start(CloudFragment.class, tab("cloud"));
		showDay(c, twoDaysAgo);
		assertEquals(Arrays.asList("超過上傳時數，考勤失敗 / 加班    " + time(twoDaysAgo)), history(c));
		showDay(c, pending);
		// The counter counts only the unsent punch of the chosen day.
		assertEquals("1", text(c, R.id.tvDataNumber));
		assertEquals(Arrays.asList("未上傳，1小時內需上傳\n請點擊此處做上傳動作 / 下班    " + time(pending),
				"上傳時間    " + time(pending) + " / 上班    " + time(pending - 1000)), history(c));
		tap(c, pending);
		assertEquals("下班    " + time(pending) + "\n您確定要上傳嗎?", message());
		// The neutral button confirms the upload.
		press(BUTTON_NEUTRAL);
		waitFor(() -> message().equals("ok@王小明辛苦您了，下班!!"));
		// RTime holds the punch's own time, not the time of the upload.
		assertEquals("2|0912345678|" + time(pending), punch(0, "Status", "StaffID", "RTime"));
		press(BUTTON_POSITIVE);
		assertEquals("0", text(c, R.id.tvDataNumber));
		// After the upload the row shows the server's UPTime instead of the upload prompt.
		assertEquals("上傳時間    " + punch(0, "UPTime") + " / 下班    " + time(pending), history(c).get(0));
	}

	@Test
	public void theClockRunsOnlyWhileThePunchScreenIsStarted() throws Exception {
		clockRunsOnlyWhileStarted(PagetabFragment.class);
	}

	@Test
	public void anUploadThatFailsSaysSo() throws Exception {
		settings("0912345678", "");
		long pending = System.currentTimeMillis() / 1000 * 1000 - 60_000;
		stored("1", pending, "");
		CloudFragment c = start(CloudFragment.class, tab("cloud"));
		showDay(c, pending);
		// The server is down, so the upload reports a network problem.
		server.stop();
		tap(c, pending);
		press(BUTTON_NEUTRAL);
		waitFor(() -> message().equals("請檢查網路是否正常連線中!!"));
	}

	@Test
	public void onlyPunchesUnderAnHourOldCanBeUploaded() throws Exception {
		settings("0912345678", "");
		CloudFragment c = start(CloudFragment.class, tab("cloud"));
		// 3700 s is past the 3600 s limit.
		long old = System.currentTimeMillis() - 3700_000;
		stored("1", old, "");
		showDay(c, old);
		assertEquals(Arrays.asList("超過上傳時數，考勤失敗 / 上班    " + time(old)), history(c));
		AlertDialog before = dialog();
		tap(c, old);
		// Tapping an expired row opens no dialog; the latest one is unchanged.
		assertSame(before, dialog());
		// 3597 s old leaves three seconds before the limit.
		long young = System.currentTimeMillis() / 1000 * 1000 - 3597_000;
		stored("2", young, "");
		showDay(c, young);
		// The first try fails on the network check alone.
		NetworkInfo was = network(null);
		tap(c, young);
		press(BUTTON_NEUTRAL);
		assertEquals("請檢查網路是否正常連線中!!", ShadowToast.getTextOfLatestToast());
		network(was);
		// Sleeps until half a second past the hour (young + 3600.5 s), so the retry finds the
		// punch too old.
		Thread.sleep(Math.max(0, young + 3600_500 - System.currentTimeMillis()));
		tap(c, young);
		press(BUTTON_NEUTRAL);
		assertEquals("該筆資料已超過一小時，無法上傳", message());
		assertTrue(server.punches().isEmpty());
	}
}
