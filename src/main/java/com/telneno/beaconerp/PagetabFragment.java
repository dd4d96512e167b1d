/*
 * Runs the attendance punch screen: it shows a live clock, network and Bluetooth status icons, and
 * counts of punch records not yet uploaded, and lets the user punch in, out or overtime. onCreate
 * reads the phone number, server URL and IMEI from the local settings table and decides whether
 * the add-station button is shown. onStart then starts a one-second loop that refreshes the clock,
 * the icons and the counts. A punch button opens a confirm dialog: with no active network the
 * record goes straight into the attendance_data table, otherwise HttpAsyncTask posts it and stores
 * it locally when the server accepts it, and a failed upload falls back to the same offline
 * insert. The open database, the shared cursor field and the Globalvariables beacon fields are
 * read by all these paths.
 */
package com.telneno.beaconerp;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import db.SettingDB;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tool.FnToolGetExceptionStackMsg;

public class PagetabFragment extends Activity {

	private String value = "";
	public String reUptime = "";
	private static String DB_NAME = "mysetting.db";
	private static int DB_VERSION=1;
	private SettingDB dbHelper;
	/**
	 * Writable handle opened in onCreate and used by the punch inserts, the unsent-count query and
	 * the background upload task.
	 */
	private SQLiteDatabase db;
	/**
	 * One cursor reused in turn for the settings, station and attendance_data queries; each use
	 * closes it before the next query replaces it.
	 */
	private Cursor cursor;
	private Cursor cursor2;
	private String strID = "";
	/**
	 * Static, so when the settings table is empty a new instance keeps whatever phone number and
	 * IMEI an earlier instance read; both are sent with every online punch.
	 */
	private static String str_IMEI = "",str_Phone = "";
	//傳送打卡資訊Server主機路徑
	private static String urlPOST = "";
	//宣吿Http Client
	private HttpClient client = new DefaultHttpClient();

	private android.widget.SimpleAdapter adapter;
	private ImageView img_http,img_ble,img_punch_in,img_punch_out,img_overtime,img_a_punch;
	private TextView tv_UserName, tv_AppUser, tv_nowtime, tv_Text1, tv_Text2;

	BroadcastReceiver _broadcastReceiver;

