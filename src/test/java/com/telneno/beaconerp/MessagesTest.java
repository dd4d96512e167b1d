/*
 * Tests the messaging screens: the conversation list page of the main screen, the single
 * conversation screen (MsgActivity), push delivery, and what each sends to the server's exra/gcm
 * endpoint. Messages are seeded through DbControll or by raw inserts into the gcm table, the main
 * screen is started for signed-in id 101, and assertions read laid-out rows, tab badges, toasts,
 * the clipboard and server.posted records. The private helpers build on ErpTestBase: rows and row
 * lay a list out before reading a child, and gcm turns a recorded post into "sid/rid/field" text.
 * Server posts are checked through waitFor because they can arrive after the tap returns.
 */
package com.telneno.beaconerp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import db.DBHelper;
import db.DbControll;
import view.ConfirmDialog;

public class MessagesTest extends ErpTestBase {

	/**
	 * Opens a conversation with the same id and name extras that a tap on the list sends, which
	 * the first test reads back from the started intent.
	 */
	private static MsgActivity conversation(String id, String name) {
		return start(MsgActivity.class, new Intent(app(), MsgActivity.class).putExtra("id", id).putExtra("name", name));
	}

	/** Row r of the list as laid out. */
	private static View row(ListView list, int r) {
		// A ListView has child views only after layout, so this measures it at 480x2400 first; r
		// counts from the first visible row, which is row 0 in these short lists.
		return layout(list).getChildAt(r);
	}

	private static ListView rows(MsgActivity m) {
		return (ListView) m.findViewById(R.id.listMsg);
	}

	/**
	 * The tab strip's first child holds one view per page, and R.id.tvp inside it is that page's
	 * unread badge; page 1 is the message list.
	 */
	private static TextView tabCount(int page) {
		return (TextView) ((ViewGroup) MainActivity.getmSlidingTabLayout().getChildAt(0)).getChildAt(page).findViewById(R.id.tvp);
	}

	/** Post i to exra/gcm as "sid/rid/" and the field named. */
	private String gcm(int i, String field) {
		// posted gives each post's form fields in arrival order, so i is the index of the post; a
		// receipt with sid 101, rid 102 and type 2 reads "101/102/2".
		Map<String, String> m = server.posted("exra/gcm").get(i);
		return m.get("sid") + "/" + m.get("rid") + "/" + m.get(field);
	}

