package com.telneno.beaconerp;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * An ERP web page chosen by the "title" extra (and "id" for a contact's page), shown by
 * MapActivity. go() reloads the page that is open, e.g. after an approval.
 */
public class WebActivity extends MapActivity {
	private static WebActivity current;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		CharSequence title = getIntent().getCharSequenceExtra("title");
		CharSequence id = getIntent().getCharSequenceExtra("id");
		String url = RegisterActivity.strERPIP + "exra/web?title=" + Uri.encode(String.valueOf(title))
				+ "&id=" + Uri.encode(id == null ? "" : id.toString());
		getIntent().putExtra("url", url);
		super.onCreate(savedInstanceState);
		setTitle(title);
		current = this;
	}

	@Override
	protected void onDestroy() {
		if (current == this) {
			current = null;
		}
		super.onDestroy();
	}

	public static void go() {
		if (current != null) {
			((WebView) current.findViewById(R.id.www)).reload();
		}
	}
}
