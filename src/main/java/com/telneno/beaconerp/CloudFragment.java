/*
 * Lists the attendance records stored in the local SQLite table attendance_data for a chosen day,
 * and lets the user send a record that is still pending to a server. onCreate opens the settings
 * database, shows today's records through ReloadData, and reads the phone, server base and IMEI
 * from the first settings row. The date picker reruns ReloadData for another day. ReloadData turns
 * the day's rows into two-string maps in pagetabList, which SpecialAdapter draws and the item
 * click handler reads back by position. Tapping a pending row within an hour of its record time
 * calls UpLoad, which starts UpLoadJsonarray to post the row as JSON and write the server's upload
 * time back into the table; intNotUploadNumber, shared by these steps, counts pending rows.
 */
package com.telneno.beaconerp;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import db.SettingDB;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import tool.FnToolGetExceptionStackMsg;

public class CloudFragment extends ListActivity 
{
	private ImageView but_sel ;
	private DatePicker date_Sel ;
	/**
	 * Shows intNotUploadNumber, the count of pending rows for the day on screen.
	 */
	private TextView tv_DataNumber ;

	/**
	 * Reassigned by onCreate and ReloadData, which close it once they have read it.
	 */
	private Cursor cursor;
	private SQLiteDatabase db;
	private SettingDB dbHelper;
	/**
	 * Log tag for every caught exception in this activity.
	 */
	private final String TGA = "CloudFragment.java";
    /**
     * Name and version passed to SettingDB to open the database holding both the settings and
     * attendance_data tables.
     */
    private static String DB_NAME = "mysetting.db" ;
    static final int DATE_DIALOG_ID = 100;
    private static int DB_VERSION = 1;
    JSONArray jsonarray;
    JSONObject jsonobject;
    /**
     * Recreated at each time check by ReloadData and the click handler; sdf reads and writes times
     * as yyyy-MM-dd HH:mm:ss, the form in which the time column is parsed.
     */
    private Calendar c;
    private SimpleDateFormat sdf;
    
    private static String str_Phone="" ,str_IMEI="";
    /**
     * Map key for a row's upper text: the upload time, the expiry notice, or the pending prompt,
     * which starts with 未.
     */
    private static final String TAG_NAME = "PageTabName";
    /**
     * Map key for a row's lower text: the status label, four spaces, then the record time, which
     * the click handler splits back out.
     */
    private static final String TAG_URL = "PageTabURL";
    private SpecialAdapter mSimpleAdapter;
    /**
     * Selected date; month is zero-based as Calendar and DatePicker give it, so callers add 1
     * before calling ReloadData.
     */
    private int year,month,day; 
    /**
     * Set in onCreate from the settings row; it stays empty if that table has no rows.
     */
    private String UpLoadURL = "" ;
    /**
     * Number of pending rows counted by the last ReloadData; lowered after a confirmed upload.
     */
    private int intNotUploadNumber = 0 ;
    private HttpClient client = new DefaultHttpClient();
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {	
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.frg_cloud); 

		but_sel = (ImageView)findViewById(R.id.but_sel);
		tv_DataNumber = (TextView)findViewById(R.id.tvDataNumber);

        but_sel.setOnClickListener(btnSelClickListener);
	   	// Starts on today's date; Calendar.MONTH is zero-based, hence the month + 1 passed to
	   	// ReloadData below.
	   	final Calendar today = Calendar.getInstance();
	   	year = today.get(Calendar.YEAR);
	   	month = today.get(Calendar.MONTH);
	   	day = today.get(Calendar.DAY_OF_MONTH);

