/*
 * Records proxy attendance punches (start of work, end of work, overtime) for a staff member
 * identified by the phone number and card ID typed in or scanned, and sends each punch to a
 * server. On creation it reads the server base and device identifier from the first local settings
 * row and fills the post spinner from the local post_data table. Pairing fetches the staff
 * member's schedule into jsonobject. getTimeWork and a scan for staff_type "2" rows then set the
 * shared Fixed_* fields, bFixWork and all, which LoadPostData uses to narrow the spinner. A
 * confirmed punch repeats those checks in OnlineWork and, when a beacon UUID is known, posts the
 * form through HttpAsyncTask. While the screen is started, a background loop refreshes the clock
 * text and the network and Bluetooth icons about once a second.
 */
package com.telneno.beaconerp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import db.PagetabBean;
import db.SettingDB;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tool.FnToolGetExceptionStackMsg;

import torlevex.JSONfunctions;

public class AddPagetab  extends Activity {
    /**
     * File name and schema version handed to SettingDB in onCreate.
     */
    private static String DB_NAME = "mysetting.db";
    private static int	  DB_VERSION = 1  ;
    /**
     * Device identifier taken from column 4 of the first settings row. It is static, so when the
     * settings table is empty it keeps whatever an earlier instance stored, or stays empty. It is
     * sent as the IMEI field of every punch.
     */
    private static String str_IMEI = "";

    /**
     * Punch endpoint built in onCreate from the server base in settings column 3. Like str_IMEI,
     * it is left as it was when the settings table has no rows.
     */
    private static String urlPOST = "";
    /**
     * Shared by both time pickers. onCreate seeds hour and minute with the current time, and each
     * picker callback overwrites them.
     */
    private int hour;
    private int minute;
    private int second;
    /**
     * Dialog ids passed to showDialog and matched in onCreateDialog: 100 builds the start-time
     * picker and 101 the end-time picker.
     */
    static final int DATE_DIALOG_ID = 100;
    static final int DATE_DIALOG_ID2 = 101;
    private ImageView img_QRbutton;
    private TextView tv_nowtime ;
    private TextView tv_comname;
    private TextView tvWork_Start2,tvWork_End2;
    private EditText et_PhoneNumber;
    private EditText et_CardID;
    private EditText et_Work_Start;
    private EditText et_Work_End;

    private ImageView img_punch_in;
    private ImageView img_punch_out;
    private ImageView img_overtime;
    private ImageView img_ble;
    private ImageView img_http;
    private ImageView img_pairing;
    private Spinner sp_post_sel;

    private RadioGroup radioGroup;
    private RadioButton RBox,RBox1,RBox2;
    private SQLiteDatabase db;
    private SettingDB dbHelper;
    private Cursor cursor;

    /**
     * Rebuilt on every LoadPostData call from st_post_array, so the spinner shows exactly the rows
     * of the last query.
     */
    ArrayAdapter<String> array_post;
    /**
     * One client instance serves every HttpAsyncTask started by this activity.
     */
    private HttpClient client = new DefaultHttpClient();
    /**
     * jsonobject holds the last schedule reply fetched by UpdateloadPost. It stays null until a
     * pairing has run, and OnlineWork refuses to punch while it is null. jsonarray is reused for
     * that reply's "data" array.
     */
    JSONArray jsonarray;
    JSONArray jsonarray2;
    JSONObject jsonobject,jsonobject2;
    /**
     * Static shift filter. getTimeWork or a matching staff_type "2" row fills it, and both radio
     * listeners clear it. While Fixed_position is non-empty, LoadPostData queries by it instead of
     * by the radio choice. Because the fields are static, a value can outlive this activity
     * instance.
     */
    private static String  Fixed_position = "";
    private static String  Fixed_workstart = "";
    private static String  Fixed_workend = "";
    /**
     * True once a staff_type "2" row for the current company has been found. In LoadPostData it
     * switches the query from an exact name-and-times match to a name-only match. Only the start
     * of UpdateloadPost resets it.
     */
    private Boolean bFixWork = false;
    /**
     * Set when getTimeWork returns 3. It makes LoadPostData list every post of the company. It is
     * reset only at the start of a pairing.
     */
    private Boolean all = false;
    /**
     * strCloudIP and mainURL are filled on the pairing thread: the server base copied from
     * RegisterActivity and the schedule lookup address built from it.
     */
    private static String strCloudIP;
    private static String mainURL;
    private static String et_appuser;

