/*
 * Shows one conversation, chosen by the "id" extra, as a chat list read from the local message
 * store, and lets the user send, copy and delete messages. Each change to the list (sending,
 * deleting, or a pushed broadcast for this conversation) ends in initView, which rebuilds the rows
 * together with two arrays that map a row position back to message text and stored id. A receiver
 * registered in onCreate and removed in onDestroy handles pushed broadcasts; when messages get
 * marked read and a user id is stored, it reports that to the server with a Volley POST.
 * Conversation id "0" is receive-only: input and send button are hidden and the row icon is the
 * logo.
 */
package com.telneno.beaconerp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import db.DbControll;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import view.ConfirmDialog;

public class MsgActivity extends Activity implements PopupMenu.OnMenuItemClickListener {
    /**
     * Created at field initialisation with this Activity as context, and shared by every method
     * and callback below.
     */
    DbControll db = new DbControll(this);
    private ListView msgListView;
    private LinearLayout msglistLayout;
    public EditText et;
    public ImageButton bt;
    public String id, name;
    /**
     * Parallel arrays: index i matches list row i, so info.position from the context menu reads
     * the right message. Only initView rebuilds them, together with the adapter.
     */
    public String[] st_masg_array, st_id_array;
    /**
     * Sender id read from the "user" preferences in onCreate and sent by sendMsg. Because it is
     * static, every instance sees the value read by the most recent onCreate.
     */
    static String sid;

