/*
 * Tests RegisterActivity sign-in under Robolectric by filling the username and password fields and
 * clicking bt_login. The outcome is read from the displayMsg view, the "user" shared preferences,
 * toasts, the exra/login posts recorded by the test server, the activity it starts and the row
 * counts of the app database. Results that follow the server's answer are awaited with waitFor
 * before they are asserted.
 */
package com.telneno.beaconerp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.TextView;


import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends AppTestBase {

	/**
	 * Starts a new RegisterActivity with no intent, types both fields and presses login. The
	 * activity is returned so callers can read its views or what it started.
	 */
	private RegisterActivity form(String user, String password) {
		RegisterActivity a = start(RegisterActivity.class, null);
		((EditText) a.findViewById(R.id.username)).setText(user);
		((EditText) a.findViewById(R.id.password)).setText(password);
		a.findViewById(R.id.bt_login).performClick();
		return a;
	}

	@Test
	public void signInWithPasswordStoresTheUserId() throws Exception {
		final RegisterActivity a = form("alice", "alice123");
		// The empty default keeps the wait going until the id the server gives for alice, 101, has
		// been saved.
		waitFor(() -> "101".equals(a.getSharedPreferences("user", 0).getString("id", "")));
		assertEquals("登入成功！", ((TextView) a.findViewById(R.id.displayMsg)).getText().toString());
	}

	@Test
	public void emptyFieldIsRefused() throws Exception {
		form("alice", "");
		assertEquals("帳號及密碼不可為空！", ShadowToast.getTextOfLatestToast());
		// The empty password is refused before any request, so no wait is needed and exra/login
		// has no posts.
		assertTrue(server.posted("exra/login").isEmpty());
	}

	@Test
	public void wrongPasswordCountsFailures() throws Exception {
		final RegisterActivity a = form("alice", "nope");
		final TextView msg = (TextView) a.findViewById(R.id.displayMsg);
		// Each wrong password raises the count shown in the message, so the second click with the
		// same password must show 2.
		waitFor(() -> msg.getText().toString().equals("密碼錯誤第1次！"));
		((EditText) a.findViewById(R.id.password)).setText("nope");
		a.findViewById(R.id.bt_login).performClick();
		waitFor(() -> msg.getText().toString().equals("密碼錯誤第2次！"));
	}

	private static long rows(SQLiteDatabase db, String table) {
		// queryNumEntries runs a row count on the whole table.
		return android.database.DatabaseUtils.queryNumEntries(db, table);
	}

	@Test
	public void firstSignInDownloadsStationsAndPostsThenOpensMain() throws Exception {
		final RegisterActivity a = form("alice", "alice123");
		waitFor(() -> started(a) != null);
		assertEquals(MainActivity.class.getName(), started(a).getComponent().getClassName());
		SQLiteDatabase db = db();
		// Once MainActivity has been started, station and post rows have been stored and settings
		// holds exactly one row.
		assertTrue(rows(db, "attendance_station") > 0);
		assertTrue(rows(db, "post_data") > 0);
		assertEquals(1, rows(db, "settings"));
	}

	@Test
	public void storedIdSignsInAutomatically() throws Exception {
		app().getSharedPreferences("user", 0).edit().putString("id", "101").commit();
		// A saved id plus an earlier sign-in as alice lets the activity sign in by itself, posting
		// only the id, and then finish.
		signedInBefore("alice");
		final RegisterActivity a = start(RegisterActivity.class, null);
		waitFor(() -> started(a) != null);
		assertEquals(MainActivity.class.getName(), started(a).getComponent().getClassName());
		assertEquals("101", server.posted("exra/login").get(0).get("id"));
		assertTrue(a.isFinishing());
	}

	@Test
	public void storedIdRetriesAFailedFirstDownloadForTheSignedInUser() throws Exception {
		String cloud = RegisterActivity.strCloudIP;
		// Port 1 on the loopback address makes the download from strCloudIP fail, but sign-in
		// still opens the next activity with settings left empty.
		RegisterActivity.strCloudIP = "http://127.0.0.1:1/";
		final RegisterActivity first = form("alice", "alice123");
		waitFor(() -> started(first) != null);
		assertEquals(0, rows(db(), "settings"));
		RegisterActivity.strCloudIP = cloud;
		// After the address is restored, a new start with the saved id must repeat the download
		// and record alice as appuser.
		start(RegisterActivity.class, null);
		final SQLiteDatabase db = db();
		waitFor(() -> rows(db, "settings") > 0);
		assertEquals("alice", android.database.DatabaseUtils.stringForQuery(db, "SELECT appuser FROM settings", null));
		assertTrue(rows(db, "attendance_station") > 0);
	}
}
