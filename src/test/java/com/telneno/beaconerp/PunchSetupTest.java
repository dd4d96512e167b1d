/*
 * Tests the configuration screen (Setting) and the beacon sign-in (Login): saving settings
 * downloads the station and post data, then Login waits for a station beacon, lists the staff
 * member's posts and shift times, and sets Globalvariables on sign-in. Most tests seed settings
 * through PunchTestBase helpers, start Login scanning, report a beacon with listed or sight, and
 * read stored tables with rows. Login's waiting runs on its own threads that sleep in real time,
 * so waiting finds them and tests interrupt them or settle in real time. through puts a local HTTP
 * proxy in front of the test server to alter one download's rows, which shows what Login keeps
 * when a reply lacks a field.
 */
package com.telneno.beaconerp;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.sun.net.httpserver.HttpServer;

import db.SettingDB;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Configure (Setting) and beacon sign-in (Login). */
public class PunchSetupTest extends PunchTestBase {

	@Test
	public void configureChecksThePhoneThenDownloadsAndOpensSignIn() throws Exception {
		Setting s = start(Setting.class, null);
		// Saving with no phone number asks for one and stores nothing.
		s.findViewById(R.id.butSave).performClick();
		assertEquals("使用者手機號碼", message());
		((EditText) s.findViewById(R.id.etAppUser)).setText("0912345678");
		((EditText) s.findViewById(R.id.etCloudIP)).setText(server.base().replace("http://", ""));
		((CheckBox) s.findViewById(R.id.chPassWord)).setChecked(true);
		// Checking the password box brings up the password field.
		assertTrue(shown(s, R.id.etLoginPassWord));
		((EditText) s.findViewById(R.id.etLoginPassWord)).setText("1234");
		s.findViewById(R.id.butSave).performClick();
		leavesFor(s, ".Login");
		assertEquals("已下載社區案場資料!!", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("0912345678|1234|" + server.base()), rows("settings", "appuser,password,cloudip", null));
		assertEquals(Arrays.asList("1001|信義大樓|" + SITE_1001 + "|主任秘書"),
				rows("attendance_station", "comid,comname,uuid,titles", null));
		// Seven post rows come down with the stations.
		assertEquals(7, rows("post_data", "_id", null).size());
	}

	@Test
	public void configureReportsAnUnknownPhoneAndNoNetworkAndAsksBeforeLeaving() throws Exception {
		Setting s = start(Setting.class, null);
		((EditText) s.findViewById(R.id.etAppUser)).setText("0900000000");
		((EditText) s.findViewById(R.id.etCloudIP)).setText(server.base());
		s.findViewById(R.id.butSave).performClick();
		// An unknown phone fails the download.
		waitFor(() -> "社區案場資料下載失敗!!".equals(ShadowToast.getTextOfLatestToast()));
		// With no network the save stops at once with a toast and still stores nothing.
		network(null);
		s.findViewById(R.id.butSave).performClick();
		assertEquals("請檢查網路是否正常連線中!!", ShadowToast.getTextOfLatestToast());
		assertTrue(rows("settings", "appuser", null).isEmpty());
		s.findViewById(R.id.butBack).performClick();
		// Leaving without saving asks first, and confirming still moves on to Login.
		assertEquals("不儲存離開?", message());
		press(BUTTON_POSITIVE);
		leavesFor(s, ".Login");
	}

	@Test
	public void beaconSignInListsThePostAndChecksThePassword() throws Exception {
		Login l = scanning("0912345678", "1234");
		// The sign-in button stays hidden until the station's beacon is listed.
		assertFalse(shown(l, R.id.butSett1));
		listed(l, SITE_1001);
		assertEquals("信義大樓", text(l, R.id.tvComName));
		assertEquals("王小明", text(l, R.id.tvText2));
		assertEquals("主任秘書 時段：00:00:00~23:59:59", ((Spinner) l.findViewById(R.id.sp_post_sel)).getSelectedItem());
		assertTrue(shown(l, R.id.etLoginPassWord));
		l.findViewById(R.id.butSett1).performClick();
		assertEquals("請輸入密碼", message());
		((EditText) l.findViewById(R.id.etLoginPassWord)).setText("4321");
		l.findViewById(R.id.butSett1).performClick();
		assertEquals("密碼輸入不正確", message());
		assertNull(shadowOf(l).peekNextStartedActivity());
		((EditText) l.findViewById(R.id.etLoginPassWord)).setText(" 1234 ");
		l.findViewById(R.id.butSett1).performClick();
		leavesFor(l, ".BeaconMainActivity");
		// Sign-in stores the station and post in Globalvariables.
		assertEquals("1001|主任秘書", Globalvariables.app_ComID + "|" + Globalvariables.app_Post_Name);
	}

