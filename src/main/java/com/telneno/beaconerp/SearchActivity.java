package com.telneno.beaconerp;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/**
 * Chooses personal contacts among colleagues found by name; with the "edit" extra the server
 * searches every company. Confirming saves "friend" and returns it with resultCode 3.
 */
public class SearchActivity extends SelectActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		key = "friend";
		resultCode = 3;
		super.onCreate(savedInstanceState);
	}

	/** Lists the colleagues found by the name typed in the search box. */
	@Override
	protected void begin() {
		final boolean edit = getIntent().getBooleanExtra("edit", false);
		final EditText search = (EditText) findViewById(R.id.etSearch);
		findViewById(R.id.searchBar).setVisibility(View.VISIBLE);
		findViewById(R.id.btSearch).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				load("search", "id", settings.getString("id", ""),
						"name", search.getText().toString().trim(), "edit", String.valueOf(edit));
			}
		});
	}
}
