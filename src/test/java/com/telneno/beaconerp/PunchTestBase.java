package com.telneno.beaconerp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The phone and the punch section's common steps: settings, beacon sightings, sign-in, tabs. */
public abstract class PunchTestBase extends AppTestBase {
	static final String SITE_1001 = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";
	static final String SITE_1002 = "e2c56db5-dffb-48d2-b060-d0f5a71096e1";

	/** A phone with Bluetooth LE and a device id (Robolectric reports neither by default). */
	@Before
	public void phone() {
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
	}

	/** Column values of table's rows (where may be null), _id order, as "a|b|..." per row. */
	static ArrayList<String> rows(String table, String columns, String where) {
		ArrayList<String> out = new ArrayList<>();
		try (SQLiteDatabase db = db(); Cursor c = db.query(table, columns.split(","), where, null, null, null, "_id")) {
			while (c.moveToNext()) {
				StringBuilder b = new StringBuilder();
				for (int i = 0; i < c.getColumnCount(); i++) {
					b.append(i == 0 ? "" : "|").append(c.getString(i));
				}
				out.add(b.toString());
			}
		}
		return out;
	}

	/** The settings row Setting saves: user (phone), password, this stand-in as server. */
	void settings(String user, String password) {
		insert("settings", "appuser", user, "password", password, "cloudip", server.base(), "imei", "356938035643809");
	}

	/** Sets the active network (null: none) and returns the one before. */
	static NetworkInfo network(NetworkInfo info) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo was = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(info);
		return was;
	}

	/** The beacon library reports a sighting of the station with this UUID. */
	static void sight(String uuid) {
		Beacon b = new Beacon.Builder().setId1(uuid).setId2("1").setId3("2").setTxPower(-59).setRssi(-60).build();
		for (RangeNotifier n : BeaconManager.getInstanceForApplication(app()).getRangingNotifiers()) {
			n.didRangeBeaconsInRegion(new ArrayList<>(Arrays.asList(b)), new Region("myRangingUniqueId", null, null, null));
		}
	}

	/** Login waiting for a beacon (notifiers of earlier screens dropped), started with intent. */
	static Login scanning(Intent intent) throws Exception {
		BeaconManager.getInstanceForApplication(app()).removeAllRangeNotifiers();
		Login l = start(Login.class, intent);
		waitFor(() -> text(l, R.id.tvComName).startsWith("讀取簽到位置中..."));
		return l;
	}

	/** Login, configured for user with password, waiting for a beacon. */
	Login scanning(String user, String password) throws Exception {
		settings(user, password);
		return scanning((Intent) null);
	}

	/** Signs user in at the station with uuid up to the post list (no password stored). */
	Login signIn(String user, String uuid) throws Exception {
		return listed(scanning(user, ""), uuid);
	}

	/** Login l sees the beacon uuid and lists the posts. */
	static Login listed(Login l, String uuid) throws Exception {
		sight(uuid);
		waitFor(() -> shown(l, R.id.butSett1));
		return l;
	}

	/** Signs in as alice and opens the punch section's tab with tag as its tab would. */
	<T extends Activity> T punchTab(String tag, Class<T> type) throws Exception {
		Login l = signIn("0912345678", SITE_1001);
		l.findViewById(R.id.butSett1).performClick();
		return start(type, tab(start(BeaconMainActivity.class, opened(l)), tag));
	}

	/** Waits for the next activity a starts, and takes it off the list of started ones. */
	static Intent opened(Activity a) throws Exception {
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
		return next[0];
	}

	static String openedClass(Activity a) throws Exception {
		return opened(a).getComponent().getShortClassName();
	}

	/** a opens the activity named type (".Class") and closes. */
	static void leavesFor(Activity a, String type) throws Exception {
		assertEquals(type, openedClass(a));
		assertTrue(a.isFinishing());
	}

	static Intent tab(BeaconMainActivity m, String tag) {
		return shadowOf(shadowOf(m.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
	}

	/** The intent of the punch section's tab with tag. */
	static Intent tab(String tag) {
		return tab(start(BeaconMainActivity.class, null), tag);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message() {
		return dialog() == null ? "" : String.valueOf(shadowOf(dialog()).getMessage());
	}

	/** Live threads running the loop of one of type's inner classes (its clock). */
	static Set<Thread> clocks(Class<?> type) {
		Set<Thread> out = new HashSet<>();
		Thread.getAllStackTraces().forEach((t, stack) -> {
			for (StackTraceElement e : stack) {
				if (e.getClassName().startsWith(type.getName() + "$") && e.getMethodName().equals("run")) {
					out.add(t);
				}
			}
		});
		return out;
	}

	/** Starts type, stops it and starts it again: one clock of its own runs while started, none while stopped. */
	static void clockRunsOnlyWhileStarted(Class<? extends Activity> type) throws Exception {
		Set<Thread> others = clocks(type);
		ActivityController<? extends Activity> c = Robolectric.buildActivity(type, null).setup();
		Callable<Integer> own = () -> {
			Set<Thread> s = clocks(type);
			s.removeAll(others);
			return s.size();
		};
		waitFor(() -> own.call() == 1);
		c.pause().stop();
		waitFor(() -> own.call() == 0);
		c.restart().resume();
		waitFor(() -> own.call() == 1);
	}

	/** Presses a button (AlertDialog.BUTTON_*) of the dialog on screen. */
	static void press(int button) {
		dialog().getButton(button).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** The given fields of the stand-in's stored punch number i (oldest first), joined by "|". */
	String punch(int i, String... fields) {
		org.json.JSONObject p = server.punches().get(i);
		return String.join("|", Arrays.stream(fields).map(p::optString).toArray(String[]::new));
	}
}