	private static int POSTION;
	/**
	 * Log tag for the upload task's error stack traces.
	 */
	private String TGA = "PagetabFragment.java";
	/** The clock loop started by onStart, or null while the screen is stopped. */
	private volatile Thread timerThread;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frg_pagetab);

		tv_nowtime = (TextView) findViewById(R.id.tvNowTime);
		tv_AppUser = (TextView) findViewById(R.id.tvAppUser);
		tv_UserName = (TextView) findViewById(R.id.tvUserName);
		tv_Text1 = (TextView) findViewById(R.id.tvText1);
		tv_Text2 = (TextView) findViewById(R.id.tvText2);

		img_http = (ImageView) findViewById(R.id.img_http);
		img_ble = (ImageView) findViewById(R.id.img_ble);
		img_punch_in = (ImageView) findViewById(R.id.img_punch_in);
		img_punch_out = (ImageView) findViewById(R.id.img_punch_out);
		img_overtime = (ImageView) findViewById(R.id.img_overtime);
		img_a_punch = (ImageView) findViewById(R.id.img_a_punch);

		img_http.setOnClickListener(httpClick);
		img_ble.setOnClickListener(bleClick);
		img_punch_in.setOnClickListener(punch_inClick);
		img_punch_out.setOnClickListener(punch_outClick);
		img_overtime.setOnClickListener(overtimeClick);
		img_a_punch.setOnClickListener(a_punchClick);

		//取得帳號資料
		dbHelper = new SettingDB(this,DB_NAME,null,DB_VERSION);
		// Opened once here; the same handle serves every later query and insert, including the
		// insert made on the upload task's worker thread.
		db = dbHelper.getWritableDatabase();
		// Only the first settings row is read: column 1 is the phone number, column 3 the server
		// base to which the upload script path is appended, and column 4 the IMEI; with no rows
		// these keep their old values and the name labels stay unset.
		cursor = db.query("settings", null, null, null, null, null, "_id ASC");
		if(cursor.getCount()!=0){
			cursor.moveToFirst();
			str_Phone = cursor.getString(1).toString();
			Log.e("str_Phone", str_Phone+"~");
			urlPOST = cursor.getString(3).toString() + "/Beacon_Web/insert_attendance_data134_v5erp.php";
			str_IMEI = cursor.getString(4).toString();
			tv_UserName.setText(Globalvariables.app_Staff_Name);
			tv_AppUser.setText(Globalvariables.app_Comid_Name);
		}
		cursor.close();
		//取得職務資料
		cursor = db.query("attendance_station", null, null, null, null, null, "_id ASC");
		if(cursor.getCount()!=0){
			// Only the first station row is checked. Because && binds tighter than ||, the two
			// column 8 exceptions apply only to the third column 9 value; the first two values, or
			// an empty column 9, hide the button whatever column 8 holds. INVISIBLE keeps the
			// button's space in the layout.
			cursor.moveToFirst();
			//判斷:安全維護、環境維護、物業服務(物業經理、主任秘書除外)或未設定者不開放新增打卡站
			if (TextUtils.equals(cursor.getString(9), "安全維護") || TextUtils.equals(cursor.getString(9), "環境維護") 
					||TextUtils.equals(cursor.getString(9), "物業服務")&&
					!TextUtils.equals(cursor.getString(8), "物業經理") && !TextUtils.equals(cursor.getString(8), "主任秘書")
					|| TextUtils.isEmpty(cursor.getString(9))) {
				img_a_punch.setVisibility(View.INVISIBLE);
			}
		}
		cursor.close();

		// Fills the two unsent-count labels at once, so they are not blank during the second
		// before the clock loop's first refresh.
		try {
			ReadPunchData();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStart(){
		super.onStart();
		// Each onStart starts a fresh loop; onStop clears timerThread, and the old loop sees that
		// and ends itself.
		startTimerThread();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Ends the loop thread that onStart started; the next onStart starts a new one.
		timerThread = null;
	}

	private void startTimerThread() {
		// Created on the calling UI thread, so each Runnable posted to it runs on that thread,
		// where the views may be touched.
		Handler handler = new Handler();

		Runnable timerRunnable = new Runnable() {
			private long startTime = System.currentTimeMillis();

			public void run() {

				// Once a second the clock, the status icons and the unsent counts are refreshed on
				// the UI thread, until onStop lets go of this thread.
				while (timerThread == Thread.currentThread()) {

					// The sleep sets the one-second period. An interrupt is only logged and the
					// loop goes on, so only clearing timerThread ends it; since the check comes
					// before the sleep, one more refresh can still be posted after onStop.
					try {
						System.gc();
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					handler.post(new Runnable() {
						// The clock label's text later becomes the punch time, and ReadPunchData
						// parses stored times with this same pattern, so the two patterns must
						// stay equal.
						SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

						public void run() {
							Calendar cal = Calendar.getInstance();
							tv_nowtime.setText(df.format(cal.getTime()));

							ConnectivityManager mConnectivity = (ConnectivityManager)
									getSystemService(Context.CONNECTIVITY_SERVICE);
							// Any active network counts as online here, and the punch dialogs use
							// the same null test to choose between online and offline saving.
							NetworkInfo netInfo = mConnectivity.getActiveNetworkInfo();
							if (netInfo == null) {
								img_http.setImageDrawable(getResources().getDrawable(R.drawable.punch_05_error));
							} else {
								img_http.setImageDrawable(getResources().getDrawable(R.drawable.punch_05_ok));
							}
							BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
							// Three Bluetooth states: off shows the error icon, on with no beacon
							// service UUID yet shows the reading icon, and on with a UUID shows
							// ok.
							if (!mBluetoothAdapter.isEnabled()) {
								img_ble.setImageDrawable(getResources().getDrawable(R.drawable.punch_03_error));
							} else {
								if(Globalvariables.app_UUID_Service.equals("")){
									img_ble.setImageDrawable(getResources().getDrawable(R.drawable.punch_03_read));
								}else{
									img_ble.setImageDrawable(getResources().getDrawable(R.drawable.punch_03_ok));
								}
							}

							try {
								// Recounts unsent rows every tick, so the labels follow inserts
								// from punches and uploads without any other call.
								ReadPunchData();
							} catch (ParseException e) {
								e.printStackTrace();
							}

						}

					});

				}

			}
		};

		// Assigned before start, so the loop's first identity check already finds itself as the
		// current timer instead of exiting at once.
		timerThread = new Thread(timerRunnable);
		timerThread.start();

	}

	//上班打卡事件實作
	public View.OnClickListener punch_inClick = new View.OnClickListener() {
		// Each punch button grays its own icon and whitens the other three so only the last choice
		// looks selected, then asks for confirmation; codes 1, 2 and 3 stand for in, out and
		// overtime.
		public void onClick(View v) {

			img_punch_in.setImageDrawable(getResources().getDrawable(R.drawable.punch_in_gray));
			img_punch_out.setImageDrawable(getResources().getDrawable(R.drawable.punch_out_white));
			img_overtime.setImageDrawable(getResources().getDrawable(R.drawable.overtime_white));
			img_a_punch.setImageDrawable(getResources().getDrawable(R.drawable.authorized_white));

			// Nothing is saved until the user confirms in the dialog.
			checkYorN1();
		}
	};

	//下班打卡事件實作
	public View.OnClickListener punch_outClick = new View.OnClickListener() {
		public void onClick(View v) {
			img_punch_in.setImageDrawable(getResources().getDrawable(R.drawable.punch_in_white));
			img_punch_out.setImageDrawable(getResources().getDrawable(R.drawable.punch_out_gray));
			img_overtime.setImageDrawable(getResources().getDrawable(R.drawable.overtime_white));
			img_a_punch.setImageDrawable(getResources().getDrawable(R.drawable.authorized_white));

			checkYorN2();
		}
	};

	//加班打卡事件實作
	public View.OnClickListener overtimeClick = new View.OnClickListener() {
		public void onClick(View v) {
			img_punch_in.setImageDrawable(getResources().getDrawable(R.drawable.punch_in_white));
			img_punch_out.setImageDrawable(getResources().getDrawable(R.drawable.punch_out_white));
			img_overtime.setImageDrawable(getResources().getDrawable(R.drawable.overtime_gray));
			img_a_punch.setImageDrawable(getResources().getDrawable(R.drawable.authorized_white));

			checkYorN3();
		}
	};

	//新增打卡Ibeacon事件實作
	public View.OnClickListener a_punchClick = new View.OnClickListener() {
		public void onClick(View v) {

			img_punch_in.setImageDrawable(getResources().getDrawable(R.drawable.punch_in_white));
			img_punch_out.setImageDrawable(getResources().getDrawable(R.drawable.punch_out_white));
			img_overtime.setImageDrawable(getResources().getDrawable(R.drawable.overtime_white));
			img_a_punch.setImageDrawable(getResources().getDrawable(R.drawable.authorized_gray));

			// Opens the add-station screen with request code 0.
			Intent intent = new Intent(getApplicationContext(), AddPagetab.class);
			startActivityForResult(intent, 0);
		}
	};
	
	public View.OnClickListener httpClick = new View.OnClickListener() {
		public void onClick(View v) {
			// The network and Bluetooth icons only open the system settings page; the icons change
			// on the next clock tick.
			startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));

		}
	};

	public View.OnClickListener bleClick = new View.OnClickListener() {
		public void onClick(View v) {

			startActivity(new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS));
		}
	};

	//上班打卡判斷
	public void checkYorN1(){
		// A confirmed punch is saved offline when no active network exists and sent online
		// otherwise; choosing 否 only closes the dialog. checkYorN2 and checkYorN3 do the same with
		// codes 2 and 3.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("訊息");
		builder.setMessage("上班打卡??");

		builder.setPositiveButton("是", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ConnectivityManager mConnectivity = (ConnectivityManager)
						getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo netInfo = mConnectivity.getActiveNetworkInfo();
				if (netInfo == null) {
					//離線儲存
					OfflineWork("1");
				}else{
					OnlineWork("1");
				}
			}
		});

		builder.setNegativeButton("否", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.create();
		builder.show();
	}

	//下班打卡判斷
	public void checkYorN2(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("訊息");
		builder.setMessage("下班打卡??");

		builder.setPositiveButton("是", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ConnectivityManager mConnectivity = (ConnectivityManager)
						getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo netInfo = mConnectivity.getActiveNetworkInfo();
				if (netInfo == null) {
					//離線儲存
					OfflineWork("2");
				}else{
					OnlineWork("2");
				}
			}
		});

		builder.setNegativeButton("否", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.create();
		builder.show();
	}

	//加班打卡判斷
	public void checkYorN3(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("訊息");
		builder.setMessage("加班打卡??");

		builder.setPositiveButton("是", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ConnectivityManager mConnectivity = (ConnectivityManager)
						getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo netInfo = mConnectivity.getActiveNetworkInfo();
				if (netInfo == null) {
					//離線儲存
					OfflineWork("3");
				}else{
					OnlineWork("3");
				}
			}
		});

		builder.setNegativeButton("否", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.create();
		builder.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes this activity directly; every other key keeps its default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}

	//離線儲存
	private void OfflineWork(String status){
		// Without a captured beacon service UUID the confirmed punch has no effect: no row is
		// stored and no dialog is shown.
		if(Globalvariables.app_UUID_Service.equals("")==false){
			ContentValues nwRow = new ContentValues();
			nwRow.put("comid","" + Globalvariables.app_ComID);
			nwRow.put("comname",Globalvariables.app_Comid_Name.trim());
			nwRow.put("uuid",Globalvariables.app_UUID_Service.trim());
			nwRow.put("macaddress",Globalvariables.app_MAC_Address_Service.trim());
			nwRow.put("status",status);
			// The time comes from the clock label, so it is the last second shown, not the exact
			// moment of the tap.
			nwRow.put("time",tv_nowtime.getText().toString().trim());
			// An empty uptime marks a row the server has not accepted; the upload task fills this
			// from the reply's UPTime instead.
			nwRow.put("uptime","");
			nwRow.put("phone",str_Phone);
			// Codes 1 to 3, the only ones this screen passes, map to proxy 0; any other code would
			// be stored as 1.
			if(status.equals("1") || status.equals("2") || status.equals("3")){
				nwRow.put("proxy","0");
			}else{
				nwRow.put("proxy","1");
			}
			nwRow.put("txpower",Globalvariables.app_TxPower.trim());
			nwRow.put("major",Globalvariables.app_Major.trim());
			nwRow.put("minor",Globalvariables.app_Minor.trim());
			nwRow.put("proximity",Globalvariables.app_Proximity.trim());
			nwRow.put("rssi",Globalvariables.app_RSSI.trim());
			nwRow.put("accuracy",Globalvariables.app_Accuracy.trim());
			nwRow.put("post",Globalvariables.app_Post_Name.trim());
			nwRow.put("wstart",Globalvariables.app_Post_WorkStart.trim());
			nwRow.put("wend",Globalvariables.app_Post_WorkEnd.trim());
			db.insert("attendance_data", "_id", nwRow);

			// All three codes show the same notice, and its button leads to the cloud screen.
			if(status.equals("1")==true){
				showMsgIntentCloud("打卡失敗! *請查看打卡歷史*");
			}
			if(status.equals("2")==true){
				showMsgIntentCloud("打卡失敗! *請查看打卡歷史*");
			}
			if(status.equals("3")==true){
				showMsgIntentCloud("打卡失敗! *請查看打卡歷史*");
			}
		}

	}
	//離線儲存結果
	private void showMsgIntentCloud(String msg){
		// Not cancelable, so the user must press 確認, which opens CloudFragment and finishes this
		// screen.
		new AlertDialog
				.Builder(PagetabFragment.this)
				.setTitle("打卡結果")
				.setMessage(msg)
				.setCancelable(false)
				.setPositiveButton("確認", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							Intent intent = new Intent(PagetabFragment.this, CloudFragment.class);
							startActivityForResult(intent, 0);
							finish();
						} catch (Exception ex) {
							ex.printStackTrace();
						}

					}
				})
				.show();
	}
	//線上儲存
	private void OnlineWork(String status){
		// Arguments reach HttpAsyncTask by position: 0 URL, 1 company id, 2 UUID, 3 status, 4
		// time, 5 phone, 6 IMEI, 7 proxy, 8 to 13 beacon readings, 14 to 16 post details.
		// doInBackground reads them by these indexes, so the order must not change.
		if(Globalvariables.app_UUID_Service.equals("")==false){
			String proxy = "";
			if(status.equals("1") || status.equals("2") || status.equals("3")){
				proxy = "0";
			}else{
				proxy = "1";
			}

			new HttpAsyncTask().execute(urlPOST
					, Globalvariables.app_ComID
					, Globalvariables.app_UUID_Service
					, status
					, tv_nowtime.getText().toString().trim()
					, str_Phone
					, str_IMEI
					, proxy
					, Globalvariables.app_TxPower.trim()
					, Globalvariables.app_Major.trim()
					, Globalvariables.app_Minor.trim()
					, Globalvariables.app_Proximity.trim()
					, Globalvariables.app_RSSI.trim()
					, Globalvariables.app_Accuracy.trim()
					, Globalvariables.app_Post_Name.trim()
					, Globalvariables.app_Post_WorkStart.trim()
					, Globalvariables.app_Post_WorkEnd.trim()
			);
		}
	}
	//顯示伺服器回傳結果
	private void ShowMSG(String msg){
		// The result dialog's 確認 opens RegisterActivity and finishes this screen. If building or
		// showing it throws, a second dialog with a marked title is tried, but only while the
		// activity is not finishing.
		try {
			new AlertDialog
					.Builder(PagetabFragment.this)
					.setTitle("打卡結果")
					.setMessage(msg)
					.setCancelable(false)
					.setPositiveButton("確認", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							try {
								Intent intent = new Intent(PagetabFragment.this, RegisterActivity.class);
								startActivityForResult(intent, 0);
								finish();
							} catch (Exception ex) {
								ex.printStackTrace();
							}

						}
					})
					.show();
		}catch (Exception ex) {
			if (!isFinishing()) {
				new AlertDialog
						.Builder(PagetabFragment.this)
						.setTitle("打卡結果 (代碼e)")
						.setMessage(msg)
						.setCancelable(false)
						.setPositiveButton("確認", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								try {
									Intent intent = new Intent(PagetabFragment.this, RegisterActivity.class);
									startActivityForResult(intent, 0);
									finish();
								} catch (Exception ex) {
									ex.printStackTrace();
								}

							}
						})
						.show();
			}
		}
		//藍芽 開啟中，需要關閉藍芽
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Runs right after either dialog attempt, before the user presses 確認, so Bluetooth is
		// turned off for every result shown here.
		if (mBluetoothAdapter.isEnabled()) {
			mBluetoothAdapter.disable();
		}
	}
	//Http線上儲存公用資訊
	private class HttpAsyncTask extends AsyncTask<String, Void, String> {
		/**
		 * Status code of this task's punch, kept so onPostExecute can pass it to OfflineWork after
		 * a network failure.
		 */
		private String status;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... args) {

			String result = "";
			status = args[3].trim();
			// The server receives a JSON array holding one object, sent as the form field data in
			// UTF-8.
			JSONArray jsonArray = new JSONArray();
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("comid",args[1].trim());
				jsonObject.put("UUID",args[2].trim());
				jsonObject.put("Status",args[3].trim());
				jsonObject.put("RTime",args[4].trim());
				jsonObject.put("StaffID",args[5].trim());
				jsonObject.put("IMEI",args[6].trim());
				jsonObject.put("Proxy",args[7].trim());
				jsonObject.put("TxPower",args[8].trim());
				jsonObject.put("Major",args[9].trim());
				jsonObject.put("Minor",args[10].trim());
				jsonObject.put("Proximity",args[11].trim());
				jsonObject.put("RSSI",args[12].trim());
				jsonObject.put("Accuracy",args[13].trim());
				jsonObject.put("Post",args[14].trim());
				jsonObject.put("WorkStart",args[15].trim());
				jsonObject.put("WorkEnd",args[16].trim());
				jsonArray.put(jsonObject);
			}catch (JSONException ex) {
				Log.e(TGA, FnToolGetExceptionStackMsg.getStackMsg(ex));
			}
			List<NameValuePair> param = new ArrayList<NameValuePair>();
			param.add(new BasicNameValuePair("data", jsonArray.toString()));

			try{
				HttpPost post = new HttpPost(args[0].trim());
				post.setEntity(new UrlEncodedFormEntity(param, "UTF-8"));
				//0.發送請求
				HttpResponse response = client.execute(post);

				//0.回應結果
				String body = EntityUtils.toString(response.getEntity(), "utf-8");
				Log.e("Result", response.getStatusLine().getStatusCode()+ body);

				// The reply must be a JSON array whose first object has status and message; any
				// other reply, like any send failure, ends in the catch below and its fallback
				// result.
				JSONArray jArray = new JSONArray(body.toString());

				// Any status other than error stores the punch locally with the server's UPTime,
				// so ReadPunchData no longer counts it as unsent.
				if(jArray.getJSONObject(0).getString("status").equals("error")==false){
					ContentValues nwRow = new ContentValues();
					nwRow.put("comid","" + args[1].trim());
					nwRow.put("comname",Globalvariables.app_Comid_Name.trim());
					nwRow.put("uuid",args[2].trim());
					nwRow.put("macaddress",Globalvariables.app_MAC_Address_Service.trim());
					nwRow.put("status",args[3].trim());
					nwRow.put("time",args[4].trim());
					nwRow.put("uptime",jArray.getJSONObject(0).get("UPTime").toString());
					nwRow.put("phone",args[5].trim());
					nwRow.put("proxy",args[7].trim());//0實體到場，1代理打卡
					nwRow.put("txpower",args[8].trim());
					nwRow.put("major",args[9].trim());
					nwRow.put("minor",args[10].trim());
					nwRow.put("proximity",args[11].trim());
					nwRow.put("rssi",args[12].trim());
					nwRow.put("accuracy",args[13].trim());
					nwRow.put("post",args[14].trim());
					nwRow.put("wstart",args[15].trim());
					nwRow.put("wend",args[16].trim());
					db.insert("attendance_data", "_id", nwRow);
				}
				// The message is returned even when status is error, so the server's own reason
				// reaches the dialog.
				result = jArray.getJSONObject(0).getString("message");

				post.abort();
			}catch(Exception e){
				Log.e(TGA, FnToolGetExceptionStackMsg.getStackMsg(e));
				// The text after @ is exactly what onPostExecute compares to start the offline
				// save, so both strings must stay identical.
				result = "error@網路傳輸不穩定，離線儲存簽到!!" ;
			}

			return result;
		}

		@Override
		protected void onPostExecute(String response) {
			try {
				// Shows the text between the first @ and any second one: error@網路傳輸不穩定，離線儲存簽到!!
				// yields 網路傳輸不穩定，離線儲存簽到!!, which also triggers the offline insert. A reply with no
				// @ makes index 1 throw, and the whole string is shown instead.
				String message = response.split("@")[1].trim();
				ShowMSG(message);
				// ShowMSG runs first, so the notice from OfflineWork opens as a second dialog on
				// top of it.
				if(message.equals("網路傳輸不穩定，離線儲存簽到!!")){
					// The offline copy keeps the status this task sent.
					OfflineWork(status);
				}
			} catch (Exception ex) {
				ShowMSG(response);
			}

		}
	}
	//讀取未上傳的打卡資料
	private void ReadPunchData() throws ParseException {
		long hours = 0;
		long minutes = 0;

		// unsentRecent counts unsent rows under 1 hour old. unsentOverdue counts unsent rows 1 hour
		// old or more.
		int unsentRecent = 0, unsentOverdue=0;//未上傳、逾期未傳

		// Parses stored time strings with the same pattern the clock label uses.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Calendar cal = Calendar.getInstance();
		Date end_time = cal.getTime();

		// Rows come newest first. The scan stops at the first row whose column 1 is null, so no
		// row after it is counted; an empty table skips the loop and both counts stay 0.
		cursor = db.query("attendance_data", null, null, null, null, null, "time DESC");
		cursor.moveToFirst();
		while(cursor.isAfterLast()==false) {
			if(cursor.getString(1)==null) {
				break;
			}else{
				//轉字串為日期
				Date start_time = df.parse(cursor.getString(6));
				//計算兩個日期之間時間差(秒)
				long diff = (end_time.getTime() - start_time.getTime()) / 1000;

				// Whole hours by integer division: a row 5,400 s old gives hours 1 and counts as
				// overdue, and one 3,599 s old gives 0 and counts as recent. A time in the future
				// gives a negative difference and counts as recent.
				hours = diff / 3600;
				minutes = (diff - 3600 * hours) / 60;
				// Rows with text in column 7 are not counted at all. An unparsable time in column
				// 6 throws ParseException to the caller before the labels are updated.
				if(cursor.getString(7).equals("")==true) {
					if (hours >= 1){
						unsentOverdue ++;
					} else {
						unsentRecent ++;
					}
				}
			}
			cursor.moveToNext();
		}

		tv_Text1.setText(unsentRecent + "筆資料未上傳，請1小時內完成上傳。");
		tv_Text2.setText(unsentOverdue + "筆資料，超過上傳1小時數，失敗。");

		db.releaseMemory();
		cursor.close();
	}
}
