/*
 * Runs the sign-in screen of a beacon attendance app. It reads a saved user and server from the
 * local settings table, downloads the user's stations and the post list into SQLite, then scans
 * for iBeacons until one matches a stored station UUID. Control runs from onCreate, which reads
 * settings, to onStart, which calls checkData, or scans stored rows when given an "offline" extra
 * of "1". DownloadJSON then runs DownloadPost, which starts the thirtysecond polling task that
 * binds the BeaconManager. The ranging callback in onBeaconServiceConnect writes the matched
 * beacon into Globalvariables; thirtysecond waits for that value, fills the post spinner and shows
 * the login button. The station arrays, index, havetotay, bNowWork and bthirtyControl are shared
 * by the UI code, the AsyncTasks and the ranging callback.
 */
package com.telneno.beaconerp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import db.SettingDB;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

import torlevex.JSONfunctions;

/**
 * Implements BeaconConsumer so that the bind call in thirtysecond leads to onBeaconServiceConnect,
 * where ranging and monitoring start. The scan is stopped or unbound again by the exit button, the
 * back key, onUserLeaveHint, onStop, the thirty-second timeout and the spinner update in
 * onProgressUpdate.
 */
public class Login extends Activity implements BeaconConsumer {

	/**
	 * Dialog IDs passed to showDialog by the two time fields and matched in onCreateDialog: 100
	 * builds the start-time picker, 101 the end-time picker.
	 */
	static final int DATE_DIALOG_ID = 100;

	static final int DATE_DIALOG_ID2 = 101;

	private ImageView bt_sett1, bt_exit1;

	private Spinner sp_post_sel;

	/**
	 * Name and version handed to SettingDB; the database opened from it is the one this class
	 * queries for the settings, attendance_station and post_data tables.
	 */
	private static String DB_NAME = "mysetting.db";

	private static int DB_VERSION = 1;
	private SettingDB dbHelper;

	private SQLiteDatabase db;

	/**
	 * Shared by all queries in this class; each query assigns a fresh cursor to one of these
	 * fields, so a cursor read in one method is replaced by the next query made elsewhere.
	 */
	private Cursor cursor, cursor2;

	/**
	 * Server base address read from column 3 of the settings table in onCreate; both downloads
	 * append a path under /Beacon_Web/ to it. Being static, it keeps its value across Login
	 * instances.
	 */
	private static String strCloudIP;

	private TextView tv_text1, tv_text2, tv_ComName;

	private LinearLayout LinearLayout4;
	private EditText et_lpword, et_Work_Start, et_Work_End;
	private RelativeLayout but_Login_Layout;
	/**
	 * appUser (settings column 1) is sent as staffid in the station download; txtPassWord is the
	 * stored password and tHavePass is "1" when one is stored, "0" otherwise. strPost and
	 * strPostGroup hold the matched station's title and position group, written by thirtysecond
	 * and used to select post_data rows.
	 */
	private static String appUser, txtPassWord = "", tHavePass = "0",
			strPost = "", strPostGroup = "";
	/**
	 * Set in onStart from the active network; the settings-button handler calls ModifyYorN on both
	 * of its branches, so this flag does not change the login path.
	 */
	private Boolean networkConnected = false;

	private BeaconServiceUtility beaconUtill = null;
	private BeaconAdapter adapter = null;

	/**
	 * Beacons of the most recent ranging callback; it is cleared and refilled on each callback and
	 * read through BeaconAdapter.
	 */
	private ArrayList<Beacon> rangedBeacons = new ArrayList<Beacon>();

	private static String mainURL;

	private String TGA = "Login.java";

	/**
	 * Seeded with the current time in onCreate and overwritten by each time-picker callback;
	 * onCreateDialog reads hour and minute as the picker's initial time. After a start-time pick,
	 * hour holds the derived end hour, not the picked one.
	 */
	private int hour, minute, second;

	/**
	 * Spinner position of the post row whose column 6 is "yes"; onProgressUpdate selects it when
	 * the fixed-shift selection of entry 0 does not apply. Static, so it carries over between
	 * Login instances.
	 */
	private static int defaultPostIndex;

	/**
	 * Parallel arrays with one entry per attendance_station row, all read with the same row
	 * number: work date, the row's own start and end, the position's start and end, and
	 * staff_type. Filled by the offline path of onStart or by DownloadPost.onPostExecute;
	 * Staff_Titles is filled only by the latter.
	 */
	private String[] work_date, work_start, work_end, position_work_start,
			position_work_end, Staff_Titles, staff_type;// 上班日期,上班時間,下班時間

	ProgressDialog mProgressDialog;

	/**
	 * 0 until DownloadPost.onPostExecute starts the first scan, then 1. With 1, a later successful
	 * download restarts Login instead of loading rows and scanning again.
	 */
	private int firstThread;

	/**
	 * Both regions leave all three identifiers null, so they match any beacon; the unique strings
	 * tell ranging and monitoring apart when they are started and stopped.
	 */
	private Region region = new Region("myRangingUniqueId", null, null, null);

	private Region monitoringRegion = new Region("myMonitoringUniqueId", null, null,
			null);

	/**
	 * Seconds left before thirtysecond gives up waiting for a beacon match. It counts down from 30
	 * once per poll and is never reset, so the long-press reload works only after a scan has timed
	 * out.
	 */
	private int Countdown = 30;

	/**
	 * Parallel spinner data: display text, post name, start, end and flexibility flag for each
	 * spinner position. GoMainActivity and the spinner listener index them with the selected
	 * position.
	 */
	public String[] st_post_array, st_work_start, st_work_end,
			st_flexibility_array, st_postname_array;

	/**
	 * Station MAC and UUID per attendance_station row; the ranging callback compares each beacon's
	 * first identifier, as a string, with st_uuid_array.
	 */
	private String[] st_mac_array, st_uuid_array;

	ArrayAdapter<String> array_post;

	/**
	 * Shared by both downloads. They never run at once, because DownloadPost is only started from
	 * DownloadJSON.onPostExecute.
	 */
	JSONArray jsonarray;

	JSONObject jsonobject;

	private BeaconManager iBeaconManager;

	LocationManager mlocationManager;

	/**
	 * Set by the ranging callback when a ranged beacon has the UUID of the last index row but the
	 * current time lies outside that row's window. Once true, later callbacks skip the fixed-shift
	 * rule and the spinner selects defaultPostIndex.
	 */
	boolean havetotay = false;

	/**
	 * True once DownloadPost.onPostExecute finds a row with staff_type "1"; nothing in this class
	 * sets it back to false.
	 */
	boolean SQLiteHaveChange = false;

	/**
	 * Row numbers, within the station arrays, of rows whose staff_type is "1". Rebuilt by
	 * DownloadPost.onPostExecute; the fixed-shift rule and thirtysecond's first branch walk only
	 * these rows.
	 */
	List<Integer> index = new ArrayList<Integer>();

