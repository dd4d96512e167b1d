/*
 * Logs a user into the ERP server and, on a first login, fills a local SQLite database with
 * attendance and post data before opening MainActivity. Volley posts either the typed user name
 * and password or an id stored in the "user" preferences, and Analyze maps the integer reply to an
 * error message or a success. On success the id and user name are saved and GCMTask runs: if
 * onCreate found a saved settings row it goes straight on, otherwise DownloadJSON and then
 * DownloadPost replace the station and post tables. The database handle opened in onCreate, the
 * preferences and the user name field are shared by all these steps. A broadcast receiver appends
 * messages to the display text, and onDestroy cancels the task, the receiver and the pending
 * requests.
 */
package com.telneno.beaconerp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import db.DbControll;
import db.SettingBean;
import db.SettingDB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import torlevex.JSONfunctions;

public class RegisterActivity extends Activity implements View.OnClickListener {
	
	SharedPreferences settings;
	/**
	 * Set only by registerGSM, so onDestroy can cancel it if it is still running.
	 */
	AsyncTask<Void, Void, Void> mRegisterTask;
	
	//cloud Server IP
	public static String strCloudIP = "https://erp.example:889/";
	/**
	 * Base address for the login endpoint; strCloudIP is the base for the careers link and both
	 * download tasks.
	 */
	public static String strERPIP = "https://erp.example/";
	ImageView img_notlogin01,img_notlogin02;
	EditText username,password;
	Button bt;
	RegisterActivity mContext;
	private Cursor cursor;
	ProgressBar pb;
	RequestQueue mQueue;
	/**
	 * Id saved after the last successful login; empty until one happens or after logout clears it.
	 */
	private String id = "";
	/**
	 * Last non-null value in column index 1 of the settings table, read in onCreate; empty means
	 * no settings row was saved, so GCMTask downloads data.
	 */
	private String strHaveID = "";
	
