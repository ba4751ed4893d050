/*
 * Shows a trip's notification screen with three swipeable pages: a morning-call alarm, group
 * reminders and a message board. onCreate reads the trip from the intent extras, works out whether
 * the user manages the trip, and wires a ViewPager whose adapter builds each page and stores that
 * page's widgets in fields. Selecting a page, or resuming the activity, calls reflashPagerView.
 * That method shows or hides the add icon and, on the reminder and message pages, fetches data
 * with Volley and rebuilds the page's table. The alarm time lives in mHour and mMinute, which are
 * loaded from shared preferences, changed by the time picker and saved by setupClock. Every
 * navigation method forwards the same three trip extras to the next activity.
 */
package com.elvadex.karditravel;

import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 提醒活動
 */
public class NotifyActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Holds the activity itself; used for dialogs, toasts and launching other activities.
     */
    private Context context;
    /**
     * Inflates the reminder and message rows; the pager adapter gets its own inflater from its
     * container instead.
     */
    private LayoutInflater inflater;
    private ViewPager pager;						// 切換頁的物件
    /**
     * Three tab labels indexed by the page constants; onPageSelected gives the selected one an
     * orange background and clears the rest.
     */
    private TextView tab[];							// 最上方功能鈕物件
    /**
     * These constants serve as both ViewPager positions and tab indices, so they must stay 0 to 2
     * to match getCount.
     */
    private final int PAGE_MORNING = 0;
    private final int PAGE_GROUP_NOTIFY = 1;
    private final int PAGE_MESSAGE = 2;
    private final String TAG="NotifyActivity";
    /**
     * Current page; onResume refreshes it and onClick uses it to pick the add screen. It starts at
     * 0, the morning page.
     */
    private int pageIndex = 0;
    /**
     * Title-bar add icon; reflashPagerView shows it only to a manager on the reminder or message
     * page.
     */
    private ImageView titleRightAddImageView;

    // 晨呼介面物件
    private TextView tvClock;
    /**
     * Checking it schedules the alarm at mHour:mMinute and unchecking it cancels the alarm.
     */
    private Switch swClock;

    // 留言板介面物件
    private Button btDate;
    private Button btTime;

    //通知點選進來的資料
    private String travelSeq;
    /**
     * Raw trip string as received; it is forwarded unchanged to every launched activity and parsed
     * once into travel.
     */
    private String travelData;
    /**
     * Defaults to true when the extra is absent.
     */
    private boolean browseMode; //是否為瀏覽模式
    private Travel travel;	//旅程
    /**
     * True only when the trip's user id, lowercased, exactly equals App.getUserID().
     */
    private boolean isManager; //是否為管理者

    /**
     * 群組提醒介面物件
     */
    private TableLayout remindTable;
    private TextView noRemindTextView;
    /**
     * 留言板介面物件
     */
    private TableLayout messageTable;
    private TextView noMessageTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notify);
        context = this;
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Labels in page order, so tab[i] belongs to page i.
        tab = new TextView[3];
        tab[0] = findView(R.id.textViewMenu1);
        tab[1] = findView(R.id.textViewMenu2);
        tab[2] = findView(R.id.textViewMenu3);
        pager = findView(R.id.viewPager);
        titleRightAddImageView = findView(R.id.imageView_add_item);
        // The add icon goes through this activity's onClick, which branches on pageIndex.
        titleRightAddImageView.setOnClickListener(this);

        // 檢查旅程是否存在。
        if (getIntent() != null && getIntent().getExtras() != null) {
            Bundle bundle = getIntent().getExtras();
            // Missing keys fall back to an empty string.
            travelSeq = bundle.getString("travelSeq", "");
            travelData = bundle.getString("travelData", "");
            travel = Utils.bindTravelData(travelData);
            browseMode = bundle.getBoolean("browseMode", true);
            if(Debug.LOG_FLAG && browseMode){
                Tool.Msg(context, "瀏覽模式");
            }
            // 是否為管理者。
            isManager = travel.getUser_id().toLowerCase().equals(App.getUserID());
        }

        // The pager creates page views on demand, so remindTable, messageTable, tvClock and their
        // siblings are set only once their page has been built.
        pager.setAdapter(new PagerAdapter() {

            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public Object instantiateItem(View container, int position) {
                // Inflates through the container's context, not the activity's inflater field.
                LayoutInflater inflater = (LayoutInflater) container.getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                View view = null;
                switch(position){
                    case PAGE_MORNING:				// 晨呼
                        view = inflater.inflate(R.layout.notify_viewpager_0, null);
                        //設置鬧鈴時間
                        // 讀取設定
                        mHour = Tool.getSP(NotifyActivity.this, "clockHour", 8);
                        mMinute = Tool.getSP(NotifyActivity.this, "clockMin", 0);
                        String h;
                        String m;
                        // Pads to two digits: hour 7 becomes "07", and 12 stays "12". Hour 8 with
                        // minute 5 displays "08:05".
                        if (mHour < 10) {
                            h = "0" + mHour;
                        } else {
                            h = Integer.toString(mHour);
                        }
                        if (mMinute < 10) {
                            m = "0" + mMinute;
                        } else {
                            m = Integer.toString(mMinute);
                        }
                        tvClock = (TextView)view.findViewById(R.id.textViewClock);
                        tvClock.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                setCall(v);
                            }
                        });
                        swClock = (Switch)view.findViewById(R.id.switchClock);

                        tvClock.setText(h+":"+m);
                        // Reads mHour and mMinute when toggled, so a time chosen in the picker is
                        // the one scheduled when the switch is turned on.
                        swClock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                if (isChecked) {
                                    setupClock(mHour, mMinute);
                                } else {
                                    cancelClock();
                                }
                            }
                        });
                        break;
                    case PAGE_GROUP_NOTIFY:			// 群組提醒
                        view = inflater.inflate(R.layout.notify_viewpager_1, null);
                        remindTable = (TableLayout) view.findViewById(R.id.travelTable);
                        noRemindTextView=(TextView)view.findViewById(R.id.textView_no_message);
                        break;
                    case PAGE_MESSAGE:				// 留言板
                        view = inflater.inflate(R.layout.notify_viewpager_2, null);
                        messageTable = (TableLayout) view.findViewById(R.id.travelTable1);
                        noMessageTextView=(TextView)view.findViewById(R.id.textView_no_message);
                        break;
                }
                // The returned view is also the key object; isViewFromObject matches by identity.
                pager.addView(view, 0);

                return view;
            }

            // Removes the page's view; if the page comes back, instantiateItem rebuilds it and
            // reassigns its widget fields.
            @Override
            public void destroyItem(View container, int position, Object object) {
                ((ViewPager) container).removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Parcelable saveState() {
                // Returns null, so the adapter saves no state.
                return null;
            }
        });

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                // Kept so onClick and onResume know which page is showing.
                pageIndex = position;
                for(TextView tv : tab) {
                    tv.setBackgroundColor(Color.TRANSPARENT);
                }
                tab[pageIndex].setBackgroundColor(getResources().getColor(R.color.select_deep_orange));
                // The reminder and message pages are fetched from the server again each time they
                // are selected.
                reflashPagerView(position);
            }

        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the current page, so lists show changes made in screens opened from here.
        reflashPagerView(pageIndex);
    }

    /**
     * 更新viewpager畫面
     */
    private void reflashPagerView(int position){
        // Visibility is first set from isManager, then the morning page hides the icon regardless
        // of role.
        if (isManager) {
            titleRightAddImageView.setVisibility(View.VISIBLE);
        } else {
            titleRightAddImageView.setVisibility(View.GONE);
        }
        switch(position) {
            case PAGE_MORNING: {
                titleRightAddImageView.setVisibility(View.GONE);
                break;
            }
            case PAGE_GROUP_NOTIFY: {
                showGroupRemind();
                break;
            }
            case PAGE_MESSAGE:{
                showMessageData();
                break;
            }
        }
    }

    /**
     * 點選新增按鈕
     * @param view
     */
    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.imageView_add_item:{
                // The morning page has no case here, so a click there does nothing.
                switch (pageIndex){
                    case PAGE_GROUP_NOTIFY:{
                        // Empty fields and isRead "no" open the form for a new reminder; a row
                        // click passes the existing values with "yes".
                        Bundle bundle=new Bundle();
                        bundle.putString("remindMsg","");
                        bundle.putString("dayOf","");
                        bundle.putString("timeOf","");
                        bundle.putString("isRead","no");
                        bundle.putString("travelSeq",travelSeq);
                        bundle.putString("travelData",travelData);
                        bundle.putBoolean("browseMode",browseMode);
                        Tool.toActivity(context, AddGroupNotifyActivity.class, bundle, true);
                        break;
                    }
                    case PAGE_MESSAGE:{
                        Bundle bundle=new Bundle();
                        bundle.putString("travelSeq",travelSeq);
                        bundle.putString("travelData",travelData);
                        bundle.putBoolean("browseMode",browseMode);
                        Tool.toActivity(context, AddMesageActivity.class, bundle, false);
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     *晨呼
     * @param view
     */
    public void showMorningCall(View view){
        Log.v("log", "click showMorningCall ");
        // setCurrentItem fires onPageSelected when the page changes, which updates the tabs and
        // reloads data.
        pager.setCurrentItem(PAGE_MORNING);
    }

    /**
     * 群組提醒
     * @param view
     */
    public void showNotify(View view){
        Log.v("log", "click showNotify ");
        pager.setCurrentItem(PAGE_GROUP_NOTIFY);
    }

    /**
     * 留言板
     * @param view
     */
    public void showMessage(View view){
        Log.v("log", "click showMessage ");
        pager.setCurrentItem(PAGE_MESSAGE);
    }


    /**
     * 切換到活動建構介面
     * @param view
     */
    public void toShop(View view){
        //將旅程詳細頁參數傳遞到詳細頁
        Bundle bundle = new Bundle();
        // Navigation methods build the same three extras; they launch and finish only when the
        // matching Debug flag is on, otherwise nothing happens.
        bundle.putString("travelSeq",travelSeq);
        bundle.putString("travelData",travelData);
        bundle.putBoolean("browseMode",browseMode);
        if(Debug.FUNCTION_SHOP) {
            Tool.toActivity(context, ShopActivity.class, bundle, true);
            finish();
        }
    }

    /**
     * 切換到照片紀錄介面
     * @param view
     */
    public void toPhoto(View view){
        //將旅程詳細頁參數傳遞到詳細頁
        Bundle bundle = new Bundle();
        bundle.putString("travelSeq",travelSeq);
        bundle.putString("travelData",travelData);
        bundle.putBoolean("browseMode",browseMode);
        if(Debug.FUNCTION_PHOTO) {
            Tool.toActivity(context, PhotoActivity.class, bundle, true);
            finish();
        }
    }

    /**
     * 切換到詳細旅程頁面
     * @param view
     */
    public void toTravelDetail(View view){
        //將旅程詳細頁參數傳遞到詳細頁
        Bundle bundle = new Bundle();
        bundle.putString("travelSeq",travelSeq);
        bundle.putString("travelData",travelData);
        bundle.putBoolean("browseMode",browseMode);
        if(Debug.FUNCTION_TRAVEL) {
            Tool.toActivity(context, TravelDetailActivity.class, bundle, true);
            finish();
        }
    }

    /**
     * 切換到組隊介面
     * @param view
     */
    public void toPartner(View view){
        //將旅程資料傳遞到詳細頁
        Bundle bundle = new Bundle();
        bundle.putString("travelSeq",travelSeq);
        bundle.putString("travelData",travelData);
        bundle.putBoolean("browseMode",browseMode);
        if(Debug.FUNCTION_PARTNER) {
            Tool.toActivity(context, PartnerActivity.class, bundle, true);
            finish();
        }
    }

    /**
     * 切換到提醒介面
     * @param view
     */
    public void toNotify(View view){
        //將旅程資料傳遞到詳細頁
        Bundle bundle = new Bundle();
        bundle.putString("travelSeq",travelSeq);
        bundle.putString("travelData",travelData);
        bundle.putBoolean("browseMode",browseMode);
        if(Debug.FUNCTION_NOTIFY) {
            // Opens a fresh copy of this screen with the same trip and closes this one.
            Tool.toActivity(context, NotifyActivity.class, bundle, true);
            finish();
        }
    }

    /**
     * 回上一頁
     * @param view
     */
    public void back(View view){
        // Closes this screen without passing anything back.
        finish();
    }
    public void setCall(View view) {
        // Called from the clock text's click listener.
        showTimePickerDialog();
    }

    /**
     * Shared alarm time: the morning page loads it from preferences, the picker updates it and the
     * switch schedules from it.
     */
    private int mHour;
    private int mMinute;
    // 顯示時間設定器
    public void showTimePickerDialog() {
        // The picker starts at the saved time (mHour and mMinute); a picked time becomes the one
        // the switch listener schedules.

        TimePickerDialog tpd = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            // Updates the display and the shared fields, then schedules at once whether or not the
            // switch is on.
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                String h;
                String m;
                // Same two-digit padding as the page setup: 9 and 3 become "09:03".
                if (hourOfDay < 10) {
                    h = "0" + hourOfDay;
                } else {
                    h = Integer.toString(hourOfDay);
                }
                if (minute < 10) {
                    m = "0" + minute;
                } else {
                    m = Integer.toString(minute);
                }
                tvClock.setText(h+":"+m);

                mHour = hourOfDay;
                mMinute = minute;
                NotifyActivity.this.setupClock(hourOfDay, minute);
            }
        }, mHour, mMinute, false);
        tpd.show();
    }

    // 設定鬧鈴
    public void setupClock(int h, int m){
        // 記錄設定
        Tool.setSP(this, "clockHour", h);
        Tool.setSP(this, "clockMin", m);

        // 設定鬧鈴
        Alarm alarm = new Alarm();
        // Hands the hour and minute to Alarm.setAlarm with this activity as context.
        alarm.setAlarm(this, h, m);
    }

    // 取消鬧鈴
    public void cancelClock(){
        // 取消鬧鈴
        Alarm alarm = new Alarm();
        // A new Alarm instance is enough here; cancelAlarm only receives the context.
        alarm.cancelAlarm(this);
    }

    /**
     * 顯示提醒列表
     */
    public void showGroupRemind(){
        //讀取提醒
        //顯示讀取畫面
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getResources().getString(R.string.dialog_process));
        progressDialog.show();

        // Form-style parameter, for example "travelSeq=12".
        String parameter="travelSeq=" + travelSeq;
        Tool.volleyRequest(context, ServerUrl.FIND_TRAVEL_NOTIFY, parameter, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                handleTravelRemind(response);
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                // Any network failure shows the same maintenance message dialog.
                Utils.ShowMsgDialog("系統訊息", "系統維護中，請稍候再試！", NotifyActivity.this);
                Log.e("loginError", error.getMessage(), error);
            }
        });
    }

    public void handleTravelRemind(String result) {
        try {
            Log.v(TAG, "show remind list:" + result);
            JSONObject json = new JSONObject(result);
            String status = json.getString("status");
            // The value is discarded, but a missing "message" key throws and skips all rendering.
            json.getString("message");

            // 處理成功
            remindTable.removeAllViews();
            if(status.equals("success")){
                // One header per trip day. For 3 days with an item whose travelDay is "2", that
                // item appears only under the second header.
                for(int k=0;k<travel.getTotal_days();k++){
                    View dayLayout = inflater.inflate(R.layout.row_day,null);
                    TextView days = (TextView)dayLayout.findViewById(R.id.textViewDay);
                    final String thisRowDay = k+1+"";
                    days.setText("第 "+thisRowDay+" 天");
                    remindTable.addView(dayLayout);
                    // 將資料加入選單中
                    JSONArray array = json.getJSONArray("travelNotifyData");
                    // Set on each day pass, so the final state depends only on whether the array
                    // is empty. With zero trip days it is never changed.
                    if(array.length()>0){
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject item = array.getJSONObject(i);
                            View rowMessage = inflater.inflate(R.layout.row_remind, null);
                            TextView msg = (TextView) rowMessage.findViewById(R.id.textViewMessage);
                            TextView day = (TextView) rowMessage.findViewById(R.id.textViewDay);
                            TextView time = (TextView) rowMessage.findViewById(R.id.textViewTime);
                            final String remindMsg = item.getString("message");
                            final String dayOf = item.getString("travelDay");
                            final String timeOf = item.getString("togetherTime");
                            msg.setText(remindMsg);
                            day.setText(dayOf);
                            time.setText(timeOf);
                            rowMessage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Bundle bundle=new Bundle();
                                    bundle.putString("remindMsg",remindMsg);
                                    bundle.putString("dayOf",dayOf);
                                    bundle.putString("timeOf",timeOf);
                                    bundle.putString("isRead","yes");
                                    bundle.putString("travelSeq",travelSeq);
                                    bundle.putString("travelData",travelData);
                                    bundle.putBoolean("browseMode",browseMode);
                                    // Opens the reminder form filled with this row's values and
                                    // isRead "yes".
                                    Tool.toActivity(context, AddGroupNotifyActivity.class, bundle, true);
                                }
                            });
                            // Plain string comparison, so "02" would not match day "2".
                            if(dayOf.equals(thisRowDay)){
                                remindTable.addView(rowMessage);
                            }
                        }

                        //列表顯示群組提醒
                        noRemindTextView.setVisibility(View.GONE);
                    }else{
                        //列表顯示無群組提醒
                        noRemindTextView.setVisibility(View.VISIBLE);
                    }
                }
            }

        } catch (Exception ex) {
            // Errors are only printed, which can leave the table partly built.
            ex.printStackTrace();
        }
    }

    /**
     * 顯示留言板
     */
    public void showMessageData(){
        //讀取留言板
        //顯示讀取畫面
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getResources().getString(R.string.dialog_process));
        progressDialog.show();

        String parameter="travelSeq=" + travelSeq;
        // Same loading-dialog and error handling as the reminder request, against the
        // message-board URL.
        Tool.volleyRequest(context, ServerUrl.QUERY_BROADCASE_MESSAGE, parameter, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                handleMessage(response);
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Utils.ShowMsgDialog("系統訊息", "系統維護中，請稍候再試！", NotifyActivity.this);
                Log.e("loginError", error.getMessage(), error);
            }
        });
    }

    /**
     * 留言板的json解析
     * @param result
     */
    public void handleMessage(String result) {
        try {
            Log.v(TAG, "show message:" + result);
            JSONObject json = new JSONObject(result);
            String status = json.getString("status");
            // A missing "message" key throws here and leaves the table unchanged.
            json.getString("message");
            // 處理成功
            if(status.equals("success")){
                // Unlike reminders, this table is cleared only on success, so a failed status
                // keeps the old rows.
                messageTable.removeAllViews();
                // 將資料加入選單中
                JSONArray array = json.optJSONArray("messageData");
                if(array!=null && array.length()>0){
                    for (int i = 0; i < array.length(); i++) {
                        final JSONObject item = array.getJSONObject(i);
                        View rowMessage = inflater.inflate(R.layout.row_message, null);
                        TextView msg = (TextView) rowMessage.findViewById(R.id.textViewMessage);
                        msg.setText(item.getString("message"));
                        // Captured as a final copy so the click listener can pass it to the
                        // message screen.
                        final String theMsg = item.getString("message");
                        rowMessage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Bundle bundle=new Bundle();
                                bundle.putString("message",theMsg);
                                bundle.putString("isRead","yes");
                                bundle.putString("travelSeq",travelSeq);
                                bundle.putString("travelData",travelData);
                                bundle.putBoolean("browseMode",browseMode);
                                // Opens the message screen for this entry with isRead "yes" and
                                // the trip extras.
                                Tool.toActivity(context, AddMesageActivity.class, bundle, true);
                            }
                        });
                        messageTable.addView(rowMessage);
                    }
                    //列表顯示留言板
                    noMessageTextView.setVisibility(View.GONE);
                }else{
                    //列表顯示無留言板
                    noMessageTextView.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception ex) {
            // Parsing errors are printed, which can leave some rows already added.
            ex.printStackTrace();
        }
    }

}
