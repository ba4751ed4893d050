/*
 * Shows the signed-in user's trips in a list, with a side drawer menu whose entries depend on
 * whether a user ID is set, and starts push-notification registration when created. Each onResume
 * calls showTravel, which posts the user ID to the server; handleTravel parses the reply into a
 * TravelListAdapter, whose getView binds each row and loads its background from a file cache in
 * external storage or downloads it. The deleteMode flag, flipped by doDeleteTravel, makes getView
 * show per-row delete icons. A delete icon opens a confirm dialog, then startDeleteTravel and
 * handleDeleteTravel, and the success dialog's button redraws the list through showTravel.
 */
package com.elvadex.karditravel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The View.OnClickListener interface is used only for the user avatar, which showTravel attaches
 * while logged in and detaches after logout.
 */
public class MainActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "MainActivity";
    private DrawerLayout mDrawerLayout;
    private LinearLayout mDrawerList;
    private ListView listView;
    private RelativeLayout noTravelLayout;
    private CircularImageView userImage;
    private RelativeLayout userInfoLayout;
    private TextView userNameTextView;

    private ActionBarDrawerToggle mDrawerToggle;

    private CharSequence mDrawerTitle;
    private CharSequence mTitle;
    /**
     * The titles currently backing the drawer list, either login_array or nologin_array; onCreate
     * and showTravel swap them, and selectItem indexes into them, so a click position is read
     * against whichever array was loaded last.
     */
    private String[] mMenuTitles;

    private Context context;
    private RequestQueue imageLoadQueue;

    private ProgressBar mRegistrationProgressBar;
    private TextView mInformationTextView;
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    /**
     * Guards registerReceiver against registering the same receiver twice; onDestroy clears it
     * after unregistering.
     */
    private boolean isReceiverRegistered;
    /**
     * Request code handed to the Play Services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private ListView mMenuList;
    /**
     * Read by TravelListAdapter.getView on every bind to decide whether rows show a delete icon;
     * toggled by doDeleteTravel and reset to false on logout.
     */
    private boolean deleteMode;
    /**
     * External storage root, set in onCreate; downloaded trip backgrounds are cached here under
     * their server file names.
     */
    private String storePath = "";
    /**
     * Read from stored preferences in onCreate; only whether it is non-empty is logged.
     */
    private String token = "";
    /**
     * Stays null until a reply with a non-empty travelData array arrives, so doDeleteTravel checks
     * it before refreshing.
     */
    private TravelListAdapter travelListAdapter;

    /**
     * Adds or clears FLAG_TRANSLUCENT_STATUS on the window according to the argument.
     */
    protected void setStatusBarTranslucent(boolean makeTranslucent) {
        if (makeTranslucent) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        context = this;
        imageLoadQueue = Tool.requestQueue(context);

        deleteMode = false;
        mTitle = getTitle();
        mDrawerTitle = getTitle();

        // Same effect as setStatusBarTranslucent(false): the status bar is kept opaque.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        listView = (ListView) findViewById(R.id.listView);
        noTravelLayout = (RelativeLayout) findViewById(R.id.layout_no_item);
        userImage = (CircularImageView) findViewById(R.id.imageView_user_image);
        userInfoLayout = (RelativeLayout) findViewById(R.id.layout_login_info);
        userNameTextView = (TextView) findViewById(R.id.textView_user_name);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (LinearLayout) findViewById(R.id.left_drawer);
        mMenuList = (ListView) findViewById(R.id.left_menu);

        // set a custom shadow that overlays the main content when the drawer opens
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        // set up the drawer's list view with items and click listener
        if (App.getUserID() != null && !App.getUserID().equals("")) {
            // This first menu choice checks for both a null and an empty user ID; showTravel
            // replaces the list again on every resume.
            mMenuTitles = getResources().getStringArray(R.array.login_array);
        } else {
            mMenuTitles = getResources().getStringArray(R.array.nologin_array);
        }
        mMenuList.setAdapter(new ArrayAdapter<String>(this, R.layout.drawer_list_item, mMenuTitles));
        mMenuList.setOnItemClickListener(new DrawerItemClickListener());

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        mDrawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                mDrawerLayout,         /* DrawerLayout object */
                R.drawable.ic_drawer,  /* nav drawer image to replace 'Up' caret */
                R.string.drawer_open,  /* "open drawer" description for accessibility */
                R.string.drawer_close  /* "close drawer" description for accessibility */
        ) {
            public void onDrawerClosed(View view) {
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }

            public void onDrawerOpened(View drawerView) {
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // Only on a fresh start: position 0 launches nothing, so this just checks the first entry,
        // sets its title and closes the drawer.
        if (savedInstanceState == null) {
            selectItem(0);
        }

        storePath = Environment.getExternalStorageDirectory().toString();

        // Listens for the registration-complete broadcast and only logs whether the preference
        // flag SENT_TOKEN_TO_SERVER was set; it changes no view or field.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SharedPreferences sharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(context);
                boolean sentToken = sharedPreferences
                        .getBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false);
                if (sentToken) {
                    if(Debug.LOG_FLAG)
                        Log.i("main", "ready gcm service");
                } else {
                    if(Debug.LOG_FLAG)
                        Log.i("main", "can't init gcm service");
                }
            }
        };
        // Registered before the registration service starts below, because a local broadcast sent
        // while no receiver is registered is not delivered.
        registerReceiver();

        // The service runs only when Play Services reports success; it gets the server host and
        // the stored userId, which defaults to an empty string.
        if (checkPlayServices()) {
            Intent intent = new Intent(this, RegistrationIntentService.class);
            intent.putExtra("host", ServerUrl.HOST);
            intent.putExtra("userId", Tool.getSP(this, "userId", ""));
            startService(intent);
        }

        token = Tool.getSP(this, "token", "");
        if(Debug.LOG_FLAG)
            Log.w("MAIN", "TOKEN set=" + !"".equals(token));
    }


    /**
     * Registers the receiver for REGISTRATION_COMPLETE at most once per flag reset.
     */
    private void registerReceiver() {
        if (!isReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                    new IntentFilter(QuickstartPreferences.REGISTRATION_COMPLETE));
            isReceiverRegistered = true;
        }
    }

    @Override
    protected void onDestroy() {
        // The receiver registered in onCreate is released with the screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        isReceiverRegistered = false;
        super.onDestroy();
    }


    /**
     * Returns true only for ConnectionResult.SUCCESS. A user-resolvable error shows the platform's
     * error dialog and returns false; any other error finishes the activity and also returns
     * false, while onCreate still runs to its end.
     */
    private boolean checkPlayServices() {
        Log.i("main", "check play service");
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }


    /**
     * Opens the drawer from the left edge; the returned view is always null.
     */
    public View openMenu(View view) {
        mDrawerLayout.openDrawer(Gravity.LEFT);
        return null;
    }

    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectItem(position);
        }
    }

    /**
     * Position 0 launches nothing, 1 opens InviteActivity, 2 opens AboutActivity, and 3 opens
     * LoginActivity when no user ID is set or logs out otherwise. For example, choosing 3 while
     * logged in calls App.logout, clears deleteMode and runs showTravel, which now takes its
     * logged-out branch, empties the list and loads the nologin menu. Every position then marks
     * the entry checked, sets the title and closes the drawer.
     */
    private void selectItem(int position) {
        Log.d("selectItem", Integer.toString(position));

        switch (position) {
            case 0:

                break;
            case 1:
                Tool.toActivity(this, InviteActivity.class, null, false);
                break;
            case 2:
                Tool.toActivity(this, AboutActivity.class, null, false);
                break;
            case 3:
                if(App.getUserID().equals("")){
                    Tool.toActivity(this, LoginActivity.class, null, false);
                } else{
                    App.logout();
                    deleteMode = false;
                    showTravel();
                }

                break;
        }

        // update selected item and title, then close the drawer
        mMenuList.setItemChecked(position, true);
        // position indexes mMenuTitles, so it must be within the array currently loaded.
        setTitle(mMenuTitles[position]);
        mDrawerLayout.closeDrawer(mDrawerList);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, so trips added or deleted in other screens show on return;
        // logged out, showTravel draws the logged-out state (empty list, nologin menu).
        showTravel();

    }

    @Override
    public void onClick(View v) {
        // Only the avatar's ID is handled; it opens EditUserInfoActivity.
        switch (v.getId()) {
            case R.id.imageView_user_image:
                Tool.toActivity(context, EditUserInfoActivity.class, null, true);
                break;
        }
    }

    /**
     * Redraws the screen for the current login state. With a user ID it shows a progress dialog,
     * requests that user's trips, loads the login menu and shows the avatar and nickname. With an
     * empty ID it turns off delete mode, detaches the list adapter, shows the no-trip layout,
     * loads the nologin menu and hides the user info.
     */
    public void showTravel() {
        if (!App.getUserID().equals("")) {
            // Dismissed in both the success and the error listener, so each request closes the
            // dialog it opened.
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getResources().getString(R.string.dialog_process));
            progressDialog.show();

            // Posts "user=<id>"; a reply of any content goes to handleTravel, while a network or
            // server error shows a maintenance notice and logs the error.
            Tool.volleyRequest(context, ServerUrl.FIND_TRAVEL, "user=" + App.getUserID()
                    , new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            progressDialog.dismiss();
                            handleTravel(response);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            progressDialog.dismiss();
                            Utils.ShowMsgDialog("系統訊息", "系統維護中，請稍候再試！", MainActivity.this);
                            Log.e("loginError", error.getMessage(), error);
                        }
                    });

            // The menu is rebuilt on every call so it matches the login state after returning from
            // the login screen.
            mMenuTitles = getResources().getStringArray(R.array.login_array);
            mMenuList.setAdapter(new ArrayAdapter<String>(this, R.layout.drawer_list_item, mMenuTitles));

            userInfoLayout.setVisibility(View.VISIBLE);
            userImage.setOnClickListener(this);
            // Avatar URL is ServerUrl.IMAGE_PATH followed by the image name from App, loaded
            // through the shared image queue.
            userImage.loadImageAsync(imageLoadQueue, ServerUrl.IMAGE_PATH + App.getImage());
            userImage.setErrorImageResId(R.drawable.empty_pic);
            userNameTextView.setText(App.getUserNickName());
        } else {
            // The travelListAdapter field keeps its last value here; only the ListView loses the
            // adapter.
            deleteMode = false;
            listView.setAdapter(null);
            listView.setVisibility(View.GONE);
            noTravelLayout.setVisibility(View.VISIBLE);

            mMenuTitles = getResources().getStringArray(R.array.nologin_array);
            mMenuList.setAdapter(new ArrayAdapter<String>(this, R.layout.drawer_list_item, mMenuTitles));

            userInfoLayout.setVisibility(View.GONE);
            userImage.setOnClickListener(null);
        }
    }

    /**
     * Expects JSON such as {"status":"success","travelData":[...]}. An empty array shows the
     * no-trip layout; a non-empty one gets a new adapter. Any status other than "success" leaves
     * the views as they were. Parse errors and missing keys are caught and printed only when
     * Debug.SHOW_ERROR is set.
     */
    public void handleTravel(String result) {

        try {
            if (Debug.LOG_FLAG)
                Log.e("MainActivity", "show travel:" + result);
            JSONObject json = new JSONObject(result);
            if (json.getString("status").equals("success")) {
                JSONArray array = json.getJSONArray("travelData");
                if (array == null || array.length() < 1) {
                    listView.setVisibility(View.GONE);
                    noTravelLayout.setVisibility(View.VISIBLE);
                } else {
                    listView.setVisibility(View.VISIBLE);
                    noTravelLayout.setVisibility(View.GONE);
                    // A new adapter replaces the previous one on each successful load, and the
                    // field is updated so doDeleteTravel refreshes the adapter now shown.
                    travelListAdapter = new TravelListAdapter(array);
                    listView.setAdapter(travelListAdapter);
                }
            }
        } catch (Exception ex) {
            if (Debug.SHOW_ERROR)
                ex.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        mDrawerToggle.onConfigurationChanged(newConfig);
    }


    /**
     * Logged out, it shows a notice whose button opens LoginActivity. Logged in, it flips
     * deleteMode and notifies the adapter so every visible row is rebound with delete icons shown
     * or hidden.
     */
    public void doDeleteTravel(View view) {
        if (App.getUserID().equals("")) {
            Utils.ShowMsgDialog("訊息", "請先登入", this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Tool.toActivity(context, LoginActivity.class, null, true);
                }
            });
        } else {
            deleteMode = !deleteMode;
            if (travelListAdapter != null)
                travelListAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Same login gate as doDeleteTravel; when logged in it opens CodeSearchActivity.
     */
    public void doSearchTravel(View view) {
        if (App.getUserID().equals("")) {
            Utils.ShowMsgDialog("訊息", "請先登入", this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Tool.toActivity(context, LoginActivity.class, null, true);
                }
            });
        } else {
            Tool.toActivity(context, CodeSearchActivity.class, null, true);
        }
    }

    /**
     * Same login gate again; when logged in it opens AddTravelActivity.
     */
    public void doAddTravel(View view) {
        if (App.getUserID().equals("")) {
            Utils.ShowMsgDialog("訊息", "請先登入", this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Tool.toActivity(context, LoginActivity.class, null, true);
                }
            });
        } else {
            Tool.toActivity(context, AddTravelActivity.class, null, true);
        }
    }

    /**
     * Writes the bitmap through Utils.saveImage only when storePath plus fileName resolves inside
     * storePath; otherwise nothing is written.
     */
    public void handleImage(Bitmap bmp, String storePath, String fileName) {
        if (!isInsideFolder(storePath, new File(storePath, fileName)))
            return;
        Utils.saveImage(bmp, 50, storePath, fileName);
    }

    /**
     * Compares canonical paths, so "." and ".." segments are resolved first. With base
     * "/storage/emulated/0" and file name "../x.jpg" the file resolves to
     * "/storage/emulated/x.jpg", which lacks the prefix, so the result is false. The trailing
     * separator keeps a sibling such as "/storage/emulated/0b" from matching. Any IOException
     * while resolving also gives false.
     */
    private boolean isInsideFolder(String base, File file) {
        try {
            String basePath = new File(base).getCanonicalPath();
            if (!basePath.endsWith(File.separator))
                basePath = basePath + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Posts "travelSeq=<seq>" to the delete endpoint; the progress dialog closes on both outcomes
     * and the reply goes to handleDeleteTravel.
     */
    public void startDeleteTravel(String travelSeq) {
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getResources().getString(R.string.dialog_process));
        progressDialog.show();

        Tool.volleyRequest(context, ServerUrl.DELETE_TRAVEL, "travelSeq=" + travelSeq
                , new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        handleDeleteTravel(response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        Utils.ShowMsgDialog("系統訊息", "系統維護中，請稍候再試！", MainActivity.this);
                        Log.e("loginError", error.getMessage(), error);
                    }
                });
    }

    /**
     * On status "success" it shows a notice, and the list is reloaded only when that notice's
     * button is pressed. Any other status shows the server's "message" text after a failure
     * prefix. Parse errors are swallowed and printed only under Debug.SHOW_ERROR.
     */
    public void handleDeleteTravel(String result) {
        try {

            JSONObject json = new JSONObject(result);

            if (json.getString("status").equals("success")) {

                Utils.ShowMsgDialog("訊息", "刪除成功!", this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showTravel();
                    }
                });

            } else {
                Utils.ShowMsgDialog("訊息", "刪除失敗，" + json.getString("message"), this);
            }
        } catch (Exception ex) {
            if (Debug.SHOW_ERROR)
                ex.printStackTrace();
        }
    }

    /**
     * Wraps the trips JSONArray as given and reports 0 rows for a null array; rows are built
     * straight from the JSON objects by position.
     */
    class TravelListAdapter extends BaseAdapter {
        JSONArray arrayItem;

        public TravelListAdapter(JSONArray set) {
            this.arrayItem = set;
        }

        @Override
        public int getCount() {
            return arrayItem == null ? 0 : arrayItem.length();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Reuses convertView when offered. All binding runs in one try block: each getString key
         * must be present, and the first missing one ends binding for this row, so later views
         * keep whatever the recycled row held.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.row_travel, parent, false);
            }

            try {
                final JSONObject item = arrayItem.getJSONObject(position);

                TextView title = (TextView) convertView.findViewById(R.id.textViewTitle);
                TextView date = (TextView) convertView.findViewById(R.id.textViewDate);
                TextView code = (TextView) convertView.findViewById(R.id.textViewCode);
                final ImageView bg = (ImageView) convertView.findViewById(R.id.imageViewBg);
                // Cleared first so a recycled row does not show the previous trip's background
                // while this one loads.
                bg.setImageDrawable(null);
                // The image this binding shows; a download for an earlier binding of a recycled
                // row no longer matches it.
                bg.setTag(Utils.convertNull(item.optString("image")));
                ImageView del = (ImageView) convertView.findViewById(R.id.imageView_delete_travel);
                // Listener is rebuilt on every bind with this row's seq and travelName, so a
                // recycled row deletes the trip it currently shows.
                if (deleteMode) {
                    del.setVisibility(View.VISIBLE);
                    del.setOnClickListener(
                            new OnDeleteTravelListener(context, item.getString("seq"), item.getString("travelName")));
                } else {
                    del.setVisibility(View.GONE);
                }
                RelativeLayout layout = (RelativeLayout) convertView.findViewById(R.id.layout_root);
                CircularImageView roundedNetImageView = (CircularImageView) convertView.findViewById(R.id.networkRoundImageView);
                roundedNetImageView.setErrorImageResId(R.drawable.empty_pic);
                // The avatar of the trip's owner, from ServerUrl.IMAGE_PATH plus the item's
                // userImage.
                roundedNetImageView.loadImageAsync(imageLoadQueue, ServerUrl.IMAGE_PATH + item.getString("userImage"));
                title.setText(item.getString("travelName"));
                date.setText(item.getString("beginDate") + " - " + item.getString("endDate"));
                code.setText(item.getString("travelCode"));

                final String image = Utils.convertNull(item.getString("image"));

                // An empty image name leaves the background blank, because it was cleared above.
                if (!image.equals("")) {
                    final File f = new File(storePath, image);
                    // Computed once and captured, so the download callback caches only names that
                    // resolve inside storePath.
                    final boolean cacheable = isInsideFolder(storePath, f);

                    // use the cached copy if present, otherwise download and cache it
                    if (cacheable && f.exists()) {
                        if (Debug.LOG_FLAG)
                            Log.w("image", "file exist " + image);
                        // Builds the path as storePath + "/" + image, the same file checked by
                        // f.exists().
                        Bitmap bitmap = BitmapFactory.decodeFile(storePath + "/" + image);
                        bg.setImageBitmap(bitmap);
                    } else {
                        final String url = ServerUrl.IMAGE_PATH + image;

                        // Max width and height of 0 ask Volley for the full-size image without
                        // scaling; errors are ignored, leaving the background empty.
                        ImageRequest request = new ImageRequest(
                                url,
                                new Response.Listener<Bitmap>() {
                                    @Override
                                    public void onResponse(Bitmap bitmap) {
                                        if (Debug.LOG_FLAG)
                                            Log.w("image", "save image " + image);
                                        if (image.equals(bg.getTag()))
                                            bg.setImageBitmap(bitmap);
                                        // The bitmap is cached even when the row has been rebound
                                        // to another trip, so the next bind of this trip reads the
                                        // file.
                                        if (cacheable)
                                            handleImage(bitmap, storePath, image);
                                    }
                                }, 0, 0, null,
                                new Response.ErrorListener() {
                                    public void onErrorResponse(VolleyError error) {

                                    }
                                });
                        // Queued on the same imageLoadQueue as the avatars.
                        imageLoadQueue.add(request);
                    }
                }

                final String theSeq = item.getString("seq");
                final String theUserId = item.getString("userId");
                final String theTravelData = item.toString();
                final String theTravelName = item.getString("travelName");

                // One bundle is shared by the detail and invite-friend listeners. browseMode is
                // set to false only when the trip's userId equals the logged-in user; for other
                // users' trips the key is absent.
                final Bundle bundle = new Bundle();
                bundle.putString("travelSeq", theSeq);
                bundle.putString("travelUserId", theUserId);
                bundle.putString("travelData", theTravelData);
                bundle.putString("travelName", theTravelName);
                if (theUserId.equals(App.getUserID())) {
                    bundle.putBoolean("browseMode", false);
                }
                layout.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Tool.toActivity(context, TravelDetailActivity.class, bundle, true);
                            }
                        }
                );

                RelativeLayout layoutInviteFriend = (RelativeLayout) convertView.findViewById(R.id.layout_friend);
                layoutInviteFriend.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Tool.toActivity(context, InviteFriendActivity.class, bundle, true);
                            }
                        }
                );


                final TextView totalFriend = (TextView) convertView.findViewById(R.id.textView_totalFriend);
                // memberCount is read with getString, so it must be present in each item.
                totalFriend.setText(item.getString("memberCount") + "");
            } catch (Exception e) {
                if (Debug.SHOW_ERROR)
                    e.printStackTrace();
            }
            return convertView;
        }
    }

    /**
     * Holds the trip's seq and name for one row; a click asks for confirmation and only the
     * positive button starts the deletion, while the neutral button just closes the dialog.
     */
    class OnDeleteTravelListener implements View.OnClickListener {
        private String travelSeq;
        private Context context;
        private String displayName;

        public OnDeleteTravelListener(Context context, String travelSeq, String displayName) {
            this.travelSeq = travelSeq;
            this.context = context;
            this.displayName = displayName;
        }

        @Override
        public void onClick(View v) {
            // travelSeq must parse as an int; a non-numeric value throws here and the confirm
            // dialog is never shown.
            final int seq = Integer.parseInt(travelSeq);

            new AlertDialog.Builder(context)
                    .setTitle("訊息")
                    .setMessage("確定刪除行程「" + displayName + "」?")

                    .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            startDeleteTravel(travelSeq);
                        }
                    })

                    .setNeutralButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .show();
        }
    }
}
