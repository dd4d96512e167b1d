/*
 * Shows a multiple-choice list of items fetched from the server and saves the ticked ids in the
 * "user" preferences under key. onCreate wires the confirm button, then calls begin, which
 * subclasses override to choose what is loaded. load runs the request, and show fills the list
 * while keeping ids parallel to the rows. Subclasses set key and resultCode before super.onCreate,
 * since saved and confirm read both later.
 */
package com.telneno.beaconerp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Chooses the companies shown in the directory. The ids in the "com" preference start checked;
 * confirming saves the checked ids comma-joined and returns them with resultCode 2.
 */
public class SelectActivity extends Activity {
	protected String key = "com";
	protected int resultCode = 2;
	protected SharedPreferences settings;
	protected ListView list;
	/**
	 * ids.get(i) is the id of list row i, so the ListView's row indexes map straight to ids.
	 */
	private final List<String> ids = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_list);
		settings = getSharedPreferences("user", Context.MODE_PRIVATE);
		list = (ListView) findViewById(android.R.id.list);
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		findViewById(R.id.btOk).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirm();
			}
		});
		begin();
	}

	/** Lists the companies. */
	protected void begin() {
		load("comlist", "id", settings.getString("id", ""));
	}

	/** Posts params to action; the answer is a JSON array of {id, name}, shown as the list. */
	protected void load(String action, String... params) {
		new NetTask(new DefaultHttpClient(), action) {
			@Override
			protected void onPostExecute(String result) {
				show(result);
			}
		}.execute(params);
	}

	private void show(String result) {
		ids.clear();
		List<String> names = new ArrayList<String>();
		try {
			JSONArray data = new JSONArray(result);
			for (int i = 0; i < data.length(); i++) {
				JSONObject item = data.getJSONObject(i);
				ids.add(item.getString("id"));
				names.add(item.getString("name"));
			}
		} catch (Exception e) {
			Toast.makeText(this, "資料讀取失敗", Toast.LENGTH_SHORT).show();
		}
		list.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_multiple_choice, names));
		Set<String> saved = saved();
		for (int i = 0; i < ids.size(); i++) {
			list.setItemChecked(i, saved.contains(ids.get(i)));
		}
	}

	private Set<String> saved() {
		Set<String> saved = new LinkedHashSet<String>();
		String value = settings.getString(key, "");
		// Splitting an empty string would give one empty id, so an empty preference yields an
		// empty set.
		if (!value.equals("")) {
			saved.addAll(Arrays.asList(value.split(",")));
		}
		return saved;
	}

	/** Saved ids stay unless their row is shown unticked; ticked rows are added. */
	private void confirm() {
		// Starting from the saved set keeps ids that are not in this list. The set keeps insertion
		// order: with "202" saved and row 1 (id 103) ticked, the result is "202,103".
		Set<String> chosen = saved();
		for (int i = 0; i < ids.size(); i++) {
			if (list.isItemChecked(i)) {
				chosen.add(ids.get(i));
			} else {
				chosen.remove(ids.get(i));
			}
		}
		String value = TextUtils.join(",", chosen);
		settings.edit().putString(key, value).apply();
		Intent data = new Intent();
		data.putExtra(key, value);
		setResult(resultCode, data);
		finish();
	}
}
