/*
 * Lists the travels the logged-in user has been invited to and lets the user answer each one.
 * onResume points a user who is not logged in to the login screen; otherwise showInviteTravel
 * loads the list. handleInviteTravel turns each entry of the travelList array into a row with the
 * creator image, title and date range, plus a background image fetched separately. Tapping a row
 * opens a three-button dialog whose choice goes to handleReply, and handleReplyResult reloads the
 * list, so the screen refreshes after every answer.
 */
package com.elvadex.karditravel;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class InviteActivity extends ActionBarActivity {

	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite);

		context = this;
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// When there is no user ID, the dialog's button opens the login screen. showInviteTravel
		// is still called below, but it returns at its own guard, so no request is sent.
		if (App.getUserID().equals("")) {
			Utils.ShowMsgDialog("訊息", "請先登入", this,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Tool.toActivity(context, LoginActivity.class, null,
									true);
						}
					});
		}
		showInviteTravel();

	}

	/**
	 * Does nothing without a user ID. Otherwise it posts userId= followed by the ID to the
	 * invite-check endpoint and hands the body to handleInviteTravel.
	 */
	public void showInviteTravel() {
		if (App.getUserID().equals("")) {
			return;
		}

		final ProgressDialog pd = new ProgressDialog(this);
		pd.setMessage(getResources().getString(R.string.dialog_process));
		pd.show();

		StringBuilder sb = new StringBuilder();
		sb.append("userId=").append(App.getUserID());
		String params = sb.toString();
		Tool.volleyRequest(context, ServerUrl.CHECK_INVITE, params, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				pd.dismiss();
				handleInviteTravel(response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				pd.dismiss();
				Utils.ShowMsgDialog("系統訊息", "系統維護中，請稍候再試！", InviteActivity.this);
				Log.e("loginError", error.getMessage(), error);
			}
		});
	}

	/**
	 * Any status other than success leaves the screen unchanged and shows no dialog, and JSON
	 * errors are only printed. Every array entry must carry userImage, travelName, beginDate,
	 * endDate and travelSeq. A missing key throws, which ends the loop and keeps only the rows
	 * already added.
	 */
	public void handleInviteTravel(String result) {
		try {
			if (Debug.LOG_FLAG) {
				Log.v("Main", "show travel:" + result);
			}
			JSONObject obj = new JSONObject(result);
			String status = obj.getString("status");
			String message = obj.getString("message");
			if (status.equals("success")) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				TableLayout table = (TableLayout) findViewById(R.id.travelTable1);
				table.removeAllViews();
				JSONArray array = obj.getJSONArray("travelList");
				if (array != null) {
					for (int i = 0; i < array.length(); i++) {
						JSONObject oneTravel = array.getJSONObject(i);
						View oneObj = inflater.inflate(R.layout.row_travel,
								null);
						TextView textViewTitle = (TextView) oneObj
								.findViewById(R.id.textViewTitle);
						TextView textViewDate = (TextView) oneObj
								.findViewById(R.id.textViewDate);
						CircularImageView imageViewUserImage = (CircularImageView) oneObj
								.findViewById(R.id.networkRoundImageView);
						TextView textViewCode = (TextView) oneObj
								.findViewById(R.id.textViewCode);
						ImageView imageViewDeleteTravel = (ImageView) oneObj
								.findViewById(R.id.imageView_delete_travel);
						final ImageView bgImage = (ImageView) oneObj
								.findViewById(R.id.imageViewBg);
						imageViewUserImage.loadImageAsync(null, 
								ServerUrl.IMAGE_PATH
										+ oneTravel.getString("userImage"));
						imageViewUserImage.setErrorImageResId(R.drawable.empty_pic);

						// Rows reuse the travel layout, so for invitations the delete icon, the
						// friend section and the code text are hidden or blanked.
						imageViewDeleteTravel.setVisibility(View.INVISIBLE);
						RelativeLayout friendLayout = (RelativeLayout) oneObj
								.findViewById(R.id.layout_friend);
						friendLayout.setVisibility(View.GONE);
						RelativeLayout rootLayout = (RelativeLayout) oneObj
								.findViewById(R.id.layout_root);
						textViewTitle.setText(oneTravel
								.getString("travelName"));
						textViewDate.setText(oneTravel.getString("beginDate")
								+ " - " + oneTravel.getString("endDate"));
						textViewCode.setText("");
						// Captured as final for the dialog buttons; it is turned into an int only
						// when a button is pressed.
						final String seq = oneTravel.getString("travelSeq");
						rootLayout.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The positive button only closes the dialog. The negative button
								// sends answer 1, and the neutral button sends answer 0.
								new AlertDialog.Builder(InviteActivity.this)
										.setTitle("訊息")
										.setMessage("是否參加?")
										.setPositiveButton(
												"再想想",
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														// do nothing
													}
												})
										.setNegativeButton(
												"參加",
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														handleReply(
																Integer.parseInt(seq),
																"1");
													}
												})
										.setNeutralButton(
												"不參加",
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														handleReply(
																Integer.parseInt(seq),
																"0");
													}
												}).show();
							}
						});
						// A missing or unreadable image key is ignored and the empty string stays,
						// so the request then targets IMAGE_PATH alone.
						String image = "";
						try {
							image = Utils.convertNull(oneTravel
									.getString("image"));
						} catch (Exception ex) {
							
						}
						final String theImage = image;
						final String url = ServerUrl.IMAGE_PATH + image;
						// Fetched separately from the row. A width and height of zero let Volley
						// decode the bitmap without scaling. The empty error listener leaves the
						// background as the layout sets it. bgImage is final so the callback can
						// set it after the row is already in the table.
						ImageRequest ir = new ImageRequest(url,
								new Response.Listener<Bitmap>() {
									@Override
									public void onResponse(Bitmap bitmap) {
										if (Debug.LOG_FLAG) {
											Log.w("image", "save image " + theImage);
										}
										bgImage.setImageBitmap(bitmap);
									}
								}, 0, 0, null, new Response.ErrorListener() {
									public void onErrorResponse(VolleyError error) {
									}
								});
						RequestQueue rq = Tool.requestQueue(context);
						rq.add(ir);
						table.addView(oneObj);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void back(View v) {
		finish();
	}

	/**
	 * Sends travelSeq, userId and answer as form text; accepting travel 7 as user u1 gives
	 * travelSeq=7&userId=u1&answer=1.
	 */
	public void handleReply(Integer travelSeq, String yn) {
		final ProgressDialog pd = new ProgressDialog(this);
		pd.setMessage(getResources().getString(R.string.dialog_process));
		pd.show();

		RequestQueue volley = Tool.requestQueue(this);
		StringBuilder sb = new StringBuilder();
		sb.append("travelSeq=").append(travelSeq).append("&userId=")
				.append(App.getUserID()).append("&answer=").append(yn);
		String params = sb.toString();
		Tool.volleyRequest(context, ServerUrl.REPLY_INVITE, params, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				pd.dismiss();
				handleReplyResult(response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				pd.dismiss();
				Utils.ShowMsgDialog("系統訊息", "系統維護中，請稍候再試！", InviteActivity.this);
				Log.e("loginError", error.getMessage(), error);
			}
		});
	}

	/**
	 * Shows the same confirmation whatever the response holds. The body is not parsed; the list
	 * is reloaded.
	 */
	public void handleReplyResult(String result) {
		Utils.ShowMsgDialog("訊息", "已回覆", this);
		showInviteTravel();
	}
}