	/** Delivers a push as the push service does. */
	private static void push(String sid, String name, String content, String type) throws Exception {
		// Sent only to this app's package with the push action and the four extras a push carries;
		// waitFor(() -> true) then lets the main looper run the receiver.
		app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app().getPackageName())
				.putExtra("sid", sid).putExtra("name", name).putExtra("content", content).putExtra("type", type));
		waitFor(() -> true);
	}

	@Test
	public void conversationListShowsUnreadAndATapMarksItRead() throws Exception {
		// Two unread messages from 102 are stored before the main screen starts, so its message
		// tab badge must already read 2.
		received("102", "陳大文", "在嗎", "回電");
		MainActivity a = main("101");
		assertEquals("2", tabCount(1).getText().toString());
		page(1);
		ListView list = MainActivity.msgListFragment.getListView();
		View row = row(list, 0);
		assertEquals("陳大文", text(row, R.id.firstLine));
		assertEquals("2", text(row, R.id.puyo));
		// One tap has to clear the row badge and the tab badge, start the conversation, send a
		// badge-count broadcast last and post a type 2 read receipt from 101 to 102.
		list.performItemClick(row, 0, 0);
		assertEquals(View.INVISIBLE, row.findViewById(R.id.puyo).getVisibility());
		assertEquals(View.GONE, tabCount(1).getVisibility());
		assertEquals("102", started(a).getStringExtra("id"));
		assertEquals("陳大文", started(a).getStringExtra("name"));
		List<Intent> sent = shadowOf(app()).getBroadcastIntents();
		assertEquals("android.intent.action.BADGE_COUNT_UPDATE", sent.get(sent.size() - 1).getAction());
		waitFor(() -> server.posted("exra/gcm").size() == 1);
		assertEquals("101/102/2", gcm(0, "type"));
	}

	@Test
	public void aReusedRowShowsNoStaleUnreadBadge() throws Exception {
		received("102", "陳大文", "在嗎");
		// The message from 201 is marked read at once, so one list row is unread and the other
		// read.
		received("201", "李建國", "好").readGCM("201");
		main("101");
		page(1);
		ListAdapter rows = MainActivity.msgListFragment.getListAdapter();
		// The test does not fix the list order, so the unread row is found by its sid.
		int unread = "102".equals(((Map<?, ?>) rows.getItem(0)).get("sid")) ? 0 : 1;
		View v = rows.getView(unread, null, MainActivity.msgListFragment.getListView());
		assertEquals(View.VISIBLE, v.findViewById(R.id.puyo).getVisibility());
		// The unread row's view is handed back as convertView for the read row; its badge must
		// turn GONE, so getView has to set the badge visibility on every bind rather than keep the
		// old one.
		v = rows.getView(1 - unread, v, MainActivity.msgListFragment.getListView());
		assertEquals(View.GONE, v.findViewById(R.id.puyo).getVisibility());
	}

	@Test
	public void refreshingTheListStartsNoNewRequestThreads() throws Exception {
		main("101");
		page(1);
		// Volley starts NetworkDispatcher threads for each request queue, so a refresh that built
		// a new queue would raise this count.
		long before = dispatchers();
		MainActivity.msgListFragment.refrish();
		MainActivity.msgListFragment.refrish();
		assertEquals(before, dispatchers());
	}

	private static long dispatchers() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
	}

	@Test
	public void messagesAndReceiptsReachTheServerAsTyped() throws Exception {
		received("102", "陳大文", "在嗎");
		main("101");
		page(1);
		ListView list = MainActivity.msgListFragment.getListView();
		list.performItemClick(row(list, 0), 0, 0);
		waitFor(() -> server.posted("exra/gcm").size() == 1);
		// The read receipt carries a timestamp in yyyy-MM-dd HH:mm:ss form as its content.
		assertTrue(gcm(0, "content").matches("101/102/\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		MsgActivity m = conversation("102", "陳大文");
		// Space, colon, plus and ampersand must come through form encoding and decoding unchanged.
		m.et.setText("明天 9:00 A+B & 會議室");
		m.findViewById(R.id.sendButton).performClick();
		waitFor(() -> server.posted("exra/gcm").size() == 2);
		assertEquals("101/102/明天 9:00 A+B & 會議室", gcm(1, "content"));
	}

	@Test
	public void tappingTheEmptyListOpensTheSystemConversationWithoutReceipt() throws Exception {
		MainActivity a = main("101");
		page(1);
		ListView list = MainActivity.msgListFragment.getListView();
		// With no messages the list still shows one placeholder row, which is the row tapped here.
		assertEquals("目前暫無任何新的訊息!", text(row(list, 0), R.id.secLine));
		list.performItemClick(row(list, 0), 0, 0);
		// The intent the tap started is replayed, opening a conversation with input box and send
		// button both hidden.
		MsgActivity system = start(MsgActivity.class, started(a));
		assertEquals(View.GONE, system.et.getVisibility());
		assertEquals(View.GONE, system.bt.getVisibility());
		waitFor(() -> true);
		// waitFor(() -> true) runs pending work first, so an empty post list means no receipt was
		// sent for the placeholder.
		assertTrue(server.posted("exra/gcm").isEmpty());
	}

	@Test
	public void listItemsCountUnreadPerContactAndShowTheLastMessage() {
		ArrayList<HashMap<String, String>> in = new ArrayList<>();
		// Columns are sid, type, read and content; the list keeps one entry per contact with its
		// last message and its count of unread received rows.
		String[][] data = {{"102", "2", "0", "a"}, {"201", "2", "1", "b"}, {"102", "2", "0", "c"},
				{"102", "1", "0", "d"}, {"301", "3", "0", "e"}};
		for (String[] r : data) {
			HashMap<String, String> m = new HashMap<>();
			m.put("sid", r[0]);
			m.put("type", r[1]);
			m.put("read", r[2]);
			m.put("content", r[3]);
			in.add(m);
		}
		Map<String, String> shown = new HashMap<>();
		for (HashMap<String, String> r : MsgListFragment.getListItem(in)) {
			shown.put(r.get("sid"), r.get("content") + r.get("noread"));
		}
		// Trace for 102: rows a, c and d give last content d, and only a and c are type 2 with
		// read 0, so the count is 2; 201's only row is already read, giving 0; the type 3 row of
		// 301 yields no entry.
		assertEquals("{102=d2, 201=b0}", new java.util.TreeMap<>(shown).toString());
		// With no rows the list still returns one placeholder item, whose sid is "0".
		HashMap<String, String> none = MsgListFragment.getListItem(new ArrayList<>()).get(0);
		assertEquals("0 目前暫無任何新的訊息!", none.get("sid") + " " + none.get("content"));
	}

	/** Long-presses row r of the conversation and picks item i of its context menu. */
	private static void contextMenu(MsgActivity m, int r, int i) throws Exception {
		// A long press opens an alert dialog listing the row's actions; in these tests item 0
		// copies the text and item 1 deletes the message.
		row(rows(m), r).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
		waitFor(() -> true);
	}

	@Test
	public void conversationSendsCopiesAndDeletes() throws Exception {
		received("201", "李建國", "午安");
		main("101");
		MsgActivity m = conversation("201", "李建國");
		// An empty input is refused with a toast and sends nothing, so the first post checked
		// below is the typed one.
		m.findViewById(R.id.sendButton).performClick();
		assertEquals("您尚未輸入任何內容", ShadowToast.getTextOfLatestToast());
		m.et.setText("收到");
		m.findViewById(R.id.sendButton).performClick();
		// The sent message appears at once as a second row, while the input stays disabled until
		// the server answers.
		assertEquals(2, rows(m).getCount());
		assertFalse(m.et.isEnabled());
		waitFor(m.et::isEnabled);
		assertEquals("送出成功", ShadowToast.getTextOfLatestToast());
		assertEquals("101/201/收到", gcm(0, "content"));
		// The sent message is stored as type 1 with read 1.
		assertEquals("1 1", stored("收到"));
		contextMenu(m, 1, 0);
		ClipboardManager clip = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("收到", clip.getText().toString());
		// Deleting row 0 removes the received message only; the toast names the deleted content.
		contextMenu(m, 0, 1);
		assertEquals("刪除：午安", ShadowToast.getTextOfLatestToast());
		assertEquals(1, rows(m).getCount());
		((ViewGroup) m.findViewById(R.id.sname).getParent()).getChildAt(1).performClick();
		// The view beside the contact name opens a popup; its delete item, once confirmed, empties
		// the conversation on screen and in the database.
		menu(R.id.action_delete);
		((ConfirmDialog) ShadowDialog.getLatestDialog()).ok.performClick();
		assertEquals(0, rows(m).getCount());
		assertTrue(new DbControll(app()).getGCM("201").isEmpty());
	}

	@Test
	public void conversationShowsEachDayOnceAndReadMarks() {
		SQLiteDatabase sql = new DBHelper(app()).getWritableDatabase();
		// Columns are tp, readed and cdate; content is the time part, since substring(11) of a
		// "yyyy-MM-dd HH:mm:ss" value starts at the hour.
		String[][] data = {{"2", "1", "2026-03-01 09:00:00"}, {"1", "1", "2026-03-01 12:30:00"},
				{"1", "2", "2026-03-02 08:15:00"}, {"1", "0", "2026-03-02 09:00:00"}};
		for (String[] r : data) {
			ContentValues v = new ContentValues();
			v.put("rid", "201");
			v.put("name", "李建國");
			v.put("tp", r[0]);
			v.put("readed", r[1]);
			v.put("content", r[2].substring(11));
			v.put("cdate", r[2]);
			sql.insert("gcm", null, v);
		}
		MsgActivity m = conversation("201", "李建國");
		StringBuilder shown = new StringBuilder();
		for (int r = 0; r < 4; r++) {
			View v = row(rows(m), r);
			TextView date = (TextView) v.findViewById(R.id.textDate);
			TextView read = (TextView) v.findViewById(R.id.textRead);
			shown.append(date.getVisibility() == View.VISIBLE ? date.getText() : "-").append(' ')
					.append(text(v, R.id.textTime)).append(' ')
					.append(read == null ? "" : read.getVisibility() == View.VISIBLE ? read.getText() : "hidden").append('|');
		}
		// Only the first row of each day shows a date header; times show as HH:mm; the received
		// row (tp 2) has no read view; sent rows hide the mark for readed 1, show the read label
		// for 2 and a different label for 0.
		assertEquals("3/1 (週日) 09:00 |- 12:30 hidden|3/2 (週一) 08:15 已讀|- 09:00 傳送中|", shown.toString());
	}

	@Test
	public void aFailedSendLetsTheUserSendAgain() throws Exception {
		MsgActivity m = conversation("201", "李建國");
		// Points later requests at a path of the test server that this test expects the send to
		// fail on.
		RegisterActivity.strERPIP = server.base() + "gone/";
		m.et.setText("收到");
		m.findViewById(R.id.sendButton).performClick();
		assertFalse(m.et.isEnabled());
		// After the failure both the input and the send button must be usable again.
		waitFor(() -> m.et.isEnabled() && m.bt.isEnabled());
	}

	/** The stored message to or from 201 with this text: "type read". */
	private static String stored(String content) {
		// Returns "type read" for the first stored row of 201 with that content, or null when none
		// matches.
		for (HashMap<String, String> r : new DbControll(app()).getGCM("201")) {
			if (r.get("content").equals(content)) {
				return r.get("type") + " " + r.get("read");
			}
		}
		return null;
	}

	@Test
	public void pushesAreStoredAndRefreshTheOpenLists() throws Exception {
		// One received message, already read, plus one sent message of type 1 that the server has
		// not yet marked read.
		DbControll db = received("201", "李建國", "早安");
		db.readGCM("201");
		db.saveGCM("201", "李建國", "1", "明天開會");
		main("101");
		MsgActivity m = conversation("201", "李建國");
		// A type 2 push is a receipt and its content is a timestamp; it turns the sent message's
		// read value to 2.
		push("201", "李建國", db.getDate(), "2");
		assertEquals("1 2", stored("明天開會"));
		// A type 1 push is a new message; it is stored as type 2, and with this conversation open
		// it is stored read.
		push("201", "李建國", "好的", "1");
		assertEquals("2 1", stored("好的"));
		// Both open lists refresh: the conversation gains a third row and the main list's first
		// item shows the new message.
		assertEquals(3, rows(m).getCount());
		assertEquals("好的", ((Map<?, ?>) MainActivity.msgListFragment.getListAdapter().getItem(0)).get("content"));
		waitFor(() -> server.posted("exra/gcm").size() > 0);
		// The push into an open conversation also sends a type 2 receipt back.
		assertEquals("101/201/2", gcm(0, "type"));
	}
}
