/*
 * Lets the user enter a trip code, sends it with the current user ID to the server, and shows the
 * matching trip as a single list row. search checks the input, shows a blocking progress dialog
 * and sends the request, and both callbacks close the dialog before going on. handleSearch parses
 * the reply and either builds the adapter from it or shows a message. The inner adapter fills each
 * row from the trip's JSON fields, loads the owner avatar and background image, hides the delete
 * and invite controls, and opens the trip details in browse mode on tap.
 */
package com.elvadex.karditravel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 行程代碼輸入，查詢行程結果
 */
public class CodeSearchActivity extends Activity {
    /**
     * Set to this activity in onCreate and used by the adapter to inflate rows, reach the shared
     * image queue and start the details screen.
     */
    private Context context;
    private ListView listView;
    /**
     * A new adapter replaces this one on each successful search.
     */
    private SearchTravelListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code_search);
        listView = (ListView) findViewById(R.id.listView);
        context = this;
    }

    /**關閉Activity*/
    public void goBack(View view) {
        finish();
    }

    /**
     * Takes a View, so it can be bound as a click handler. Empty input only shows a prompt and
     * sends nothing; otherwise the body is built in form style, e.g. code "AB12" gives
     * "travelCode=AB12&userId=" followed by the user ID.
     */
    public void search(View view) {
        EditText edCodeSearch = (EditText) findViewById(R.id.editTextCode);
        String code = edCodeSearch.getText().toString();
        if (code.equals("")) {
            Utils.ShowMsgDialog("訊息", "請輸入要查看的代碼", this);
        } else {
            // Neither cancellable nor indeterminate-off, so only the response or error callback
            // can close it.
            final ProgressDialog loading = ProgressDialog.show(this, "查詢中...", "請稍候...",
                    false, false);
            Tool.volleyRequest(context, ServerUrl.CODE_SEARCH,
                    "travelCode=" + code + "&userId=" + App.getUserID(),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // Dismissed before handleSearch so the dialog is gone even when the
                            // result turns into a message dialog.
                            loading.dismiss();
                            handleSearch(response);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            loading.dismiss();
                            Utils.ShowMsgDialog("系統訊息", "系統維護中，請稍候再試！", CodeSearchActivity.this);
                            Log.e("loginError", error.getMessage(), error);
                        }
                    });
        }
    }

    /**
     * Any parse failure or missing "status" or "message" key lands in the catch, so a non-JSON
     * reply shows the not-found message, while {"status":"fail","message":"X"} shows X.
     */
    public void handleSearch(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            String status = jsonObject.getString("status");
            if (status.equals("success")) {
                // The reply object itself is the trip record, so it is wrapped in a one-element
                // array and the list shows exactly one row.
                JSONArray array = new JSONArray();
                array.put(jsonObject);
                adapter = new SearchTravelListAdapter(array);//透過值傳遞設定要顯示什麼資料。
                listView.setAdapter(adapter);
            } else {
                Utils.ShowMsgDialog("訊息", jsonObject.getString("message"), this);
            }
        } catch (Exception e) {
            Utils.ShowMsgDialog("訊息", "找不到建立或參加的行程", this);
        }
    }

    /**
     * Backed by a JSONArray of trip objects; getItem and getItemId return fixed placeholders, so
     * rows are addressed by position only.
     */
    class SearchTravelListAdapter extends BaseAdapter {
        JSONArray arrayItem;

        public SearchTravelListAdapter(JSONArray set) {
            this.arrayItem = set;
        }

        @Override
        public int getCount() {
            // A null array shows no rows instead of throwing.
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

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates only when there is no view to reuse.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.row_travel, parent, false);//第三個參數要帶false否則會有錯誤(要建立起顯示的位置 Call addView)
            }
            try {

                // Each row needs userImage, travelName, beginDate, endDate, travelCode, image, seq
                // and userId; a missing key throws and stops binding at that point, leaving the
                // row partly filled.
                JSONObject item = arrayItem.getJSONObject(position);

                TextView title = (TextView) convertView.findViewById(R.id.textViewTitle);
                TextView date = (TextView) convertView.findViewById(R.id.textViewDate);
                TextView code = (TextView) convertView.findViewById(R.id.textViewCode);

                final ImageView bg = (ImageView) convertView.findViewById(R.id.imageViewBg);
                ImageView delete = (ImageView) convertView.findViewById(R.id.imageView_delete_travel);
                delete.setVisibility(View.GONE);//搜尋的結果不用刪除功能
                final RelativeLayout layout = (RelativeLayout) convertView.findViewById(R.id.layout_root);

                CircularImageView roundedNetImageView = (CircularImageView) convertView.findViewById(R.id.networkRoundImageView);
                roundedNetImageView.setErrorImageResId(R.drawable.empty_pic);
                roundedNetImageView.loadImageAsync(null, ServerUrl.IMAGE_PATH + item.getString("userImage"));
                title.setText(item.getString("travelName"));
                date.setText(item.getString("beginDate") + " - " + item.getString("endDate"));
                code.setText(item.getString("travelCode"));
                String image = item.getString("image");
                image = Utils.convertNull(image);
                // When the cleaned image name is empty, no background request is made.
                if (image.equals("") == false) {
                    final String theImage = image;
                    String url = ServerUrl.IMAGE_PATH + image;
                    // Width and height 0 ask Volley not to scale the bitmap, and a null config
                    // uses the default decode format.
                    ImageRequest request = new ImageRequest(url,
                            new Response.Listener<Bitmap>() {

                                @Override
                                public void onResponse(Bitmap bitmap) {
                                    if (Debug.LOG_FLAG) {
                                        Log.w("image", "save image " + theImage);
                                    }
                                    bg.setImageBitmap(bitmap);//onResponse時才能設bitmap否則無法顯示任何背景
                                }
                            }, 0, 0, null,
                            new Response.ErrorListener() {
                                // Load failures are ignored, leaving the background as it was.
                                @Override
                                public void onErrorResponse(VolleyError error) {

                                }
                            });
                    RequestQueue queue = Tool.requestQueue(context);//App共用的佇列
                    queue.add(request);
                }

                // The bundle carries the whole trip JSON as travelData plus browseMode true, so
                // the details screen opens for viewing.
                final String theSeq = item.getString("seq");
                final String theUserId = item.getString("userId");
                final String theTravelData = item.toString();
                final String theTravelName = item.getString("travelName");
                final Bundle bundle = new Bundle();
                bundle.putString("travelSeq", theSeq);
                bundle.putString("travelUserId", theUserId);
                bundle.putString("travelData", theTravelData);
                bundle.putString("travelName", theTravelName);
                bundle.putBoolean("browseMode", true);
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Tool.toActivity(context, TravelDetailActivity.class, bundle, true);
                    }
                });
                RelativeLayout layoutInviteFriend = (RelativeLayout) convertView.findViewById(R.id.layout_friend);
                layoutInviteFriend.setVisibility(View.GONE);//只是顯示查看行程，加入行程成員不需要顯示

            } catch (Exception e) {
                // Binding errors are only printed when this switch is on; the view is returned
                // either way.
                if (Debug.SHOW_ERROR) {
                    e.printStackTrace();
                }
            }
            return convertView;
        }
    }
}
