/*
 * Shows MainActivity's shared expandable adapter, attaching it before superclass setup and only
 * when that adapter already exists.
 */
package com.telneno.beaconerp;

import android.os.Bundle;
import android.support.v4.app.ExpandableListFragment;

public class FriendListFragment extends ExpandableListFragment {
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		if (MainActivity.adapter != null) {
			setListAdapter(MainActivity.adapter);
		}
		super.onActivityCreated(savedInstanceState);
	}
	
}
