/*
 * Shows one row per conversation, with avatar and unread badge, built from every message in the
 * local store. refrish reads all messages, getListItem collapses them into one map per "sid", and
 * an anonymous SimpleAdapter sets the icon and badge on each row. Clicking a row marks its
 * messages read, updates the tab count, may post a read notice, clears the badge and opens
 * MsgActivity for that sid. The request queue is created lazily in refrish and cancelled in
 * onDestroy. onListItemClick uses it, so it relies on refrish having run from onViewCreated.
 */
package com.telneno.beaconerp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import db.DbControll;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MsgListFragment extends ListFragment {
    /**
     * Taken from the adapter on each refrish and returned by getFilter; null until the first
     * refrish.
     */
    private Filter filter;
    RequestQueue mQueue;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        v.setBackgroundColor(Color.WHITE);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refrish();
    }

    /**
     * Rebuilds the list from db.getGCM(null). MsgActivity calls this through
     * MainActivity.msgListFragment; the first call makes the request queue, later calls reuse it.
     */
    public void refrish() {
        final Activity context = getActivity();
        // Created on the first call only and reused after that.
        if (mQueue == null) mQueue = Volley.newRequestQueue(context);
        DbControll db = new DbControll(context);
        // Maps "name", "content" and "date" to the three text views of list_item.
        String[] from = new String[]{"name", "content", "date"};
        int[] to = new int[]{R.id.firstLine, R.id.secLine, R.id.textApp};
        ArrayList<HashMap<String, String>> listItem = getListItem(db.getGCM(null));
        db.close();
        // 設定每個節點的元件
        // 將ListItem資料,fromKey跟ListViewkey用adapter來做配接
        @SuppressWarnings("rawtypes")
        SimpleAdapter lisItemAdapter = new SimpleAdapter(context, listItem, R.layout.list_item, from, to) {
            @Override
            public View getView(int position, View convertView,
                                ViewGroup parent) {
                // Let SimpleAdapter do its normal job
                View v = super.getView(position, convertView, parent);
                ImageView photoview = (ImageView) v.findViewById(R.id.icon);
                HashMap<String, String> item = (HashMap<String, String>) getItem(position);
                // sid "0", used by the placeholder row from getListItem, gets the launcher icon.
                String sid = item.get("sid");
                if (sid.equals("0")) {
                    photoview.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_launcher));
                } else {
                    if (MainActivity.photoData.get(sid) == null) {
                        photoview.setImageDrawable(context.getResources().getDrawable(R.drawable.person));
                        new PhotoTask(photoview).execute(sid);
                    } else {
                        photoview.setImageDrawable(MainActivity.photoData.getDrawable(sid));
                    }
                }
                String noread = item.get("noread");

                // The badge shows the unread count and is hidden when the count is "0".
                if (!noread.equals("0")) {
                    TextView puyoTextView = (TextView) v.findViewById(R.id.puyo);
                    puyoTextView.setText(noread);
                    puyoTextView.setVisibility(View.VISIBLE);
                } else {
                    v.findViewById(R.id.puyo).setVisibility(View.GONE);
                }
                return v;
            }
        };
        filter = lisItemAdapter.getFilter();
        setListAdapter(lisItemAdapter);
        db.close();
    }

    /**
     * Groups messages by "sid". A later message's map replaces the stored one and carries the
     * running "noread" forward. Type "2" with read "0" adds one, type "1" keeps the count, and
     * other types are skipped. Empty input returns one placeholder row with sid "0".
     */
    public static ArrayList<HashMap<String, String>> getListItem(ArrayList<HashMap<String, String>> gcms) {
        ArrayList<HashMap<String, String>> listItem = new ArrayList<HashMap<String, String>>();
        if (gcms.size() > 0) {
            HashMap<String, HashMap<String, String>> listMap = new HashMap<>();
            for (int i = 0; i < gcms.size(); i++) {
                HashMap<String, String> map = gcms.get(i);
                if (map.get("type").equals("2")) {
                    int read = 0;
                    if (map.get("read").equals("0")) {
                        read = 1;
                    }
                    HashMap<String, String> oldmap = null;
                    String oldCount = null;
                    // For the first message of a sid, oldmap is null and the lookup throws. The
                    // exception is swallowed, oldCount stays null, and the count starts at 0.
                    try {
                        oldmap = listMap.get(map.get("sid"));
                        oldCount = oldmap.get("noread");
                    } catch (Exception e) {

                    }
                    // For sid A with rows (type 2, read 0), (type 2, read 0), (type 1), the counts
                    // go 1, 2, 2. The row kept is the type 1 map with noread "2".
                    map.put("noread", "" + (read + (oldCount == null ? 0 : Integer.parseInt(oldCount))));
                    listMap.put(map.get("sid"), map);
                } else if (map.get("type").equals("1")) {
                    HashMap<String, String> oldmap = null;
                    String oldCount = null;
                    try {
                        oldmap = listMap.get(map.get("sid"));
                        oldCount = oldmap.get("noread");
                    } catch (Exception e) {
                    }
                    map.put("noread", "" + (oldCount == null ? 0 : Integer.parseInt(oldCount)));
                    listMap.put(map.get("sid"), map);
                }

            }
            // Rows come out in HashMap iteration order, not in the order the store returned them.
            for (Map.Entry<String, HashMap<String, String>> entry : listMap.entrySet()) {
                listItem.add(entry.getValue());
            }
        } else {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("id", "0");
            map.put("sid", "0");
            map.put("name", "台灣國際");
            map.put("content", "目前暫無任何新的訊息!");
            map.put("noread", "0");
            map.put("date", "");
            listItem.add(map);
        }
        return listItem;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        HashMap<String, String> item = (HashMap<String, String>) getListAdapter()
                .getItem(position);
        MainActivity main = (MainActivity) getActivity();
        DbControll db = new DbControll(main);
        String sid = item.get("sid");
        // The badge, tab count and server notice change only when db.readGCM(sid) returns more
        // than zero.
        if (db.readGCM(sid) > 0) {
            TextView tv = (TextView) v.findViewById(R.id.puyo);
            tv.setVisibility(View.INVISIBLE);
            // Tab 1's text is set to the store's new unread count.
            MainActivity.getmSlidingTabLayout().setTabText(1, db.countNoRead());
            String userid = main.settings.getString("id", "");
            if (!userid.equals("")) {
                StringRequest stringRequest = new StringRequest(Request.Method.POST, RegisterActivity.strERPIP + "exra/gcm",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("onErrorResponse", "onErrorResponse" + error.getMessage());
                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        Map<String, String> MyData = new HashMap<String, String>();
                        MyData.put("sid", userid);
                        MyData.put("rid", sid);
                        MyData.put("content", db.getDate());
                        MyData.put("type", "2");
                        return MyData;
                    }
                };
                // mQueue was created in refrish; clicks that arrive before it exists would fail
                // here.
                mQueue.add(stringRequest);
            }
        }
        db.close();
        BadgeUtils.clearBadge(main);
        Intent i = new Intent(main, MsgActivity.class);
        // These extras match what MsgActivity.onCreate reads.
        i.putExtra("id", sid);
        i.putExtra("name", item.get("name"));
        getActivity().startActivity(i);
    }

    public Filter getFilter() {
        return filter;
    }

    @Override
    public void onDestroy() {
        if (mQueue != null) {
            mQueue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return true;
                }
            });
        }
        super.onDestroy();
    }

}
