package com.telneno.beaconerp;

import android.content.Context;
import android.content.Intent;

public class BadgeUtils {

	/** Asks the launcher to clear the unread count on the app icon. */
	public static void clearBadge(Context context) {
		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count", 0);
		intent.putExtra("badge_count_package_name", context.getPackageName());
		intent.putExtra("badge_count_class_name", RegisterActivity.class.getName());
		context.sendBroadcast(intent);
	}
}