	/**
	 * Chooses between login mode, when the settings table has rows, and first-run mode, which
	 * points the main button at Setting. Scanning is not started here: onStart decides whether to
	 * download first or to scan the stored rows.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		adapter = new BeaconAdapter();

		mlocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		LinearLayout4 = (LinearLayout) findViewById(R.id.LinearLayout4);
		tv_text1 = (TextView) findViewById(R.id.tvText1);
		tv_text1.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		tv_text2 = (TextView) findViewById(R.id.tvText2);
		tv_text2.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		tv_ComName = (TextView) findViewById(R.id.tvComName);
		tv_ComName.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		bt_sett1 = (ImageView) findViewById(R.id.butSett1);
		bt_exit1 = (ImageView) findViewById(R.id.butExit1);
		et_lpword = (EditText) findViewById(R.id.etLoginPassWord);
		et_Work_Start = (EditText) findViewById(R.id.etWork_Start);
		et_Work_End = (EditText) findViewById(R.id.etWork_End);

		et_Work_Start.setOnClickListener(StartTimeClickListener);
		et_Work_End.setOnClickListener(EndTimeClickListener);

		et_lpword.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		sp_post_sel = (Spinner) findViewById(R.id.sp_post_sel);

		but_Login_Layout = (RelativeLayout) findViewById(R.id.RelativeLayout1);
		but_Login_Layout.setOnLongClickListener(btnLoadClickListener);
		Calendar calendar = Calendar.getInstance();
		hour = calendar.get(Calendar.HOUR_OF_DAY);
		minute = calendar.get(Calendar.MINUTE);

		beaconUtill = new BeaconServiceUtility(Login.this);
		adapter = new BeaconAdapter();

		getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		try { // 讀取外部SQLITE 設定值
			dbHelper = new SettingDB(Login.this, DB_NAME, null, DB_VERSION);
			db = dbHelper.getWritableDatabase();

			// Reads the settings rows in _id order. The loop writes appUser, server and password
			// for each row whose column 1 is not null, so the last such row wins; it stops at the
			// first row with a null column 1.
			cursor = db.query("settings", null, null, null, null, null,
					"_id ASC");

			if (cursor.getCount() != 0) {
				tv_text1.setText("");
				tv_text2.setText("");
				cursor.moveToFirst();
				while (!cursor.isAfterLast() && (cursor.getString(1) != null)) {
					bt_sett1.setTag("Login");
					bt_sett1.setImageDrawable(getResources().getDrawable(
							R.drawable.but_login));
					// The post spinner, password field, time fields and login button stay hidden
					// until thirtysecond publishes its "666" message, which onProgressUpdate
					// handles by showing them.
					bt_sett1.setVisibility(View.INVISIBLE);
					sp_post_sel.setVisibility(View.INVISIBLE);
					et_lpword.setVisibility(View.INVISIBLE);
					et_Work_Start.setVisibility(View.INVISIBLE);
					et_Work_End.setVisibility(View.INVISIBLE);
					appUser = cursor.getString(1).trim();
					strCloudIP = cursor.getString(3).trim();

					// An empty column 2 means no password, and ModifyYorN then skips the check. A
					// stored password is trimmed, and the comparison trims the typed text too.
					if (cursor.getString(2).length() < 1) {
						txtPassWord = "";
						tHavePass = "0";
						et_lpword.setVisibility(View.INVISIBLE);
					} else {
						tHavePass = "1";
						txtPassWord = cursor.getString(2).trim();
					}

					tv_ComName.setVisibility(View.VISIBLE);
					cursor.moveToNext();
				}
			} else {
				// No saved settings: the main button is tagged "Sett" so a tap opens Setting, and
				// onStart skips the download because there is no user or server yet.
				tv_text1.setText("親愛的使用者，您好：");
				tv_text2.setText("歡迎使用本軟體，請您點選「設定按鈕」設定資料。");
				bt_sett1.setTag("Sett");
				bt_sett1.setImageDrawable(getResources().getDrawable(
						R.drawable.but_setting));

				txtPassWord = "";
				tHavePass = "0";
				et_lpword.setVisibility(View.INVISIBLE);
				sp_post_sel.setVisibility(View.INVISIBLE);
				et_Work_Start.setVisibility(View.INVISIBLE);
				et_Work_End.setVisibility(View.INVISIBLE);
				tv_ComName.setVisibility(View.INVISIBLE);
				// A height of 0 collapses LinearLayout4 in first-run mode.
				LinearLayout4.getLayoutParams().height = 0;
			}

			db.releaseMemory();
			cursor.close();
			// Clears app_UUID_Service, which thirtysecond reads as no match yet; otherwise a value
			// left from an earlier scan would end the polling loop before any beacon is ranged.
			EndBeaconService();
		} catch (IllegalArgumentException e) {
			Log.e(TGA, tool.FnToolGetExceptionStackMsg.getStackMsg(e));
		}

		// The button's tag selects the action: "Login" checks the password, "Sett" opens Setting
		// and closes this screen, "update" downloads again. onProgressUpdate switches the tag to
		// "update" when no post could be listed.
		bt_sett1.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				if (bt_sett1.getTag().toString().equals("Login")) {
					if (networkConnected) {
						ModifyYorN();
					} else {
						ModifyYorN();
					}
				}

				if (bt_sett1.getTag().toString().equals("Sett")) {
					Intent intent = new Intent(v.getContext(), Setting.class);
					startActivityForResult(intent, 0);
					finish();
				}
				if (bt_sett1.getTag().toString().equals("update")) {
					checkData();
				}
			}
		});

		// 按下"離開"
		bt_exit1.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// Exit turns Bluetooth off, stops ranging and monitoring if still bound, ends the
				// thirtysecond loop and opens RegisterActivity in place of this screen.
				BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
						.getDefaultAdapter();
				if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
					mBluetoothAdapter.disable();
				}

				try {
					// iBeaconManager is assigned in onStart, so it exists by the time a click
					// arrives; any exception from the stop calls is logged and the exit goes on.
					if (iBeaconManager.isBound(Login.this)) {

						iBeaconManager.stopRangingBeaconsInRegion(region);
						iBeaconManager.stopMonitoringBeaconsInRegion(monitoringRegion);
						iBeaconManager.unbind(Login.this);

					}
					// Ends the polling loop in thirtysecond at its next check, so it does not
					// publish to this screen once it has gone.
					bthirtyControl = false;
				} catch (Exception e) {
					Log.e(TGA, tool.FnToolGetExceptionStackMsg.getStackMsg(e));
				}

				Intent intent_Main = new Intent(Login.this,
						RegisterActivity.class);
				startActivityForResult(intent_Main, 0);
				finish();
			}
		});

		sp_post_sel.setOnItemSelectedListener(new OnItemSelectedListener() {

			// A flexibility flag of "1" for the chosen post shows the start and end fields, whose
			// values GoMainActivity prefers over stored times; any other flag hides them. A
			// position past the array's end, or a null entry, lands in the catch and shows an
			// error toast.
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					if (st_flexibility_array != null
							&& st_flexibility_array[position].equals("1")) {
						et_Work_Start.setVisibility(View.VISIBLE);
						et_Work_End.setVisibility(View.VISIBLE);
					} else {
						et_Work_Start.setVisibility(View.GONE);
						et_Work_End.setVisibility(View.GONE);
					}
				} catch (Exception ex) {
					ShowMSG("發生錯誤，請在試過一次，如無改善，請電洽公司。");
				}

			}

			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

	}

	/**
	 * Runs on every start: notes network state, turns Bluetooth on if it is off, and prepares the
	 * shared BeaconManager with the iBeacon layout before choosing between an offline scan and a
	 * download.
	 */
	@Override
	public void onStart() {
		super.onStart();

		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		networkConnected = networkInfo != null;

		final BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mAdapter != null && !mAdapter.isEnabled()) {
			// enable() only requests the change; the scan itself starts later from thirtysecond.
			mAdapter.enable();
		}

		iBeaconManager = BeaconManager.getInstanceForApplication(this);
		iBeaconManager.getBeaconParsers().add(
				new BeaconParser().setBeaconLayout(IBEACON_FORMAT));

		// Static AltBeacon setting, so it applies to the library as a whole and not only to this
		// manager.
		BeaconManager.setAndroidLScanningDisabled(true);

