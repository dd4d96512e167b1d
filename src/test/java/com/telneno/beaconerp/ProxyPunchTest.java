/*
 * Tests the proxy punch screen, AddPagetab, which clocks a staff member in on their behalf after
 * they are identified by a scanned QR code or by a typed phone number and ID card that are paired.
 * Each test opens it from the punch tab, fills or scans the staff fields, reads the post spinner
 * and dialog messages, then checks the punch that reached the server. The helpers scan, pair and
 * punchIn repeat the user's steps, and message, press and punch come from PunchTestBase.
 */
package com.telneno.beaconerp;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Proxy punch (AddPagetab), opened from the punch tab. */
public class ProxyPunchTest extends PunchTestBase {

	private AddPagetab proxyScreen() throws Exception {
		PagetabFragment p = punchTab("punch", PagetabFragment.class);
		p.findViewById(R.id.img_a_punch).performClick();
		// The screen is started from the intent the fragment's tap started, then the test waits
		// for the clock text, which is empty at first.
		AddPagetab a = start(AddPagetab.class, opened(p));
		waitFor(() -> !text(a, R.id.tvNowTime).isEmpty());
		return a;
	}

	/** The QR scanner app is installed and returns code for the scan a asks for. */
	private static void scan(AddPagetab a, String code) {
		ResolveInfo scanner = new ResolveInfo();
		scanner.activityInfo = new ActivityInfo();
		scanner.activityInfo.packageName = "com.google.zxing.client.android";
		scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
		// Without a resolver for the scan intent the screen offers to install the scanner instead,
		// as the bad-codes test shows.
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent("com.google.zxing.client.android.SCAN"), scanner);
		a.findViewById(R.id.img_QRbutton).performClick();
		Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
		// Hands the result straight back to the scan request the screen started, as the scanner
		// app would.
		shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
	}

	private static List<String> posts(AddPagetab a) {
		Spinner s = a.findViewById(R.id.sp_post_sel);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < s.getCount(); i++) {
			out.add((String) s.getItemAtPosition(i));
		}
		return out;
	}

	private static void pair(AddPagetab a, String phone, String card) {
		((EditText) a.findViewById(R.id.etPhoneNumber)).setText(phone);
		((EditText) a.findViewById(R.id.etCardID)).setText(card);
		// Pairing checks the typed phone and card with the server and narrows the post spinner to
		// that staff member's posts.
		a.findViewById(R.id.img_pairing).performClick();
	}

	/** Punches in for the paired staff member and confirms. */
	private static void punchIn(AddPagetab a) {
		a.findViewById(R.id.img_punch_ina).performClick();
		assertEquals("進行上班代打卡??", message());
		// The positive button confirms the punch-in dialog.
		press(BUTTON_POSITIVE);
	}

	@Test
	public void proxyPunchForAScannedStaffCard() throws Exception {
		AddPagetab a = proxyScreen();
		assertEquals("信義大樓", text(a, R.id.tvComName));
		a.findViewById(R.id.img_punch_ina).performClick();
		// With both fields empty the punch is refused before any scan.
		assertEquals("必須輸入手機號碼和身分證號!!", message());
		// A code of the form phone@card fills the phone and card fields separately.
		scan(a, "0933444555@B223456789");
		assertEquals("0933444555 B223456789", text(a, R.id.etPhoneNumber) + " " + text(a, R.id.etCardID));
		waitFor(() -> posts(a).equals(Arrays.asList("物業經理 時段：09:00:00~18:00:00")));
		assertTrue(shown(a, R.id.etWork_Start) && shown(a, R.id.etWork_End));
		punchIn(a);
		waitFor(() -> message().equals("李建國開始上班，祝您工作順利!!"));
		// One punch record: staff 201, status 1, the site, the post with its times, and Proxy 1.
		assertEquals("201|1|1001|" + SITE_1001 + "|物業經理|09:00:00|18:00:00|1",
				punch(0, "staff", "Status", "comid", "UUID", "Post", "WorkStart", "WorkEnd", "Proxy"));
	}

	@Test
	public void pairingNarrowsThePostListByTheStaffSchedule() throws Exception {
		AddPagetab a = proxyScreen();
		((EditText) a.findViewById(R.id.etPhoneNumber)).setText("0922333444");
		((EditText) a.findViewById(R.id.etCardID)).setText("A223456789");
		punchIn(a);
		// Typed fields alone are not enough; the post must come from a pairing first.
		assertEquals("請先點選配對職務", message());
		a.findViewById(R.id.radioButton2).performClick();
		// radioButton2 lists posts without a pairing; here two are offered.
		assertEquals(Arrays.asList("物業經理 時段：09:00:00~18:00:00", "清潔員 時段：07:00:00~16:00:00"), posts(a));
		pair(a, "0966777888", "B323456789");
		waitFor(() -> message().equals("現在沒補班且社區對不上"));
		// A card number with an empty phone still pairs and narrows the list to one post.
		pair(a, "", "A323456789");
		waitFor(() -> posts(a).equals(Arrays.asList("行政秘書 時段：00:00:00~23:59:59")));
		pair(a, "0922333444", "A223456789");
		// This staff member's schedule gives four posts, and the punch records the post selected
		// after pairing.
		waitFor(() -> posts(a).size() == 4);
		punchIn(a);
		waitFor(() -> message().equals("陳大文開始上班，祝您工作順利!!"));
		assertEquals("102|主任秘書|08:00:00|17:00:00", punch(0, "staff", "Post", "WorkStart", "WorkEnd"));
	}

	@Test
	public void badCodesAndWrongPhonesAreRefused() throws Exception {
		AddPagetab a = proxyScreen();
		a.findViewById(R.id.img_QRbutton).performClick();
		// No scanner is registered yet, so a tap on the QR button only asks to install it.
		assertEquals("程式需要ZXing Barcode Scanner,你要安裝嗎?", message());
		// A code without the @ separator is refused outright.
		scan(a, "B223456789");
		assertEquals("條碼有誤，請找相關人員確認資料。", message());
		scan(a, "0900000000@B223456789");
		waitFor(() -> posts(a).equals(Arrays.asList("物業經理 時段：09:00:00~18:00:00")));
		punchIn(a);
		// An unknown phone still fills in a post, but the server then refuses the punch.
		waitFor(() -> message().equals("請確認您所輸入的手機號碼，身分證的資料是正確的。"));
		try (SQLiteDatabase db = db()) {
			// Empties post_data so the unpaired list has nothing to offer.
			db.delete("post_data", null, null);
		}
		a.findViewById(R.id.radioButton2).performClick();
		punchIn(a);
		assertEquals("沒有可選的職務，請檢查社區與職務資料。", message());
		// None of the refused attempts produced a punch on the server.
		assertEquals(0, server.punches().size());
	}

	@Test
	public void theClockRunsOnlyWhileTheProxyScreenIsStarted() throws Exception {
		clockRunsOnlyWhileStarted(AddPagetab.class);
	}
}