    /**
     * Parallel arrays filled by LoadPostData, one slot per post row in spinner order: the display
     * text, post name, shift start and shift end. OnlineWork indexes them by the spinner
     * selection.
     */
    public String[] st_post_array;
    public String[] st_postname_array; //紀錄職稱名稱
    public String[] st_work_start;
    public String[] st_work_end;
    private List<PagetabBean> toolList = new ArrayList<PagetabBean>();
    /** The clock loop started by onStart, or null while the screen is stopped. */
    private volatile Thread timerThread;
    private static int POSTION = 0;
    /**
     * Binds the views and listeners, hides the work-time fields until a pairing asks for them,
     * loads the punch endpoint and device identifier from settings, then fills the post list. The
     * database opened here stays open and is reused by every later LoadPostData call.
     */
    public void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frg_addpage);
        /////////////////////////////////////////////////////////////////////////////
        /* 取得物件編號*/
        tv_nowtime = (TextView) findViewById(R.id.tvNowTime);
        tv_comname = (TextView) findViewById(R.id.tvComName);
        tvWork_Start2 = (TextView) findViewById(R.id.tvWork_Start2);
        tvWork_End2 = (TextView) findViewById(R.id.tvWork_End2);
        et_PhoneNumber = (EditText) findViewById(R.id.etPhoneNumber);
        et_CardID = (EditText) findViewById(R.id.etCardID);
        img_http = (ImageView) findViewById(R.id.img_http);
        img_ble = (ImageView) findViewById(R.id.img_ble);
        img_QRbutton = (ImageView) findViewById(R.id.img_QRbutton);
        img_punch_in = (ImageView) findViewById(R.id.img_punch_ina);
        img_punch_out = (ImageView) findViewById(R.id.img_punch_outa);
        img_overtime = (ImageView) findViewById(R.id.img_overtimea);
        img_pairing = (ImageView) findViewById(R.id.img_pairing);
        sp_post_sel = (Spinner) findViewById(R.id.sp_post_sel);
        RBox1 = (RadioButton) findViewById(R.id.radioButton1);
        RBox2 = (RadioButton) findViewById(R.id.radioButton2);
        radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        // Company name comes from the process-wide Globalvariables, which must already be set when
        // this screen opens.
        tv_comname.setText(Globalvariables.app_Comid_Name);
        ///////////////////////////////////////////////////////////////////////////
        /* 設定按鈕監聽器*/
        img_http.setOnClickListener(httpClick);
        img_ble.setOnClickListener(bleClick);
        img_punch_in.setOnClickListener(punch_inClick);
        img_punch_out.setOnClickListener(punch_outClick);
        img_overtime.setOnClickListener(overtimeClick);
        img_QRbutton.setOnClickListener(QRbuttonClick);
        img_pairing.setOnClickListener(PairingClick);
        RBox1.setOnClickListener(post_radio_listener1);
        RBox2.setOnClickListener(post_radio_listener2);
        et_Work_Start = (EditText)findViewById(R.id.etWork_Start);
        et_Work_End = (EditText)findViewById(R.id.etWork_End);
        et_Work_Start.setOnClickListener(StartTimeClickListener);
        et_Work_End.setOnClickListener(EndTimeClickListener);
        tvWork_Start2.setOnClickListener(StartTimeClickListener);
        tvWork_End2.setOnClickListener(EndTimeClickListener);
        // The manual start and end fields and their labels start hidden. Only
        // UpdateloadPost.onPostExecute shows them, when a pairing returns 1.
        et_Work_Start.setVisibility(View.INVISIBLE);
        et_Work_End.setVisibility(View.INVISIBLE);
        tvWork_Start2.setVisibility(View.INVISIBLE);
        tvWork_End2.setVisibility(View.INVISIBLE);

        // get the current time
        final Calendar c = Calendar.getInstance();
        // These values become the initial time of each picker dialog the first time that dialog is
        // built.
        hour = c.get(Calendar.HOUR_OF_DAY);
        minute = c.get(Calendar.MINUTE);

        /////////////////////////////////////////////////////////////////////////////////////////////
        dbHelper = new SettingDB(this, DB_NAME, null, DB_VERSION);
        db = dbHelper.getWritableDatabase();
        // All columns of the settings table, ordered by _id, so the first row is the one with the
        // lowest id.
        cursor = db.query("settings", null, null, null, null, null, "_id ASC");
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            // Column 3 is taken as the server base and the insert script path is appended to it.
            // Column 4 is read as the device identifier.
            urlPOST = cursor.getString(3).toString() + "/Beacon_Web/insert_attendance_proxy_data131.php";
            str_IMEI =cursor.getString(4).toString();   //行動裝置 IMEI
        }
        cursor.close();
        ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        LoadPostData();
    }
    /**
     * Checks a proxy punch and sends it. Status is "1" for start, "2" for end and "3" for
     * overtime. It re-runs getTimeWork on the stored pairing reply, because the current time may
     * have moved since pairing. Return 0 means no shift window matched and no type "3" row came
     * first, so staff_type "2" rows are scanned. Return 3 allows any post. Return 1 means a shift
     * matched. iRet ends at 0 only when the punch may go ahead.
     */
    private  void  OnlineWork(String Status)
    {
        int iRet=0;
        try {
            // No pairing yet, or the last lookup gave no reply, so there is no schedule to check
            // against.
            if(jsonobject==null) {
                ShowMSG("請先點選配對職務");
            } else {
                // Besides returning a code, getTimeWork writes the matched shift into Fixed_* as a
                // side effect.
                iRet=getTimeWork(jsonobject.getJSONArray("data"));
                if (iRet==0) {
                    if (jsonobject != null) {
                        if (!jsonobject.toString().contains("error")) {
                            jsonarray = jsonobject.getJSONArray("data");
                            int lenjsonary = jsonarray.length();
                            if (lenjsonary != 0) {
                                for (int i = 0; i < lenjsonary; i++) {
                                    JSONObject c = jsonarray.getJSONObject(i);
                                    // Every staff_type "2" row for the current company overwrites
                                    // Fixed_*, so when several match, the last one in the array
                                    // wins.
                                    if (c.getString("staff_type").equals("2")) {  //固定性
                                        if (Globalvariables.app_ComID.equals(c.getString("comid"))){
                                            Fixed_position = c.getString("Staff_Titles");
                                            Fixed_workstart =c.getString("position_work_start");
                                            Fixed_workend = c.getString("position_work_end");
                                            bFixWork = true;
                                        }
                                    }
                                }
                                // bFixWork is only cleared when a pairing starts. A true value
                                // left by that pairing therefore also lets this check pass without
                                // a new match here.
                                if (bFixWork==false){
                                    iRet=1;
                                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                    builder.setTitle("提示");
                                    builder.setMessage( "現在沒補班且社區對不上");
                                    builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {//按下"確定後要做的工作
                                        }
                                    });
                                    builder.create().show();
                                }
                            }
                        }
                    }
                }
                else if (iRet==3) {
                    // A type "3" row opens every post. all is set so later LoadPostData calls list
                    // them all, and the punch continues.
                    all = true;
                    iRet=0;
                }
                else {
                    // getTimeWork returned 1. The punch is blocked only if that match left any
                    // Fixed_* field blank.
                    iRet=0;
                    if (Fixed_position.equals("") || Fixed_workstart.equals("") ||  Fixed_workend.equals("")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle("提示");
                        builder.setMessage("沒有比對上時間，請檢查社區與排班時間資料。");
                        builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {//按下"確定後要做的工作
                            }
                        });
                        builder.create().show();
                        iRet=1;
                    }
                }
                // An empty beacon UUID skips the post without any message. The Bluetooth icon,
                // drawn by the timer loop, shows the read state in that case.
                if (!Globalvariables.app_UUID_Service.equals("") && iRet==0) {
                    String PhoneNumber = et_PhoneNumber.getText().toString().trim();
                    String CardID = et_CardID.getText().toString().trim();
                    // ArrayAdapter ids equal positions, so iSelID is the index into the parallel
                    // post arrays.
                    int iSelID = (int) sp_post_sel.getSelectedItemId();
                    // An empty post list selects nothing, so there is no post to punch for.
                    if (sp_post_sel.getSelectedItemPosition() < 0) {
                        ShowMSG("沒有可選的職務，請檢查社區與職務資料。");
                        return;
                    }
                    String WorkStart;
                    String WorkEnd;
                    // Typed times win only when both fields have text. The fields keep their text
                    // when onPostExecute hides them, so times picked during an earlier pairing are
                    // still sent. Otherwise the selected post's own shift is used.
                    if(!et_Work_Start.getText().toString().equals("") && !et_Work_End.getText().toString().equals("")) {
                        WorkStart = et_Work_Start.getText().toString().trim();
                        WorkEnd = et_Work_End.getText().toString().trim();
                    } else {
                        WorkStart = st_work_start[iSelID].trim();
                        WorkEnd = st_work_end[iSelID].trim();
                    }
                    // Argument order must match the urls[] indexes read in HttpAsyncTask: 0 is the
                    // address, 1 to 17 are the form fields, and the literal "1" is the Proxy flag.
                    // RTime is the clock text, which stays empty until the timer loop has ticked
                    // at least once.
                    new HttpAsyncTask().execute(urlPOST,
                            Globalvariables.app_ComID, Globalvariables.app_UUID_Service, Status, tv_nowtime.getText().toString().trim(), PhoneNumber, str_IMEI,
                            "1", Globalvariables.app_TxPower.trim(), Globalvariables.app_Major.trim(), Globalvariables.app_Minor.trim(),
                            Globalvariables.app_Proximity.trim(), Globalvariables.app_RSSI.trim(), Globalvariables.app_Accuracy.trim(), st_postname_array[iSelID].trim(),
                            CardID, WorkStart.trim(), WorkEnd.trim()
                    );
                }
            }
        }catch(JSONException e){
            // A JSON error is only logged. The user sees no message and nothing is posted.
            Log.e("AddPagetab",""+e.toString());
        }
    }
    /**
     * Shows msg in a dialog that cannot be dismissed by back or outside touch; its only button
     * just closes it.
     */
    private void ShowMSG(String msg) {
        AlertDialog.Builder b = new AlertDialog.Builder(
                AddPagetab.this)
                .setTitle("注意")
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("確認",
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int whichButton) {
                            }
                        });
        b.show();
    }
    /**
     * Asks for confirmation before a start-of-work punch.
     */
    public void checkYorN1()
    {
        //Confirm dailog

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("訊息");
        builder.setMessage("進行上班代打卡??");
        builder.setPositiveButton("是", new DialogInterface.OnClickListener() {//建立"是"選項
            @Override
            public void onClick(DialogInterface dialog, int which) {//按下"確定後要做的工作
                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo ni = cm.getActiveNetworkInfo();
                // With no active network, choosing yes does nothing and shows no message. The same
                // holds in checkYorN2 and checkYorN3.
                if (ni != null) {
                    OnlineWork("1");
                }
            }
        });
        builder.setNegativeButton("否", new DialogInterface.OnClickListener() {//按下"否"的選項要做的工作

            @Override
            public void onClick(DialogInterface dialog, int which) {
                //啥都不做
            }
        });
        builder.create().show();
    }
    /**
     * Same flow as checkYorN1, but sends status "2", the end-of-work punch.
     */
    public void checkYorN2()
    {
        //Confirm dailog  下班卡
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("訊息");
        builder.setMessage("進行下班代打卡??");
        builder.setPositiveButton("是", new DialogInterface.OnClickListener() {//建立"是"選項
            @Override
            public void onClick(DialogInterface dialog, int which) {//按下"確定後要做的工作
                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo ni = cm.getActiveNetworkInfo();
                if (ni != null) {
                    OnlineWork("2");
                }
            }
        });
        builder.setNegativeButton("否", new DialogInterface.OnClickListener() {//按下"否"的選項要做的工作

            @Override
            public void onClick(DialogInterface dialog, int which) {
                //啥都不做
            }
        });
        builder.create().show();
    }
    /**
     * Same flow as checkYorN1, but sends status "3", the overtime punch.
     */
    public void checkYorN3()
    {
        //Confirm dailog 加班
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("訊息");
        builder.setMessage("進行加班代打卡??");
        builder.setPositiveButton("是", new DialogInterface.OnClickListener() {//建立"是"選項
            @Override
            public void onClick(DialogInterface dialog, int which) {//按下"確定後要做的工作
                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo ni = cm.getActiveNetworkInfo();
                if (ni != null) {
                    OnlineWork("3");
                }
            }
        });
        builder.setNegativeButton("否", new DialogInterface.OnClickListener() {//按下"否"的選項要做的工作

            @Override
            public void onClick(DialogInterface dialog, int which) {
                //啥都不做
            }
        });
        builder.create().show();
    }
    /**
     * The network icon opens the system Wi-Fi settings. The timer loop keeps that icon's image in
     * step with connectivity.
     */
    public View.OnClickListener httpClick = new View.OnClickListener() {
        public void onClick(View v) {
            Intent settingsActivity =
                    new Intent(Settings.ACTION_WIFI_SETTINGS);
            startActivity(settingsActivity);
        }
    };
    /**
     * The Bluetooth icon opens the system Bluetooth settings.
     */
    public View.OnClickListener bleClick = new View.OnClickListener() {
        public void onClick(View v) {
            Intent settingsActivity =
                    new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
            startActivity(settingsActivity);
        }
    };
    /**
     * A confirmation is offered only when both phone number and card ID are filled after trimming.
     * The end-of-work and overtime buttons below apply the same check.
     */
    public View.OnClickListener punch_inClick = new View.OnClickListener() {
        public void onClick(View v) {
            if (!et_PhoneNumber.getText().toString().trim().equals("") && !et_CardID.getText().toString().trim().equals(""))
            {
                checkYorN1();
            } else {
                ShowMSG("必須輸入手機號碼和身分證號!!");
            }
        }
    };
    public View.OnClickListener punch_outClick = new View.OnClickListener() {
        public void onClick(View v) {
            if (!et_PhoneNumber.getText().toString().trim().equals("") && !et_CardID.getText().toString().trim().equals(""))
            {
                checkYorN2();
            } else {
                ShowMSG("必須輸入手機號碼和身分證號!!");
            }
        }
    };
    public View.OnClickListener overtimeClick = new View.OnClickListener() {
        public void onClick(View v) {
            if (!et_PhoneNumber.getText().toString().trim().equals("") && !et_CardID.getText().toString().trim().equals(""))
            {
                checkYorN3();
            } else {
                ShowMSG("必須輸入手機號碼和身分證號!!");
            }
        }
    };
    /*再次更新背景狀況*/
    public View.OnClickListener PairingClick = new View.OnClickListener() {
        // Refetches the schedule for the card ID currently in its field. The results replace
        // jsonobject and the flags that drive the post list.
        public void onClick(View v) {
            new UpdateloadPost().execute();
        }
    };
    /*QR code*/
    public View.OnClickListener QRbuttonClick = new View.OnClickListener() {
        // Looks for an app that handles the ZXing SCAN intent. If none exists it offers a market
        // search for the scanner. Otherwise it starts the scan with request code 0, which
        // onActivityResult handles.
        public void onClick(View v) {
            try {
                Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                PackageManager manager = getPackageManager();
                List<ResolveInfo> infos = manager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                if (infos.size() == 0) {
                    AlertDialog.Builder downloadDialog = new AlertDialog.Builder(AddPagetab.this);
                    downloadDialog.setTitle("安裝Barcode Scanner");
                    downloadDialog.setMessage("程式需要ZXing Barcode Scanner,你要安裝嗎?");
                    downloadDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Uri uri = Uri.parse("market://search?q=pname:com.google.zxing.client.android");
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        }
                    });
                    downloadDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    downloadDialog.show();
                } else {
                    startActivityForResult(intent, 0);
                }
            }catch (Exception ex)
            {
                ShowMSG("發生未知錯誤");
                Log.e("AddPagetab.java",ex.toString());
            }
        }
    };

    /**
     * Clearing Fixed_* makes LoadPostData fall back to the radio choice. all is not reset here, so
     * after a type "3" pairing the full list stays whichever button is picked. The second button's
     * listener does the same.
     */
    private View.OnClickListener post_radio_listener1 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Fixed_position = "";
            Fixed_workstart = "";
            Fixed_workend = "";
            LoadPostData();
        }

    };
    private View.OnClickListener post_radio_listener2 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Fixed_position = "";
            Fixed_workstart = "";
            Fixed_workend = "";
            LoadPostData();
        }

    };
    /**
     * Picks one query from the shared flags and fills the four post arrays and the spinner from
     * it. If all is set, every post of the company is listed. If no Fixed_position is set, the
     * checked radio button's label filters on firstname. If bFixWork is false, the query needs
     * secondname, workstart and workend to match Fixed_* exactly. Otherwise only secondname must
     * match.
     */
    private void LoadPostData() {
        if(all) {
            cursor = db.query("post_data", null, "comid=?", new String[]{Globalvariables.app_ComID.trim()}, null, null, "_id ASC");
        } else {
            // The chained branches below give all priority over Fixed_position, and Fixed_position
            // priority over the radio buttons.
            if (Fixed_position.equals("")) {
                RBox = (RadioButton) findViewById(radioGroup.getCheckedRadioButtonId());
                if (RBox.getText().toString().equals("秘書")) {
                    cursor = db.query("post_data", null, "comid=? and firstname='秘書'", new String[]{Globalvariables.app_ComID.trim()}, null, null, "_id ASC");
                }
                if (RBox.getText().toString().equals("其它")) {
                    cursor = db.query("post_data", null, "comid=? and firstname<>'秘書'", new String[]{Globalvariables.app_ComID.trim()}, null, null, "_id ASC");
                }
            }     else if (!bFixWork)
                cursor = db.query("post_data", null, "comid=? and secondname=? and workstart=? and workend=?", new String[]{Globalvariables.app_ComID.trim(), Fixed_position.trim(), Fixed_workstart.trim(), Fixed_workend.trim()}, null, null, "_id ASC");
            else
                cursor = db.query("post_data", null, "comid=? and secondname=?", new String[]{Globalvariables.app_ComID.trim(), Fixed_position.trim()}, null, null, "_id ASC");
        }
        // The arrays are sized by the row count. Columns 3, 4 and 5 are read as post name, shift
        // start and shift end. For example, name N with 08:00:00 and 17:00:00 becomes "N
        // 時段：08:00:00~17:00:00" in the spinner.
        st_post_array = new String[cursor.getCount()];
        st_postname_array = new String[cursor.getCount()];
        st_work_start = new String[cursor.getCount()];
        st_work_end = new String[cursor.getCount()];
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            int i = 0;
            // The loop stops at the end of the rows or at the first row whose column 1 is null.
            while (!cursor.isAfterLast() && cursor.getString(1) != null) {
                st_post_array[i] = cursor.getString(3).trim() + " 時段：" +cursor.getString(4).trim()+"~"+cursor.getString(5).trim();
                st_postname_array[i] = cursor.getString(3).trim();
                st_work_start[i] = cursor.getString(4).trim();
                st_work_end[i] = cursor.getString(5).trim();
                i++;
                cursor.moveToNext();
            }
        }
        cursor.close();
        // Setting a new adapter resets the spinner selection, so any earlier choice is lost after
        // each reload.
        array_post = new ArrayAdapter<String>(this, R.layout.store_spinner_layout, st_post_array);
        array_post.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_post_sel.setAdapter(array_post);
    }//LoadPostData end
    /**
     * Background pairing. It resets bFixWork and all, fetches the schedule for the card ID, and
     * classifies the reply the same way OnlineWork does. Messages go to the UI thread through
     * publishProgress. It returns 1 only when a staff_type "2" row for the current company was
     * found, and onPostExecute then shows the manual time fields and reloads the post list.
     */
    private class UpdateloadPost extends AsyncTask<Void,String,Long> {
        @Override
        protected void onPreExecute(){
            super.onPreExecute();
        }
        @Override
        protected Long doInBackground(Void... params) {
            // Both flags are cleared before the fetch, so flags from an earlier pairing do not
            // carry over. Fixed_* is not cleared here, so an earlier match stays until it is
            // overwritten or a radio button is clicked.
            bFixWork=false;
            all=false;
            Long result=0L;
            TelephonyManager tm = (TelephonyManager) AddPagetab.this.getSystemService(Context.TELEPHONY_SERVICE);
            String device_id = tm.getDeviceId();
            /*先抓到IP*/
            strCloudIP = RegisterActivity.strCloudIP;
            // The trimmed card ID is sent as the staffid query parameter.
            mainURL = strCloudIP.trim() + "/Beacon_Web/check_staff_first_attendance_v4erp.php?staffid=" + et_CardID.getText().toString().trim();
            // jsonobject is replaced even when the fetch fails. A null reply makes the next line
            // throw NullPointerException, which is caught below and leaves result at 0.
            jsonobject = JSONfunctions.getJSONfromURL(mainURL);
            try {
                int iRet=getTimeWork(jsonobject.getJSONArray("data"));
                if (iRet==0) {
                    if (jsonobject != null) {
                        if (!jsonobject.toString().contains("error")) {
                            jsonarray = jsonobject.getJSONArray("data");
                            int lenjsonary = jsonarray.length();
                            // An empty data array ends the pairing with 0 and no message.
                            if (lenjsonary == 0)
                                return result;
                            else {
                                for (int i=0; i<lenjsonary;i++) {
                                    JSONObject c = jsonarray.getJSONObject(i);
                                    if (c.getString("staff_type").equals("2")) {  //固定性
                                        if (Globalvariables.app_ComID.equals(c.getString("comid"))){
                                            Fixed_position = c.getString("Staff_Titles");
                                            Fixed_workstart =c.getString("position_work_start");
                                            Fixed_workend = c.getString("position_work_end");
                                            bFixWork = true;
                                            // A fixed assignment has no shift of its own, so its
                                            // times may be typed in.
                                            result=1L;
                                        }
                                    }
                                }
                                // Same alert text as in OnlineWork, published so the dialog is
                                // built on the UI thread.
                                if (bFixWork==false)
                                    publishProgress("現在沒補班且社區對不上");
                            }
                        }
                    }
                } else {
                    // Code 3 opens every post. Code 1 warns only when the match left a Fixed_*
                    // field blank.
                    if (iRet==3) all = true;
                    else {
                        if (Fixed_position.equals("") || Fixed_workstart.equals("") ||  Fixed_workend.equals(""))
                            publishProgress("沒有比對上時間，請檢查社區與排班時間資料。");
                    }
                }
            } catch (JSONException | NullPointerException e) {
                // jsonobject is null when the lookup request or its parsing failed.
                Log.e("AddPagetab",""+e.toString());
            }
            return result;
        }
        @Override
        protected void onProgressUpdate(String... msg) {
            //啟用警示
            AlertDialog.Builder builder = new AlertDialog.Builder(AddPagetab.this);
            builder.setTitle("提示");
            builder.setMessage(msg[0]);
            builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {//按下"確定後要做的工作
                }
            });
            builder.create().show();
        }
        @Override
        protected void onPostExecute(Long result) {
            // A fixed assignment shows the manual time fields at a height of 28 pixels. Any other
            // result hides them and collapses their height to 0.
            if(result==1L)  {
                et_Work_Start.getLayoutParams().height = 28;
                et_Work_End.getLayoutParams().height = 28;
                et_Work_Start.setVisibility(View.VISIBLE);
                et_Work_End.setVisibility(View.VISIBLE);
                tvWork_Start2.setVisibility(View.VISIBLE);
                tvWork_End2.setVisibility(View.VISIBLE);
            }
            else {
                et_Work_Start.setVisibility(View.INVISIBLE);
                et_Work_End.setVisibility(View.INVISIBLE);
                tvWork_Start2.setVisibility(View.INVISIBLE);
                tvWork_End2.setVisibility(View.INVISIBLE);
                et_Work_Start.getLayoutParams().height = 0;
                et_Work_End.getLayoutParams().height = 0;
            }
            // The list is reloaded with the flags just computed, after the field visibility has
            // been updated.
            LoadPostData();
        }
    }  // End UpdateloadPost
    /**
     * Posts one proxy punch as a UTF-8 form and yields the raw response body, or null when the
     * request fails.
     */
    private class HttpAsyncTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        /**
         * Builds the form from urls[1..17], each trimmed, in the order OnlineWork passes them.
         * urls[0] is the address.
         */
        @Override
        protected String doInBackground(String... urls) {
            String rs = "";
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("comid", urls[1].trim()));
            params.add(new BasicNameValuePair("UUID", urls[2].trim()));
            params.add(new BasicNameValuePair("Status", urls[3].trim()));
            params.add(new BasicNameValuePair("RTime", urls[4].trim()));
            params.add(new BasicNameValuePair("Phone", urls[5].trim()));
            params.add(new BasicNameValuePair("IMEI", urls[6].trim()));
            params.add(new BasicNameValuePair("Proxy", urls[7].trim()));
            params.add(new BasicNameValuePair("TxPower", urls[8].trim()));
            params.add(new BasicNameValuePair("Major", urls[9].trim()));
            params.add(new BasicNameValuePair("Minor", urls[10].trim()));
            params.add(new BasicNameValuePair("Proximity", urls[11].trim()));
            params.add(new BasicNameValuePair("RSSI", urls[12].trim()));
            params.add(new BasicNameValuePair("Accuracy", urls[13].trim()));
            params.add(new BasicNameValuePair("Post", urls[14].trim()));
            params.add(new BasicNameValuePair("CardID", urls[15].trim()));
            params.add(new BasicNameValuePair("WorkStart", urls[16].trim()));
            params.add(new BasicNameValuePair("WorkEnd", urls[17].trim()));
            try {
                HttpPost httppost = new HttpPost(urls[0].trim());
                // The form is URL-encoded as UTF-8, and the reply is read back as UTF-8.
                httppost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
                HttpResponse response = client.execute(httppost);
                HttpEntity entity = response.getEntity();
                rs = EntityUtils.toString(entity, "utf-8");
                httppost.abort();
            } catch (Exception e) {
                e.printStackTrace();
                // null tells onPostExecute that the request itself failed, which is kept apart
                // from an empty or "error" reply.
                rs = null;
            }
            return rs;
        }
        @Override
        protected void onPostExecute(String rs) {
            try {
                // A failed request is reported as a network problem. An "error" reply and an
                // empty body are both reported as wrong phone or ID input.
                if (rs == null) {
                    ShowMSG("請檢查網路是否正常連線中!!");
                } else if (rs.equals("error") || rs.trim().equals("")) {
                    ShowMSG("請確認您所輸入的手機號碼，身分證的資料是正確的。");
                } else {
                    // The reply is read as name@status. For example, "N@2" shows N followed by the
                    // end-of-work text. A status other than 1, 2 or 3 shows nothing. A reply
                    // without "@" throws on ret[1], and the catch below reports it as wrong input.
                    String[] ret = rs.split("@");
                    if (ret[1].trim().equals("1"))
                        ShowMSG(ret[0] + "開始上班，祝您工作順利!!");
                    if (ret[1].trim().equals("2"))
                        ShowMSG(ret[0] + "辛苦您了，下班!!");
                    if (ret[1].trim().equals("3"))
                        ShowMSG(ret[0] + "加油，請早點休息!!");
                }
            } catch (Exception ex) {
                ShowMSG("請確認您所輸入的手機號碼，身分證的資料是正確的。");
                Log.e("AddPagetab.java",ex.toString());
            }
        }
    }
    /**
     * Starts the clock loop. The Handler is created on the calling UI thread, so every update
     * posted through it touches the views there.
     */
    private void startTimerThread() {
        final Handler handler = new Handler();
        Runnable runner   = new Runnable() {
            private long startTime = System.currentTimeMillis();
            // Each pass sleeps about one second, then posts one UI update. A loop whose thread is
            // no longer timerThread ends after its current sleep and its last post, which happens
            // when onStop clears the field or a newer onStart replaces it.
            public void run() {
                // Runs until onStop lets go of this thread.
                while (timerThread == Thread.currentThread()) {
                    try {
                        System.gc();
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // An interrupt only cuts the sleep short. The loop still posts an update
                        // and checks its exit condition.
                        Log.e("AddPagetab.java",e.toString());
                    }
                    handler.post(new Runnable() {
                        // Each posted update gets its own formatter, used only on the UI thread.
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        public void run() {
                            /* 顯示時間 */
                            Calendar calendar = Calendar.getInstance();
                            // This text is also sent as the RTime of every punch, so a punch
                            // carries the time of the last tick.
                            tv_nowtime.setText(
                                    df.format(calendar.getTime()));

                            ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
                            NetworkInfo ni = cm.getActiveNetworkInfo();
                            // No active network shows the error image. Any active network shows
                            // the ok image.
                            if (ni == null) {
                                img_http.setImageDrawable(getResources().getDrawable(R.drawable.punch_05_error));
                            } else {
                                img_http.setImageDrawable(getResources().getDrawable(R.drawable.punch_05_ok));
                            }
                            /* 判斷藍芽程式*/
                            BluetoothAdapter bleAdapter = BluetoothAdapter.getDefaultAdapter();
                            // Three states: Bluetooth off shows the error image, on with no beacon
                            // UUID shows the read image, and on with a UUID shows the ok image.
                            // Only the ok state lets OnlineWork send a punch.
                            if (!bleAdapter.isEnabled()){
                                img_ble.setImageDrawable(
                                        getResources()
                                                .getDrawable(R.drawable.punch_03_error));
                            } else {
                                if (Globalvariables.app_UUID_Service.equals(""))
                                    img_ble.setImageDrawable(getResources().getDrawable(R.drawable.punch_03_read));
                                else
                                    img_ble.setImageDrawable(getResources().getDrawable(R.drawable.punch_03_ok));
                            }
                        }
                    });
                }
            }
        };
        // timerThread is assigned before start, so the loop's first check already finds its own
        // thread.
        Thread t = new Thread(runner);
        timerThread = t;
        t.start();
    }
    public void onStart(){
        super.onStart();
        // Runs on every onStart; onStop ends the loop thread started here.
        startTimerThread();
    }

    protected void onStop() {
        super.onStop();
        // Clearing the field ends the running loop. The next onStart makes a new thread.
        timerThread = null;
    }

    protected void onDestroy() {
        super.onDestroy();
    }
    /**
     * Handles the scan started by QRbuttonClick, which is request code 0. A cancelled scan does
     * nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                try {
                    String contents = intent.getStringExtra("SCAN_RESULT");
                    Log.e("掃描結果", contents);
                    // A null or empty scan text is reported as a bad code.
                    if (null != contents && !contents.equals("")) {
                        // A code starting with "@" puts the whole text, "@" included, into both
                        // fields. Otherwise it is split as phone@cardid, so "P@C" fills P and C. A
                        // code with no "@" throws on parts[1] and shows the error message.
                        if (contents.indexOf("@") == 0) {
                            et_PhoneNumber.setText(contents);
                            et_CardID.setText(contents);
                        } else {
                            String[] parts = contents.split("@");
                            et_PhoneNumber.setText(parts[0]);
                            et_CardID.setText(parts[1]);
                        }
                        // After a good scan, a pairing starts at once with the card ID just filled
                        // in.
                        new UpdateloadPost().execute();
                    } else {
                        ShowMSG("條碼有誤，請找相關人員確認資料。");
                    }
                } catch (Exception ex) {
                    ShowMSG("條碼有誤，請找相關人員確認資料。");
                    ex.printStackTrace();
                }
            }
        }//requst = 0 end
    }
    // the callback received when the user "sets" the time in the dialog
    private TimePickerDialog.OnTimeSetListener starttimePickerListener =
            new TimePickerDialog.OnTimeSetListener() {
                // Writes the chosen start time and derives an end time nine hours later, wrapping
                // past midnight. After this call, hour holds the end hour, not the start hour.
                public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfHour) {
                    hour = hourOfDay;
                    minute = minuteOfHour;
                    second = 0;
                    // Output is zero-padded HH:mm:ss with seconds always 00. For example, 7:05
                    // becomes 07:05:00.
                    et_Work_Start.setText(
                            new StringBuilder().append(String.format("%02d", hour)).append(":")
                                    .append(String.format("%02d", minute)).append(":")
                                    .append(String.format("%02d", second)));
                    // end time defaults to nine hours after the start time
                    if (( hour+9)>23) hour = 9 -(24 - hour);
                    else hour = hour + 9;
                    // Example: a start of 08:15 gives 17:15:00. A start of 16:30 gives 16+9=25,
                    // which is over 23, so hour becomes 9-(24-16)=1 and the end is 01:30:00.
                    et_Work_End.setText(
                            new StringBuilder().append(String.format("%02d", hour)).append(":")
                                    .append(String.format("%02d", minute)).append(":")
                                    .append(String.format("%02d", second)));
                }
            };
    /**
     * Both the start field and its label open the start picker. EndTimeClickListener does the same
     * for the end picker.
     */
    private View.OnClickListener StartTimeClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            showDialog(DATE_DIALOG_ID);
        }
    };
    // the callback received when the user "sets" the time in the dialog
    private TimePickerDialog.OnTimeSetListener endtimePickerListener =
            new TimePickerDialog.OnTimeSetListener() {
                // Sets only the end field. The start field is left unchanged.
                public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfHour) {
                    hour = hourOfDay;
                    minute = minuteOfHour;
                    second = 0;
                    et_Work_End.setText(
                            new StringBuilder().append(String.format("%02d", hour)).append(":")
                                    .append(String.format("%02d", minute)).append(":")
                                    .append(String.format("%02d", second)));
                }
            };
    private View.OnClickListener EndTimeClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            showDialog(DATE_DIALOG_ID2);
        }
    };
    /**
     * showDialog builds each managed dialog once and reuses it, so a picker opens at the hour and
     * minute current when it was first built. false selects the 12-hour display.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case DATE_DIALOG_ID:
                return new TimePickerDialog( this,starttimePickerListener,hour, minute,false);
            case DATE_DIALOG_ID2:
                return new TimePickerDialog(this, endtimePickerListener, hour, minute, false);

        }
        // Unknown ids build no dialog.
        return null;
    }

    /**
     * Scans the schedule rows in order. It returns 3 at the first staff_type "3" row reached
     * before any match. It returns 1 at the first staff_type "1" row for the current company whose
     * window contains now, and copies that row's title and position_work_start/end into Fixed_*.
     * It returns 0 when nothing matches or on any exception. Each window runs from two hours
     * before the shift start to six hours after the shift end. When the end is earlier than the
     * start, it runs to thirty hours after the end, which is six hours into the next day.
     */
    private int getTimeWork(JSONArray timejsonary) {
        // The current time is formatted to whole seconds and parsed back, and the window bounds
        // get the same treatment, so every comparison is made at one-second precision.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String now =  dateFormat. format(new Date());
        try {
            for (int i = 0; i<timejsonary.length(); i++) {
                JSONObject c = timejsonary.getJSONObject(i);
                if (c.getString("staff_type").equals("1"))  {
                    // A row whose own work times are both 00:00:00 falls back to the post's shift
                    // times. Either way, Fixed_* is filled from position_work_start/end.
                    if (c.getString("work_start").equals("00:00:00") && c.getString("work_end").equals("00:00:00" ))
                    {
                        Date dateS = dateFormat.parse(c.getString("work_date")+" "+c.getString("position_work_start"));
                        Date dateE = dateFormat.parse(c.getString("work_date")+" "+c.getString("position_work_end"));
                        // Day shift example: 08:00:00 to 17:00:00 on date D gives a window from D
                        // 06:00:00 to D 23:00:00. Night shift example: 22:00:00 to 06:00:00 puts
                        // the end before the start, so the else branch gives D 20:00:00 to D+1
                        // 12:00:00.
                        if (dateS.getTime() <= dateE.getTime()) {
                            Calendar calStart = Calendar.getInstance();
                            calStart.setTime(dateS);
                            calStart.add(Calendar.HOUR_OF_DAY, -2);  // 開始上班提前2小時
                            Calendar calEnd = Calendar.getInstance();
                            calEnd.setTime(dateE);
                            calEnd.add(Calendar.HOUR_OF_DAY, 6);  //結束下班往後6小時
                            Calendar calNow =  Calendar.getInstance();
                            Calendar calStartWork =  Calendar.getInstance();
                            Calendar calStopWork =  Calendar.getInstance();
                            calNow.setTime(dateFormat.parse(now));
                            calStartWork.setTime(dateFormat.parse(dateFormat.format(calStart.getTime())));
                            calStopWork.setTime(dateFormat.parse(dateFormat.format(calEnd.getTime())));
                            // Both bounds are strict, so a time exactly on the window's first or
                            // last second does not match. The row's comid must also equal the
                            // current company.
                            if (calNow.getTimeInMillis() > calStartWork.getTimeInMillis() && calNow.getTimeInMillis() < calStopWork.getTimeInMillis() &&
                                    Globalvariables.app_ComID.equals(c.getString("comid")))  {  //找到了
                                Fixed_position = c.getString("Staff_Titles");
                                Fixed_workstart = c.getString("position_work_start");
                                Fixed_workend = c.getString("position_work_end");
                                // The first matching row wins, and later rows are not looked at.
                                return 1;
                            }
                        } else {
                            Calendar calStart = Calendar.getInstance();
                            calStart.setTime(dateS);
                            calStart.add(Calendar.HOUR_OF_DAY, -2);  // 開始上班提前2小時
                            Calendar calEnd = Calendar.getInstance();
                            calEnd.setTime(dateE);
                            calEnd.add(Calendar.HOUR_OF_DAY, 30);  //結束下班往後30小時
                            Calendar calNow =  Calendar.getInstance();
                            Calendar calStartWork =  Calendar.getInstance();
                            Calendar calStopWork =  Calendar.getInstance();
                            calNow.setTime(dateFormat.parse(now));
                            calStartWork.setTime(dateFormat.parse(dateFormat.format(calStart.getTime())));
                            calStopWork.setTime(dateFormat.parse(dateFormat.format(calEnd.getTime())));
                            if (calNow.getTimeInMillis() > calStartWork.getTimeInMillis() && calNow.getTimeInMillis() < calStopWork.getTimeInMillis() &&
                                    Globalvariables.app_ComID.equals(c.getString("comid")))  {  //找到了
                                Fixed_position = c.getString("Staff_Titles");
                                Fixed_workstart = c.getString("position_work_start");
                                Fixed_workend = c.getString("position_work_end");
                                return 1;
                            }
                        }
                    } else {
                        // Same window rules as above, but measured from the row's own work_start
                        // and work_end.
                        Date dateS = dateFormat.parse(c.getString("work_date")+" "+c.getString("work_start"));
                        Date dateE = dateFormat.parse(c.getString("work_date")+" "+c.getString("work_end"));
                        if (dateS.getTime() <= dateE.getTime()) {
                            Calendar calStart = Calendar.getInstance();
                            calStart.setTime(dateS);
                            calStart.add(Calendar.HOUR_OF_DAY, -2);  // 開始上班提前2小時
                            Calendar calEnd = Calendar.getInstance();
                            calEnd.setTime(dateE);
                            calEnd.add(Calendar.HOUR_OF_DAY, 6);  //結束下班往後6小時
                            Calendar calNow =  Calendar.getInstance();
                            Calendar calStartWork =  Calendar.getInstance();
                            Calendar calStopWork =  Calendar.getInstance();
                            calNow.setTime(dateFormat.parse(now));
                            calStartWork.setTime(dateFormat.parse(dateFormat.format(calStart.getTime())));
                            calStopWork.setTime(dateFormat.parse(dateFormat.format(calEnd.getTime())));
                            if (calNow.getTimeInMillis() > calStartWork.getTimeInMillis() && calNow.getTimeInMillis() < calStopWork.getTimeInMillis() &&
                                    Globalvariables.app_ComID.equals(c.getString("comid")))  {  //找到了
                                Fixed_position = c.getString("Staff_Titles");
                                Fixed_workstart = c.getString("position_work_start");
                                Fixed_workend = c.getString("position_work_end");
                                return 1;
                            }
                        } else  {
                            Calendar calStart = Calendar.getInstance();
                            calStart.setTime(dateS);
                            calStart.add(Calendar.HOUR_OF_DAY, -2);  // 開始上班提前2小時
                            Calendar calEnd = Calendar.getInstance();
                            calEnd.setTime(dateE);
                            calEnd.add(Calendar.HOUR_OF_DAY, 30);  //結束下班往後30小時
                            Calendar calNow =  Calendar.getInstance();
                            Calendar calStartWork =  Calendar.getInstance();
                            Calendar calStopWork =  Calendar.getInstance();
                            calNow.setTime(dateFormat.parse(now));
                            calStartWork.setTime(dateFormat.parse(dateFormat.format(calStart.getTime())));
                            calStopWork.setTime(dateFormat.parse(dateFormat.format(calEnd.getTime())));
                            if (calNow.getTimeInMillis() > calStartWork.getTimeInMillis() && calNow.getTimeInMillis() < calStopWork.getTimeInMillis() &&
                                    Globalvariables.app_ComID.equals(c.getString("comid")))  {  //找到了
                                Fixed_position = c.getString("Staff_Titles");
                                Fixed_workstart = c.getString("position_work_start");
                                Fixed_workend = c.getString("position_work_end");
                                return 1;
                            }
                        }
                    }
                }   else if (c.getString("staff_type").equals("3"))
                    return 3;
            }
        } catch( Exception ex)
        {
            // A missing key or an unparsable date stops the scan. The result is 0 even if a later
            // row would have matched.
            Log.e("AddPagetab",FnToolGetExceptionStackMsg.getStackMsg(ex));
        }
        // 0 tells callers that no shift window matched and no type "3" row came first.
        return 0;
    }
}
