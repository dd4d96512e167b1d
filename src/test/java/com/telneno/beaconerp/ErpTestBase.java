package com.telneno.beaconerp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowPopupMenu;

import db.DbControll;

/** The main screen for the ERP tests: started fresh, its pages, entries, menus and list rows. */
public abstract class ErpTestBase extends AppTestBase {

	protected static SharedPreferences prefs() {
		return app().getSharedPreferences("user", 0);
	}

	/** MainActivity for the signed-in id; its pages are statics that outlive a test, so new ones first. */
	protected static MainActivity main(String id) {
		MainActivity.friendListFragment = new FriendListFragment();
		MainActivity.personalContactFragment = new PersonalContactFragment();
		MainActivity.palcardFragment = new PalcardFragment();
		MainActivity.moreFragment = new DummySectionFragment();
		MainActivity.msgListFragment = new MsgListFragment();
		MainActivity.adapter = null;
		MainActivity.setPageNum(0);
		MainActivity.photoData.clear();
		prefs().edit().putString("id", id).commit();
		return start(MainActivity.class, null);
	}

	/** Stores messages from sid, unread, as the push receiver does. */
	protected static DbControll received(String sid, String name, String... contents) {
		DbControll db = new DbControll(app());
		for (String content : contents) {
			db.saveGCM(sid, name, "2", content);
		}
		return db;
	}


	/** main(id) once the contact groups have come. */
	protected static MainActivity directory(String id) throws Exception {
		MainActivity a = main(id);
		waitFor(() -> MainActivity.adapter != null);
		return a;
	}

	/** Taps the tab of page n. */
	protected static void page(int n) throws Exception {
		((ViewGroup) MainActivity.getmSlidingTabLayout().getChildAt(0)).getChildAt(n).performClick();
		waitFor(() -> true);
	}

	/** Taps the entry showing text on the activity's screen. */
	protected static void click(Activity a, String text) throws Exception {
		List<View> found = new ArrayList<>();
		a.getWindow().getDecorView().findViewsWithText((ArrayList<View>) found, text, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		waitFor(() -> true);
	}

	/** Picks an item of the popup menu shown last. */
	protected static void menu(int id) throws Exception {
		PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(p.getMenu().findItem(id));
		waitFor(() -> true);
	}

	/** Lays v out on a tall screen, so that a list has rows for all its items. */
	protected static <T extends View> T layout(T v) {
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 480, 2400);
		return v;
	}

	/** The directory's row for child c of group g (expanding g), or for group g itself when c is -1. */
	protected static View row(int g, int c) throws Exception {
		waitFor(() -> MainActivity.friendListFragment.getListView() != null);
		ExpandableListView lv = layout(MainActivity.friendListFragment.getListView());
		if (c >= 0) {
			lv.expandGroup(g);
			layout(lv);
		}
		long at = c < 0 ? ExpandableListView.getPackedPositionForGroup(g)
				: ExpandableListView.getPackedPositionForChild(g, c);
		return lv.getChildAt(lv.getFlatListPosition(at) - lv.getFirstVisiblePosition());
	}

	protected static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