	/** The wait's Login$thirtysecond threads: each pass sleeps a second on one of them. */
	private static List<Thread> waiting() {
		// Matches on a stack frame rather than on the thread's class, so a thread counts only
		// while it is running inside that class.
		List<Thread> out = new ArrayList<>();
		Thread.getAllStackTraces().forEach((t, stack) -> {
			if (Arrays.stream(stack).anyMatch(f -> f.getClassName().endsWith("Login$thirtysecond"))) {
				out.add(t);
			}
		});
		return out;
	}

	@Test
	public void countdownGivesUpAfterThirtyPassesThenALongPressDownloadsAgain() throws Exception {
		Login l = scanning("0912345678", "");
		// Time runs on the wait's own thread (Thread.sleep, which Robolectric's clock does not
		// drive): interrupting that sleep ends the second at once, as the loop allows.
		waitFor(() -> {
			waiting().forEach(Thread::interrupt);
			// After thirty passes the station line turns into the wrong-station prompt.
			return text(l, R.id.tvComName).startsWith("您是否走錯簽到點");
		});
		assertFalse(shown(l, R.id.butSett1));
		// The waiting threads end after giving up, and a long press on the root layout then starts
		// Login again to download once more.
		waitFor(() -> waiting().isEmpty());
		l.findViewById(R.id.RelativeLayout1).performLongClick();
		leavesFor(l, ".Login");
	}

	@Test
	public void exitEndsTheWaitSwitchesBluetoothOffAndOpensTheErpSignIn() throws Exception {
		Login l = scanning("0912345678", "");
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
		l.findViewById(R.id.butExit1).performClick();
		leavesFor(l, ".RegisterActivity");
		// Exit switches Bluetooth off and ends the waiting threads as well.
		assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
		waitFor(() -> waiting().isEmpty());
	}

	/** bob, offline, at a stored whole-day station 1002 whose title no post has, named sname. */
	Login offlineAt1002(String sname) throws Exception {
		// Settings for this phone with an empty password.
		settings("0922333444", "");
		insert("attendance_station", "comid", "1002", "comname", "松山社區", "uuid", SITE_1002, "macaddress", "",
				"sname", sname, "keep", "", "localip", "", "titles", "夜間巡邏", "postgroup", "巡邏",
				"work_date", "2026-01-01", "work_start", "00:00:00", "work_end", "00:00:00",
				"position_work_start", "00:00:00", "position_work_end", "00:00:00", "staff_type", "3");
		// The offline extra set to "1" keeps Login on the stored stations.
		return listed(scanning(new Intent(app(), Login.class).putExtra("offline", "1")), SITE_1002);
	}

	@Test
	public void updateButtonDownloadsAgainWhenNoPostMatchesTheStation() throws Exception {
		Login l = offlineAt1002("陳大文");
		// With no post matching the station's title the button is tagged "update" and the spinner
		// is empty.
		assertEquals("update", l.findViewById(R.id.butSett1).getTag());
		assertEquals(0, ((Spinner) l.findViewById(R.id.sp_post_sel)).getCount());
		l.findViewById(R.id.butSett1).performClick();
		// The download shows a dialog; its dismissal marks the end.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
		// The stored station row is replaced by the downloaded one, with its own title and staff
		// type 3.
		assertEquals(Arrays.asList("1002|保全員|3"), rows("attendance_station", "comid,titles,staff_type", null));
		assertEquals(7, rows("post_data", "_id", null).size());
	}

	private static String shift() {
		// Reads the shift times that sign-in put into Globalvariables.
		return Globalvariables.app_Post_WorkStart + "~" + Globalvariables.app_Post_WorkEnd;
	}