	TextView mDisplay;
	ProgressDialog mProgressDialog;
	//put imei number
	private String imei = "";
	private List<SettingBean> settingList = new ArrayList<SettingBean>();
	private SQLiteDatabase db;
	/**
	 * 資料庫名稱
	 */
	private final String DB_NAME = "mysetting.db";
	/**
	 * 資料庫版本，資料結構改變的時候要更改這個數字，通常是加一
	 */
	private static int DB_VERSION = 1;
	private SettingDB dbHelper;
	JSONObject jsonobject;
	JSONArray jsonarray;
	/**
     * URL to the JSON data
     */
   private static String mainURL = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		
		mDisplay = (TextView) findViewById(R.id.displayMsg);
		username = (EditText)findViewById(R.id.username);
		password = (EditText)findViewById(R.id.password);
		img_notlogin01 = (ImageView)findViewById(R.id.img_notlogin01);
		img_notlogin02 = (ImageView)findViewById(R.id.img_notlogin02);
		pb = (ProgressBar)findViewById(R.id.progressBar1);
		bt = (Button)findViewById(R.id.bt_login);
		bt.setOnClickListener(this);
		mContext = this;
		// One queue serves the stored-id login and the form login, so onDestroy can cancel both.
		mQueue = Volley.newRequestQueue(getApplicationContext());
		// Register custom Broadcast receiver to show messages.
		IntentFilter registerFilter = new IntentFilter("com.telneno.erp.REGISTER");
		// From Android 13 a runtime receiver must declare whether it is exported;
		// RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mHandleMessageReceiver, registerFilter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mHandleMessageReceiver, registerFilter);
		}
		
		/* Get stored values from the application preferences */
		settings = getSharedPreferences("user", Context.MODE_PRIVATE);
		id = settings.getString("id", "");
		// With no saved id the form is shown and nothing is sent until the button is pressed.
		if(TextUtils.isEmpty(id)){
			showForm();
		}else{
			// With a stored id, the app logs in again by id alone, without the form. The reply
			// goes through the same Analyze codes. The hidden form gets the stored user name,
			// which a first-time download sends as the staff id.
			username.setText(settings.getString("username", ""));
			StringRequest postRequest = new StringRequest(Request.Method.POST, strERPIP + "exra/login",
	        	    new Response.Listener<String>()
	        	    {
	        	        @Override
	        	        public void onResponse(String response) {
	        	        	Log.d("onResponse", "onResponse"+response);
	        	        	Analyze(response);
	        	        }
	        	    },
	        	    new Response.ErrorListener()
	        	    {
	        	        @Override
	        	        public void onErrorResponse(VolleyError error) {
	        	        	Log.d("onErrorResponse", "onErrorResponse"+error.getMessage());
	        	        	// A network error passes its message to Analyze; a null or non-numeric
	        	        	// message fails to parse, so the reply counts as code 0 and the
	        	        	// failure links are shown.
	        	        	Analyze(error.getMessage());
	        	        }
	        	    }
	        	) {
	        	    @Override
	        	    protected Map<String, String> getParams() throws AuthFailureError
	        	    {  
	        	        Map<String, String>  params = new HashMap<String, String>();  
	        	        // Only the stored id is sent, with no password.
	        	        params.put("id", id);  
	        	        return params;  
	        	    }
	        	};
	        	mQueue.add(postRequest);
		}
		
		try {
			dbHelper = new SettingDB(RegisterActivity.this, DB_NAME, null,
					DB_VERSION);
			// 建立或開啟資料庫
			db = dbHelper.getWritableDatabase();
			// Rows come back in _id order, so the loop below keeps the value from the latest row
			// before the first null in column 1.
			cursor = db.query("settings", null, null, null, null,
					null, "_id ASC");
			cursor.moveToFirst();
			while (!cursor.isAfterLast() && !(cursor.getString(1) == null)) {
				strHaveID = cursor.getString(1);
				cursor.moveToNext();
			}
			cursor.close();
		} catch (IllegalArgumentException ex) {
			ex.printStackTrace();
		}

		img_notlogin01.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");
				intent.addCategory("android.intent.category.BROWSABLE");
				// The current id is passed, which is empty when none was saved.
				intent.setData(Uri.parse(strCloudIP + "/careers/index.php?ios=&id="+id));
				startActivity(intent);
			}
			
		});
		
		img_notlogin02.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {		
				Intent i = new Intent(RegisterActivity.this, Login.class);
				i.putExtra("offline", "1");		
				startActivityForResult(i, 0);
				// Finishing here removes the login screen from the back stack, so the result
				// requested by startActivityForResult never returns to it.
				finish();
			}
			
		});
		
	}
	/**
	 * Turns a login reply into a UI state. Any text that is not an integer, including null, leaves
	 * result at 0 and is handled as a plain failure.
	 */
	private void Analyze(String response){
		int result = 0;
		try{
			result = Integer.parseInt(response);
		}catch(NumberFormatException e){
			e.printStackTrace();
		}
		
		switch(result){
		/*
		 *   0 fail (離職員工會顯示失敗)
		 *  -1 帳號不存在
		 *  -2 帳號已凍結
		 *  -3 first fail time
		 *  -4 second fail time
		 *  -5 third fail time
		 *  -6 4th fail time
		 *  -7 5th fail time
		 *  other: user id
		 */
		case 0:
			// A failure hides the form and shows the careers link; the offline link appears only
			// when a settings row already exists.
			img_notlogin01.setVisibility(View.VISIBLE);
			if(!strHaveID.equals("")){
				img_notlogin02.setVisibility(View.VISIBLE);
			}
			username.setVisibility(View.GONE);
			password.setVisibility(View.GONE);
			bt.setVisibility(View.GONE);			
			Toast.makeText(mContext, "登入失敗，請重新嘗試！",
					Toast.LENGTH_SHORT).show();
			mDisplay.setText("登入失敗，請查詢網路狀態。如您已是離職員工則無法登入，謝謝您！");
			break;
		case -1:
			Toast.makeText(mContext, "帳號不存在！",
					Toast.LENGTH_SHORT).show();
			mDisplay.setText("帳號不存在！");
			break;
		case -2:
			Toast.makeText(mContext, "帳號已凍結！",
					Toast.LENGTH_SHORT).show();
			mDisplay.setText("帳號已凍結！");
			// A frozen account also clears the saved id and related data, so the next launch shows
			// the form.
			logout();
			break;
		case -3:
		case -4:
		case -5:
		case -6:
		case -7:
			// Turns the failure code into an attempt count: -3 gives (-3+2)*-1 = 1, and -7 gives
			// 5.
			result += 2;
			result *= -1;
			Toast.makeText(mContext, "密碼錯誤第" + result + "次！",
					Toast.LENGTH_SHORT).show();
			mDisplay.setText("密碼錯誤第" + result + "次！");
			break;
		default:
			// Any other integer the server returns is kept as the user id, with the user name, for
			// the next launch.
			settings.edit().putString("id", response+"").putString("username", username.getText().toString().trim()).apply();
			mDisplay.setText("登入成功！");
			// The preferences are read again and the id just written decides the next step; since
			// that id is the server's reply, it is not empty here and registerGSM runs.
			settings = getSharedPreferences("user", Context.MODE_PRIVATE);
			if(TextUtils.isEmpty(settings.getString("id", "")) ) {
				goNext();
			}else {
				mContext.registerGSM();
			}
			break;
		}
		// Whatever the code, the form is unlocked again and the password field is cleared.
		username.setEnabled(true);
		password.setEnabled(true);
		password.setText("");
		bt.setEnabled(true);	
	}
	@Override
	protected void onDestroy() {	
		if (mRegisterTask != null) {
			mRegisterTask.cancel(true);
		}
		try {
			unregisterReceiver(mHandleMessageReceiver);
			} catch (Exception e) {
			e.printStackTrace();
		}
		if(mQueue != null){
			// A filter that accepts every request cancels all pending logins, so Volley delivers
			// no reply to Analyze after the activity is gone.
			mQueue.cancelAll(new RequestQueue.RequestFilter() {				
				@Override
				public boolean apply(Request<?> request) {
					return true;
				}
			});
		}	
		super.onDestroy();
	}
	public void showForm(){	
		username.setVisibility(View.VISIBLE);
		password.setVisibility(View.VISIBLE);
		bt.setVisibility(View.VISIBLE);		
		img_notlogin01.setVisibility(View.GONE);
		img_notlogin02.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.bt_login:
			final String u = username.getText().toString();
			final String p = password.getText().toString();
			// The check uses untrimmed text, so a field holding only spaces still gets sent.
			if(u.equals("") || p.equals("")){
				Toast.makeText(RegisterActivity.this, "帳號及密碼不可為空！",
						Toast.LENGTH_SHORT).show();
			}else{
				StringRequest postRequest = new StringRequest(Request.Method.POST, strERPIP + "exra/login",
		        	    new Response.Listener<String>()
		        	    {
		        	        @Override
		        	        public void onResponse(String response) {
		        	        	Log.d("onResponse", "onResponse"+response);
		        	        	Analyze(response);
		        	        }
		        	    },
		        	    new Response.ErrorListener()
		        	    {
		        	        @Override
		        	        public void onErrorResponse(VolleyError error) {
		        	        	Log.d("onErrorResponse", "onErrorResponse"+error.getMessage());
		        	        	// Unlike the stored-id path, a network error here only shows a
		        	        	// toast and does not call Analyze, so the form stays as it is.
		        	        	Toast.makeText(mContext, "登入失敗，請重新嘗試！", Toast.LENGTH_SHORT).show();
		        	        }
		        	    }
		        	) {
		        	    @Override
		        	    protected Map<String, String> getParams() throws AuthFailureError
		        	    {  
		        	        Map<String, String>  params = new HashMap<String, String>();  
		        	        params.put("username", u);  
		        	        params.put("password", p);     
		        	        return params;  
		        	    }
		        	};	        	
		        	mQueue.add(postRequest);
			}
			break;
		}		
	}
	/**
	 * Each key is cleared with its own apply; then the GCM records are removed through DbControll,
	 * which is closed right after.
	 */
	public void logout() {
		settings.edit().putString("id", "").apply();
		settings.edit().putString("com", "").apply();
		settings.edit().putString("friend", "").apply();
		DbControll controll = new DbControll(this);		
		controll.deleteGCM(null);
		controll.close();
	}

	public void registerGSM(){
		mRegisterTask = new GCMTask();
		mRegisterTask.execute();
	}

	public void goNext() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		finish();
	}
	
	/**
	 * The background step only logs; the real choice is made in onPostExecute on the UI thread.
	 */
	private class GCMTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params)
		{
			Log.d("GCM", "檢查裝置是否支援 GCM");
			return null;
		}
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
		}
		@Override
		protected void onPostExecute(Void param) {
			super.onPostExecute(param);	
			
			// Only a device with no saved settings row downloads station data; otherwise it goes
			// straight to MainActivity.
			if(strHaveID.equals("")){
				checkData();
			}else{
				mContext.goNext();
			}	
		}
	}
	/**
	 * Shows messages broadcast to this screen
	 * */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String newMessage = intent.getExtras().getString(
					"message");
			// Each message goes on a new line after the existing text, so messages pile up rather
			// than replace one another.
			mDisplay.append(newMessage + "\n");
		}
	};
	protected void checkData(){
		ConnectivityManager cm =
				(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// With no active network only a message is shown and the activity stays open with no way
		// forward.
		if (netInfo == null) {
			ShowMSG("請檢查網路是否正常連線中!!");
		}else{
			new DownloadJSON().execute();
		}
	}
	/**
	 * DownloadJSON AsyncTask 下載社區個案資料
	 */
	private class DownloadJSON extends AsyncTask<Void, Void, Long> {
		long returnResult = 0;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected Long doInBackground(Void... params) {
			TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			String usrnamestring = username.getText().toString();
			// 抓取網路資料
			mainURL = strCloudIP.trim()+"/Beacon_Web/check_staff_first_attendance_v4erp.php?staffid="
					+Uri.encode(usrnamestring.trim())+"&imei="+Uri.encode(imei.trim());
			jsonobject = JSONfunctions.getJSONfromURL(mainURL);	
			try {
				// Locate the NodeList name
				jsonarray = jsonobject
						.getJSONArray("data");
				int comarraycount = jsonarray.length();
				
				// An empty data array returns 0 before anything is deleted, so the old station
				// rows remain.
				if(comarraycount == 0){
					return returnResult;
				}
				String sname = "";
				// Old rows are deleted only when the reply has data. A null reply or a missing key
				// throws into the catch, which may leave the table partly filled.
				db.delete("attendance_station", null, null);
				for (int i = 0; i < comarraycount; i++) {
					JSONObject item = jsonarray.getJSONObject(i);
					// Retrive JSON Objects
					ContentValues content = new ContentValues();
					content.put("comid",item.getString("comid").trim());
					content.put("comname",item.getString("comname").trim());
					content.put("uuid",item.getString("UUID").trim());
					content.put("macaddress",item.getString("MAC_Address").trim());
					content.put("sname",item.getString("Staff_Name"));
					sname = item.getString("Staff_Name");
					content.put("keep","");
					content.put("localip",item.getString("Local_IP"));
					content.put("postgroup",item.getString("Position_Group"));
					content.put("titles",item.getString("Staff_Titles"));
					content.put("work_date",item.getString("work_date"));
					content.put("work_start",item.getString("work_start"));
					content.put("work_end",item.getString("work_end"));
					content.put("position_work_start",item.getString("position_work_start"));
					content.put("position_work_end",item.getString("position_work_end"));
					content.put("staff_type",item.getString("staff_type"));
					// insert returns -1 on failure, so only the last row decides whether
					// onPostExecute sees success.
					returnResult = db.insert("attendance_station",
							"_id", content);
					
				}
				// The global staff name is taken from the last item, since every item carries its
				// own Staff_Name.
				Globalvariables.app_Staff_Name = sname.trim();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return returnResult;
		}
		@Override
		protected void onPostExecute(Long result) {
			// DownloadPost runs either way; a failed download only adds a message first.
			if (result > 0) {
				new DownloadPost().execute(); //下載該社區的職務資料
			}else{
				ShowMSG("社區案場資料下載失敗!!");
				new DownloadPost().execute();
			}
			
		}
	}
	/**
	 * DownloadPost AsyncTask 下載該社區的職務資料
	 */
	private class DownloadPost extends AsyncTask<Void, Void, Long> {
		long returnResult = 0;
		AlertDialog.Builder DeleteDialog;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog = new ProgressDialog(RegisterActivity.this);
			mProgressDialog.setTitle("系統提示");
			mProgressDialog.setMessage("Loading...");
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.show();
			
			DeleteDialog = new AlertDialog.Builder(RegisterActivity.this);			
		}
		@Override
		protected Long doInBackground(Void... params) {
			mainURL = strCloudIP.trim()+"/Beacon_Web/download_post_titles.php";
			jsonobject = JSONfunctions.getJSONfromURL(mainURL);	
			try {
				// Locate the NodeList name
				jsonarray = jsonobject
						.getJSONArray("data");
				int comarraycount = jsonarray.length();	
				
				// As in DownloadJSON, an empty array leaves the old post_data rows in place.
				if(comarraycount == 0){
					return returnResult;
				}
				
				db.delete("post_data", null, null);
				for (int i = 0; i < comarraycount; i++) {
					JSONObject item = jsonarray.getJSONObject(i);
					// Retrive JSON Objects
					ContentValues content = new ContentValues();
					content.put("comid",item.getString("comid").trim());
					content.put("firstname",item.getString("Post_First_Name").trim());
					content.put("secondname",item.getString("Post_Second_Name").trim());
					content.put("workstart",item.getString("work_start").trim());
					content.put("workend",item.getString("work_end").trim());
					content.put("keep","");
					content.put("flexi",item.getString("flexibility").trim());
					content.put("postgroup",item.getString("Position_Group").trim());
					returnResult = db.insert("post_data",
							"_id", content);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return returnResult;
		}
		@Override
		protected void onPostExecute(Long result) {
			mProgressDialog.dismiss();		
			if (result > 0) {			
				// On success a settings row is added with an empty password; onCreate's scan of
				// that table finds it on later launches and skips the downloads.
				ContentValues content = new ContentValues();
				content.put("appuser", username.getText().toString().trim());
				content.put("password", "");
				content.put("cloudip", strCloudIP.trim());
				content.put("imei", imei.trim());
				long returnvalue = db.insert("settings",
						"_id", content);
				
				//---keep the saved setting in the list
				SettingBean setbean = new SettingBean();					
				// The bean keeps the new row id, or -1 if the insert failed.
				setbean.setId(returnvalue+"");
				setbean.setAppUser(username.getText().toString().trim());
				setbean.setPassWord("");
				setbean.setCloudIP(strCloudIP.trim());
				setbean.setIMEI(imei.trim());
				settingList.add(setbean);
				
				ShowMSG("已下載社區案場資料!!");
				mContext.goNext();
			}else{
				// A failed download still opens MainActivity; the message uses the application
				// context, so it still appears after this activity finishes.
				mContext.goNext();
				ShowMSG("社區案場資料下載失敗!!");
			}			
		}
	}

	
	/**
	 * Shows a long toast with 30sp text by resizing the first child of the toast's view. If that
	 * view is null or laid out differently, the exception falls back to a plain toast.
	 */
	private void ShowMSG(String msg){
		try{
			Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
			
			ViewGroup group = (ViewGroup) toast.getView();
			TextView messageTextView = (TextView) group.getChildAt(0);
			messageTextView.setTextSize(30);
			toast.show();	
		}catch(Exception e){
			Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
		}
	}
}