    /**
     * Created in onCreate. onDestroy cancels every request still queued here.
     */
    RequestQueue mQueue;
    SharedPreferences settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.msg_list);
        mQueue = Volley.newRequestQueue(getApplicationContext());
        msglistLayout = (LinearLayout) findViewById(R.id.msglistLayout);
        Intent intent = getIntent();
        // id must be present, because it is compared with equals right below and in initView and
        // the adapter.
        id = intent.getStringExtra("id");
        name = intent.getStringExtra("name");
        TextView sname = (TextView) findViewById(R.id.sname);
        sname.setText(name);
        msgListView = (ListView) findViewById(R.id.listMsg);
        et = (EditText) findViewById(R.id.editMsg);
        bt = (ImageButton) findViewById(R.id.sendButton);
        // Kept as a field so the receiver can read the stored "id" again when each broadcast
        // arrives.
        settings = getSharedPreferences("user", Context.MODE_PRIVATE);
        sid = settings.getString("id", "");
        if (id.equals("0")) {
            et.setVisibility(View.GONE);
            bt.setVisibility(View.GONE);
        } else {
            et.setFocusable(true);
            et.setFocusableInTouchMode(true);
        }
        // The list is filled before the receiver is registered. The receiver only reacts to
        // broadcasts whose "message" extra equals this conversation's id.
        initView();
        registerReceiver(mHandleMessageReceiver, new IntentFilter("com.telneno.erp.DISPLAY_MESSAGE"));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // One entry is added per string in list_meun, with item id equal to its index.
        // onContextItemSelected handles ids 0 (copy) and 1 (delete).
        String[] menuItems = getResources().getStringArray(R.array.list_meun);
        for (int i = 0; i < menuItems.length; i++) {
            menu.add(Menu.NONE, i, i, menuItems[i]);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // info.position indexes st_masg_array and st_id_array, which stay aligned with the rows
        // because initView rebuilds them with the adapter.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case 0:
                ClipboardManager cmgr = (ClipboardManager) getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
                cmgr.setText(st_masg_array[info.position]);
                Toast.makeText(MsgActivity.this, "複製：" + st_masg_array[info.position],
                        Toast.LENGTH_SHORT).show();
                // copy
                break;
            case 1:
                Toast.makeText(MsgActivity.this, "刪除：" + st_masg_array[info.position],
                        Toast.LENGTH_SHORT).show();
                // Deletes by the stored message id, then rebuilds so that rows and arrays stay in
                // step.
                db.deleteSingleGCM(st_id_array[info.position]);
                initView();
                break;
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // An exception from unregistering is printed and ignored, so the queue is still cancelled
        // and super.onDestroy still runs.
        try {
            unregisterReceiver(mHandleMessageReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mQueue != null) {
            // A filter that returns true for every request cancels all of them, so Volley delivers
            // no response to this destroyed activity.
            mQueue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return true;
                }
            });
        }
        super.onDestroy();
    }

    /**
     * Receiving push messages
     */
    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The "message" extra carries a conversation id, not message text; any other id is
            // ignored.
            String newMessage = intent.getExtras().getString("message");
            if (newMessage.equals(id)) {
                // The POST is sent only when db.readGCM(id) returns more than zero and a user id
                // is stored. It carries type "2" and the local db.getDate() value as content.
                if (db.readGCM(id) > 0) {
                    if (!settings.getString("id", "").equals("")) {
                        StringRequest stringRequest = new StringRequest(Request.Method.POST, RegisterActivity.strERPIP + "exra/gcm",
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        Log.d("onResponse", "onResponse" + response);
                                    }
                                }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.d("onErrorResponse", "onErrorResponse" + error.getMessage());
                                NetworkResponse response = error.networkResponse;
                                if (response != null) {
                                    Log.e("volley error", new String(response.data), error);
                                }
                            }
                        }) {
                            @Override
                            protected Map<String, String> getParams() throws AuthFailureError {
                                Map<String, String> MyData = new HashMap<String, String>();
                                MyData.put("sid", settings.getString("id", ""));
                                MyData.put("rid", id);
                                MyData.put("content", db.getDate());
                                MyData.put("type", "2");
                                return MyData;
                            }
                        };
                        mQueue.add(stringRequest);
                    }
                }
                // Runs for every matching broadcast, even when nothing was marked, and refreshes
                // the conversation list held in MainActivity as well.
                initView();
                MainActivity.msgListFragment.refrish();
            }
        }
    };

    /**
     * Loads this conversation's rows with db.getGCM(id) and blanks each "date" that equals the one
     * before it, so a date header shows only at the start of each run. For dates A, A, B the rows
     * get "A", "", "B". The maps from the store are changed in place.
     */
    public void initView() {
        ArrayList<HashMap<String, String>> listItem = db.getGCM(id);
        st_masg_array = new String[listItem.size()];
        st_id_array = new String[listItem.size()];
        String lastDate = "";
        for (int i = 0; i < listItem.size(); i++) {
            String tdate = listItem.get(i).get("date");
            HashMap<String, String> map = listItem.get(i);
            // Every row needs a "content" value here; st_id_array takes "id" as it is.
            st_masg_array[i] = map.get("content").toString();
            st_id_array[i] = map.get("id");
            if (tdate.equals(lastDate)) {
                map.put("date", "");
                listItem.set(i, map);
            } else {
                lastDate = tdate;
            }
        }
        MsgAdapter msglistItemAdapter = new MsgAdapter(this, listItem, id);
        msgListView.setAdapter(msglistItemAdapter);
        // Registered again after each rebuild, so the new adapter's rows open the context menu.
        registerForContextMenu(msgListView);
        // Scrolls to the newest row. With no rows the position passed is -1.
        msgListView.setSelection(listItem.size() - 1);

    }

    /**
     * Chooses its layout by the row's "type": "2" uses msg_block with an avatar, any other value
     * uses smsg_block with a read marker. The from/to mapping given to super is never used,
     * because getView fills every view itself.
     */
    public class MsgAdapter extends SimpleAdapter {
        Context context;
        String id;
        LayoutInflater mInflater;
        public MsgAdapter(Context context, List<? extends Map<String, String>> data, String id) {
            super(context, data, R.layout.msg_block, new String[]{"content", "time"}, new int[]{
                    R.id.textContent, R.id.textTime});
            this.id = id;
            this.context = context;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HashMap<String, String> item = (HashMap<String, String>) getItem(position);
            if (item.get("type").equals("2")) {
                // A new view is inflated for every call and convertView is ignored, since a
                // recycled view might have the other layout.
                convertView = mInflater.inflate(R.layout.msg_block, parent, false);
                ImageView photo = (ImageView) convertView.findViewById(R.id.icon);
                if (id.equals("0")) {
                    photo.setImageDrawable(context.getResources().getDrawable(R.drawable.logo));
                } else {
                    // A photo missing from MainActivity.photoData shows the person placeholder,
                    // and PhotoTask is started for this id.
                    if (MainActivity.photoData.get(id) == null) {
                        photo.setImageResource(R.drawable.person);
                        new PhotoTask(photo).execute(id);
                    } else {
                        photo.setImageDrawable(MainActivity.photoData.getDrawable(id));
                    }

                }
                TextView tv = (TextView) convertView.findViewById(R.id.textContent);
                tv.setText(item.get("content"));
                tv = (TextView) convertView.findViewById(R.id.textTime);
                tv.setText(item.get("time"));
            } else {
                convertView = null;
                try {
                    convertView = mInflater.inflate(R.layout.smsg_block, parent, false);
                    TextView tv = (TextView) convertView.findViewById(R.id.textContent);
                    TextView date = (TextView) convertView.findViewById(R.id.textTime);
                    TextView read = (TextView) convertView.findViewById(R.id.textRead);
                    tv.setText(item.get("content"));
                    date.setText(item.get("time"));
                    // read "1" hides the marker and read "2" sets its text. Any other value leaves
                    // the layout's default.
                    if (item.get("read").equals("1")) {
                        read.setVisibility(View.INVISIBLE);
                    } else if (item.get("read").equals("2")) {
                        read.setText("已讀");
                        Log.e("已讀", "" + position);
                    }
                } catch (Exception e) {
                    Log.e("", e.toString());
                }
            }
            // Both layouts must contain textDate. An empty "date", set by initView for repeated
            // dates, hides the header.
            TextView datetv = (TextView) convertView.findViewById(R.id.textDate);
            if (!item.get("date").equals("")) {
                if (datetv != null) {
                    datetv.setText(item.get("date"));
                }
                datetv.setVisibility(View.VISIBLE);
            } else {
                datetv.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    /**
     * Inflates R.menu.msg into a popup anchored at v, with this activity handling the clicks.
     */
    public void showPopup(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.msg, popup.getMenu());
        popup.setOnMenuItemClickListener(this);
        popup.show();

    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {

        new ConfirmDialog(this, "訊息刪除後即無法取回，是否確定刪除？") {
            @Override
            public void ok(Activity activity) {
                db.deleteGCM(id);
                initView();
                MainActivity.msgListFragment.refrish();
                cancel();
            }
        }.show();
        return true;
    }

    /**
     * Sends the typed text to the open conversation. It is saved locally as type "1" and shown
     * before the request goes out. The inputs stay disabled until the server answers or the request
     * fails.
     */
    public void sendMsg(View view) {
        final String content = et.getText().toString();
        // Empty text only shows a toast. With an empty id nothing is saved or sent.
        if (content.equals("")) {
            Toast.makeText(this, "您尚未輸入任何內容", Toast.LENGTH_SHORT).show();
        } else {
            if (!id.equals("")) {
                db.saveGCM(id, name, "1", content, db.getDate());
                et.setText("");
                bt.setEnabled(false);
                et.setEnabled(false);
                initView();
                StringRequest stringRequest = new StringRequest(Request.Method.POST, RegisterActivity.strERPIP + "exra/gcm",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                Toast.makeText(MsgActivity.this, "送出成功", Toast.LENGTH_SHORT).show();
                                // On success db.sendGCM(id) runs and the list is rebuilt before
                                // input is enabled again. On failure only input is enabled again.
                                db.sendGCM(id);
                                initView();
                                et.setEnabled(true);
                                bt.setEnabled(true);
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("onErrorResponse", "onErrorResponse" + error.getMessage());
                        NetworkResponse response = error.networkResponse;
                        if (response != null) {
                            Log.e("volley error", new String(response.data), error);
                        }
                        et.setEnabled(true);
                        bt.setEnabled(true);
                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        Map<String, String> MyData = new HashMap<String, String>();
                        // Uses the static sid read in onCreate, not the preferences as they are
                        // now.
                        MyData.put("sid", sid);
                        MyData.put("rid", id);
                        MyData.put("content", content);
                        return MyData;
                    }
                };
                mQueue.add(stringRequest);
            }
        }
    }
}