		Intent intentBeacon = getIntent();
		// With no extras getExtras() returns null, so getString throws and the catch starts a
		// download if settings are saved (without them onCreate tagged the button "Sett" and
		// there is no user or server to ask). Only an "offline" extra of "1" scans with the rows
		// already stored.
		try {
			Bundle bundle = intentBeacon.getExtras();
			String offlineGO = bundle.getString("offline", "0");
			if (offlineGO.equals("1")) {
				// Grouping by uuid keeps one row per station UUID, so the arrays hold one entry
				// per distinct station. Column 3 is read as the UUID, 4 as the MAC, and 10 to 15
				// as work date, row start, row end, position start, position end and staff_type.
				cursor = db.query("attendance_station", null, null, null,
						"uuid", null, "_id ASC");
				final int stationCount = cursor.getCount();
				st_mac_array = new String[stationCount];
				st_uuid_array = new String[stationCount];
				work_date = new String[stationCount];
				work_start = new String[stationCount];
				work_end = new String[stationCount];
				position_work_start = new String[stationCount];
				position_work_end = new String[stationCount];
				staff_type = new String[stationCount];

				if (cursor.getCount() != 0) {
					cursor.moveToFirst();
					int row = 0;
					while (!cursor.isAfterLast()
							&& (cursor.getString(1) != null)) {

						st_uuid_array[row] = cursor.getString(3).trim();
						st_mac_array[row] = cursor.getString(4).trim();

						work_date[row] = cursor.getString(10).trim();
						work_start[row] = cursor.getString(11).trim();
						work_end[row] = cursor.getString(12).trim();
						position_work_start[row] = cursor.getString(13)
								.trim();
						position_work_end[row] = cursor.getString(14).trim();
						staff_type[row] = cursor.getString(15).trim();

						row++;
						cursor.moveToNext();

					}
				}
				// Scans with the stored rows only. index and SQLiteHaveChange are not rebuilt on
				// this path, so in a fresh Login instance the ranging callback uses its non-fixed
				// rule unless the first row's staff_type is "3".
				thirtysecond thread = new thirtysecond();
				thread.execute();
			}
		} catch (Exception e) {
			if (!"Sett".equals(bt_sett1.getTag())) {
				checkData();
			}
		}

	}

	/**
	 * Unbinds from the beacon service each time the screen stops; iBeaconManager is null only
	 * before the first onStart.
	 */
	@Override
	protected void onStop() {
		if (iBeaconManager != null) {
			iBeaconManager.unbind(this);
		}
		super.onStop();
	}

	/**
	 * Dismisses DownloadPost's progress dialog if one was created.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * Starts DownloadJSON only when there is an active network, otherwise shows a toast;
	 * DownloadJSON then runs DownloadPost, which either starts scanning or restarts Login.
	 */
	protected void checkData() {
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo == null) {
			ShowMSG("請檢查網路是否正常連線中!!");
		} else {
			new DownloadJSON().execute();
		}
	}

	/**
	 * Password gate for the login button. With tHavePass "1", an empty field or text that differs
	 * from the stored password shows a non-cancelable dialog and stays on this screen; a match, or
	 * no stored password at all, goes on to GoMainActivity.
	 */
	public void ModifyYorN() {

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("錯誤");

		if ("1".equals(tHavePass)) {

			if (et_lpword.getText().length() < 1) {
				dialog.setMessage("請輸入密碼");
				dialog.setCancelable(false);
				dialog.setPositiveButton("確認",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss(); // 關閉alertDialog
							}
						});
				dialog.create().show();
			} else {
				// 與密碼比對
				if (txtPassWord.equals(et_lpword.getText().toString().trim())) {
					GoMainActivity();
				} else {
					dialog.setMessage("密碼輸入不正確");
					dialog.setCancelable(false);
					dialog.setPositiveButton("確認",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss(); // 關閉alertDialog
								}
							});
					dialog.create().show();
				}
			}
		} else {
			GoMainActivity();
		}

	}

	/**
	 * Copies the chosen post and its working hours into Globalvariables and opens
	 * BeaconMainActivity. The shift comes from the post for staff_type "2" and is a full day for
	 * "3"; otherwise it comes from the typed fields, the matched row's own times or the position
	 * times, in that order.
	 */
	private void GoMainActivity() {
		// ArrayAdapter returns the position as the item id, so post is the spinner position and
		// indexes the st_ arrays.
		int post = (int) sp_post_sel.getSelectedItemId();

		Globalvariables.app_Post_Name = st_postname_array[post].trim();

		// Row of the first station whose UUID equals the matched beacon; if none matches, row 0 is
		// used.
		int matchedRow = 0;
		for (int i = 0; i < st_uuid_array.length; i++) {
			if (st_uuid_array[i].equals(Globalvariables.app_UUID)) {
				matchedRow = i;
				break;
			}
		}

		if (staff_type[matchedRow].equals("2")) {
			Globalvariables.app_Post_WorkStart = st_work_start[post].trim();
			Globalvariables.app_Post_WorkEnd = st_work_end[post].trim();
		} else if (staff_type[matchedRow].equals("3")) {
			Globalvariables.app_Post_WorkStart = "00:00:00";
			Globalvariables.app_Post_WorkEnd = "23:59:59";
		} else {

			// Typed times win only when both fields are non-empty; one empty field falls through
			// to the stored times.
			if (!et_Work_Start.getText().toString().equals("")
					&& !et_Work_End.getText().toString().equals("")) {
				Globalvariables.app_Post_WorkStart = et_Work_Start.getText()
						.toString().trim();
				Globalvariables.app_Post_WorkEnd = et_Work_End.getText()
						.toString().trim();
			} else {
				// Example: row times of 08:00:00 and 17:00:00 are used as they are, and 00:00:00
				// for both means the row has no own times, so the position times are used. If
				// exactly one of them is 00:00:00, no branch assigns and the earlier
				// Globalvariables values stay.
				if (!work_start[matchedRow].equals("00:00:00")
						&& !work_end[matchedRow].equals("00:00:00")) {
					Globalvariables.app_Post_WorkStart = work_start[matchedRow]
							.trim();
					Globalvariables.app_Post_WorkEnd = work_end[matchedRow]
							.trim();
				} else {
					if (work_start[matchedRow].equals("00:00:00")
							&& work_end[matchedRow].equals("00:00:00")) {
						Globalvariables.app_Post_WorkStart = position_work_start[matchedRow]
								.trim();
						Globalvariables.app_Post_WorkEnd = position_work_end[matchedRow]
								.trim();
					}
				}
			}
		}

		Intent intent_Main = new Intent(Login.this, BeaconMainActivity.class);
		startActivityForResult(intent_Main, 0);
		finish();
	}

	/**
	 * bthirtyControl keeps thirtysecond polling and is cleared by exit, back, leaving the app and
	 * the timeout. bNowWork is set when getTimeWork found a fixed shift open after the download.
	 * bSpinnerStaff is set when a match came through a rule other than the fixed-shift one, which
	 * sends thirtysecond to the station-post listing.
	 */
	boolean bthirtyControl = true, bNowWork = false,
			bSpinnerStaff = false;

	/**
	 * Back tears down the scan the same way the exit button does, then opens MainActivity;
	 * returning true keeps the default back handling from also running.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}

			// Cleared first, so the polling loop leaves at its next check.
			bthirtyControl = false;
			try {

				if (iBeaconManager.isBound(Login.this)) {

					iBeaconManager.stopRangingBeaconsInRegion(region);
					iBeaconManager.stopMonitoringBeaconsInRegion(monitoringRegion);
					iBeaconManager.unbind(Login.this);
				}
			} catch (Exception e) {
				Log.e(TGA, tool.FnToolGetExceptionStackMsg.getStackMsg(e));
			}
			// 自動關閉藍芽
			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
					.getDefaultAdapter();
			if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
				mBluetoothAdapter.disable();
			}

			startActivity(new Intent(Login.this, MainActivity.class));
			finish();

			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Leaving by a user action such as Home stops the scan and finishes this screen, so returning
	 * starts a new Login.
	 */
	@Override
	protected void onUserLeaveHint() {
		bthirtyControl = false;
		try {

			if (iBeaconManager.isBound(Login.this)) {

				iBeaconManager.stopRangingBeaconsInRegion(region);
				iBeaconManager.stopMonitoringBeaconsInRegion(monitoringRegion);
				iBeaconManager.unbind(Login.this);
			}
		} catch (Exception e) {
			Log.e(TGA, tool.FnToolGetExceptionStackMsg.getStackMsg(e));
		}

		finish();
		super.onUserLeaveHint();
	}

	/**
	 * Empties every beacon field in Globalvariables; an empty app_UUID_Service is the condition
	 * that keeps thirtysecond waiting.
	 */
	private void EndBeaconService() {
		Globalvariables.app_UUID_Service = "";
		Globalvariables.app_MAC_Address_Service = "";
		Globalvariables.app_TxPower = "";
		Globalvariables.app_Major = "";
		Globalvariables.app_Minor = "";
		Globalvariables.app_Proximity = "";
		Globalvariables.app_RSSI = "";
		Globalvariables.app_Accuracy = "";
	}

	/**
	 * Shows a long toast with its text enlarged to 30 by reaching the first child of the toast's
	 * view. Any failure on the way is caught and printed, and the toast is then not shown.
	 */
	private void ShowMSG(String text) {
		try {
			Toast toast = Toast.makeText(getApplicationContext(), text,
					Toast.LENGTH_LONG);

			ViewGroup group = (ViewGroup) toast.getView();
			TextView messageTextView = (TextView) group.getChildAt(0);
			messageTextView.setTextSize(30);
			toast.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 長按畫面時，若已倒數結束則重新下載資料
	private View.OnLongClickListener btnLoadClickListener = new View.OnLongClickListener() {
		// A long press reloads only after the scan has timed out and Countdown has reached 0.
		// Returning false leaves the long click unconsumed.
		public boolean onLongClick(View v) {
			if (Countdown == 0) {
				checkData();
			}
			return false;
		}
	};

	// -----------------------------------------------------------------
	// 開始時間設定
	private View.OnClickListener StartTimeClickListener = new View.OnClickListener()

	{
		public void onClick(View v) {
			// 顯示時間對話盒
			showDialog(DATE_DIALOG_ID);
		}
	};

	private View.OnClickListener EndTimeClickListener = new View.OnClickListener()

	{
		public void onClick(View v) {
			// 顯示時間對話盒
			showDialog(DATE_DIALOG_ID2);
		}
	};

	// 為日期時間選取器註冊事件
	private TimePickerDialog.OnTimeSetListener starttimePickerListener = new TimePickerDialog.OnTimeSetListener() {
		// onTimeSet()方法在用戶選好時間後呼叫
		@Override
		public void onTimeSet(TimePicker timePicker, int hourOfDay,
				int minuteOfHour) {
			// 取出使用者選擇的時間
			hour = hourOfDay;
			minute = minuteOfHour;
			second = 0;

			// Writes the picked start as HH:mm:ss with seconds 0, then proposes an end nine hours
			// later in the end field.
			et_Work_Start.setText(String.format("%02d", hour) + ":"
					+ String.format("%02d", minute) + ":"
					+ String.format("%02d", second));
			// 與 Hours 合併後 因為預設為可上班9小時所以此時合理大班時間為d+9小時

			if (hour + 9 > 23) {
				// Wraps past midnight: a start of 20:30 gives 9 - (24 - 20) = 5, so the end field
				// shows 05:30:00, while a start of 08:15 gives 17:15:00. The minutes stay as
				// picked.
				hour = 9 - (24 - hour);
			} else {
				hour = hour + 9;
			}

			et_Work_End.setText(String.format("%02d", hour) + ":"
					+ String.format("%02d", minute) + ":"
					+ String.format("%02d", second));
		}
	};

	private TimePickerDialog.OnTimeSetListener endtimePickerListener = new TimePickerDialog.OnTimeSetListener() {
		// onTimeSet()方法在用戶選好時間後呼叫
		@Override
		public void onTimeSet(TimePicker timePicker, int hourOfDay,
				int minuteOfHour) {
			// 取出使用者選擇的時間
			hour = hourOfDay;
			minute = minuteOfHour;
			second = 0;

			// Sets only the end field; the start field keeps its value.
			et_Work_End.setText(String.format("%02d", hour) + ":"
					+ String.format("%02d", minute) + ":"
					+ String.format("%02d", second));
		}
	};

	// 負責顯示日期時間對話盒的方法
	@Override
	protected Dialog onCreateDialog(int id) {
		// showDialog builds each dialog once and reuses it, so the initial time is taken only on the
		// first open.
		switch (id) {
		case DATE_DIALOG_ID:
			// 建立具有指定時間的TimePickerDialog物件
			return new TimePickerDialog(Login.this,
					starttimePickerListener, hour, minute, false);
		case DATE_DIALOG_ID2:
			// 建立具有指定時間的TimePickerDialog物件
			return new TimePickerDialog(Login.this,
					endtimePickerListener, hour, minute, false);
		}

		// 回傳null，則系統不會顯示對話盒
		return null;
	}

	// 比對修改 對蹤藍牙
	@Override
	public void onBeaconServiceConnect() {

		// Ranging callback. For each batch of ranged beacons it chooses a matching rule and, on a
		// match, writes the beacon's UUID, power, major, minor, RSSI and distance into
		// Globalvariables. thirtysecond then sees the non-empty app_UUID_Service and builds the
		// post list.
		iBeaconManager.addRangeNotifier(new RangeNotifier() {

			@Override
			public void didRangeBeaconsInRegion(Collection<Beacon> collection,
					Region region) {
				// rangedBeacons holds only the latest callback's beacons, and the adapter reads it by
				// index.
				rangedBeacons.clear();
				rangedBeacons.addAll((ArrayList<Beacon>) collection);
				adapter.notifyDataSetChanged();

				// Logs the first identifier of each ranged beacon.
				for (int ii = 0; ii < adapter.getCount(); ii++) {

					Log.e("ˇˇˇ", "" + adapter.getItem(ii).getId1());
				}

				// The all-day rule is chosen from the first stored row only: if its staff_type is
				// "3", any beacon whose UUID is a station UUID matches, with no time check.
				if (staff_type[0].equals("3")) {
					for (int ii = 0; ii < adapter.getCount(); ii++) {
						// Every match overwrites the globals, so when several ranged beacons
						// match, the last one in the batch wins.
						for (String code : st_uuid_array) {
							String uuid = "" + adapter.getItem(ii).getId1();
							if (uuid.equals(code)) {
								try {

									bSpinnerStaff = true;
									Log.e("=====================",
											"掃到比對到的固定職位UUID: "
													+ adapter.getItem(ii)
															.getId1());
									Globalvariables.app_UUID = ""
											+ adapter.getItem(ii).getId1();
									Globalvariables.app_UUID_Service = ""
											+ adapter.getItem(ii).getId1();
									Globalvariables.app_TxPower = ""
											+ adapter.getItem(ii).getTxPower();
									Globalvariables.app_Major = ""
											+ adapter.getItem(ii).getId2();
									Globalvariables.app_Minor = ""
											+ adapter.getItem(ii).getId3();
									Globalvariables.app_Proximity = "3";// 比對上的
									Globalvariables.app_RSSI = ""
											+ adapter.getItem(ii).getRssi();
									Globalvariables.app_Accuracy = ""
											+ adapter.getItem(ii).getDistance();

								} catch (Exception e) {
									Log.e(TGA,
											tool.FnToolGetExceptionStackMsg
													.getStackMsg(e));
								}
							}
						}
					}

				} else {

					// Fixed-shift rule, used while staff_type "1" rows exist, a shift was open
					// after the download and no row has missed its window. A beacon matches only
					// an index row with the same UUID whose window contains the current time.
					if (SQLiteHaveChange && !havetotay && bNowWork) {
						for (int ii = 0; ii < adapter.getCount(); ii++) {
							for (int j = 0; j < index.size(); j++) {
								Log.e("", adapter.getItem(ii).getId1()
										.toString());

								String uuid = "" + adapter.getItem(ii).getId1();

								if (uuid.equals(st_uuid_array[index.get(j)])) {

									SimpleDateFormat sdFormat = new SimpleDateFormat(
											"yyyy-MM-dd HH:mm:ss");
									// The current time is formatted to the second and parsed back
									// below, so all comparisons work in whole seconds.
									String now = sdFormat.format(new Date());
									try {
										// index holds only rows with staff_type "1", so this test
										// passes for every entry.
										if (staff_type[index.get(j)]
												.equals("1")) {
											// 固定排班

											if (work_start[index.get(j)]
													.equals("00:00:00")
													&& work_end[index.get(j)]
															.equals("00:00:00")) {

												// With both row times at 00:00:00 the row has no own
												// shift, so the window is built from the position
												// times on work_date.
												Date d_start = sdFormat
														.parse(work_date[index
																.get(j)]
																+ " "
																+ position_work_start[index
																		.get(j)]);

												Date d_end = sdFormat
														.parse(work_date[index
																.get(j)]
																+ " "
																+ position_work_end[index
																		.get(j)]);

												// A start later than the end on the same work_date
												// marks a shift that runs past midnight. Example:
												// 22:00 to 06:00 gives a window from 20:00 on
												// work_date (start minus 2 hours) to 12:00 the next
												// day (end plus 30 hours).
												if (d_start.getTime() > d_end
														.getTime()) {// 處理3班制第三班 昨天開始班別

													Calendar c_a = Calendar
															.getInstance();

													c_a.setTime(d_start);
													c_a.add(Calendar.HOUR_OF_DAY,
															-2); // 2小時以向前推移2hr

													Calendar c_b = Calendar
															.getInstance();

													c_b.setTime(d_end);
													c_b.add(Calendar.HOUR_OF_DAY,
															30); // 兩班以上
																	// 到隔日29:59:59為限制以內

													Calendar c_nowtime = Calendar
															.getInstance();
													Calendar c_aa = Calendar
															.getInstance();
													Calendar c_bb = Calendar
															.getInstance();

													c_nowtime.setTime(sdFormat
															.parse(now));
													// Formatting and parsing the bounds drops their
													// milliseconds, to match the whole-second current
													// time.
													c_aa.setTime(sdFormat
															.parse(sdFormat
																	.format(c_a
																			.getTime())));
													c_bb.setTime(sdFormat
															.parse(sdFormat
																	.format(c_b
																			.getTime())));

													// Both bounds are exclusive, so a time exactly on a
													// bound does not match.
													if (c_nowtime
															.getTimeInMillis() > c_aa
															.getTimeInMillis()
															&& c_nowtime
																	.getTimeInMillis() < c_bb
																	.getTimeInMillis()) {

														Globalvariables.app_UUID = ""
																+ adapter
																		.getItem(
																				ii)
																		.getId1();
														Globalvariables.app_UUID_Service = ""
																+ adapter
																		.getItem(
																				ii)
																		.getId1();
														Globalvariables.app_TxPower = ""
																+ adapter
																		.getItem(
																				ii)
																		.getTxPower();
														Globalvariables.app_Major = ""
																+ adapter
																		.getItem(
																				ii)
																		.getId2();
														Globalvariables.app_Minor = ""
																+ adapter
																		.getItem(
																				ii)
																		.getId3();
														Globalvariables.app_Proximity = "3";// 比對上的
														Globalvariables.app_RSSI = ""
																+ adapter
																		.getItem(
																				ii)
																		.getRssi();
														Globalvariables.app_Accuracy = ""
																+ adapter
																		.getItem(
																				ii)
																		.getDistance();

													} else {
														// havetotay turns true only when the failing row is
														// the last index entry. The spinner then selects
														// defaultPostIndex instead of 0.
														if (j == index.size() - 1) {
															havetotay = true;
														}
													}

												} else {
													// 正常班別

													Calendar c_a = Calendar
															.getInstance();

													// Day shift: the window opens 2 hours before the
													// start and closes 6 hours after the end. Example:
													// 09:00 to 18:00 matches from 07:00 until midnight
													// of work_date.
													c_a.setTime(d_start);
													c_a.add(Calendar.HOUR_OF_DAY,
															-2); // 2小時以向前推移2hr

													Calendar c_b = Calendar
															.getInstance();

													c_b.setTime(d_end);
													c_b.add(Calendar.HOUR_OF_DAY,
															6);

													Calendar c_nowtime = Calendar
															.getInstance();
													Calendar c_aa = Calendar
															.getInstance();
													Calendar c_bb = Calendar
															.getInstance();

													c_nowtime.setTime(sdFormat
															.parse(now));
													c_aa.setTime(sdFormat
															.parse(sdFormat
																	.format(c_a
																			.getTime())));
													c_bb.setTime(sdFormat
															.parse(sdFormat
																	.format(c_b
																			.getTime())));

													if (c_nowtime
															.getTimeInMillis() > c_aa
															.getTimeInMillis()
															&& c_nowtime
																	.getTimeInMillis() < c_bb
																	.getTimeInMillis()) {

														Globalvariables.app_UUID = ""
																+ adapter
																		.getItem(
																				ii)
																		.getId1();
														Globalvariables.app_UUID_Service = ""
																+ adapter
																		.getItem(
																				ii)
																		.getId1();
														Globalvariables.app_TxPower = ""
																+ adapter
																		.getItem(
																				ii)
																		.getTxPower();
														Globalvariables.app_Major = ""
																+ adapter
																		.getItem(
																				ii)
																		.getId2();
														Globalvariables.app_Minor = ""
																+ adapter
																		.getItem(
																				ii)
																		.getId3();
														Globalvariables.app_Proximity = "3";// 比對上的
														Globalvariables.app_RSSI = ""
																+ adapter
																		.getItem(
																				ii)
																		.getRssi();
														Globalvariables.app_Accuracy = ""
																+ adapter
																		.getItem(
																				ii)
																		.getDistance();
													} else {
														if (j == index.size() - 1) {
															havetotay = true;
														}
													}
												}
											} else {

												// The row has its own times, so they take the place
												// of the position times; the windows are built the
												// same way.
												Date d_start = sdFormat
														.parse(work_date[index
																.get(j)]
																+ " "
																+ work_start[index
																		.get(j)]);

												Date d_end = sdFormat
														.parse(work_date[index
																.get(j)]
																+ " "
																+ work_end[index
																		.get(j)]);

												if (d_start.getTime() > d_end
														.getTime()) {// 處理3班制第三班
																		// 昨天開始班別

													Calendar c_a = Calendar
															.getInstance();

													c_a.setTime(d_start);
													c_a.add(Calendar.HOUR_OF_DAY,
															-2); // 2小時以向前推移2hr

													Calendar c_b = Calendar
															.getInstance();

													c_b.setTime(d_end);
													c_b.add(Calendar.HOUR_OF_DAY,
															30); // 兩班以上
																	// 到隔日29:59:59為限制以內

													Calendar c_nowtime = Calendar
															.getInstance();
													Calendar c_aa = Calendar
															.getInstance();
													Calendar c_bb = Calendar
															.getInstance();

													c_nowtime.setTime(sdFormat
															.parse(now));
													c_aa.setTime(sdFormat
															.parse(sdFormat
																	.format(c_a
																			.getTime())));
													c_bb.setTime(sdFormat
															.parse(sdFormat
																	.format(c_b
																			.getTime())));

													if (c_nowtime
															.getTimeInMillis() > c_aa
															.getTimeInMillis()
															&& c_nowtime
																	.getTimeInMillis() < c_bb
																	.getTimeInMillis()) {

														Globalvariables.app_UUID = ""
																+ adapter
																		.getItem(
																				ii)
																		.getId1();
														Globalvariables.app_UUID_Service = ""
																+ adapter
																		.getItem(
																				ii)
																		.getId1();
														Globalvariables.app_TxPower = ""
																+ adapter
																		.getItem(
																				ii)
																		.getTxPower();
														Globalvariables.app_Major = ""
																+ adapter
																		.getItem(
																				ii)
																		.getId2();
														Globalvariables.app_Minor = ""
																+ adapter
																		.getItem(
																				ii)
																		.getId3();
														Globalvariables.app_Proximity = "3";// 比對上的
														Globalvariables.app_RSSI = ""
																+ adapter
																		.getItem(
																				ii)
																		.getRssi();
														Globalvariables.app_Accuracy = ""
																+ adapter
																		.getItem(
																				ii)
																		.getDistance();
													} else {
														if (j == index.size() - 1) {
															havetotay = true;
														}
													}

												} else {
													// 正常班別

													Calendar c_a = Calendar
															.getInstance();

													c_a.setTime(d_start);
													c_a.add(Calendar.HOUR_OF_DAY,
															-2); // 2小時以向前推移2hr

													Calendar c_b = Calendar
															.getInstance();

													c_b.setTime(d_end);
													c_b.add(Calendar.HOUR_OF_DAY,
															6);

													Calendar c_nowtime = Calendar
															.getInstance();
													Calendar c_aa = Calendar
															.getInstance();
													Calendar c_bb = Calendar
															.getInstance();

													c_nowtime.setTime(sdFormat
															.parse(now));
													c_aa.setTime(sdFormat
															.parse(sdFormat
																	.format(c_a
																			.getTime())));
													c_bb.setTime(sdFormat
															.parse(sdFormat
																	.format(c_b
																			.getTime())));

													if (c_nowtime
															.getTimeInMillis() > c_aa
															.getTimeInMillis()
															&& c_nowtime
																	.getTimeInMillis() < c_bb
																	.getTimeInMillis()) {

														Globalvariables.app_UUID = ""
																+ adapter
																		.getItem(
																				ii)
																		.getId1();
														Globalvariables.app_UUID_Service = ""
																+ adapter
																		.getItem(
																				ii)
																		.getId1();
														Globalvariables.app_TxPower = ""
																+ adapter
																		.getItem(
																				ii)
																		.getTxPower();
														Globalvariables.app_Major = ""
																+ adapter
																		.getItem(
																				ii)
																		.getId2();
														Globalvariables.app_Minor = ""
																+ adapter
																		.getItem(
																				ii)
																		.getId3();
														Globalvariables.app_Proximity = "3";// 比對上的
														Globalvariables.app_RSSI = ""
																+ adapter
																		.getItem(
																				ii)
																		.getRssi();
														Globalvariables.app_Accuracy = ""
																+ adapter
																		.getItem(
																				ii)
																		.getDistance();
													} else {
														if (j == index.size() - 1) {
															havetotay = true;
														}
													}
												}
											}

										}
									} catch (Exception e) {
										// A date that fails to parse is only logged; the row
										// neither matches nor sets havetotay.
										Log.e(TGA, tool.FnToolGetExceptionStackMsg
												.getStackMsg(e));
									}
								}
								// A beacon of another station is no miss of this row, so it
								// leaves havetotay as it is.

							}

						}
					} else {
						// 掃進來是流動排班
						for (int ii = 0; ii < adapter.getCount(); ii++) {
							// Non-fixed rule, also taken when the fixed rule's flags do not all
							// hold. A beacon matches any station row with the same UUID whose
							// staff_type is not "1", but only while bNowWork is false.
							for (int i = 0; i < st_uuid_array.length; i++) {
								String uuid = "" + adapter.getItem(ii).getId1();
								if (uuid.equals(st_uuid_array[i])) {

									if (!staff_type[i].equals("1")) {
										if (!bNowWork) {

											try {

												bSpinnerStaff = true;
												Log.e("=====================",
														"掃到比對到的固定職位UUID: "
																+ adapter
																		.getItem(
																				ii)
																		.getId1());
												Globalvariables.app_UUID = ""
														+ adapter.getItem(ii)
																.getId1();
												Globalvariables.app_UUID_Service = ""
														+ adapter.getItem(ii)
																.getId1();
												Globalvariables.app_TxPower = ""
														+ adapter.getItem(ii)
																.getTxPower();
												Globalvariables.app_Major = ""
														+ adapter.getItem(ii)
																.getId2();
												Globalvariables.app_Minor = ""
														+ adapter.getItem(ii)
																.getId3();
												Globalvariables.app_Proximity = "3";// 比對上的
												Globalvariables.app_RSSI = ""
														+ adapter.getItem(ii)
																.getRssi();
												Globalvariables.app_Accuracy = ""
														+ adapter.getItem(ii)
																.getDistance();

											} catch (Exception e) {
												Log.e(TGA,
														tool.FnToolGetExceptionStackMsg
																.getStackMsg(e));
											}
										}
									}
								}
							}
						}
					}
				}
			}
		});

		// The monitoring callbacks only log region entry, exit and state.
		iBeaconManager.addMonitorNotifier(new MonitorNotifier() {
			@Override
			public void didEnterRegion(Region region) {
				Log.i("MonitoringActivity", "I just saw an beacon for the first time!");
			}

			@Override
			public void didExitRegion(Region region) {
				Log.i("MonitoringActivity", "I no longer see an beacon");
			}

			@Override
			public void didDetermineStateForRegion(int state, Region region) {
				Log.i("MonitoringActivity", "I have just switched from seeing/not seeing beacons: " + state);

			}
		});

		// Ranging feeds the callback above. A RemoteException from either start is logged, and the
		// other start still runs.
		try {
			iBeaconManager.startRangingBeaconsInRegion(region);
		} catch (RemoteException e) {
			Log.e(TGA, tool.FnToolGetExceptionStackMsg.getStackMsg(e));
		}

		try {
			iBeaconManager.startMonitoringBeaconsInRegion(monitoringRegion);
		} catch (RemoteException e) {
			Log.e(TGA, tool.FnToolGetExceptionStackMsg.getStackMsg(e));
		}

	}

	/**
	 * Layout handed to BeaconParser.setBeaconLayout in onStart. As an initialized instance field,
	 * it is set when Login is constructed, before onStart reads it.
	 */
	public final String IBEACON_FORMAT = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24";

	/**
	 * Index view over rangedBeacons, read by the ranging callback for its count and items. getView
	 * returns convertView unchanged, and nothing in this class attaches the adapter to a view.
	 */
	private class BeaconAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// A null or empty rangedBeacons counts as 0, so the callback's loops do nothing for an
			// empty batch.
			if (rangedBeacons != null && rangedBeacons.size() > 0) {
				return rangedBeacons.size();
			}
			return 0;
		}

		@Override
		public Beacon getItem(int position) {
			return rangedBeacons.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = convertView;

			try {
				Log.e("test", "=====================================" + adapter.getCount() + "===================");

			} catch (Exception e) {
				Log.e(TGA, tool.FnToolGetExceptionStackMsg.getStackMsg(e));
			}

			return view;
		}

	}

	/**
	 * Download JSON from URL in a background thread
	 */
	private class DownloadJSON extends AsyncTask<Void, Void, Long> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Long doInBackground(Void... params) {
			// Downloads the stations for appUser and this device and puts them in
			// attendance_station in place of the old rows. The result is the row id of the last
			// insert, or 0 when nothing was stored.
			long returnValue = 0;
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			String imei;
			// Without READ_PHONE_STATE the device id is empty; with it, getDeviceId is used, or
			// ANDROID_ID when that returns null.
			if (EasyPermissions.hasPermissions(Login.this, Manifest.permission.READ_PHONE_STATE)) {
				imei = tm.getDeviceId() != null ? tm.getDeviceId() : Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			} else {
				imei = "";
			}

			Log.e(this.getClass().getName(), strCloudIP);
			Log.e(this.getClass().getName(), appUser);
			Log.e(this.getClass().getName(), imei);

			// staffid and imei are appended to the query as they are, after trimming.
			mainURL = strCloudIP.trim() + "/Beacon_Web/" + "check_staff_first_attendance_v4erp.php?staffid="
					+ appUser.trim() + "&imei=" + imei.trim();

			Log.e("mainURL", "" + mainURL);

			// 建構json進來
			jsonobject = JSONfunctions.getJSONfromURL(mainURL);

			try {
				// A reply without a "data" array throws JSONException, and a null reply object
				// throws NullPointerException; both paths return 0.
				jsonarray = jsonobject.getJSONArray("data");

				int rowCount = jsonarray.length();

				// Old rows are deleted only when the reply has at least one row, so an empty reply
				// keeps the previous data. The delete runs inside the transaction, so a bad row
				// rolls it back and the previous rows stay.
				if (rowCount != 0) {
					db.beginTransaction();
					try {
					db.delete("attendance_station", null, null);

					String staffName = "";

					for (int i = 0; i < rowCount; i++) {
						JSONObject jsonobjectPost = jsonarray.getJSONObject(i);
						ContentValues values = new ContentValues();

						// optString gives an empty string for a missing key, so inside the loop
						// only the getString call for Staff_Name can throw.
						values.put("comid", jsonobjectPost.optString("comid")
								.trim());
						values.put("comname",
								jsonobjectPost.optString("comname").trim());
						values.put("uuid", jsonobjectPost.optString("UUID")
								.trim());
						values.put("macaddress",
								jsonobjectPost.optString("MAC_Address").trim());
						values.put("sname",
								jsonobjectPost.optString("Staff_Name"));

						// Only the last row's staff name is kept, and it is copied to
						// Globalvariables once all rows are inserted.
						staffName = jsonobjectPost.getString("Staff_Name");

						values.put("keep", "");
						values.put("localip",
								jsonobjectPost.optString("Local_IP"));
						values.put("titles",
								jsonobjectPost.optString("Staff_Titles"));
						values.put("postgroup",
								jsonobjectPost.optString("Position_Group"));

						values.put("work_date",
								jsonobjectPost.optString("work_date"));
						values.put("work_start",
								jsonobjectPost.optString("work_start"));
						values.put("work_end",
								jsonobjectPost.optString("work_end"));

						values.put("position_work_start",
								jsonobjectPost.optString("position_work_start"));
						values.put("position_work_end",
								jsonobjectPost.optString("position_work_end"));
						values.put("staff_type",
								jsonobjectPost.optString("staff_type"));

						// insert returns the new row id, or -1 when it fails; only the last
						// insert's value reaches onPostExecute.
						returnValue = db.insert("attendance_station", "_id",
								values);
					}

					db.setTransactionSuccessful();

					Globalvariables.app_Staff_Name = staffName.trim();
					} finally {
					db.endTransaction();
					}
				}

			} catch (JSONException e) {
				// Resets the result; rows inserted before the failing one were rolled back by
				// endTransaction, since setTransactionSuccessful was not reached.
				e.printStackTrace();
				returnValue = 0;
			} catch (NullPointerException e) {

			}
			return returnValue;

		}

		@Override
		protected void onPostExecute(Long result) {
			// A positive id from the last insert runs DownloadPost next; 0 or -1 shows the failure
			// toast, and no scan starts.
			if (result > 0) {
				new DownloadPost().execute();
				// 職位載入
			} else {
				ShowMSG("社區案場資料下載失敗!!");
			}

		}
	}

	private class DownloadPost extends AsyncTask<Void, Void, Long> {

		@Override
		protected void onPreExecute() {
			// The progress dialog is shown only while the activity is not finishing; onPostExecute
			// and onDestroy dismiss it.
			super.onPreExecute();
			// Create a progressdialog
			mProgressDialog = new ProgressDialog(Login.this);
			// Set progressdialog title
			mProgressDialog.setTitle("系統提示");
			// Set progressdialog message
			mProgressDialog.setMessage("Loading Data...");
			mProgressDialog.setIndeterminate(false);
			// Show progressdialog
			if (!Login.this.isFinishing()) {

				mProgressDialog.show();
			}
		}

		@Override
		protected Long doInBackground(Void... params) {
			long returnValue = 0;

			// The post list request carries no user parameter and uses the same server base
			// address.
			mainURL = strCloudIP.trim() + "/Beacon_Web/"
					+ "download_post_titles.php";

			// 建構json進來
			jsonobject = JSONfunctions.getJSONfromURL(mainURL);

			try {
				jsonarray = jsonobject.getJSONArray("data");

				int rowCount = jsonarray.length();

				if (rowCount != 0) {

					// As in DownloadJSON, the old posts are kept when the reply is empty, and a bad
					// row rolls back the delete.
					db.beginTransaction();
					try {
					db.delete("post_data", null, null);

					for (int i = 0; i < rowCount; i++) {
						JSONObject jsonobjectPost = jsonarray.getJSONObject(i);
						ContentValues values = new ContentValues();

						// getString throws on any missing field. The rows are then rolled back and
						// the catch returns 0.
						values.put("comid", jsonobjectPost.getString("comid")
								.trim());
						values.put("firstname",
								jsonobjectPost.getString("Post_First_Name")
										.trim());
						values.put("secondname",
								jsonobjectPost.getString("Post_Second_Name")
										.trim());
						values.put("workstart",
								jsonobjectPost.getString("work_start").trim());
						values.put("workend",
								jsonobjectPost.getString("work_end").trim());
						values.put("keep", "");
						values.put("flexi",
								jsonobjectPost.getString("flexibility").trim());
						values.put("postgroup",
								jsonobjectPost.getString("Position_Group")
										.trim());

						// As in DownloadJSON, the result is the last insert's row id.
						returnValue = db.insert("post_data", "_id", values);
					}

					db.setTransactionSuccessful();
					} finally {
					db.endTransaction();
					}
					// 把db的資料下載回來
				}

			} catch (Exception e) {
				Log.e(TGA, tool.FnToolGetExceptionStackMsg.getStackMsg(e));
				// Any failure, including a missing field or a null reply, returns 0.
				returnValue = 0;
			}

			return returnValue;
		}

		@Override
		protected void onPostExecute(Long result) {
			// Close progressdialog
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}

			// The first download of an instance reaches the else branch even on success, because
			// firstThread is still 0, so it loads the stored rows and starts scanning. With
			// firstThread 1, a success shows a toast and restarts Login, and a failure only shows
			// the failure toast.
			if (result != null && (result > 0) && firstThread == 1) {

				ShowMSG("已下載社區案場資料!!");

				Intent intent = new Intent(getApplicationContext(),
						Login.class);
				startActivityForResult(intent, 0);
				finish();
			} else {

				if (firstThread == 0) {
					// Reads every station row without grouping, unlike the offline path, and also
					// fills Staff_Titles from column 8. This runs whether or not the post download
					// succeeded, using whatever rows are stored.
					cursor = db.query("attendance_station", null, null, null,
							null, null, "_id ASC");

					final int stationCount = cursor.getCount();
					st_mac_array = new String[stationCount];
					st_uuid_array = new String[stationCount];
					work_date = new String[stationCount];
					work_start = new String[stationCount];
					work_end = new String[stationCount];
					position_work_start = new String[stationCount];
					position_work_end = new String[stationCount];
					staff_type = new String[stationCount];
					Staff_Titles = new String[stationCount];

					if (cursor.getCount() != 0) {
						cursor.moveToFirst();
						int row = 0;
						while (!cursor.isAfterLast()
								&& (cursor.getString(1) != null)) {

							st_uuid_array[row] = cursor.getString(3).trim();
							st_mac_array[row] = cursor.getString(4).trim();
							work_date[row] = cursor.getString(10).trim();
							work_start[row] = cursor.getString(11).trim();
							work_end[row] = cursor.getString(12).trim();
							position_work_start[row] = cursor.getString(13)
									.trim();
							position_work_end[row] = cursor.getString(14)
									.trim();
							staff_type[row] = cursor.getString(15).trim();
							Staff_Titles[row] = cursor.getString(8).trim();

							row++;
							cursor.moveToNext();

						}
					}
					// Example: staff_type values "2", "1", "1" give index [1, 2] and set
					// SQLiteHaveChange.
					index.clear();

					for (int i = 0; i < staff_type.length; i++) {
						if (staff_type[i].equals("1")) {
							SQLiteHaveChange = true;
							index.add(i);
						}
					}

					// bNowWork records whether any fixed shift is open at this moment; it selects
					// the ranging rule and thirtysecond's branch.
					if (getTimeWork() == 1) {
						bNowWork = true;
					}

					// From Lollipop on, a disabled GPS provider brings up a prompt; the scan
					// starts at once only when GPS is on or on older versions.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
						if (!locationManager
								.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

							if (!Login.this.isFinishing()) {
								// GPS is OFF
								AlertDialog.Builder builder = new AlertDialog.Builder(
										Login.this);
								builder.setTitle("系統提示");
								builder.setMessage("需要開啟定位功能\n若不開啟，在部分手機型號上有可能導致無法正常打卡!");
								builder.setPositiveButton("前往設定頁面",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// Opening the location settings does not start the
												// scan, and firstThread stays 0.
												startActivity(new Intent(
														android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
											}
										});
								builder.setNegativeButton("不開啟定位",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												 // Declining still starts the scan and marks it as
												 // started.
												 thirtysecond thread = new
												 thirtysecond();
												 thread.execute();
												 firstThread = 1;
											}
										});
								builder.create().show();
							}
						} else {
							// GPS is ON
							 thirtysecond thread = new thirtysecond();
							 thread.execute();
							 firstThread = 1;
						}
					} else {
						 thirtysecond thread = new thirtysecond();
						 thread.execute();
						 firstThread = 1;
					}
				} else {
					ShowMSG("社區案場資料下載失敗!!");
				}

			}
		}
	}

	/**
	 * Binds to the beacon service, then polls once a second for the ranging callback to set
	 * app_UUID_Service. On a match it builds the post list on this background thread and sends it
	 * to the UI through publishProgress; once the countdown runs out it gives up.
	 */
	private class thirtysecond extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {

			String in_str = "no", comid = "";

			// bind leads to onBeaconServiceConnect, which starts ranging.
			iBeaconManager.bind(Login.this);

			// The loop ends when a match is seen and handled (the break below) or when
			// bthirtyControl is cleared by the exit button, back key, leave hint or timeout.
			while ((Globalvariables.app_UUID_Service.equals(""))
					&& bthirtyControl) {

				try {
					System.gc();
					Thread.sleep(1000);
				} catch (Exception e) {
					Log.e(TGA, tool.FnToolGetExceptionStackMsg.getStackMsg(e));
				}
				// 過 30 秒沒有改變，外加裝置沒有開啟藍芽，建議放棄
				if (Globalvariables.app_UUID_Service.equals("")) {

					// Timeline: the first 30 polls publish 30 down to 1 and decrement; the 31st
					// finds 0, publishes the timeout message, stops ranging and clears
					// bthirtyControl, so the wait lasts about 31 seconds.
					if (Countdown == 0) {

						publishProgress("tv_ComName:您是否走錯簽到點，請聯絡經理處理，或是檢查簽到設備是否正常...");

						// 用法要try起来
						try {

							iBeaconManager
									.stopRangingBeaconsInRegion(region);
							iBeaconManager
									.stopMonitoringBeaconsInRegion(monitoringRegion);
							// Cleared inside the try, after the stop calls; the loop condition
							// then ends the polling.
							bthirtyControl = false;
						} catch (Exception e) {
							Log.e(TGA,
									tool.FnToolGetExceptionStackMsg
											.getStackMsg(e));
						}

						iBeaconManager.unbind(Login.this);
					} else {
						publishProgress("tv_ComName:讀取簽到位置中..." + Countdown);
						Countdown -= 1;
					}

				} else {

					// Fixed-shift listing, taken when fixed rows exist, a shift was open after the
					// download and the match did not come through the other rules. The spinner
					// then lists one entry per index row.
					if (SQLiteHaveChange && bNowWork && !bSpinnerStaff) {

						st_post_array = new String[index.size()];

						for (int i = 0; i < index.size(); i++) {

							// Rows without own times show their position times, for example the
							// title, the time label, then 22:00:00~06:00:00.
							if (work_start[index.get(i)].equals("00:00:00")
									&& work_end[index.get(i)]
											.equals("00:00:00")) {
								st_post_array[i] = ""
										+ Staff_Titles[index.get(i)]
										+ " 時段："
										+ position_work_start[index.get(i)] + "~"
										+ position_work_end[index.get(i)];
							} else {
								st_post_array[i] = ""
										+ Staff_Titles[index.get(i)]
										+ " 時段：" + work_start[index.get(i)]
										+ "~" + work_end[index.get(i)];
							}
						}

						// Looks up the matched UUID's station, one row per comname. The last row
						// read sets the company id and name, MAC, staff name (column 5), local IP
						// (column 7), strPost (column 8) and strPostGroup (column 9).
						cursor = db.query("attendance_station", null,
								"uuid=?",
								new String[] { Globalvariables.app_UUID_Service },
								"comname", null, "_id ASC");
						if (cursor.getCount() != 0) {
							cursor.moveToFirst();
							while (!cursor.isAfterLast()
									&& (cursor.getString(1) != null)) {
								comid = cursor.getString(1).trim();
								Globalvariables.app_ComID = comid;

								Globalvariables.app_Comid_Name = cursor
										.getString(2).trim();
								Globalvariables.app_MAC_Address = cursor
										.getString(4).trim();

								Globalvariables.app_Staff_Name = cursor
										.getString(5).trim();

								Globalvariables.app_Local_IP = cursor
										.getString(7).trim();
								strPost = cursor.getString(8).trim();
								strPostGroup = cursor.getString(9).trim();

								publishProgress("tv_ComName:"
										+ Globalvariables.app_Comid_Name);

								cursor.moveToNext();
							}
						}

						// Posts of this company whose secondname equals the station's title.
						cursor = db.query("post_data", null,
								"comid=? and secondname=?", new String[] {
										Globalvariables.app_ComID.trim(),
										strPost.trim() }, null, null,
								"_id ASC");

						// The spinner lists the index rows, so the post arrays get one entry per
						// index row: that row's own title, with this station's post times and
						// flexibility.
						final int iCount = index.size();
						st_postname_array = new String[iCount];

						st_work_start = new String[iCount];
						st_work_end = new String[iCount];
						st_flexibility_array = new String[iCount];

						if (cursor.getCount() != 0) {
							cursor.moveToFirst();
							int row = 0;
							while (row < iCount) {

								st_postname_array[row] = Staff_Titles[index
										.get(row)].trim();

								// The cursor stays on the first post row, so every spinner entry
								// gets that row's start, end and flexibility. If no post row
								// matches, these arrays stay filled with null.
								st_work_start[row] = cursor.getString(4)
										.trim();
								st_work_end[row] = cursor.getString(5)
										.trim();
								st_flexibility_array[row] = cursor
										.getString(7).trim();

								row++;

							}
						}

						publishProgress("tv_text1:您好歡迎使用本系統。");
						publishProgress("tv_text2:"
								+ Globalvariables.app_Staff_Name
										.trim());

						// "666" tells onProgressUpdate to install the spinner; "yes" leaves the
						// login button's tag as it was.
						publishProgress("666:" + "yes");

					} else {
						// 原本的先流程

						cursor = db.query("attendance_station", null,
								"uuid=?",
								new String[] { Globalvariables.app_UUID_Service },
								"comname", null, "_id ASC");

						// Station-post listing: it lists the posts for the matched station's
						// title, or, when there are none, the posts of its position group.
						String postGroup = "";

						if (cursor.getCount() != 0) {
							cursor.moveToFirst();
							while (!cursor.isAfterLast()
									&& (cursor.getString(1) != null)) {
								comid = cursor.getString(1).trim();
								Globalvariables.app_ComID = comid;
								publishProgress("tv_ComName:" + cursor
										.getString(2).trim());

								Globalvariables.app_Comid_Name = cursor
										.getString(2).trim();
								Globalvariables.app_MAC_Address = cursor
										.getString(4).trim();

								Globalvariables.app_Staff_Name = cursor
										.getString(5).trim();
								Globalvariables.app_Local_IP = cursor
										.getString(7).trim();
								strPost = cursor.getString(8).trim();
								strPostGroup = cursor.getString(9).trim();

								cursor.moveToNext();

							}

							cursor = db.query("post_data", null,
									"comid=? and secondname=?", new String[] {
											Globalvariables.app_ComID.trim(),
											strPost.trim() }, null, null,
									"_id ASC");
							if (cursor.getCount() != 0) {
								cursor.moveToFirst();
								while (!cursor.isAfterLast()
										&& (cursor.getString(1) != null)) {
									cursor.getString(7).trim();
									// postGroup ends up as column 8 of the last matching post row.
									postGroup = cursor.getString(8).trim();
									cursor.moveToNext();

								}
							}

							// 搜尋同職位群組但不同職位的資料
							cursor2 = db.query("post_data", null,
									"comid=? and postgroup=? and secondname<>?",
									new String[] {
											Globalvariables.app_ComID.trim(),
											postGroup.trim(), strPost.trim() },
									null, null, "_id ASC");
							// The list is sized from cursor, which holds the posts for this title,
							// not from the group query just above.
							final int iCount = cursor.getCount();
							st_post_array = new String[iCount];
							st_postname_array = new String[iCount];

							st_work_start = new String[iCount];
							st_work_end = new String[iCount];
							st_flexibility_array = new String[iCount];

							if (cursor.getCount() != 0) {
								cursor.moveToFirst();
								int row = 0;
								while (!cursor.isAfterLast()
										&& (cursor.getString(1) != null)) {
									// Display text is the post name, the time label and start~end,
									// so a row with 09:00:00 and 18:00:00 ends in
									// 09:00:00~18:00:00.
									st_post_array[row] = cursor
											.getString(3).trim()
											+ " 時段："
											+ cursor.getString(4).trim()
											+ "~"
											+ cursor.getString(5).trim();

									st_postname_array[row] = cursor
											.getString(3).trim();

									st_work_start[row] = cursor.getString(4)
											.trim();
									st_work_end[row] = cursor.getString(5)
											.trim();
									st_flexibility_array[row] = cursor
											.getString(7).trim();
									// Column 6 equal to "yes" marks the post selected by default,
									// and the last such row wins. defaultPostIndex is static, so it
									// keeps its value across Login instances.
									if (cursor.getString(6).equals("yes")) {
										defaultPostIndex = row;
									}

									// Each row sends a visibility message for the time fields, so
									// the last row's flexibility flag decides whether they show.
									if (cursor.getString(7).equals("1")) {
										publishProgress("999:" + 0);
									} else {
										publishProgress("998:" + 0);
									}

									row++;
									cursor.moveToNext();

								}

								in_str = "yes";

							} else {

								// Fallback: the posts of the station's own position group, taken
								// from column 9 of attendance_station.
								cursor2 = db.query("post_data", null,
										"comid=? and postgroup=?",
										new String[] {
												Globalvariables.app_ComID
														.trim(),
												strPostGroup.trim() }, null,
										null, "_id ASC");

								st_post_array = new String[cursor2.getCount()];
								st_postname_array = new String[cursor2
										.getCount()];
								st_work_start = new String[cursor2.getCount()];
								st_work_end = new String[cursor2.getCount()];
								st_flexibility_array = new String[cursor2
										.getCount()];

								if (cursor2.getCount() != 0) {
									cursor2.moveToFirst();
									int row = 0;
									while (!cursor2.isAfterLast()
											&& (cursor2.getString(1) != null)) {
										st_post_array[row] = cursor2
												.getString(3).trim()
												+ " 時段："
												+ cursor2.getString(4).trim()
												+ "~"
												+ cursor2.getString(5).trim();
										st_postname_array[row] = cursor2
												.getString(3).trim();

										st_work_start[row] = cursor2
												.getString(4).trim();
										st_work_end[row] = cursor2
												.getString(5).trim();
										st_flexibility_array[row] = cursor2
												.getString(7).trim();

										row++;
										cursor2.moveToNext();

									}

									in_str = "yes";
								} else {
									// With no post rows, "no" makes onProgressUpdate turn the main
									// button into an update button.
									in_str = "no";
								}

							}

						} else {
							// No station row for the matched UUID also ends with "no".
							in_str = "no";

						}

						publishProgress("tv_text1:您好歡迎使用本系統。");
						publishProgress("tv_text2:"
								+ Globalvariables.app_Staff_Name
										.trim());

						publishProgress("666:" + in_str);

					}

					// Handles the match once and leaves the loop, and the task then returns.
					break;
				}
			}

			return "";
		}

		@Override
		protected void onProgressUpdate(String... progress) {

			// Messages arrive as "key:value" and only parts[1] is shown. Splitting at the first
			// colon only keeps an empty value (an empty staff name) as parts[1].
			String[] parts = progress[0].split(":", 2);
			String pre_key = parts[0];
			// Maps the key to a case: tv_ComName 0, tv_text1 1, tv_text2 2, 999 3 (show the time
			// fields), 998 4 (hide them), 666 5 (install the post list). Any other key gives -1
			// and matches no case.
			int iCase = (!pre_key.equals("tv_ComName")) ? (!pre_key
					.equals("tv_text1")) ? (!pre_key.equals("tv_text2")) ? (!pre_key
					.equals("999")) ? (!pre_key.equals("998")) ? (!pre_key
					.equals("666")) ? -1 : 5 : 4 : 3 : 2 : 1 : 0;

			switch (iCase) {

			case 0:
				tv_ComName.setText(parts[1]);
				break;

			case 1:
				tv_text1.setText(parts[1]);
				break;
			case 2:
				tv_text2.setText(parts[1]);
				break;

			case 3:
				et_Work_Start.setVisibility(View.VISIBLE);
				et_Work_End.setVisibility(View.VISIBLE);
				break;

			case 4:
				et_Work_Start.setVisibility(View.GONE);
				et_Work_End.setVisibility(View.GONE);
				break;
			case 5:
				// An empty or null list keeps array_post as it was, which is null if no list was
				// built before.
				if (st_post_array != null && st_post_array.length > 0) {
					array_post = new ArrayAdapter<String>(Login.this,
							R.layout.store_spinner_layout, st_post_array);
				}

				if (array_post != null) {
					array_post
							.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				}
				// 顯示職位

				sp_post_sel.setAdapter(array_post);

				// Fixed-shift lists start at entry 0 unless a fixed row has missed its window;
				// otherwise the post marked "yes", defaultPostIndex, is selected.
				if (SQLiteHaveChange && !havetotay) {
					sp_post_sel.setSelection(0);
				} else {
					sp_post_sel.setSelection(defaultPostIndex);
				}

				sp_post_sel.setVisibility(View.VISIBLE);
				bt_sett1.setVisibility(View.VISIBLE);
				if (tHavePass.equals("1")) {
					et_lpword.setVisibility(View.VISIBLE);
				}

				// A "no" result turns the main button into the update action, which runs checkData
				// again on tap.
				if (parts[1].equals("no")) {
					bt_sett1.setTag("update");
					bt_sett1.setImageDrawable(getResources().getDrawable(
							R.drawable.but_update));
				}

				// The list is built, so the scan is stopped and unbound here.
				try {
					iBeaconManager
							.stopRangingBeaconsInRegion(region);
					iBeaconManager
							.stopMonitoringBeaconsInRegion(monitoringRegion);

				} catch (Exception e) {
					Log.e(TGA, tool.FnToolGetExceptionStackMsg
							.getStackMsg(e));
				}

				iBeaconManager.unbind(Login.this);
				break;

			}

		}

		@Override
		protected void onPostExecute(String result) {

		}
	}

	/**
	 * Returns 1 as soon as the current time lies inside the window of any staff_type "1" row. It
	 * uses the same windows as the ranging callback: from 2 hours before the start to 6 hours
	 * after the end, or to 30 hours after the end for a shift past midnight. Returns 0 when none
	 * is open, when there are no rows, or at the first row whose date fails to parse, even if a
	 * later row would be open.
	 */
	private int getTimeWork() {
		SimpleDateFormat sdFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		String now = sdFormat.format(new Date());

		for (int i = 0; i < staff_type.length; i++) {

			try {
				if (staff_type[i].equals("1")) {
					// 固定排班

					if (work_start[i].equals("00:00:00")
							&& work_end[i].equals("00:00:00")) {

						// Rows without own times use the position times.
						Date d_start = sdFormat.parse(work_date[i] + " "
								+ position_work_start[i]);

						Date d_end = sdFormat.parse(work_date[i] + " "
								+ position_work_end[i]);

						if (d_start.getTime() > d_end.getTime()) {// 處理3班制第三班
																	// 昨天開始班別

							Calendar c_a = Calendar.getInstance();

							c_a.setTime(d_start);
							c_a.add(Calendar.HOUR_OF_DAY, -2); // 2小時以向前推移2hr

							Calendar c_b = Calendar.getInstance();

							c_b.setTime(d_end);
							c_b.add(Calendar.HOUR_OF_DAY, 30); // 兩班以上
																// 到隔日29:59:59為限制以內

							Calendar c_nowtime = Calendar.getInstance();
							Calendar c_aa = Calendar.getInstance();
							Calendar c_bb = Calendar.getInstance();

							c_nowtime.setTime(sdFormat.parse(now));
							c_aa.setTime(sdFormat.parse(sdFormat.format(c_a
									.getTime())));
							c_bb.setTime(sdFormat.parse(sdFormat.format(c_b
									.getTime())));

							if (c_nowtime.getTimeInMillis() > c_aa
									.getTimeInMillis()
									&& c_nowtime.getTimeInMillis() < c_bb
											.getTimeInMillis()) {

								return 1;

							}

						} else {
							// 正常班別

							Calendar c_a = Calendar.getInstance();

							c_a.setTime(d_start);
							c_a.add(Calendar.HOUR_OF_DAY, -2); // 2小時以向前推移2hr

							Calendar c_b = Calendar.getInstance();

							c_b.setTime(d_end);
							c_b.add(Calendar.HOUR_OF_DAY, 6);

							Calendar c_nowtime = Calendar.getInstance();
							Calendar c_aa = Calendar.getInstance();
							Calendar c_bb = Calendar.getInstance();

							c_nowtime.setTime(sdFormat.parse(now));
							c_aa.setTime(sdFormat.parse(sdFormat.format(c_a
									.getTime())));
							c_bb.setTime(sdFormat.parse(sdFormat.format(c_b
									.getTime())));

							if (c_nowtime.getTimeInMillis() > c_aa
									.getTimeInMillis()
									&& c_nowtime.getTimeInMillis() < c_bb
											.getTimeInMillis()) {
								return 1;
							}

						}
					} else {

						Date d_start = sdFormat.parse(work_date[i] + " "
								+ work_start[i]);

						Date d_end = sdFormat.parse(work_date[i] + " "
								+ work_end[i]);

						if (d_start.getTime() > d_end.getTime()) {// 處理3班制第三班
																	// 昨天開始班別

							Calendar c_a = Calendar.getInstance();

							c_a.setTime(d_start);
							c_a.add(Calendar.HOUR_OF_DAY, -2); // 2小時以向前推移2hr

							Calendar c_b = Calendar.getInstance();

							c_b.setTime(d_end);
							c_b.add(Calendar.HOUR_OF_DAY, 30); // 兩班以上
																// 到隔日29:59:59為限制以內

							Calendar c_nowtime = Calendar.getInstance();
							Calendar c_aa = Calendar.getInstance();
							Calendar c_bb = Calendar.getInstance();

							c_nowtime.setTime(sdFormat.parse(now));
							c_aa.setTime(sdFormat.parse(sdFormat.format(c_a
									.getTime())));
							c_bb.setTime(sdFormat.parse(sdFormat.format(c_b
									.getTime())));

							if (c_nowtime.getTimeInMillis() > c_aa
									.getTimeInMillis()
									&& c_nowtime.getTimeInMillis() < c_bb
											.getTimeInMillis()) {
								return 1;
							}

						} else {
							// 正常班別

							Calendar c_a = Calendar.getInstance();

							c_a.setTime(d_start);
							c_a.add(Calendar.HOUR_OF_DAY, -2); // 2小時以向前推移2hr

							Calendar c_b = Calendar.getInstance();

							c_b.setTime(d_end);
							c_b.add(Calendar.HOUR_OF_DAY, 6);

							Calendar c_nowtime = Calendar.getInstance();
							Calendar c_aa = Calendar.getInstance();
							Calendar c_bb = Calendar.getInstance();

							c_nowtime.setTime(sdFormat.parse(now));
							c_aa.setTime(sdFormat.parse(sdFormat.format(c_a
									.getTime())));
							c_bb.setTime(sdFormat.parse(sdFormat.format(c_b
									.getTime())));

							if (c_nowtime.getTimeInMillis() > c_aa
									.getTimeInMillis()
									&& c_nowtime.getTimeInMillis() < c_bb
											.getTimeInMillis()) {
								return 1;
							}

						}
					}
				}
			} catch (Exception ex) {
				Log.e(TGA, tool.FnToolGetExceptionStackMsg.getStackMsg(ex));
				// A parse failure ends the whole check with 0.
				return 0;
			}
		}

		return 0;
	}

}
