/*
 * Acts as a pass-through entry activity: on creation it turns Bluetooth off when an adapter exists
 * and is enabled, then opens the registration screen and finishes itself, so it never sets a
 * layout of its own.
 */
package com.telneno.beaconerp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import db.SettingBean;
import db.SettingDB;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ERPFragment extends Activity {

	private static String DB_NAME = "mysetting.db";
	private static int DB_VERSION = 2;
	JSONObject jsonobject;
	JSONArray jsonarray;
	ProgressDialog mProgressDialog;
	private static int POSTION = 0;
	private static String mainURL = "";
	private EditText et_cloudip, et_cloudacc, et_appuser, et_lpword;
	private CheckBox ch_check;
	private ImageView bt_modify;
	private String value = "";
	private SettingDB dbHelper;
	private Cursor cursor;
	private SQLiteDatabase db;
	private String imei;
	private List<SettingBean> settingList = new ArrayList<SettingBean>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// getDefaultAdapter returns null on devices without Bluetooth, so the null check has to
		// come before isEnabled.
		if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
			mBluetoothAdapter.disable();
		}

		Intent goRegister = new Intent(this, RegisterActivity.class);
		// finish() runs right after the launch, which takes this activity off the back stack so
		// leaving registration does not return here.
		startActivityForResult(goRegister, 0);
		finish();

	}
}