	@Test
	public void typedShiftTimesAreUsedAndEmptyFieldsFallBackToThePostTimes() throws Exception {
		Login l = signIn("carol", SITE_1001);
		waitFor(() -> shown(l, R.id.etWork_Start));
		l.findViewById(R.id.etWork_Start).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// Picking 20:30 as the start fills the end field with 05:30 the next morning.
		picker.updateTime(20, 30);
		picker.getButton(BUTTON_POSITIVE).performClick();
		assertEquals("20:30:00~05:30:00", text(l, R.id.etWork_Start) + "~" + text(l, R.id.etWork_End));
		l.findViewById(R.id.butSett1).performClick();
		// Sign-in takes the typed times over the post's.
		assertEquals("20:30:00~05:30:00", shift());
		Login empty = listed(scanning(null), SITE_1001);
		waitFor(() -> shown(empty, R.id.etWork_Start));
		empty.findViewById(R.id.butSett1).performClick();
		// A new Login with empty time fields signs in with the post's own times.
		assertEquals("00:00:00~23:59:59", shift());
	}

	@Test
	public void shiftTimesFollowTheStaffTypeAndOtherStationsAreIgnored() throws Exception {
		Login fixedPost = signIn("0933444555", SITE_1001);
		assertEquals("物業經理 時段：09:00:00~18:00:00", ((Spinner) fixedPost.findViewById(R.id.sp_post_sel)).getSelectedItem());
		fixedPost.findViewById(R.id.butSett1).performClick();
		// For this fixed-post staff member the shift is the post's time slot.
		assertEquals("09:00:00~18:00:00", shift());
		Login wholeDay = scanning("0922333444", "");
		// A beacon of a station that is not this staff member's own only changes the countdown
		// text, and the sign-in button stays invisible.
		sight(SITE_1001);
		String counting = text(wholeDay, R.id.tvComName);
		waitFor(() -> !text(wholeDay, R.id.tvComName).equals(counting));
		assertEquals(View.INVISIBLE, wholeDay.findViewById(R.id.butSett1).getVisibility());
		listed(wholeDay, SITE_1002).findViewById(R.id.butSett1).performClick();
		// The whole-day post at station 1002 signs in with 00:00:00~23:59:59.
		assertEquals("1002|保全員|00:00:00~23:59:59",
				Globalvariables.app_ComID + "|" + Globalvariables.app_Post_Name + "|" + shift());
	}

	@Test
	public void anEmptyStaffNameShowsAnEmptyGreetingLine() throws Exception {
		// With an empty staff name the greeting line is empty too.
		assertEquals("", text(offlineAt1002(""), R.id.tvText2));
	}

	@Test
	public void anotherStationsBeaconLeavesTheWaitForOwnStation() throws Exception {
		Login l = scanning("0912345678", "");
		sight(SITE_1002);
		// Another station's beacon does not end the wait; the own station is still listed
		// afterwards.
		assertEquals("信義大樓", text(listed(l, SITE_1001), R.id.tvComName));
	}

