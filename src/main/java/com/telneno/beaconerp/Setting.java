/*
 * Lets the user enter a staff ID and a server address. It then downloads that staff's attendance
 * stations and the post titles into local SQLite tables, and only after both succeed saves the
 * settings row and returns to Login. onCreate opens the settings database and pre-fills the fields
 * from the stored settings row. The save button leads to ModifyYorN, which checks the staff ID,
 * adds a scheme to the server address and calls checkData. checkData starts DownloadJSON only when
 * a network is active; its success starts DownloadPost, and only DownloadPost's success replaces
 * the settings row. Both tasks share the db handle, mainURL and the jsonobject/jsonarray fields,
 * and the chain runs them one after the other.
 */
package com.telneno.beaconerp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import db.SettingBean;
import db.SettingDB;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import torlevex.JSONfunctions;

public class Setting extends Activity {
	private SettingDB dbHelper;
	private SQLiteDatabase db;
	private EditText et_appuser, et_cloudip, et_lpword;
	private CheckBox ch_check;
	private ImageView bt_save, bt_back;
	
    JSONArray jsonarray;
	JSONObject jsonobject;
	
    ProgressDialog mProgressDialog;
    
	private String value = "";
	private Cursor cursor;

	/**
	 * SettingFragment opens the same file name and version, so both activities read and write the
	 * same settings, attendance_station and post_data tables.
	 */
	private static String DB_NAME = "mysetting.db";
	private static int DB_VERSION = 1;
	/**
	 * Shared by both download tasks; each task overwrites it with its own endpoint right before
	 * fetching.
	 */
	private static String mainURL = "";
	private static int POSTION;
	
