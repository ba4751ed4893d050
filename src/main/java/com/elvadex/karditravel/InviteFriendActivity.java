/*
 * Shows the members of one travel and lets its creator go on to search for users to invite.
 * onResume loads the member list only for a logged-in user, using the travel sequence from the
 * launching intent. handleMember puts the creator first with a fixed role label, then adds one row
 * per member labeled by that member's status. doSearch forwards the same travel sequence and data
 * to FriendSearchActivity.
 */
package com.elvadex.karditravel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONObject;

public class InviteFriendActivity extends Activity {
	private Context context;
	private RequestQueue imageLoadQueue;
	private String travelSeq;
	private String travelData;
	private Travel travel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite_friend);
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

	@Override
	protected void onResume() {
		super.onResume();
		// Without a user ID the members are not loaded, and the dialog button leads to the login
		// screen instead.
		if (App.getUserID().equals("")) {
			Utils.ShowMsgDialog("訊息", "請先登入", this,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Tool.toActivity(context, LoginActivity.class, null,
									true);
						}
					});
		} else {
			showMemberData();
		}

	}

	public void showMemberData() {
		final ProgressDialog pd = new ProgressDialog(this);
		pd.setMessage(getResources().getString(R.string.dialog_process));
		pd.show();

		StringBuilder sb = new StringBuilder();
		sb.append("travelSeq=").append(travelSeq);
		String params = sb.toString();
		Tool.volleyRequest(context, ServerUrl.FIND_TRAVEL_MEMBER, params, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				pd.dismiss();
				handleMember(response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				pd.dismiss();
				Utils.ShowMsgDialog("系統訊息", "系統維護中，請稍候再試！",
						InviteFriendActivity.this);
				Log.e("loginError", error.getMessage(), error);
			}
		});
	}

	/**
	 * The response must hold status, message, userId, nickName, userImage and memberList at its
	 * top level. The creator's row is built from those top-level keys, not from the list. JSON
	 * errors are only printed.
	 */
	public void handleMember(String result) {
		try {
			if (Debug.LOG_FLAG) {
				Log.e("Main", "show member:" + result);
			}
			JSONObject obj = new JSONObject(result);
			String status = obj.getString("status");
			String message = obj.getString("message");
			if (status.equals("success")) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				TableLayout table = (TableLayout) findViewById(R.id.travelTable1);
				table.removeAllViews();
				JSONArray array = obj.getJSONArray("memberList");
				String createUserId = obj.getString("userId");
				EditText editTextSearch = (EditText) findViewById(R.id.editTextSearch);
				String nowUserId = App.getUserID();
				// Only the creator sees the search box. IDs are compared ignoring case, so ABC and
				// abc match.
				if (nowUserId.toLowerCase().equals(createUserId.toLowerCase())) {
					editTextSearch.setVisibility(View.VISIBLE);
				} else {
					editTextSearch.setVisibility(View.INVISIBLE);
				}
				// The creator row comes first, then the members in array order. Each row is a
				// fresh inflation, so every view reference is looked up again for it.
				if (array != null) {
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
					imageViewUserImage.loadImageAsync(null, ServerUrl.IMAGE_PATH
							+ obj.getString("userImage"));
					textViewNickName.setText(obj.getString("nickName"));
					textViewUserId.setText(createUserId);
					textViewRole.setText("管理者");
					table.addView(oneObj);

					for (int i = 0; i < array.length(); i++) {
						JSONObject oneFriend = array.getJSONObject(i);
						oneObj = inflater.inflate(R.layout.row_friend, null);
						textViewNickName = (TextView) oneObj
								.findViewById(R.id.textViewNickName);
						textViewUserId = (TextView) oneObj
								.findViewById(R.id.textViewUserId);
						textViewRole = (TextView) oneObj
								.findViewById(R.id.textViewRole);
						imageViewUserImage = (CircularImageView) oneObj
								.findViewById(R.id.imageView_user_image);
						imageViewUserImage.setErrorImageResId(R.drawable.empty_pic);
						imageViewUserImage.loadImageAsync(null, ServerUrl.IMAGE_PATH
								+ oneFriend.getString("userImage"));
						textViewNickName.setText(oneFriend
								.getString("nickName"));
						textViewUserId.setText(oneFriend.getString("userId"));
						String memberStatus = oneFriend.getString("status");
						// Status 0 gets the not-yet-replied label; any other value gets the joined
						// label.
						if (memberStatus.equals("0")) {
							textViewRole.setText("未回覆");
						} else {
							textViewRole.setText("參加");
						}
						table.addView(oneObj);
					}
				}
			} else {
				Utils.ShowMsgDialog("系統訊息", message, this);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Passes both extras unchanged so FriendSearchActivity can rebuild the same travel and send
	 * invitations under this sequence.
	 */
	public void doSearch(View v) {
		Bundle bundle = new Bundle();
		bundle.putString("travelSeq", travelSeq);
		bundle.putString("travelData", travelData);
		Tool.toActivity(context, FriendSearchActivity.class, bundle, true);
	}

	public void back(View v) {
		finish();
	}
}
