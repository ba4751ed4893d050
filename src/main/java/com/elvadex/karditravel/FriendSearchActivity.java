/*
 * Lets the user look up one other user by ID and invite that user to a travel. doSearch sends the
 * typed ID to the query endpoint, and handleQueryUser shows the match as a single tappable row.
 * Tapping the row calls handleInviteFriend, which posts the travel sequence and user ID and passes
 * the reply to handleInviteFriendResult. The travel sequence is read from the launching intent in
 * onCreate, so every invitation depends on that extra. Each network step shows a progress dialog,
 * and both the success and the error callbacks dismiss it.
 */
package com.elvadex.karditravel;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

public class FriendSearchActivity extends ActionBarActivity {
	private Context context;
	private RequestQueue imageLoadQueue;
	private Travel travel;
	private String travelSeq;
	private String travelData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_search);
		context = this;
		// Missing keys default to empty strings. If the intent has no extras at all, these fields
		// stay null.
		if (getIntent() != null && (getIntent().getExtras() != null)) {
			Bundle extra = getIntent().getExtras();
			travelSeq = extra.getString("travelSeq", "");
			travelData = extra.getString("travelData", "");
			travel = Utils.bindTravelData(travelData);
		}
		imageLoadQueue = Tool.requestQueue(context);
	}

	public void doSearch(View v) {
		final ProgressDialog pd = new ProgressDialog(this);
		pd.setMessage(getResources().getString(R.string.dialog_process));
		pd.show();

		EditText edSearch = (EditText) findViewById(R.id.editTextSearch);
		String query = edSearch.getText().toString();
		// The progress dialog is already showing before the input is checked, so this branch must
		// dismiss it before returning or it would stay on screen.
		if (query == null || query.equals("")) {
			pd.dismiss();
			Utils.ShowMsgDialog("訊息", "請輸入要查詢的使用者", FriendSearchActivity.this);
			return;

		}
		
		Tool.volleyRequest(context, ServerUrl.QUERY_USER, "userId=" + query, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				pd.dismiss();
				handleQueryUser(response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				pd.dismiss();
				Utils.ShowMsgDialog("系統訊息", "系統維護中，請稍候再試！", FriendSearchActivity.this);
				Log.e("loginError", error.getMessage(), error);
			}
		});
	}

	/**
	 * Expects a JSON object that always contains status and message. Bad JSON or a missing key
	 * throws, and the catch below only prints it, so the user sees no dialog. On success the table
	 * is cleared and one row is built from the image, nickName and userId keys, so each new search
	 * replaces the earlier result.
	 */
	public void handleQueryUser(String result) {
		try {
			Log.v("Main", "show search user:" + result);
			JSONObject obj = new JSONObject(result);
			String status = obj.getString("status");
			String message = obj.getString("message");
			if (status.equals("success")) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				TableLayout table = (TableLayout) findViewById(R.id.travelTable1);
				table.removeAllViews();
				View oneObj = inflater.inflate(R.layout.row_friend, null);
				TextView textViewNickName = (TextView) oneObj
						.findViewById(R.id.textViewNickName);
				TextView textViewUserId = (TextView) oneObj
						.findViewById(R.id.textViewUserId);
				TextView textViewRole = (TextView) oneObj
						.findViewById(R.id.textViewRole);
				CircularImageView imageViewUserImage = (CircularImageView) oneObj
						.findViewById(R.id.imageView_user_image);
				imageViewUserImage.setErrorImageResId(R.drawable.empty_pic);
				imageViewUserImage.loadImageAsync(null, ServerUrl.IMAGE_PATH + obj.getString("image"));
				textViewNickName.setText(obj.getString("nickName"));
				textViewUserId.setText(obj.getString("userId"));
				textViewRole.setText("");
				// Captured as final so the click listener invites exactly the user shown in this
				// row.
				final String choiceFriend = obj.getString("userId");
				oneObj.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						handleInviteFriend(choiceFriend);
					}
				});
				table.addView(oneObj);

			} else {
				Utils.ShowMsgDialog("系統訊息", message, this);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void handleInviteFriend(String userId) {
		final ProgressDialog pd = new ProgressDialog(this);
		pd.setMessage(getResources().getString(R.string.dialog_process));
		pd.show();
		// The body is form-style text; for sequence 12 and user u1 it reads
		// travelSeq=12&userId=u1.
		Tool.volleyRequest(context, ServerUrl.INVITE_FRIEND, "travelSeq="
				+ travelSeq + "&userId=" + userId, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				pd.dismiss();
				handleInviteFriendResult(response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				pd.dismiss();
				Utils.ShowMsgDialog("系統訊息", "系統維護中，請稍候再試！", FriendSearchActivity.this);
				Log.e("loginError", error.getMessage(), error);
			}
		});
	}

	/**
	 * On success the invitation is confirmed, and both the search box and the result table are
	 * cleared, ready for another search. Any other status shows the server's message, and parse
	 * errors are only printed.
	 */
	public void handleInviteFriendResult(String result) {
		try {
			Log.v("Main", "show invite Friend:" + result);
			JSONObject obj = new JSONObject(result);
			String status = obj.getString("status");
			String message = obj.getString("message");
			if (status.equals("success")) {
				Utils.ShowMsgDialog("訊息", "已送出邀請", this);
				EditText edSearch = (EditText) findViewById(R.id.editTextSearch);
				edSearch.setText("");
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				TableLayout table = (TableLayout) findViewById(R.id.travelTable1);
				table.removeAllViews();
			} else {
				Utils.ShowMsgDialog("系統訊息", message, this);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void back(View v) {
		finish();
	}
}
