/*
 * Refreshes the saved staff's attendance-station and post-title data from the server without any
 * editable fields. The staff ID and server address come from the settings row that Setting stores
 * in the same mysetting.db. Pressing the save button first rewrites the settings row with an empty
 * password, then runs DownloadJSON if a network is active. DownloadJSON's success starts
 * DownloadPost, whose success writes the settings row again and opens Login. The v4erp station
 * endpoint stores six more schedule columns per row than the v3erp one used by Setting.
 */
package com.telneno.beaconerp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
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

public class SettingFragment extends Activity {
	private SettingDB dbHelper;
	private SQLiteDatabase db;
	
	private ImageView bt_modify;
	private EditText et_cloudacc;
    JSONArray jsonarray;
	JSONObject jsonobject;
	
    ProgressDialog mProgressDialog;
    
	private String value = "";
	private String imei;
	private Cursor cursor;

	private static String DB_NAME = "mysetting.db";
	private static int DB_VERSION = 1;
	private static String mainURL = "";
	private static int POSTION;
	
	private String strStaffID = "";
	private String strCloudIP = "";
	
	private List<SettingBean> settingList = new ArrayList<SettingBean>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frg_setting);
		
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// Read once here and reused by the click handler; the download tasks read the device ID
		// again themselves.
		imei = tm.getDeviceId();
		
		bt_modify = (ImageView) findViewById(R.id.butSave);
		bt_modify.setOnClickListener(btnModifyClickListener);
		
	    dbHelper = new SettingDB(SettingFragment.this, DB_NAME, null, DB_VERSION);
	    db = dbHelper.getWritableDatabase();
		// The last row with a non-null column 1 supplies the staff ID and server address. When the
		// table is empty, both keep their initial empty strings and the later requests are built
		// from those.
		cursor = db.query("settings", null,
										null, null, null, null, "_id ASC");
		
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {	
			if((cursor.getString(1))==null){
				break;
			}else{
				strStaffID = cursor.getString(1);
				strCloudIP = cursor.getString(3).toString();
				
				cursor.moveToNext(); 
			}				
		}     
		cursor.close();
	}
	
	/**
	 * The settings row is replaced with an empty password before any download starts, so it stays
	 * cleared even if both downloads then fail.
	 */
	private View.OnClickListener btnModifyClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String strPWord = "";
			
			ContentValues values = new ContentValues();	
			
			values.put("appuser", strStaffID.trim());
			values.put("password", strPWord.trim());
			values.put("cloudip", strCloudIP.trim());
			values.put("imei", imei.trim());
			
			db.delete("settings", null, null);
			
			Long resVal = db.insert("settings", "_id", values);

			SettingBean item = new SettingBean();
			item.setId(resVal + "");
			item.setAppUser(strStaffID.trim());
			item.setPassWord(strPWord.trim());
			item.setCloudIP(strCloudIP.trim());
			item.setIMEI(imei.trim());

			settingList.add(item);
			
			// Unlike Setting, no scheme is added to the stored address here; it relies on Setting
			// having saved it with its prefix.
			checkData();
		}
	};
	
	protected void checkData() {
		ConnectivityManager connMgr = (ConnectivityManager) 
		    getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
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
			
			long resVal = 0;
			String Imei = "";
			TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			Imei = tm.getDeviceId();
			
			// Each value comes from the stored settings row rather than from the screen, so this
			// endpoint always sees whatever Setting last saved.
			mainURL = strCloudIP.trim() +  "/Beacon_Web/check_staff_first_attendance_v4erp.php?staffid=" + strStaffID.trim() + "&imei="+Imei.trim();
			jsonobject = JSONfunctions.getJSONfromURL(mainURL);

			db.beginTransaction();
			try {
				// When the fetch returned no object, this call raises NullPointerException. The
				// catch below turns that into a rollback and a 0 result.
				jsonobject.length();
				jsonarray = jsonobject.getJSONArray("data");
				int j = jsonarray.length();
				
				// Old station rows are deleted only when at least one new row arrived, and inside
				// the transaction, so a failed or empty response keeps the previous data.
				if(j != 0){
					db.delete("attendance_station", null, null);
					String strSName = "";
					
					for (int i = 0; i < j ; i++) { // jsonarray -> data 筆數
						JSONObject item = jsonarray.getJSONObject(i);	// 1 筆
						ContentValues values = new ContentValues();
						values.put("comid", item.getString("comid").trim());
						values.put("comname", item.getString("comname").trim());
						values.put("uuid", item.getString("UUID").trim());
						values.put("macaddress", item.getString("MAC_Address").trim());
						values.put("sname", item.getString("Staff_Name"));
						strSName = item.getString("Staff_Name");
						values.put("keep", "");
						values.put("localip", item.getString("Local_IP"));
						values.put("titles", item.getString("Staff_Titles"));
						values.put("postgroup", item.getString("Position_Group"));
						// These six extra fields are read with getString, which throws
						// JSONException when a key is missing. That rolls back the whole batch, so
						// every item must carry them.
						values.put("work_date", item.getString("work_date"));
						values.put("work_start", item.getString("work_start"));
						values.put("work_end", item.getString("work_end"));
						values.put("position_work_start", item.getString("position_work_start"));
						values.put("position_work_end", item.getString("position_work_end"));						
						values.put("staff_type", item.getString("staff_type"));
						resVal = db.insert("attendance_station", "_id", values);
					}
					// The last row's staff name becomes the global one.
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
			if (resValues > 0) {
				// Chained so the post-title download and its settings write only happen after
				// station data was committed.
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
			
			mProgressDialog = new ProgressDialog(SettingFragment.this);
			// Set progressdialog title
			mProgressDialog.setTitle("系統提示");
			// Set progressdialog message

	        mProgressDialog.setMessage("Loading...");
			mProgressDialog.setIndeterminate(false);
			// Show progressdialog
			
			
			mProgressDialog.show();
	
			dialog = new AlertDialog.Builder(SettingFragment.this);
		}

		@Override
		protected Long doInBackground(Void... params) {
			
			long resVal = 0;
			String Imei = "";
			TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			Imei = tm.getDeviceId();
			
			// Post titles come from a fixed path under the stored server address and are not
			// filtered by staff ID.
			mainURL = strCloudIP.trim() + "/Beacon_Web/download_post_titles.php";
			jsonobject = JSONfunctions.getJSONfromURL(mainURL);

			db.beginTransaction();
			try {
				jsonobject.length();
				jsonarray = jsonobject.getJSONArray("data");
				int j = jsonarray.length();
				if(j != 0){
					// Replaces all post_data rows in one transaction. An empty array or a caught
					// error leaves the old rows and yields 0.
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
			
			// Dismissed before the result check, so the progress dialog closes on failure too.
			mProgressDialog.dismiss();
			
			if (resValues > 0) {				
				ShowMSG("已下載社區案場資料!!");		
				
				String imei = "";
				TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
				imei = tm.getDeviceId();
				
				ContentValues values = new ContentValues();
				
				values.put("appuser", strStaffID.trim());
				// Writes the same row the click handler already wrote, again with an empty
				// password, so a successful refresh always clears any stored password.
				values.put("password", "");
				values.put("cloudip", strCloudIP.trim());
				values.put("imei", imei.trim());
				
				// Delete then insert keeps the settings table at one row, matching how onCreate
				// and Setting read it back.
				db.delete("settings", null, null);
				Long resVal = db.insert("settings", "_id", values);

				SettingBean item = new SettingBean();
				item.setId(resVal + "");
				item.setAppUser(strStaffID.trim());
				item.setPassWord("");
				item.setCloudIP(strCloudIP.trim());
				item.setIMEI(imei.trim());

				settingList.add(item);
				
		        Intent intent = new Intent(getApplicationContext(), Login.class);
				// Finishing here means Back from Login does not return to this screen.
				startActivityForResult(intent, 0);
				SettingFragment.this.finish();			
			}
			else{
				ShowMSG("社區案場資料下載失敗!!");
			}
		}
	}
	
    /**
     * Same enlarged-toast approach as in Setting: any failure while resizing the text falls back
     * to a standard toast with the same message.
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