			try
			{
				// Must exist before ReloadData, which clears and fills it, and before the adapter
				// and the click handler read it.
				pagetabList = new ArrayList<HashMap<String,String>>();	
				pagetabList.clear();
	            
	            dbHelper = new SettingDB(this, DB_NAME, null, DB_VERSION);
	            db = dbHelper.getWritableDatabase();          
	            
	            
				//將未上傳資料取出
				cursor = db.query("attendance_data", null,"uptime=''",null, null,null, "time ASC");
		           
		        db.releaseMemory();
		        cursor.close();	 
		        //顯示全部資料
		        ReloadData(year+"",(month + 1) + "",day+"");
		        
			    // Only the first row by _id is used: column 1 is kept as the phone, column 3 as
			    // the server base to which the upload script path is appended, and column 4 as the
			    // IMEI.
			    cursor = db.query("settings", null, null, null, null, null, "_id ASC");
			    if( cursor.getCount() != 0)
			    {
					 //抓到資料 
					 cursor.moveToFirst();  
					                   
					 //取得喜好設定的資料
						str_Phone = cursor.getString(1).toString();
						UpLoadURL = cursor.getString(3).toString()+"/Beacon_Web/insert_attendance_data134_v5erp.php";
						str_IMEI= cursor.getString(4).toString();

				  
					
				}
				cursor.close();
				
				

 
			}
			catch(IllegalArgumentException e) 
			{
				// Only IllegalArgumentException is caught here; any other exception from the
				// queries propagates out of onCreate.
				Log.e(TGA, FnToolGetExceptionStackMsg.getStackMsg(e));
			}
		
		
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, final int position,
					long id) {
				
				// Only rows whose upper text holds the 未 marker were pending and within the hour
				// when the list was built; taps on other rows do nothing.
				if (pagetabList.get(position).get(TAG_NAME).contains("未"))
				{
					// The positive button carries the cancel text and does nothing; the neutral OK
					// button performs the upload.
					new AlertDialog.Builder(CloudFragment.this).setTitle("準備上傳資料")
											.setMessage(pagetabList.get(position).get(TAG_URL)+"\n"+"您確定要上傳嗎?")
											.setPositiveButton("取消", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {}
									}).setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
						 	            	@Override
						 				 	public void onClick(DialogInterface dialog, int which) 
						 	            	{
						 	            		//資料當下時間
						 	        			sdf		= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");         
						 	        			CloudFragment.this.c 		= Calendar.getInstance();
						 	        			Date now 		= CloudFragment.this.c.getTime();
						 	        			
						 	        			try {
						 	        				// The lower text is status label, four spaces and
						 	        				// record time, so index 1 of the split is the time
						 	        				// string that the task later matches against the
						 	        				// time column.
						 	        				Date recordTime 		= sdf.parse(pagetabList.get(position).get(TAG_URL).split("    ")[1]);
						 	        				
						 	        				long second     = (now.getTime() - recordTime.getTime())/(1000);
								    				long hour      = second/3600;
								    				second      = second - (3600*hour);
								    				long minute    = second/60;
								    				second      = second - (60*minute);
								    				
								    				// Rechecked because the list may be older than an
								    				// hour. A record at 09:00:00 tapped at 09:59:59
								    				// gives 3599 seconds and hour 0, so it uploads;
								    				// tapped at 10:00:00 it gives hour 1 and the refusal
								    				// dialog. A record time later than now gives a zero
								    				// or negative hour and passes.
								    				if (hour<1
								    							)
								    				{
								    					UpLoad(pagetabList.get(position).get(TAG_URL).split("    ")[1]) ;
								    				}
								    				else
								    				{
								    					//上傳時間已超過一小時
								    					new AlertDialog.Builder(CloudFragment.this).setTitle("上傳資料失敗")
														.setMessage("該筆資料已超過一小時，無法上傳").setPositiveButton(R.string.ok, 
														new DialogInterface.OnClickListener() {
																public void onClick(DialogInterface dialog,int which) {}
																}).show();
								    				}
						 	        				
						 	        			} 
						 	        			catch(Exception e) 
						 	        			{
						 	        				// A time string that does not parse ends here: it is
						 	        				// logged and no dialog is shown.
						 	        				Log.e(TGA, FnToolGetExceptionStackMsg.getStackMsg(e));
						 	        			}		                        							
 
						 	            	}
						 	        		}).show();		
				    
				    
				    
				}

			}
				
		});

		
    }
    
    
    
   
    
    
	ArrayList<HashMap<String, String>> pagetabList ;
	private static Object resizeArray (Object oldArray, int newSize) 
	{
	   int oldSize = Array.getLength(oldArray);
	   Class<?> elementType = oldArray.getClass().getComponentType();
	   Object newArray = Array.newInstance(elementType, newSize);
	   int preserveLength = Math.min(oldSize, newSize);
	   if (preserveLength > 0)
		  System.arraycopy (oldArray, 0, newArray, 0, preserveLength);
	   return newArray;
	}
	
	/**
	 * Draws rows from the same list the activity holds, inflating a new page_list_item view on
	 * every call, and shows imageView1 on pending rows.
	 */
	public class SpecialAdapter extends SimpleAdapter 
	{ 
		LayoutInflater mInflater; 
		private List<? extends Map<String, ?>> mList;
		Map<Integer, Boolean> map = new HashMap<Integer, Boolean>();

		public SpecialAdapter(Context context,List<? extends Map<String, ?>> data,int resource,String[] from, int[] to) 
		{ 
			super(context, data, resource, from, to); 
			mInflater = LayoutInflater.from(context); 
			mList = data;
		}
		public int getCount() { 
			return mList.size(); 
		} 
		public Object getItem(int position) { 
			// Returns the position, not the row map; callers that need row data read pagetabList
			// directly, as the click handler does.
			return position; 
		} 
		public long getItemId(int position) { 
		return position; 
		} 
		@Override 
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View v = mInflater.inflate(R.layout.page_list_item, null);
			TextView PageTabName = (TextView)v.findViewById(R.id.PageTabName);
			TextView PageTabURL = (TextView)v.findViewById(R.id.PageTabURL);
			ImageView iv1 = (ImageView)v.findViewById(R.id.imageView1);
			// 取得Adapter上得每個物件資料
			if (mList.get(position).get(TAG_NAME).toString() != null) 
			{
				PageTabName.setText(mList.get(position).get(TAG_NAME).toString());
				PageTabURL.setText(mList.get(position).get(TAG_URL).toString());
			}
			
			// Uses the same 未 test as the click handler; other rows keep the visibility set in the
			// layout.
			if (mList.get(position).get(TAG_NAME).toString().contains("未"))
			{
				iv1.setVisibility(View.VISIBLE);
			}
			
			return v; 
		}

	}    
    /**從選單中點選資料進行上傳**/
	protected void UpLoad( String str_JSONDate) 
	{
		// 檢查網路連線
	    ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
	    // Without an active network the toast is shown and no task starts. A network that is
	    // present but not connected still passes this null check.
	    if (netInfo == null)
	    {
	    	ShowMSG("請檢查網路是否正常連線中!!");
	    	return;
		}

			// Returns at once; the time string selects the row, and the outcome arrives later in
			// onPostExecute.
			new UpLoadJsonarray().execute(str_JSONDate) ;	 
			db.releaseMemory();
			cursor.close();
	}

	
    
	@SuppressWarnings("deprecation")
	private View.OnClickListener btnSelClickListener = new View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			showDialog(DATE_DIALOG_ID);
		}
	};
	/**
	 * Called through showDialog. Managed dialogs are built once and then reused, so later opens
	 * keep the picker's last date instead of reading year, month and day again.
	 */
	protected Dialog onCreateDialog(int id) 
	{
		switch (id) 
		{
		case DATE_DIALOG_ID:
			return new DatePickerDialog(this,datePickerListener, year, month,day);
		}
		return null;
	}
	private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
		// when dialog box is closed, below method will be called.
		public void onDateSet(DatePicker view, int selectedYear,int selectedMonth, int selectedDay) 
		{
				// The picked month is zero-based; it is stored as it is and shifted by 1 only for
				// ReloadData.
				year = selectedYear;
				month = selectedMonth;
				day = selectedDay;
		
			 
				ReloadData(year+"",(month + 1)+"",day+"");
			
		}
	};
		

	/**
	 * Rebuilds pagetabList and a new adapter for one day from attendance_data, newest first, and
	 * counts pending rows into intNotUploadNumber and the on-screen counter. Takes plain numbers
	 * as strings, with a one-based month.
	 */
	private void ReloadData(String str_year,String str_month,String str_day)
	{
		try
		{
			//資料當下時間
			sdf		= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");       
			c 		= Calendar.getInstance();
			Date now 		= c.getTime();
			
			
			pagetabList.clear();
			
			// Pads to two digits: month 7 gives "07" and keeps the last two characters "07"; month
			// 12 gives "012" and keeps "12".
			str_day = "0"+str_day; 
   	 		str_month = "0"+str_month; 
      		str_month = str_month.substring(str_month.length()-2, str_month.length());
      		str_day = str_day.substring(str_day.length()-2, str_day.length());
	 		String str_Date = str_year+"-"+str_month+"-"+str_day+"%";
	 					
			// The trailing % matches every time string that starts with this yyyy-MM-dd prefix.
			cursor = db.query("attendance_data", null,"time like '"+str_Date+"'",null, null,null, "time DESC");
	        cursor.moveToFirst();
			 intNotUploadNumber = 0 ;
	        // Stops at the end or at the first row whose column 1 is null. On an empty result the
	        // cursor is already past the end, so the loop is skipped and the counter shows 0.
	        while (!cursor.isAfterLast()&&cursor.getString(1)!=null) 
	        {  
		       	HashMap<String, String> map 		= new HashMap<String, String>();
	
		       	String str_Status = "";
		       	// A column 5 code of 1, 2 or 3 picks the status label; any other value leaves the
		       	// label empty.
		       	if (cursor.getString(5).equals("1"))
		       	{
		       		str_Status = "上班";
				}
		       	if (cursor.getString(5).equals("2"))
		       	{
		       		str_Status = "下班";
				}
		       	if (cursor.getString(5).equals("3"))
		       	{
		       		str_Status = "加班";
				}
		       	// The click handler splits on this four-space separator, so both must change
		       	// together.
		       	String str_time 	= str_Status+"    "+cursor.getString(6);
	        	
	        	Date recordTime 		= sdf.parse(cursor.getString(6));
	        	
				// Whole hours since the record time, truncated; 3599 seconds gives hour 0 and 3600
				// seconds gives hour 1.
				long second     = (now.getTime() - recordTime.getTime())/(1000);
				long hour      = second/3600;
				second      = second - (3600*hour);
				long minute    = second/60;
				second      = second - (60*minute);

				String str_uptime = "上傳時間    "+cursor.getString(7);
			    // Column 7 holds the upload time, and empty means not sent yet. Such a row becomes
			    // the expiry notice at one hour or more, or otherwise the pending prompt starting
			    // with 未; only the prompt is counted.
			    if (cursor.getString(7).equals(""))
			    {
			    	if (
			    			hour >=1
			    		)
			    	{
			    		str_uptime = "超過上傳時數，考勤失敗";
			    	}
			    	else
			    	{
			    		str_uptime = "未"+cursor.getString(7)+"上傳，1小時內需上傳"+"\n"+"請點擊此處做上傳動作";
					    intNotUploadNumber = intNotUploadNumber +1 ;
			    	}
				}
				
				map.put(TAG_NAME , str_uptime); 
		       	map.put(TAG_URL , str_time); 
				pagetabList.add(map);
	        	cursor.moveToNext();
	        }
			 tv_DataNumber.setText(""+intNotUploadNumber);	        
	        //呈現 
		 		mSimpleAdapter = new SpecialAdapter(this, pagetabList, R.layout.page_list_item, new String[] { TAG_NAME, TAG_URL}, new int[] {R.id.PageTabName, R.id.PageTabURL});
		 		setListAdapter(mSimpleAdapter);
		 	db.releaseMemory();
		 	cursor.close();

			
		}
		catch(Exception e) 
		{
			// A bad time string or a null column ends the loop here; pagetabList keeps only the
			// rows added so far, and the previous adapter stays set.
			Log.e(TGA, FnToolGetExceptionStackMsg.getStackMsg(e));
		}
	}
	
	
	/**
	 * Sends one pending record, picked by its time string, as a one-element JSON array and writes
	 * the server's upload time back into the table. Returns text for a dialog, or the literal
	 * string "null" when there is nothing to report.
	 */
	private class UpLoadJsonarray extends AsyncTask<String, Void, String> 
	{
		// Set once the server has accepted the record and it is marked uploaded.
		private boolean uploaded = false;
    	
    	protected void onPreExecute() 
    	{
    		super.onPreExecute();
    	}
		protected String doInBackground(String... params) 
		{
		    String result = "null";

	        try {
				final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);  
		
			    // Sent as the IMEI field of the record.
			    String deviceId = tm.getDeviceId(); 

	    		// The time is a bound argument; the where clause already keeps only rows with an
	    		// empty uptime.
	    		Cursor cursor 				= db.rawQuery("SELECT * FROM  attendance_data "
	    											+ "WHERE uptime = '' "
	    											+ "AND time = ? "
	    											, new String[]{params[0]});
			    cursor.moveToFirst();	
			    JSONArray jsonarray = new JSONArray();
	        	while (!cursor.isAfterLast()&&cursor.getString(1)!=null) 
	        	{
			    	SimpleDateFormat sdf_R = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
			    	SimpleDateFormat sdf_N = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  

			    	
			    	// Now and the deadline both pass through format and parse, so they are
			    	// compared at whole-second precision.
			    	String str_DateN = sdf_N.format(new Date()); 
			    	
					//將字串做成日期
				    Date dt_R = sdf_R.parse(cursor.getString(6)); 
				    
				    //資料擷取日期加1個小時
				    Calendar caDeadlineRaw = Calendar.getInstance();	
				    caDeadlineRaw.setTime(dt_R);
				    caDeadlineRaw.add(Calendar.HOUR_OF_DAY, 1);
				    
					Calendar caNow = Calendar.getInstance();  
					Calendar caDeadline = Calendar.getInstance();  
					caNow.setTime(sdf_N.parse(str_DateN));  
					// The deadline is the record time plus one hour.
					caDeadline.setTime(sdf_R.parse(sdf_N.format(caDeadlineRaw.getTime()))); 
					// 未超過一小時且尚未上傳的資料才上傳，否則略過
					if (!(caNow.getTimeInMillis()>caDeadline.getTimeInMillis()
							|| 
							!cursor.getString(7).equals("")
							)
									) 
					{
						JSONObject jsnobject = new JSONObject();
						 
						// Values are taken by column position, so a change in the table's column
						// order changes what is sent under each key.
						jsnobject.put("_id", cursor.getString(0));
						jsnobject.put("comid", cursor.getString(1));
						jsnobject.put("UUID", cursor.getString(3));
						jsnobject.put("Status", cursor.getString(5));
						jsnobject.put("RTime", cursor.getString(6));
						jsnobject.put("StaffID", cursor.getString(8));
						
						jsnobject.put("IMEI", deviceId);
						jsnobject.put("Proxy", cursor.getString(9));
						jsnobject.put("TxPower", cursor.getString(10));
						jsnobject.put("Major", cursor.getString(11));
						jsnobject.put("Minor", cursor.getString(12));
						jsnobject.put("Proximity", cursor.getString(13));
						jsnobject.put("RSSI", cursor.getString(14));
						jsnobject.put("Accuracy", cursor.getString(15));
						jsnobject.put("Post", cursor.getString(16));	
						jsnobject.put("WorkStart", cursor.getString(17));	
						jsnobject.put("WorkEnd", cursor.getString(18));	
						 
						jsonarray.put(jsnobject);
			        	break;
					}
					else
					{
			        	cursor.moveToNext();			        		        	
					}
				
					
	        	}	   	
	        	cursor.close();
	           // An empty array means no row was within its hour; result stays "null" and no
	           // dialog appears.
	           if (jsonarray.length()>0)
	           {	        	   
			        //建立連線並指定資料傳遞物件
			         HttpClient httpc = new DefaultHttpClient();   
			         HttpPost post = new HttpPost(UpLoadURL);   
			        //建立 nameValuePairs物件，用以存放欲傳遞的參數  
					 List <NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
					 // The whole array goes in one form field named data, encoded as UTF-8.
					 nameValuePairs.add(new BasicNameValuePair("data", jsonarray.toString()));
	 				 //傳遞參數  
					 post.setEntity( new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
					 HttpResponse response = httpc.execute(post);	           
					 
		             if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
		             {	            	 
				 	    result = EntityUtils.toString(response.getEntity(), "utf-8");
				 	    // The reply must be a JSON array; its first object carries status,
				 	    // message, RTime and UPTime.
				 	    jsonarray = new JSONArray(result) ;
			        	
			        	// optString gives an empty string for a missing key, so a reply is treated
			        	// as an error only when status is exactly error.
			        	if (jsonarray.getJSONObject(0).optString("status").equals("error"))
			        	{
					        return jsonarray.getJSONObject(0).optString("message");					        		
			        	}	
			        	else
			        	{			        		
					        ContentValues cv = new ContentValues();   
					        cv.put("uptime", jsonarray.getJSONObject(0).optString("UPTime"));
					        // Every row with the returned RTime gets the returned UPTime, which
					        // also takes those rows out of the pending query.
					        db.update("attendance_data", cv, "time=?", new String[]{jsonarray.getJSONObject(0).optString("RTime")});
					        uploaded = true;
					        return  jsonarray.getJSONObject(0).optString("message");
						 }				

				         
					 }
					 else
					 {
						 // For a status other than 200, the code number itself becomes the dialog
						 // text.
						 result =""+response.getStatusLine().getStatusCode();
					 } 
	           }
			} 
	        catch (UnsupportedEncodingException e) 
	        {
	        	// An encoding failure leaves result as it was.
	        	Log.e(TGA, FnToolGetExceptionStackMsg.getStackMsg(e));
	        } 
	        catch (Exception e) 
	        {
	        	Log.e(TGA, FnToolGetExceptionStackMsg.getStackMsg(e));
	        	// Any other failure, including a reply body that is not a JSON array, replaces
	        	// result with the network message.
	        	result = "請檢查網路是否正常連線中!!";
	        } 

			return result;
		}
		
    	protected void onPostExecute(final String result) 
    	{
    		// The literal "null" is the no-report value from doInBackground; any other text, even
    		// an empty message, opens the dialog.
    		if (!result.equals("null"))
    		{
				new AlertDialog.Builder(CloudFragment.this).setTitle("上傳資料")
				.setMessage(result).setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) 
						{
								if (uploaded)
								{
								   // The pending count is decremented when the dialog of an
								   // upload is confirmed. At zero, the list is rebuilt from the
								   // database.
								   intNotUploadNumber = intNotUploadNumber -1 ;
								}
			                    // The counter text is refreshed even when nothing was uploaded,
			                    // for example after an error message.
			                    tv_DataNumber.setText(""+intNotUploadNumber); 	
			                    //完成所有資料上傳更新頁面呈現
			                    if (intNotUploadNumber == 0)
			                    {
			        	 		    ReloadData(year+"",(month + 1)+"",day+"");
								}

							}
					}).show();
				
			}

    	}
	}
	    
	
	

	/**
	 * Shows a long toast whose text is enlarged to size 30 by reaching into its default view. If
	 * that view is not a ViewGroup whose first child is a TextView, the exception falls back to a
	 * plain toast with the same text.
	 */
	private void ShowMSG(String str_MSG)
	{
		
		try 
		{
				Toast toast=Toast.makeText(getApplicationContext(), str_MSG, Toast.LENGTH_LONG);
	
		        ViewGroup group = (ViewGroup) toast.getView();
		        TextView messageTextView = (TextView) group.getChildAt(0);
		        messageTextView.setTextSize(30);
	
				toast.show();
			
		}
		catch (Exception e)
		{
			Toast.makeText(getApplicationContext(), str_MSG, Toast.LENGTH_LONG).show();
		}
		
	}
	 
	private class UpLoadJSON extends AsyncTask<String, Void, String> 
	{
	    AlertDialog.Builder dialog ;	
    	
    	protected void onPreExecute() 
    	{
    		super.onPreExecute();
    	}
		protected String doInBackground(String... params) 
		{			
            String result = "";
            List<NameValuePair> data_to_send_device = new ArrayList<NameValuePair>();

			data_to_send_device.add(new BasicNameValuePair("comid", params[1].trim()));
			data_to_send_device.add(new BasicNameValuePair("UUID", params[2].trim()));
			data_to_send_device.add(new BasicNameValuePair("Status", params[3].trim()));
			data_to_send_device.add(new BasicNameValuePair("RTime", params[4].trim()));
			data_to_send_device.add(new BasicNameValuePair("StaffID", params[5].trim()));
			data_to_send_device.add(new BasicNameValuePair("IMEI", params[6].trim()));
			
			data_to_send_device.add(new BasicNameValuePair("Proxy", params[7].trim()));
			data_to_send_device.add(new BasicNameValuePair("TxPower", params[8].trim()));
			data_to_send_device.add(new BasicNameValuePair("Major", params[9].trim()));
			data_to_send_device.add(new BasicNameValuePair("Minor", params[10].trim()));
			data_to_send_device.add(new BasicNameValuePair("Proximity", params[11].trim()));
			data_to_send_device.add(new BasicNameValuePair("RSSI", params[12].trim()));
			data_to_send_device.add(new BasicNameValuePair("Accuracy", params[13].trim()));
			data_to_send_device.add(new BasicNameValuePair("Post", params[14].trim()));
			data_to_send_device.add(new BasicNameValuePair("WorkStart", params[15].trim()));
			data_to_send_device.add(new BasicNameValuePair("WorkEnd", params[16].trim()));
			
			

            try {

            	HttpPost httpPost = new HttpPost(UpLoadURL.trim());

            	httpPost.setEntity(new UrlEncodedFormEntity(data_to_send_device, "UTF-8"));

                HttpResponse httpResponse = client.execute(httpPost);

                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) 
                {
                    result = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
                    
                    // 取得上傳完成時間
                    String[] replyParts = result.split("@");
                    String uploadTime = ""; 
       			 		if (!replyParts[0].trim().equals("error"))
       			 		{
       			 			uploadTime = replyParts[2].trim(); 
       			 		}

                    	// Delete DB
                    	db.delete("attendance_data", "_id=?", new String[]{params[0].trim()});
                    	
                    	// Insert DB
                    	ContentValues cv = new ContentValues();
                     
                        cv.put("comid", "" + params[1].trim());
                        cv.put("comname", Globalvariables.app_Comid_Name.trim());
                        cv.put("uuid", params[2].trim());
                        cv.put("macaddress", Globalvariables.app_MAC_Address_Service.trim());
                        cv.put("status", params[3].trim());
                        cv.put("time", params[4].trim());
                        cv.put("uptime", uploadTime); // 上傳時間
                        cv.put("phone", params[5].trim());
                        
                		cv.put("proxy", params[7].trim());
                		cv.put("txpower", params[8].trim());
                		cv.put("major", params[9].trim());
                		cv.put("minor", params[10].trim());
                		cv.put("proximity", params[11].trim());
                		cv.put("rssi", params[12].trim());
                		cv.put("accuracy", params[13].trim());
                		cv.put("post", params[14].trim());
                		cv.put("wstart", params[15].trim());
                		cv.put("wend", params[16].trim());

                		db.insert("attendance_data", "_id", cv);
                    }
                    
                    // Kill connection 
                    httpPost.abort();

            } catch (Exception e) {
            	Log.e(TGA, FnToolGetExceptionStackMsg.getStackMsg(e));
            	ShowMSG("請檢查網路是否正常連線中!!");
            }
            
			return result;
		}
		
    	protected void onPostExecute(final String result) 
    	{
	           intNotUploadNumber = intNotUploadNumber -1 ;
            tv_DataNumber.setText(""+intNotUploadNumber); 	
            //完成所有資料上傳更新頁面呈現
            if (intNotUploadNumber == 0)
            {
	 		    ReloadData(year + "",
	                    (month + 1) + "",
	                    day + "");					        
            	
			}

    	}
	}
	

	
	
	
	
}
