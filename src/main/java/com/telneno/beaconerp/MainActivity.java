/*
 * Runs the app's main screen: a five-page ViewPager with a sliding tab strip, a header with
 * search, menu and back buttons, and a contact list fetched over HTTP with Volley. At start it
 * asks for permissions and checks the app version against the server. Only after that reply, and
 * only when no forced update is due, it posts the stored company and friend filters to load the
 * contacts, which setFriendList turns into an expandable adapter. Page changes, the search field
 * and the popup menu all act on shared static state: the fragments, the adapter, the current page
 * number and the user level. A broadcast refreshes the message list and its unread count, and
 * Bluetooth is switched on at start and off when the user leaves or presses Back.
 */
package com.telneno.beaconerp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.SlidingTabLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import db.DbControll;
import db.SettingDB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import torlevex.MemoryCache;

import view.ConfirmDialog;

/**
 * Implements three callback interfaces. It receives popup menu clicks, watches the search field's
 * text, and takes permission results from EasyPermissions.
 */
public class MainActivity extends FragmentActivity implements
        PopupMenu.OnMenuItemClickListener, TextWatcher,
        EasyPermissions.PermissionCallbacks {

    /**
     * One queue serves every request this screen sends, and onDestroy cancels everything still in
     * it.
     */
    RequestQueue mQueue;
    /**
     * These fragments are static, so each MainActivity instance shares the same objects.
     * SectionsPagerAdapter hands out these instances, and setFriendList and expandFriendList act
     * on friendListFragment directly.
     */
    public static FriendListFragment friendListFragment = new FriendListFragment();
    public static PersonalContactFragment personalContactFragment = new PersonalContactFragment();
    public static PalcardFragment palcardFragment = new PalcardFragment();
    public static DummySectionFragment moreFragment = new DummySectionFragment();
    static MsgListFragment msgListFragment = new MsgListFragment();
    ImageButton searchButton, backButton, searchTitleButton;
    EditText searchEditText;
    /**
     * Stays null until setFriendList has run once. afterTextChanged checks for null, but
     * expandFriendList does not.
     */
    static ExpandableAdapter adapter;
    /**
     * True while the list container is shown in place of the personal profile layout. goPContact
     * flips it, and page changes and getItem reset it to false.
     */
    private Boolean one_show_contact = false;
    /**
     * Starts at 9 and is replaced by the profile level parsed in setFriendList. Because
     * action_edit needs 2 or less, editing is refused until the list has loaded with a low enough
     * level.
     */
    static int level=9;
    private static SlidingTabLayout mSlidingTabLayout;
    SectionsPagerAdapter mSectionsPagerAdapter;
    SharedPreferences settings;
    ImageButton menuButton;
    public DbControll db = new DbControll(this);
    /**
     * Request code for the location request in onCreate. It is the same code, 1, that
     * requestAppPermissions passes to EasyPermissions.
     */
    final int location = 1;
    /**
     * Index of the selected page, starting at 0. It decides which list the search text filters and
     * whether showSearch(false) brings back the search and menu buttons.
     */
    private static int pageNum;
    /**
     * A single Toast shared by all showText calls, created on the first call.
     */
    private static Toast toast;
    /**
     * Static cache, so every user of MainActivity.photoData shares the same store.
     */
    public static MemoryCache photoData = new MemoryCache();

    ViewPager mViewPager;
    TextView pageTitle;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The queue must exist before the version request at the end of onCreate and before any
        // initFriendList call.
        mQueue = Volley.newRequestQueue(getApplicationContext());
        requestAppPermissions();
        // The request fires only when neither fine nor coarse location is granted. Holding coarse
        // alone is enough to skip it.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // 檢查定位權限
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    location);
        }
        // Set before any list loads, so photo loading has a fallback image from the first row on.
        PhotoTask.def = getResources().getDrawable(R.drawable.person); // 預設圖片
        settings = this.getSharedPreferences("user", Context.MODE_PRIVATE);
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        pageTitle = (TextView) findViewById(R.id.pageTitle);
        menuButton=(ImageButton) findViewById(R.id.menu_button);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        searchEditText = (EditText) findViewById(R.id.etf);
        // The activity itself is the TextWatcher, so each edit reaches afterTextChanged, which
        // filters according to pageNum.
        searchEditText.addTextChangedListener(this);
        searchTitleButton = (ImageButton) findViewById(R.id.sbt);
        backButton = (ImageButton) findViewById(R.id.btback);
        searchButton = (ImageButton) findViewById(R.id.s_bt);
        setmSlidingTabLayout((SlidingTabLayout) findViewById(R.id.sliding_tabs));
        getmSlidingTabLayout().setDistributeEvenly(true);
        // Five tab layouts, one per page in order, matching getCount's 5. The two ids point to the
        // text and image views inside each tab.
        getmSlidingTabLayout().setCustomTabView(new int[]{R.layout.tab1, R.layout.tab2, R.layout.tab3, R.layout.tab4, R.layout.tab5}, R.id.tvp, R.id.tabImage);
        getmSlidingTabLayout().setViewPager(mViewPager);
        getmSlidingTabLayout().setSelectedIndicatorColors(Color.parseColor("#ffffff"));
        getmSlidingTabLayout().setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Stored before the switch, so the showSearch(false) calls below already see the
                // new page number.
                setPageNum(position);
                pageTitle.setText(mSectionsPagerAdapter.getPageTitle(position));
                // Cases 3 and 4 share one branch, and both remove friendListFragment from the contact
                // container.
                switch (position) {
                    case 4:
                    case 3:
                        movePContactFragment(friendListFragment);
                        showSearch(false);
                        one_show_contact = false;
                        searchEditText.setVisibility(View.INVISIBLE);
                        searchTitleButton.setVisibility(View.GONE);
                        searchButton.setVisibility(View.GONE);
                        menuButton.setVisibility(View.GONE);
                        break;
                    case 2:
                        one_show_contact = false;
                        movePContactFragment(friendListFragment);
                        finish();
                        Intent it=new Intent(MainActivity.this,Login.class);
                        startActivityForResult(it,0);
                        showSearch(false);
                        one_show_contact = false;
                        searchEditText.setVisibility(View.INVISIBLE);
                        searchTitleButton.setVisibility(View.GONE);
                        searchButton.setVisibility(View.GONE);
                        menuButton.setVisibility(View.GONE);
                        break;
                    // On page 1, showSearch(false) would not restore the buttons anyway because
                    // pageNum is not 0. Both are hidden here explicitly.
                    case 1:
                        showSearch(false);
                        menuButton.setVisibility(View.GONE);
                        searchButton.setVisibility(View.GONE);
                        break;
                    // Only the contacts page shows the search and menu buttons.
                    case 0:
                        showSearch(false);
                        searchButton.setVisibility(View.VISIBLE);
                        menuButton.setVisibility(View.VISIBLE);
                        break;
                    default:
                        showSearch(false);
                        one_show_contact = false;
                        searchEditText.setVisibility(View.INVISIBLE);
                        searchTitleButton.setVisibility(View.GONE);
                        searchButton.setVisibility(View.GONE);
                        menuButton.setVisibility(View.GONE);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // The page listener fires only on changes, so the title of the first page is set here.
        pageTitle.setText(mSectionsPagerAdapter.getPageTitle(0));
        // Tab 1 shows the unread count from the local database. mHandleMessageReceiver refreshes
        // it whenever a message broadcast arrives.
        getmSlidingTabLayout().setTabText(1, db.countNoRead());
        // Registered here and unregistered in onDestroy. While the activity lives, each broadcast
        // with this action refreshes the message tab.
        registerReceiver(mHandleMessageReceiver, new IntentFilter("com.telneno.erp.DISPLAY_MESSAGE"));
        //檢查版本並更新
        JsonObjectRequest versionRequest = new JsonObjectRequest(Request.Method.GET,
                RegisterActivity.strERPIP + "exra/checkversion?app_type=android&name=beaconERP", null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                try {
                    // The local version is the text after the first "V" in the set string
                    // resource. That resource must contain a "V", or index 1 does not exist.
                    Log.e("APP手機版本號",""+getString(R.string.set).split("V")[1]);
                    Log.e("API回傳版本號",""+response.getString("version"));
                    // Compares the two versions as plain strings. Any difference at all, such as
                    // "1.10" against "1.1", counts as a new version.
                    if(!getString(R.string.set).split("V")[1].equals(response.getString("version"))){
                        // Only update_status "1" blocks use. That dialog cannot be cancelled and
                        // the contact list is never requested. Any other status, and matching
                        // versions, load the list with the stored com and friend values.
                        if(response.getString("update_status").equals("1")){
                            AlertDialog.Builder builder=new AlertDialog.Builder(MainActivity.this);
                            builder.setTitle("更新版本");
                            builder.setMessage("有新的版本號，請更新才能繼續使用");
                            builder.setCancelable(false);
                            builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    try {
                                        // Opens the store_url from the same response and then
                                        // closes this screen, so the old version does not go on
                                        // running behind the store page.
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(response.getString("store_url")));
                                        startActivity(intent);
                                        finish();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            builder.show();
                        }else{
                            MainActivity.this.initFriendList(settings.getString("com", ""), settings.getString("friend", ""));
                        }
                    }else{
                        MainActivity.this.initFriendList(settings.getString("com", ""), settings.getString("friend", ""));
                    }
                } catch (JSONException e) {
                    Log.e("",e.toString());
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or server error only this dialog appears. initFriendList is not
                // called, so the list stays unloaded until the user picks refresh in the popup
                // menu.
                AlertDialog.Builder builder=new AlertDialog.Builder(MainActivity.this);
                builder.setTitle("發生錯誤");
                builder.setMessage("請回報此問題。");
                builder.setCancelable(false);
                builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.cancel();
                    }
                });
                builder.show();
            }
        });
        mQueue.add(versionRequest);
    }

    /**
     * Initialize list data
     */
    public void initFriendList(final String com, final String friend) {
        // The list stays in its loading state until a response arrives. A failed request shows it
        // again with a message, so the user can refresh.
        MainActivity.friendListFragment.setListShown(false);
        // Posts the user id and both filters to the mlist endpoint. The raw response text is
        // passed unchanged to setFriendList.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, RegisterActivity.strERPIP + "exra/mlist", new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                Log.e(getClass().getName(),s);
                // The adapter is built before the list is shown again, so the loading state ends
                // with the new data in place.
                MainActivity.this.setFriendList(s);
                MainActivity.friendListFragment.setListShown(true);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(getClass().getName(), "~" + error.getMessage());
                showText(MainActivity.this, "聯絡人載入失敗，請重新整理！", Toast.LENGTH_SHORT);
                // The loading state also ends on failure, and the toast asks the user to refresh.
                MainActivity.friendListFragment.setListShown(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("id", MainActivity.this.settings.getString("id", ""));
                params.put("com", com);
                params.put("friend", friend);
                return params;
            }
        };
        // Add the request to the RequestQueue.
        mQueue.add(stringRequest);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Bluetooth is switched on at every start, so also again after onUserLeaveHint switched it
        // off. getDefaultAdapter returns null on devices without Bluetooth.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if ((bluetoothAdapter != null) && (!bluetoothAdapter.isEnabled())) {
            bluetoothAdapter.enable();
        }
    }

    @Override
    protected void onDestroy() {
        try {
            unregisterReceiver(mHandleMessageReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mQueue != null) {
            // The filter accepts every request, so all pending calls are cancelled. Volley then
            // skips their listeners, which would otherwise touch the destroyed activity's views.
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
     * Inflates the menu anew on each tap. Item clicks go to onMenuItemClick through this activity.
     */
    public void showPopup(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        popup.getMenuInflater().inflate(R.menu.main, popup.getMenu());
        popup.setOnMenuItemClickListener(this);
        popup.show();
    }

    /**
     * Opens the search screen in add mode. It returns through onActivityResult, where result code
     * 3 with a "friend" extra reloads the list.
     */
    public void addFriend(View v) {
        Intent i = new Intent(this, SearchActivity.class);
        i.putExtra("edit", false);
        startActivityForResult(i, 3);
    }

    public void logout(View v) {
        new ConfirmDialog(this, "您確定要登出嗎？") {
            @Override
            public void ok(Activity c) {
                // Each key is cleared with its own editor and apply, so the id, company and friend
                // filters all become empty strings.
                settings.edit().putString("id", "").apply();
                settings.edit().putString("com", "").apply();
                settings.edit().putString("friend", "").apply();
                MainActivity.this.db.deleteGCM(null);
                // Opens the local settings database and deletes every row from each listed table.
                // The tables stay, only their contents go, and both handles are closed afterwards.
                SettingDB dbHelper=new SettingDB(MainActivity.this,"mysetting.db",null,1);
                SQLiteDatabase settingsDb =dbHelper.getWritableDatabase();
                settingsDb.delete("settings",null,null);
                settingsDb.delete("pagetabs",null,null);
                settingsDb.delete("systype",null,null);
                settingsDb.delete("beacondata",null,null);
                settingsDb.delete("planebean",null,null);
                settingsDb.delete("attendance_station",null,null);
                settingsDb.delete("attendance_data",null,null);
                settingsDb.delete("post_data",null,null);
                settingsDb.close();
                dbHelper.close();
                // The dialog is dismissed before the registration screen starts and this activity
                // finishes.
                this.cancel();
                c.startActivity(new Intent(c, RegisterActivity.class));
                c.finish();
            }
        }.show();
    }

    public void goSetting(View v) {
        startActivity(new Intent(this, Setting.class));
    }

    public void goBack(View v) {
        showSearch(false);
    }

    /**
     * Both layouts are looked up and changed only when found. The friend list then goes into the
     * container and the header switches to search mode.
     */
    public void goSearch(View v) {
        RelativeLayout personLayout = (RelativeLayout) findViewById(R.id.fragment_person);
        if (personLayout != null) {
            personLayout.setVisibility(View.GONE);
        }
        LinearLayout listLayout = (LinearLayout) findViewById(R.id.fragment_container);
        if (listLayout != null) {
            listLayout.setVisibility(View.VISIBLE);
        }
        changeFragment(MainActivity.friendListFragment);
        one_show_contact = true;
        showSearch(true);
    }

    /**
     * With true, the header swaps the title and buttons for the back button and the text field.
     * With false, it restores the title, clears the text and hides the field again.
     */
    private void showSearch(boolean b) {
        if (b) {
            menuButton.setVisibility(View.GONE);
            searchButton.setVisibility(View.GONE);
            searchTitleButton.setVisibility(View.GONE);
            pageTitle.setVisibility(View.GONE);
            backButton.setVisibility(View.VISIBLE);
            searchEditText.setVisibility(View.VISIBLE);
        } else {
            // Search and menu buttons come back only on page 0. Other pages keep them hidden.
            if(pageNum==0){
                searchButton.setVisibility(View.VISIBLE);
                menuButton.setVisibility(View.VISIBLE);
            }
            if(searchEditText!=null){
                // Clearing the text runs afterTextChanged with an empty string, so the current
                // page's filter is reset and shows all rows again.
                searchEditText.setText("");
            }
            searchTitleButton.setVisibility(View.VISIBLE);
            pageTitle.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.GONE);
            searchEditText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The tapped view must be a TextView. Its text becomes the "title" extra of the web screen.
     */
    public void goWeb(View v) {
        TextView tv = (TextView) v;
        Intent i = new Intent(this, WebActivity.class);
        i.putExtra("title", tv.getText());
        startActivity(i);
    }


    /**
     * Toggles between the personal profile layout and the list container. Unlike goSearch, it does
     * not check the looked-up views for null, so both must be present when it runs.
     */
    public void goPContact(View v) {
        if (!one_show_contact) {
            RelativeLayout personLayout = (RelativeLayout) findViewById(R.id.fragment_person);
            personLayout.setVisibility(View.GONE);
            LinearLayout listLayout = (LinearLayout) findViewById(R.id.fragment_container);
            listLayout.setVisibility(View.VISIBLE);
            changeFragment(MainActivity.friendListFragment);
            one_show_contact = true;
        } else {
            RelativeLayout personLayout = (RelativeLayout) findViewById(R.id.fragment_person);
            personLayout.setVisibility(View.VISIBLE);
            LinearLayout listLayout = (LinearLayout) findViewById(R.id.fragment_container);
            listLayout.setVisibility(View.GONE);
            one_show_contact = false;
        }
    }

    /**
     * Replaces whatever is in fragment_container. commit is asynchronous, so the swap happens
     * after this method returns.
     */
    private void changeFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragment);
        transaction.commit();
    }

    /**
     * Removes the fragment from whichever container holds it, again committed asynchronously.
     */
    private void movePContactFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.remove(fragment);
        transaction.commit();
    }

    /**
     * Returns true for the three known items and false for anything else, so unknown items are
     * left to other handlers.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_settings:
                startActivityForResult(new Intent(this, SelectActivity.class), 2);
                break;
            case R.id.action_edit:
                // Only levels 2 and below may edit. For example, level 3 shows the toast, and so
                // does the default of 9 before the profile has loaded.
                if(level<=2) {
                    Intent j = new Intent(this, SearchActivity.class);
                    j.putExtra("edit", true);
                    startActivityForResult(j, 3);
                }else {
                    showText(this, "權限不足", Toast.LENGTH_SHORT);
                }
                break;
            case R.id.action_refrish:
                initFriendList(settings.getString("com", ""), settings.getString("friend", ""));
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Branches on the result code, not the request code. The called screen sets 2 to return "com"
     * or 3 to return "friend". The other filter keeps its stored value from settings.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 2) {
            String com = data.getStringExtra("com");
            if (com != null) {
                initFriendList(com, settings.getString("friend", ""));
            }
        } else if (resultCode == 3) {
            String friend = data.getStringExtra("friend");
            if (friend != null) {
                initFriendList(settings.getString("com", ""), friend);
            }
        }
    }

    /**
     * Maps the five pages to their fragments and titles for the ViewPager.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Bundle args = new Bundle();
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = personalContactFragment;
                    break;
                case 1:
                    one_show_contact = false;
                    fragment = msgListFragment;
                    break;
                case 2:
                    one_show_contact = false;
                    fragment = new BeaconFragment();
                    args.putInt("section_number", position);
                    break;
                case 3:
                    one_show_contact = false;
                    fragment = palcardFragment;
                    break;
                case 4:
                default:
                    one_show_contact = false;
                    fragment = moreFragment;
                    args.putInt("section_number", position);
                    break;
            }

            // A reused static fragment keeps the Bundle it got the first time. Later calls
            // therefore merge the new values into that Bundle instead of setting a new one.
            if (fragment.getArguments() == null) {
                fragment.setArguments(args);
            } else {
                fragment.getArguments().putAll(args);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Must agree with the five tab layouts given to the sliding tab strip in onCreate.
            return 5;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.title_section1);
                case 1:
                    return getString(R.string.title_section2);
                case 2:
                    return getString(R.string.title_section3);
                case 3:
                    return getString(R.string.title_section4);
                case 4:
                    return getString(R.string.title_section5);
            }
            // Positions outside 0 to 4 have no title.
            return null;
        }
    }

    /**
     * Builds the two-level list from the server reply: a title map for each group, and a list of
     * contact maps under each group.
     */
    public void setFriendList(String result) {
        ArrayList<HashMap<String, String>> groups = new ArrayList<HashMap<String, String>>();
        ArrayList<ArrayList<HashMap<String, String>>> childLists = new ArrayList<ArrayList<HashMap<String, String>>>();
        JSONArray data = null;
        // The literal text "false", a null reply or unparsable JSON all leave data null. The
        // adapter is then built with no groups, which empties the list.
        if (result != null && !result.equals("false"))
            try {
                data = new JSONArray(result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        if (data != null) {
            for (int i = 0; i < data.length(); i++) {
                ArrayList<HashMap<String, String>> children = new ArrayList<HashMap<String, String>>();
                HashMap<String, String> map = new HashMap<String, String>();
                JSONObject item = null;
                try {
                    item = data.getJSONObject(i);
                    // Storing each json item in variable
                    map.put("title", item.getString("name"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                JSONObject oj = null;
                // The first array element holds the user's own profile as a single object under
                // "data". Every later element holds an array of contacts.
                if (i == 0 && item != null) {
                    // the first group holds the user's own profile
                    try {
                        oj = item.getJSONObject("data");
                        HashMap<String, String> tempItem = new HashMap<String, String>();
                        tempItem.put("name", oj.getString("name"));
                        tempItem.put("remark", oj.getString("com") + " " + oj.getString("position"));
                        tempItem.put("id", oj.getString("id"));
                        tempItem.put("department", oj.getString("department"));
                        tempItem.put("level", oj.getString("level"));
                        // The own profile is marked with w "2", while other contacts take w from
                        // the server.
                        tempItem.put("w", "2");
                        // The level is parsed before the row is added. A non-numeric level is
                        // caught below and leaves the own profile out of the group.
                        level = Integer.parseInt(oj.getString("level"));
                        children.add(tempItem);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else if (item != null) {
                    try {
                        JSONArray contacts = item.getJSONArray("data");
                        // looping through All Contacts
                        for (int j = 0; j < contacts.length(); j++) {
                            HashMap<String, String> tempItem = new HashMap<String, String>();
                            oj = contacts.getJSONObject(j);
                            tempItem.put("name", oj.getString("name"));
                            tempItem.put("remark", oj.getString("remark"));
                            tempItem.put("id", oj.getString("id"));
                            tempItem.put("department", oj.getString("department"));
                            tempItem.put("tel", oj.getString("tel"));
                            tempItem.put("tel2", oj.getString("tel2"));
                            tempItem.put("w", oj.getString("w"));
                            tempItem.put("gcm", oj.getString("gcm"));
                            children.add(tempItem);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Groups and child lists are added in step, so index i in both refers to the same
                // group.
                childLists.add(children);
                groups.add(map);
            }
        }
        // A new adapter replaces the old one on each load. Any filter applied to the old adapter
        // does not carry over.
        adapter = new ExpandableAdapter(this, groups, childLists);
        friendListFragment.setListAdapter(adapter);
    }

    /**
     * The shared Toast gets new text and duration instead of a new Toast on each call. The context
     * from the first call is the one the Toast was made with.
     */
    static void showText(Context context, String str, int showTime) {
        if (toast == null) {
            toast = Toast.makeText(context, str, showTime);
        } else {
            toast.setText(str);
            toast.setDuration(showTime);
        }
        toast.show();
    }

    /**
     * Reacts to each broadcast with the message action. It reloads the message list and puts the
     * new unread count on tab 1.
     */
    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MainActivity.msgListFragment.refrish();
            MainActivity.getmSlidingTabLayout().setTabText(1, db.countNoRead());
        }
    };

    /**
     * @param num the pageNum to set
     */
    public static void setPageNum(int num) {
        // Static, so it is shared by every instance and set from the page listener.
        pageNum = num;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Page 0 filters the contact adapter and page 1 filters the message list. On any other
        // page typing has no effect.
        if (pageNum == 0) {
            if (adapter != null) {
                adapter.getFilter().filter(s);
            }
        } else if (pageNum == 1) {
            Filter filter=msgListFragment.getFilter();
            if(filter!=null)
            msgListFragment.getFilter().filter(s);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Results for both the location request and the EasyPermissions request arrive here. Both
        // use code 1 and are passed on to EasyPermissions.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 將結果交給 EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode,
                permissions, grantResults, this);
    }

    /**
     * EasyPermissions calls this method again once the permissions for code 1 are granted. By then
     * hasPermissions is true, so it asks nothing more.
     */
    @AfterPermissionGranted(1)
    private void requestAppPermissions() {

        String[] perms = {Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_PHONE_STATE
        };
        // Asks only when at least one of the six is missing. The message explains that some
        // features stop working without them.
        if (!EasyPermissions.hasPermissions(this, perms)) {
            // 缺少權限時 弹窗提示用户
            EasyPermissions.requestPermissions(this,
                    "部分功能需要用到相機/檔案/GPS定位/電話權限" +
                    "如果不同意將無法使用部分功能",
                    1, perms);
        }
    }

    /**
     * Grant and denial results need no extra handling here, so both callbacks are empty.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }

    /**
     * Static accessor, so the message receiver can update the tab text without an activity
     * reference.
     */
    public static SlidingTabLayout getmSlidingTabLayout() {
        return mSlidingTabLayout;
    }

    public static void setmSlidingTabLayout(SlidingTabLayout mSlidingTabLayout) {
        MainActivity.mSlidingTabLayout = mSlidingTabLayout;
    }

    /**
     * Expands every group of the current adapter. It must run only after setFriendList has created
     * the adapter and the list fragment has its ListView.
     */
    public static void expandFriendList(){
        /*Expand the list*/
        for(int i=0;i<adapter.getGroupCount();i++)
        friendListFragment.getListView().expandGroup(i);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent evt) {
        // Back turns Bluetooth off if it is on, finishes the screen and consumes the key, so the
        // default back handling never runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {//攔截 back 事件
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter
                    .getDefaultAdapter();
            if ((bluetoothAdapter != null) &&
                    (bluetoothAdapter.isEnabled())) {
                bluetoothAdapter.disable();
            }
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, evt);
    }

    @Override
    protected void onUserLeaveHint() {
        // This runs when the user leaves with Home or a similar action, and also when this activity
        // starts another one (settings, search, a web page). onStart switches Bluetooth on again.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter
                .getDefaultAdapter();
        if ((bluetoothAdapter != null) && (bluetoothAdapter.isEnabled())) {
            bluetoothAdapter.disable();
        }
        super.onUserLeaveHint();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}
