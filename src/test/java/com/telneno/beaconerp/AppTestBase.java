package com.telneno.beaconerp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import db.SettingDB;
import stub.ServerStandIn;

/** Runs each test against a fresh stand-in server on 127.0.0.1, with the app pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	private static int port;
	protected ServerStandIn server;

	@Before
	public void startServer() {
		server = ServerStandIn.start(port);
		String base = server.base();
		port = Integer.parseInt(base.replaceAll(".*:(\\d+)/$", "$1"));
		RegisterActivity.strERPIP = base;
		RegisterActivity.strCloudIP = base;
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper until condition holds, while background threads talk to the server. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (Boolean.TRUE.equals(condition.call())) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out waiting");
	}

	protected static <T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(type, intent);
		return c.setup().get();
	}

	/** The activity the given one started last, or null. */
	protected static Intent started(Activity a) {
		return shadowOf(a).peekNextStartedActivity();
	}

	protected static android.app.Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The app's settings database (stations, posts, settings, punches). */
	protected static SQLiteDatabase db() {
		return new SettingDB(app(), "mysetting.db", null, 1).getWritableDatabase();
	}

	/** Inserts a row of column/value pairs into table. */
	protected static void insert(String table, String... pairs) {
		ContentValues row = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2) {
			row.put(pairs[i], pairs[i + 1]);
		}
		try (SQLiteDatabase db = db()) {
			db.insert(table, null, row);
		}
	}

	/** Stores the settings row a first sign-in of user leaves behind. */
	protected static void signedInBefore(String user) {
		insert("settings", "appuser", user);
	}
}