	private List<SettingBean> settingList = new ArrayList<SettingBean>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);

		et_appuser = (EditText)findViewById(R.id.etAppUser);
		et_cloudip = (EditText)findViewById(R.id.etCloudIP);
		et_lpword = (EditText)findViewById(R.id.etLoginPassWord);

		ch_check = (CheckBox)findViewById(R.id.chPassWord);

		bt_save = (ImageView)findViewById(R.id.butSave);
		bt_back = (ImageView)findViewById(R.id.butBack);

		bt_back.setOnClickListener(btnBackClickListener);
		bt_save.setOnClickListener(btnSaveClickListener);

		ch_check.setOnCheckedChangeListener(chklistener);

		et_appuser.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) { }
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) { }
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) { }
		});

		try {
			dbHelper = new SettingDB(Setting.this, DB_NAME, null, DB_VERSION);
			db = dbHelper.getWritableDatabase();
			// Rows come back in _id order and every row with a non-null column 1 overwrites the
			// fields, so the last such row wins. The loop stops at the first row whose column 1 is
			// null. Columns are read by position (1 for the user, 3 for the server address), so
			// changing the settings table's column order changes what is shown.
			cursor = db.query("settings", null,
					null, null, null, null, "_id ASC");
			
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {	
				if((cursor.getString(1))==null){
					break;
				}else{
					et_appuser.setText(cursor.getString(1));
					et_cloudip.setText(cursor.getString(3));
					cursor.moveToNext(); 
				}				
			}
			cursor.close();
			// The password field starts hidden and only the checkbox listener makes it visible
			// again; INVISIBLE still keeps its layout space.
			et_lpword.setVisibility(View.INVISIBLE);
			
		}catch(IllegalArgumentException e) {
		}
	}

	private View.OnClickListener btnBackClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {	
			checkYorN();
		}
	};
	
    private CompoundButton.OnCheckedChangeListener chklistener = new CompoundButton.OnCheckedChangeListener() { 
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){ 
			// Reads the checkbox state directly rather than the isChecked argument, which gives
			// the same result here.
			if (ch_check.isChecked() == true) {
				et_lpword.setVisibility(View.VISIBLE);
			}
			else{ 
				et_lpword.setVisibility(View.INVISIBLE);
			} 
		} 
	}; 
	
	private View.OnClickListener btnSaveClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {	
			ModifyYorN();
		}
	};
	
	/**
	 * Confirms leaving without saving. "Yes" opens Login and finishes this activity so Back does
	 * not return here. "No" only closes the dialog and keeps the entered values.
	 */
	public void checkYorN() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("訊息");
        builder.setMessage("不儲存離開?");
        builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				Intent intent = new Intent(getApplicationContext(), Login.class);
				startActivityForResult(intent, 0);
				Setting.this.finish();
			}
        });
        
        builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
        });
        
        AlertDialog alert = builder.create();
        alert.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@SuppressLint("ShowToast")
	public void ModifyYorN() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// An empty staff ID stops here with a dialog that cannot be cancelled, so the user must
		// press the confirm button; nothing is sent to the server.
		if(et_appuser.getText().length()<1){
            builder.setTitle("錯誤");
            builder.setMessage("使用者手機號碼");
            builder.setCancelable(false);
            builder.setPositiveButton("確認", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				dialog.dismiss();	
    			}
            });
            AlertDialog alert = builder.create();
            alert.show();
		}else{
			String lpword = "";
			
			if(et_lpword.getText().length()<1){				
			}
			else{
				lpword = et_lpword.getText().toString().trim();			
			}
			
			String imei = "";
			String cloudip = "";
			TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			imei = tm.getDeviceId();
			
			if(et_cloudip.getText().toString().indexOf("http://") < 0 && et_cloudip.getText().toString().indexOf("https://") < 0){
				et_cloudip.setText("http://"+et_cloudip.getText().toString().trim());
				cloudip = et_cloudip.getText().toString().trim();
			}
			else{
				cloudip = et_cloudip.getText().toString().trim();
			}

			// DownloadJSON builds this same address again from the field values on its own thread.
			String url = cloudip + "/Beacon_Web/check_staff_first_attendance_v3erp.php?staffid=" + et_appuser.getText().toString().trim() + "&imei="+imei.trim();
			checkData(url);
		}
	}
	
	protected void checkData(String url) {
		ConnectivityManager connMgr = (ConnectivityManager) 
		    getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		// Only a missing active network blocks the download; a network that is present but not yet
		// connected still goes on to DownloadJSON.
		if (networkInfo == null) {
			ShowMSG("請檢查網路是否正常連線中!!");
		} 
		else {			
			new DownloadJSON().execute();
		}
	}
	
	// Download JSON file AsyncTask
	private class DownloadJSON extends AsyncTask<Void, Void, Long> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Long doInBackground(Void... params) {
			
			// Holds the row id of the last insert. SQLiteDatabase.insert returns -1 when an insert
			// fails, and the value stays 0 for an empty data array or any caught error, so
			// onPostExecute's "> 0" test means data arrived and the last insert worked.
			long resVal = 0;
			String Imei = "";
			TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			Imei = tm.getDeviceId();
			
			mainURL = et_cloudip.getText().toString().trim() +  "/Beacon_Web/check_staff_first_attendance_v3erp.php?staffid=" + et_appuser.getText().toString().trim() + "&imei="+Imei.trim();
			jsonobject = JSONfunctions.getJSONfromURL(mainURL);

			// The delete and all inserts commit together only if setTransactionSuccessful is
			// reached. A JSONException, or a NullPointerException when the fetch returned no
			// object, makes endTransaction roll back, so the previous attendance_station rows
			// stay.
			db.beginTransaction();
			try {
				jsonarray = jsonobject.getJSONArray("data");
				int j = jsonarray.length();
				// An empty data array leaves the table untouched and returns 0, which
				// onPostExecute reports as a failure.
				if(j != 0){
					db.delete("attendance_station", null, null);
					String strSName = "";
					for (int i = 0; i < j ; i++) { // jsonarray -> data 筆數
						JSONObject item = jsonarray.getJSONObject(i);
						ContentValues values = new ContentValues();
						values.put("comid", item.getString("comid").trim());
						values.put("comname", item.getString("comname").trim());
						values.put("uuid", item.getString("UUID").trim());
						values.put("macaddress", item.getString("MAC_Address").trim());
						// Staff_Name, Local_IP, Staff_Titles and Position_Group are stored as
						// received, unlike the trimmed comid, comname, UUID and MAC_Address.
						values.put("sname", item.getString("Staff_Name"));
						strSName = item.getString("Staff_Name");
						values.put("keep", "");
						values.put("localip", item.getString("Local_IP"));
						values.put("titles", item.getString("Staff_Titles"));
						values.put("postgroup", item.getString("Position_Group"));
						resVal = db.insert("attendance_station", "_id", values);						
					}	
					// When several rows are returned, the staff name published globally is the one
					// from the last row.
					Globalvariables.app_Staff_Name = strSName.trim();
				}	
				db.setTransactionSuccessful();
			}
			catch (JSONException | NullPointerException e) {
				e.printStackTrace();
				resVal = 0;
			}
			finally {
				db.endTransaction();
			}
			return resVal;
		}
		@Override
		protected void onPostExecute(Long resValues) {
			// The post-title download starts only after the station data is committed, so the two
			// tasks never use the shared db and JSON fields at the same time within one save.
			if (resValues > 0) {
				new DownloadPost().execute();
			} else {
				ShowMSG("社區案場資料下載失敗!!");
			}
		
		}
	}
	
	// Download post titles AsyncTask
	private class DownloadPost extends AsyncTask<Void, Void, Long> {
		AlertDialog.Builder dialog;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Shown on the UI thread before the background fetch and dismissed in onPostExecute
			// whatever the result.
			mProgressDialog = new ProgressDialog(Setting.this);
			// Set progressdialog title
			mProgressDialog.setTitle("系統提示");
			// Set progressdialog message

	        mProgressDialog.setMessage("Loading...");
			mProgressDialog.setIndeterminate(false);
			// Show progressdialog
			
			
			mProgressDialog.show();
	
			dialog = new AlertDialog.Builder(Setting.this);
		}

		@Override
		protected Long doInBackground(Void... params) {
			
			long resVal = 0;
			String Imei = "";
			TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			Imei = tm.getDeviceId();
			
			// Uses the server address from the field, which ModifyYorN has already prefixed with a
			// scheme when one was missing.
			mainURL = et_cloudip.getText().toString().trim() + "/Beacon_Web/download_post_titles.php";
			jsonobject = JSONfunctions.getJSONfromURL(mainURL);

			db.beginTransaction();
			try {
				jsonarray = jsonobject.getJSONArray("data");
				int j = jsonarray.length();
				if(j != 0){
					// Same rule as the station table: old post_data rows are removed only when the
					// server returned at least one item, and within the transaction.
					db.delete("post_data", null, null);
					for (int i = 0; i < j ; i++) { // jsonarray -> data 筆數
						JSONObject item = jsonarray.getJSONObject(i);
						ContentValues values = new ContentValues();
						values.put("comid", item.getString("comid").trim());
						values.put("firstname", item.getString("Post_First_Name").trim());
						values.put("secondname", item.getString("Post_Second_Name").trim());
						values.put("workstart", item.getString("work_start").trim());
						values.put("workend", item.getString("work_end").trim());
						values.put("keep", "");
						values.put("flexi", item.getString("flexibility").trim());
						values.put("postgroup", item.getString("Position_Group").trim());
						resVal = db.insert("post_data", "_id", values);
					}	
				}	
				db.setTransactionSuccessful();
			}
			catch (JSONException | NullPointerException e) {
				e.printStackTrace();
				resVal = 0;
			}
			finally {
				db.endTransaction();
			}
			return resVal;
		}
		@Override
		protected void onPostExecute(Long resValues) {
			
			mProgressDialog.dismiss();
			
			if (resValues > 0) {
				ShowMSG("已下載社區案場資料!!");		
				
				String lpword = "";	
				// An empty password field is saved as an empty string. Otherwise the field's text
				// is used whether or not the checkbox currently shows it.
				if(et_lpword.getText().length()<1){				
				}
				else{
					lpword = et_lpword.getText().toString().trim();			
				}
				
				String imei = "";
				TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
				imei = tm.getDeviceId();
				
				ContentValues values = new ContentValues();
				
				values.put("appuser", et_appuser.getText().toString().trim());
				values.put("password",lpword.trim());
				values.put("cloudip", et_cloudip.getText().toString().trim());
				values.put("imei", imei.trim());
				
				// Deleting before inserting keeps a single settings row, which is the row onCreate
				// and SettingFragment read back. These two calls are not inside a transaction.
				db.delete("settings", null, null);
				Long resVal = db.insert("settings", "_id", values);

				SettingBean item = new SettingBean();
				item.setId(resVal + "");
				item.setAppUser(et_appuser.getText().toString().trim());
				item.setPassWord(et_lpword.getText().toString().trim());
				item.setCloudIP(et_cloudip.getText().toString().trim());
				item.setIMEI(imei.trim());

				// Kept only in this activity's memory, which is finished just below.
				settingList.add(item);
				
		        Intent intent = new Intent(getApplicationContext(), Login.class);
				// Finishing after starting Login means Back from Login does not return to this
				// screen.
				startActivityForResult(intent, 0);
				Setting.this.finish();			
			}
			else{
				ShowMSG("社區案場資料下載失敗!!");
			}
		}
	}
	
	/**
	 * Enlarges the toast text by reaching into the default toast view's first child. Any exception
	 * there, such as getView returning null or a child that is not a TextView, falls back to a
	 * plain toast with the same text.
	 */
	private void ShowMSG(String str) {
  	   try {		   
  		   Toast toast = Toast.makeText(getApplicationContext(), str.toString(), Toast.LENGTH_LONG);
  		   ViewGroup group = (ViewGroup) toast.getView();
  		   TextView messageTextView = (TextView) group.getChildAt(0);
  		   messageTextView.setTextSize(30);
  		   toast.show();
  	   } 
  	   catch (Exception e) {
  		   Toast.makeText(getApplicationContext(), str.toString(), Toast.LENGTH_LONG).show();
  	   }
	}
}
