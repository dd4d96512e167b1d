/*
 * Builds the punch section as four tabs in a TabHost, each running its own activity from an
 * Intent; the tag identifies each tab and the indicator text labels it.
 */
package com.telneno.beaconerp;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

/** The punch section: punch, history, re-download and back-to-ERP tabs. */
public class BeaconMainActivity extends TabActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The first tab added is the one shown when the activity opens.
		TabHost tabHost = getTabHost();
		tabHost.addTab(tabHost.newTabSpec("punch").setIndicator("打卡")
				.setContent(new Intent(this, PagetabFragment.class)));
		tabHost.addTab(tabHost.newTabSpec("cloud").setIndicator("歷史紀錄")
				.setContent(new Intent(this, CloudFragment.class)));
		tabHost.addTab(tabHost.newTabSpec("setting").setIndicator("重新下載")
				.setContent(new Intent(this, SettingFragment.class)));
		tabHost.addTab(tabHost.newTabSpec("erp").setIndicator("ERP")
				.setContent(new Intent(this, ERPFragment.class)));
	}
}
