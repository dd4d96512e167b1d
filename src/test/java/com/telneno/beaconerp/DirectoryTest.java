/*
 * Tests MainActivity's contact directory against the test server, reading results through the
 * static MainActivity.adapter. Group and child rows are maps, so titles and names read their
 * "title" and "name" keys. open and confirm drive SelectActivity or SearchActivity, hand the
 * result back to MainActivity and wait for a new adapter. Loading runs on background threads, so
 * each step waits with waitFor before it asserts.
 */
package com.telneno.beaconerp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

public class DirectoryTest extends ErpTestBase {

	private static List<String> titles() {
		List<String> out = new ArrayList<>();
		for (int g = 0; g < MainActivity.adapter.getGroupCount(); g++) {
			out.add(((Map<?, ?>) MainActivity.adapter.getGroup(g)).get("title").toString());
		}
		return out;
	}

	private static List<String> names(int g) {
		List<String> out = new ArrayList<>();
		for (int c = 0; c < MainActivity.adapter.getChildrenCount(g); c++) {
			out.add(((Map<?, ?>) MainActivity.adapter.getChild(g, c)).get("name").toString());
		}
		return out;
	}

	/** Opens the search box (goSearch), the contact list shown. */
	private static EditText search(MainActivity a) throws Exception {
		a.findViewById(R.id.s_bt).performClick();
		// The list view may not exist right after the click, so the helper waits for it.
		waitFor(() -> MainActivity.friendListFragment.getListView() != null);
		return (EditText) a.findViewById(R.id.etf);
	}

