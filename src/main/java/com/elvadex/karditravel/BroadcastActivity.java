/*
 * Shows the message list for the trip saved in shared preferences and links to the trip's other
 * screens. Each onResume re-reads the user ID, trip sequence and trip JSON, and shows the add
 * button only to the trip's owner. It then fetches messages with a Volley GET, and handleMessage
 * turns the reply into table rows. Tapping a row opens AddMesageActivity with that message; the
 * tab and navigation methods pass tripBundle() on to the next screen.
 */
package com.elvadex.karditravel;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * 揪團訊息
 */
public class BroadcastActivity extends ActionBarActivity {

	private String host = "";
	private Context context;
	private String TAG = "BroadcastActivity";
	private String userId="";
	private String travelSeq="";
	/**
	 * Parsed from the stored trip JSON on every resume; the add-button check and tripBundle() both
	 * read its user_id, so it must be set before either runs.
	 */
	private Travel travel=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_broadcast);
		context=this;
		host=ServerUrl.HOST;
	}	
	@Override
	protected void onResume() {
		// Runs each time the screen comes back to the front, so the preferences are re-read and
		// the list is fetched again, for example after AddMesageActivity closes.
		super.onResume();
		userId=Tool.getSP(this, "userId", "");
		Log.v("Mian", "userid="+userId);
		travelSeq=Tool.getSP(this, "travelSeq", "");
		travel=Utils.bindTravelData(Tool.getSP(this, "travelData", ""));
		ImageView ivAdd=(ImageView)findViewById(R.id.imageButtonAdd);
		// Only the trip's owner (stored user ID equal to travel.user_id) sees the add button;
		// everyone else gets INVISIBLE, which still keeps its space in the layout.
		if(!userId.equals(travel.user_id)){
			ivAdd.setVisibility(View.INVISIBLE);
		}else{
			ivAdd.setVisibility(View.VISIBLE);
		}
		showMessageData();
	}
    public void showMessageData(){
        // Dismissed in both the success and the error listener, so it closes whichever way the
        // request ends.
        final ProgressDialog progressDialog = new ProgressDialog(this);            
        progressDialog.setMessage(getResources().getString(R.string.dialog_process));
        progressDialog.show();    	
    	RequestQueue mQueue = Tool.requestQueue(this);
	    String url="http://"+host+"/KardiTravel/QueryMessageService?travelSeq="+travelSeq;
	    StringRequest stringRequest = new StringRequest(url,new Response.Listener<String>() {
	        @Override
	        public void onResponse(String s) {
	            // s就是返回的資料
	        	progressDialog.dismiss();
	            handleMessage(s);
	        }
	    }, new Response.ErrorListener() {
	        @Override
	        public void onErrorResponse(VolleyError volleyError) {
	            // 錯誤處理
	        	progressDialog.dismiss();
	            Utils.ShowMsgDialog("系統訊息", "系統維護中，請稍候再試！", BroadcastActivity.this);
	            Log.e("loginError", volleyError.getMessage(), volleyError);
	        }
	    });  
	    // 30000 ms timeout with 0 retries: one attempt that gives up after 30 seconds without
	    // resending, which leads to the maintenance dialog.
	    stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
	    mQueue.add(stringRequest);
    }
	public void handleMessage(String result){
		try{
			Log.v(TAG, "show message:"+result);
			JSONObject json=new JSONObject(result);
			String status=json.getString("status");
			// The value is not used, but getString throws when the key is missing, so a reply
			// without "message" goes to the catch and shows the maintenance dialog.
			json.getString("message");
			// Any other status leaves the table as it was and shows the user nothing.
			if(status.equals("success")){
				LayoutInflater inflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				TableLayout messageTable=(TableLayout)findViewById(R.id.travelTable1);
				// Cleared first so that fetching again on each resume replaces the rows instead of
				// adding duplicates.
				messageTable.removeAllViews();							
				JSONArray array=json.getJSONArray("messageData");
				if(array!=null){						
					for(int i=0;i<array.length();i++){
						final JSONObject item=array.getJSONObject(i);
						View rowMessage=inflater.inflate(R.layout.row_message, null);
						TextView msg=(TextView)rowMessage.findViewById(R.id.textViewMessage);						
						msg.setText(item.getString("message"));
						// Copied into a final local so the click listener below captures this
						// row's own text.
						final String theMsg=item.getString("message");
						rowMessage.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Bundle bundle=new Bundle();
								bundle.putString("message", theMsg);
								// Together with "message", this extra is what a row tap passes;
								// addMessage() opens the same activity with tripBundle() instead.
								bundle.putString("isRead", "yes");
    		                    Intent intent = new Intent();
    		                    intent.putExtras(bundle);
    		                    intent.setClass(BroadcastActivity.this, AddMesageActivity.class);
    		                    startActivity(intent);
							}					
						});
						messageTable.addView(rowMessage);														
					}					
				}
			}
		}catch(Exception ex){
			// A reply that isn't JSON, lacks status or messageData, or has a bad item ends up
			// here; rows added before the failing item stay in the table.
			ex.printStackTrace();
			Utils.ShowMsgDialog("系統訊息", "系統維護中，請稍候再試！", this);
		}
	}
	public void showMorningCall(View v){
		Log.v("log","click showMorningCall ");
		TextView tv1=(TextView)findViewById(R.id.textViewMenu1);
		TextView tv2=(TextView)findViewById(R.id.textViewMenu2);
		TextView tv3=(TextView)findViewById(R.id.textViewMenu3);
		tv1.setBackgroundColor(0xFFFD9827);
		tv2.setBackgroundColor(0xFF5D5D57);
		tv3.setBackgroundColor(0xFF5D5D57);
		Tool.toActivity(this, NotifyActivity.class, tripBundle(), false);
	}
	public void showNotify(View v){
		Log.v("log","click showNotify ");
		TextView tv1=(TextView)findViewById(R.id.textViewMenu1);
		TextView tv2=(TextView)findViewById(R.id.textViewMenu2);
		TextView tv3=(TextView)findViewById(R.id.textViewMenu3);
		tv1.setBackgroundColor(0xFF5D5D57);
		tv2.setBackgroundColor(0xFFFD9827);
		tv3.setBackgroundColor(0xFF5D5D57);	
		Tool.toActivity(this, NotifyActivity.class, tripBundle(), false);
	}
	public void showGather(View v){
		Log.v("log","click showGather ");
		TextView tv1=(TextView)findViewById(R.id.textViewMenu1);
		TextView tv2=(TextView)findViewById(R.id.textViewMenu2);
		TextView tv3=(TextView)findViewById(R.id.textViewMenu3);
		tv1.setBackgroundColor(0xFF5D5D57);
		tv2.setBackgroundColor(0xFFFD9827);
		tv3.setBackgroundColor(0xFF5D5D57);		
		Tool.toActivity(this, NotifyActivity.class, tripBundle(), false);
	}
	/**
	 * Only recolours the tabs, with the third highlighted, and starts no activity.
	 */
	public void showMessage(View v){
		Log.v("log","click showMessage ");
		TextView tv1=(TextView)findViewById(R.id.textViewMenu1);
		TextView tv2=(TextView)findViewById(R.id.textViewMenu2);
		TextView tv3=(TextView)findViewById(R.id.textViewMenu3);
		tv1.setBackgroundColor(0xFF5D5D57);
		tv2.setBackgroundColor(0xFF5D5D57);
		tv3.setBackgroundColor(0xFFFD9827);	
	}
	public void addMessage(View v){
        Tool.toActivity(this, AddMesageActivity.class, tripBundle(), false);
	}
	/** The trip this screen shows, handed on as the other trip screens do; a member browses. */
	private Bundle tripBundle(){
		Bundle bundle=new Bundle();
		bundle.putString("travelSeq", travelSeq);
		bundle.putString("travelData", Tool.getSP(this, "travelData", ""));
		// browseMode is true whenever the current user is not travel.user_id; the trip JSON is
		// re-read from preferences rather than rebuilt from travel.
		bundle.putBoolean("browseMode", !userId.equals(travel.user_id));
		return bundle;
	}
	public void back(View v){
		finish();
	}
    public void toShop(View v){
        Tool.toActivity(context, ShopActivity.class, tripBundle(), true);
    }
    public void toPhoto(View v){
        Tool.toActivity(context, PhotoActivity.class, tripBundle(), true);
    }
    public void toTravelDetail(View v){
        Tool.toActivity(context, TravelDetailActivity.class, tripBundle(), true);
    }
    public void toPartner(View v){
        Tool.toActivity(context, PartnerActivity.class, tripBundle(), true);
    }
    public void toNotify(View v){
        Tool.toActivity(context, NotifyActivity.class, tripBundle(), true);
    }		
}