	/** Gives a download that Login may have started time to end (Login's toasts do not show here). */
	static void settle() throws InterruptedException {
		// A real sleep, because Login's download runs on its own thread outside Robolectric's
		// clock; idling the main looper then runs what it posted back.
		Thread.sleep(1500);
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void withoutSettingsSignInAsksForThemAndDownloadsNothing() throws Exception {
		signIn("0912345678", SITE_1001);
		try (SQLiteDatabase d = db()) {
			// Settings and stations are removed after a sign-in, so the new Login starts with
			// neither.
			d.delete("settings", null, null);
			d.delete("attendance_station", null, null);
		}
		Login l = start(Login.class, null);
		settle();
		// Without settings the button is tagged "Sett" and no stations are downloaded.
		assertEquals("Sett", l.findViewById(R.id.butSett1).getTag());
		assertTrue(rows("attendance_station", "_id", null).isEmpty());
	}

	@Test
	public void updateColumnRenamesAColumn() {
		settings("0912345678", "");
		try (SQLiteDatabase d = db()) {
			// The value stored under imei must come back under the new column name device.
			new SettingDB(app(), "mysetting.db", null, 1).updateColumn(d, "imei", "device", "varchar");
		}
		assertEquals(Arrays.asList("0912345678|356938035643809"), rows("settings", "appuser,device", null));
	}

	/** Changes the data rows of a reply. */
	interface Edit {
		/**
		 * Called with the reply's "data" array, which it may change in place.
		 */
		void rows(JSONArray rows) throws Exception;
	}

	/** Stores settings for user whose server is the stand-in seen through edit, which changes the
	 * data rows of the replies to path. Returns that server (to stop). */
	HttpServer through(String user, String path, Edit edit) throws Exception {
		HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		proxy.createContext("/", ex -> {
			// The request URI begins with a slash; substring(1) drops it because server.base()
			// ends with one.
			String uri = ex.getRequestURI().toString();
			byte[] body;
			try (InputStream in = new URL(server.base() + uri.substring(1)).openStream()) {
				JSONObject reply = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
				// Only replies whose URI contains path are edited; every other reply passes
				// through as received.
				if (uri.contains(path)) {
					edit.rows(reply.getJSONArray("data"));
				}
				body = reply.toString().getBytes(StandardCharsets.UTF_8);
			} catch (Exception e) {
				// Wrapped because the exchange handler may throw only IOException.
				throw new IOException(e);
			}
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		proxy.start();
		// Settings point cloudip at the proxy, so each download Login makes goes through it.
		insert("settings", "appuser", user, "password", "", "cloudip", "http://127.0.0.1:" + proxy.getAddress().getPort(), "imei", "");
		return proxy;
	}

	/** Drops field from every row. */
	static Edit without(String field) {
		return rows -> {
			for (int i = 0; i < rows.length(); i++) {
				// optJSONObject assumes every row is an object; a non-object row would throw here.
				rows.optJSONObject(i).remove(field);
			}
		};
	}

	@Test
	public void aStationRowWithoutTheStaffNameKeepsTheStoredStations() throws Exception {
		// Every check_staff row loses its Staff_Name field.
		HttpServer proxy = through("0912345678", "check_staff", without("Staff_Name"));
		try {
			insert("attendance_station", "comid", "9", "comname", "舊案場");
			start(Login.class, null);
			settle();
			// The download with the bad rows leaves the old stored station in place, not emptied
			// or replaced.
			assertEquals(Arrays.asList("9|舊案場"), rows("attendance_station", "comid,comname", null));
		} finally {
			proxy.stop(0);
		}
	}

	@Test
	public void aPostRowWithoutAFieldKeepsTheStoredPosts() throws Exception {
		AtomicBoolean bad = new AtomicBoolean();
		HttpServer proxy = through("0912345678", "download_post", rows -> {
			// The first download passes unchanged; setting bad only before the long press corrupts
			// the second one alone.
			if (bad.get()) {
				without("flexibility").rows(rows);
			}
		});
		try {
			// The second download, after the wait gave up, as in the countdown case.
			Login l = scanning((Intent) null);
			waitFor(() -> {
				waiting().forEach(Thread::interrupt);
				return text(l, R.id.tvComName).startsWith("您是否走錯簽到點");
			});
			Dialog first = ShadowDialog.getLatestDialog();
			bad.set(true);
			l.findViewById(R.id.RelativeLayout1).performLongClick();
			// Waits for a new download dialog and its dismissal, so the second download has ended.
			waitFor(() -> ShadowDialog.getLatestDialog() != first && !ShadowDialog.getLatestDialog().isShowing());
			// The seven posts from the first download are still stored.
			assertEquals(7, rows("post_data", "_id", null).size());
		} finally {
			proxy.stop(0);
		}
	}

	@Test
	public void eachListedShiftSignsInWithItsOwnPost() throws Exception {
		HttpServer proxy = through("0912345678", "check_staff",
				rows -> rows.put(new JSONObject(rows.getJSONObject(0).toString()).put("Staff_Titles", "行政秘書")));
		try {
			Login l = listed(scanning((Intent) null), SITE_1001);
			Spinner posts = l.findViewById(R.id.sp_post_sel);
			assertEquals(2, posts.getCount());
			posts.setSelection(1);
			l.findViewById(R.id.butSett1).performClick();
			// Sign-in takes the post of the selected spinner entry, here the second.
			assertEquals("行政秘書", Globalvariables.app_Post_Name);
		} finally {
			proxy.stop(0);
		}
	}
}