	/** The contact card (InfoDialog) shown last. */
	private static View card() {
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	private static int indicator(int g) throws Exception {
		TextView head = (TextView) row(g, -1).findViewById(R.id.topBorderTextView1);
		// Index 2 of the compound drawables is the right-hand one; its source resource id tells
		// which arrow is shown.
		return shadowOf(head.getCompoundDrawables()[2]).getCreatedFromResId();
	}

	/** Waits until the list is loaded again after the given adapter. */
	private static void reloaded(Object old) throws Exception {
		// A reload installs a new adapter object, so a changed reference marks it done; otherwise
		// waitFor fails after 15 seconds.
		waitFor(() -> MainActivity.adapter != old);
	}

	@Test
	public void directoryShowsGroupsExpandsAndLoadsPhotos() throws Exception {
		MainActivity a = directory("101");
		// The first exra/mlist post carries the user id; group 0 is the user's own entry.
		assertEquals("101", server.posted("exra/mlist").get(0).get("id"));
		assertEquals(Arrays.asList("我的資料", "泰恩科技"), titles());
		click(a, "公司通訊錄");
		assertEquals(View.VISIBLE, a.findViewById(R.id.fragment_container).getVisibility());
		View bob = row(1, 0);
		assertEquals(Arrays.asList("陳大文", "林美玲"), names(1));
		assertEquals(R.drawable.arrow_up, indicator(1));
		ImageView carol = (ImageView) row(1, 1).findViewById(R.id.icon);
		// Row 1,1 ends with PhotoTask.def, the fallback when its photo does not load, while row
		// 1,0's photo lands in photoData under 102.
		waitFor(() -> MainActivity.photoData.get("102") != null && carol.getDrawable() == PhotoTask.def);
		ImageView photo = (ImageView) bob.findViewById(R.id.icon);
		// The shown bitmap is the very object that was cached.
		assertSame(MainActivity.photoData.get("102"), ((BitmapDrawable) photo.getDrawable()).getBitmap());
		MainActivity.friendListFragment.getListView().collapseGroup(1);
		assertEquals(R.drawable.arrow_down2, indicator(1));
	}

	@Test
	public void searchFiltersContactsAndConversations() throws Exception {
		// Two conversations are stored first so the message list has something to filter.
		received("102", "陳大文", "你好");
		received("201", "李建國", "開會");
		MainActivity a = directory("101");
		EditText box = search(a);
		assertTrue(box.isShown());
		box.setText("陳");
		// Typing one character leaves a single group with one matching contact.
		waitFor(() -> MainActivity.adapter.getGroupCount() == 1);
		assertEquals(Arrays.asList("陳大文"), names(0));
		// Moving to page 1 hides the box. The search button there shows it again without leaving
		// page 1, and the typed text then filters the conversations.
		page(1);
		assertFalse(box.isShown());
		a.findViewById(R.id.sbt).performClick();
		waitFor(() -> true);
		assertTrue(box.isShown());
		assertEquals(1, ((ViewPager) a.findViewById(R.id.viewpager)).getCurrentItem());
		box.setText("李");
		waitFor(() -> MainActivity.msgListFragment.getListAdapter().getCount() == 1);
		assertEquals("李建國", ((Map<?, ?>) MainActivity.msgListFragment.getListAdapter().getItem(0)).get("name"));
	}

	@Test
	public void contactFilterMatchesNameOrRemarkLiterallyAndClears() throws Exception {
		MainActivity a = directory("101");
		EditText box = search(a);
		box.setText("工程");
		waitFor(() -> titles().equals(Arrays.asList("我的資料")));
		// An unbalanced parenthesis is an invalid regular expression; the list emptying rather
		// than failing shows the text is matched as plain characters.
		box.setText("(");
		waitFor(() -> MainActivity.adapter.getGroupCount() == 0);
		// Clearing the text brings back both groups and the company's two contacts.
		box.setText("");
		waitFor(() -> titles().equals(Arrays.asList("我的資料", "泰恩科技")));
		assertEquals(2, MainActivity.adapter.getChildrenCount(1));
	}

	@Test
	public void contactCardCallsAndOpensConversation() throws Exception {
		// The company choice is saved before the first load, so that load already uses it.
		prefs().edit().putString("com", "2").commit();
		MainActivity a = directory("101");
		click(a, "公司通訊錄");
		row(1, 0).performClick();
		View card = card();
		assertEquals("李建國", text(card, R.id.textName));
		// The number is shown with the extension after "#", but the call dials only the number.
		assertEquals("TEL：0933444555 #201", text(card, R.id.textTel));
		card.findViewById(R.id.btCall).performClick();
		assertEquals(Intent.ACTION_CALL, started(a).getAction());
		assertEquals("tel:0933444555", started(a).getDataString());
		card.findViewById(R.id.btTalk).performClick();
		assertEquals(MsgActivity.class.getName(), started(a).getComponent().getClassName());
		assertEquals("201", started(a).getStringExtra("id"));
		assertEquals("李建國", started(a).getStringExtra("name"));
	}

	@Test
	public void cardAndEditFollowTheUsersRights() throws Exception {
		// User 103 has rights level 3; its own card shows that level instead of a phone number and
		// hides the talk button.
		MainActivity a = directory("103");
		click(a, "公司通訊錄");
		row(0, 0).performClick();
		View own = card();
		assertEquals("ERP權限〈3〉", text(own, R.id.textTel));
		assertEquals(View.GONE, own.findViewById(R.id.btTalk).getVisibility());
		row(1, 1).performClick();
		View bob = card();
		assertEquals("TEL：0922333444", text(bob, R.id.textTel));
		// For this user, neither talking to another contact nor the edit menu starts an activity:
		// the edit menu shows a toast, and the last started intent stays the same object.
		Intent before = started(a);
		bob.findViewById(R.id.btTalk).performClick();
		a.findViewById(R.id.menu_button).performClick();
		menu(R.id.action_edit);
		assertEquals("權限不足", ShadowToast.getTextOfLatestToast());
		assertSame(before, started(a));
	}

	@Test
	public void longPressOpensTheContactsWebPage() throws Exception {
		MainActivity a = directory("101");
		click(a, "公司通訊錄");
		row(1, 0).performLongClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// The popup's listener is called directly with the action_sc item, as a tap on it would.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_sc));
		Intent i = started(a);
		assertEquals("收藏", i.getCharSequenceExtra("title").toString());
		assertEquals("陳大文", i.getCharSequenceExtra("name").toString());
		WebActivity w = start(WebActivity.class, i);
		// The page URL carries the title percent-encoded as UTF-8, followed by the contact's id.
		assertEquals(server.base() + "exra/web?title=%E6%94%B6%E8%97%8F&id=102", w.getIntent().getStringExtra("url"));
		assertEquals("收藏", w.getTitle().toString());
	}

	/** The SelectActivity / SearchActivity a started for requestCode, its list loaded (after search). */
	private static SelectActivity open(MainActivity a, int requestCode, String search) throws Exception {
		// Taking the request consumes it; code 2 is the company choice and 3 the personal
		// contacts.
		ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(requestCode, asked.requestCode);
		SelectActivity s = start(Class.forName(asked.intent.getComponent().getClassName())
				.asSubclass(SelectActivity.class), asked.intent);
		if (search != null) {
			((EditText) s.findViewById(R.id.etSearch)).setText(search);
			s.findViewById(R.id.btSearch).performClick();
		}
		waitFor(() -> s.list.getAdapter() != null);
		return s;
	}

	/** Taps rows of s, confirms, and hands the result to a, which reloads the directory. */
	private static void confirm(MainActivity a, SelectActivity s, int... rows) throws Exception {
		for (int r : rows) {
			shadowOf(s.list).performItemClick(r);
		}
		s.findViewById(R.id.btOk).performClick();
		assertTrue(s.isFinishing());
		// The adapter is captured before the result is delivered, so reloaded can tell the new one
		// apart.
		Object old = MainActivity.adapter;
		shadowOf(a).receiveResult(s.getIntent(), shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
		reloaded(old);
	}

	@Test
	public void chosenCompaniesReloadTheDirectory() throws Exception {
		MainActivity a = directory("101");
		a.findViewById(R.id.menu_button).performClick();
		menu(R.id.action_settings);
		confirm(a, open(a, 2, null), 1);
		assertEquals("2", prefs().getString("com", ""));
		// The second mlist post carries the saved company ids, and the new directory shows that
		// company.
		assertEquals("2", server.posted("exra/mlist").get(1).get("com"));
		assertEquals(Arrays.asList("我的資料", "北區物業"), titles());
	}

	@Test
	public void personalContactsAreAddedThroughSearch() throws Exception {
		MainActivity a = directory("101");
		click(a, "新增個人聯絡人");
		// This request, from the add button, has edit false. Taking it here lets open below find
		// the edit menu's request, which has edit true.
		assertFalse(shadowOf(a).getNextStartedActivityForResult().intent.getBooleanExtra("edit", true));
		a.findViewById(R.id.menu_button).performClick();
		menu(R.id.action_edit);
		SelectActivity s = open(a, 3, "吳");
		assertTrue(s.getIntent().getBooleanExtra("edit", false));
		confirm(a, s, 0);
		assertEquals("true", server.posted("exra/search").get(0).get("edit"));
		assertEquals("202", prefs().getString("friend", ""));
		assertEquals(Arrays.asList("我的資料", "泰恩科技", "個人聯絡人"), titles());
		assertEquals(Arrays.asList("吳雅婷"), names(2));
	}

	@Test
	public void searchKeepsEarlierFriendsAndTicksSavedOnes() throws Exception {
		prefs().edit().putString("friend", "202").commit();
		MainActivity a = directory("101");
		a.addFriend(null);
		// With "202" saved, ticking row 1 of an empty search adds 103 after it.
		confirm(a, open(a, 3, ""), 1);
		assertEquals("202,103", prefs().getString("friend", ""));
		a.addFriend(null);
		SelectActivity s = open(a, 3, "林");
		// A saved contact starts ticked. Unticking it removes it, while 202, which this search
		// does not show, stays.
		assertTrue(s.list.isItemChecked(0));
		confirm(a, s, 0);
		assertEquals("202", prefs().getString("friend", ""));
	}

	@Test
	public void refreshReloadsWithTheSavedChoices() throws Exception {
		MainActivity a = directory("101");
		// The preference changes after the first load, so refresh has to read it again.
		prefs().edit().putString("com", "3").commit();
		Object old = MainActivity.adapter;
		a.findViewById(R.id.menu_button).performClick();
		menu(R.id.action_refrish);
		reloaded(old);
		assertEquals(2, server.posted("exra/mlist").size());
		assertEquals(Arrays.asList("我的資料", "南區保全"), titles());
	}

	@Test
	public void versionCheckForcesAnUpdateOrReportsAFailure() throws Exception {
		// A release marked "1" shows an update dialog that cannot be dismissed. Accepting it
		// finishes the activity and opens the store page, and no directory is requested.
		server.release("2.0", "1");
		MainActivity a = main("101");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		assertFalse(shadowOf(update).isCancelable());
		update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(a::isFinishing);
		assertEquals("https://play.google.com/store/apps/details?id=com.telneno.beaconerp", started(a).getDataString());
		assertTrue(server.posted("exra/mlist").isEmpty());
		server.release("2.0", "0");
		directory("101");
		// Pointing the ERP address at a missing path makes the check fail, which shows an error
		// dialog and again skips the directory request.
		RegisterActivity.strERPIP = server.base() + "gone/";
		main("101");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != update);
		assertEquals("發生錯誤", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals(1, server.posted("exra/mlist").size());
	}
}
