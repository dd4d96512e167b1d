package com.telneno.beaconerp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import db.DbControll;

/**
 * Receives pushes: type "2" is a read receipt from sid, anything else a message from sid. Both
 * are stored, then the open lists are told to refresh.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String sid = intent.getStringExtra("sid");
		DbControll db = new DbControll(context);
		if ("2".equals(intent.getStringExtra("type"))) {
			db.readGCM2(sid, intent.getStringExtra("content"));
		} else {
			db.saveGCM(sid, intent.getStringExtra("name"), "2", intent.getStringExtra("content"));
		}
		db.close();
		CommonUtilities.displayMessage(context, sid);
	}
}
