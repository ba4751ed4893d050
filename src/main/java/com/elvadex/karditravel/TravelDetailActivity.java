/*
 * Shows one trip's itinerary day by day and, unless the screen is in browse mode, lets the user
 * add days and places, delete them, and change start and stay times. onCreate reads the trip key,
 * the raw trip JSON and the browse flag from the launching intent. onResume then calls
 * showTravelDetailData, which posts the trip key to the server and hands the reply to
 * handleTravelDetailData, which rebuilds the whole list. Edits and deletes go through the inner
 * listener classes. Deletes and the delete-mode toggle end in a fresh server load, so the screen
 * is always redrawn from the server's current copy. The fields travelSeq, travelData, browseMode
 * and deleteMode are shared by the builder, the listeners and the footer navigation.
 */
package com.elvadex.karditravel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class TravelDetailActivity extends Activity {

	private Context context;
	/**
	 * Starts false in onCreate and is flipped only by toChangeDeleteMode; the list builder reads
	 * it to decide whether delete icons are shown.
	 */
	private boolean deleteMode;
	private TextView title, date, code;
	private ImageView imgBg, deleteModeImageView;
	private CircularImageView roundedNetImageView;
	private LayoutInflater inflater;
	private LinearLayout travelLayout;
	/**
	 * Root of external storage; the background image name from the trip is resolved relative to
	 * this directory.
	 */
	private String storePath = "";
	/**
	 * Trip key sent with every server request from this screen; it stays null when the activity
	 * starts without extras.
	 */
	private String travelSeq;
	/**
	 * Raw JSON of the trip. It is replaced by each server reply in handleTravelDetailData and
	 * forwarded to the screens opened from here.
	 */
	private String travelData;
	/**
	 * Trip parsed from travelData; onResume loads details only when this is non-null.
	 */
	private Travel travel;
	/**
	 * Keeps its field default of false when no extras arrive, but defaults to true when extras
	 * exist without this key.
	 */
	private boolean browseMode; // 是否以瀏覽模式進入

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_travel_detail);
		context = this;
		storePath = Environment.getExternalStorageDirectory().toString();
		deleteMode = false;

		title = (TextView) findViewById(R.id.textViewTitle);
		date = (TextView) findViewById(R.id.textViewDate);
		code = (TextView) findViewById(R.id.textViewCode);
		imgBg = (ImageView) findViewById(R.id.imageViewBg);
		deleteModeImageView = (ImageView) findViewById(R.id.imageView_delete);

		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		travelLayout = (LinearLayout) findViewById(R.id.layout_travel);

		roundedNetImageView = (CircularImageView) findViewById(R.id.networkRoundImageView);
		roundedNetImageView.setErrorImageResId(R.drawable.empty_pic);

		// An empty user id is treated as not logged in; the only way out of the dialog is the
		// login screen.
		if (App.getUserID().equals("")) {
			// 沒有登入 -> 去登入頁面
			Utils.ShowMsgDialog("訊息", "請先登入", this,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Tool.toActivity(context, LoginActivity.class, null,
									true);
						}
					});
		} else {
			// 已登入
			if (getIntent() == null || getIntent().getExtras() == null) {
				// 無傳遞資料
				if (Debug.LOG_FLAG) {
					Tool.getAlert(context, "Bundle data", "null", null);
				}
			} else {
				Bundle bundle = getIntent().getExtras();
				// Missing keys fall back to empty strings rather than null.
				travelSeq = bundle.getString("travelSeq", "");
				travelData = bundle.getString("travelData", "");
				travel = Utils.bindTravelData(travelData);
				browseMode = bundle.getBoolean("browseMode", true);
				if (Debug.LOG_FLAG) {
					if (browseMode) {
						Tool.Msg(context, "瀏覽模式");
					}
				}
			}

			// Browse mode hides the delete-mode switch, so deleteMode can never become true here.
			if (browseMode) {
				// 瀏覽狀態：隱藏刪除開關
				deleteModeImageView.setVisibility(View.INVISIBLE);
			}

			// Without trip data there is no owner's avatar to show.
			if (travel != null)
				roundedNetImageView.loadImageAsync(null, ServerUrl.IMAGE_PATH
						+ travel.getUserImage());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the foreground, so changes made in screens opened from here show
		// up without extra code; nothing loads when no trip was parsed.
		if (travel != null) {
			showTravelDetailData();
		}
	}

	/**
	 * 取行程內容
	 */
	public void showTravelDetailData() {
		if (Debug.LOG_FLAG) {
			Log.e("TravelDetailActivity", "showTravelDetailData()");
		}

		// 讓使用者等待的提示視窗
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getResources().getString(
				R.string.dialog_process));
		progressDialog.show();

		String parameter = "travelSeq=" + travelSeq;
		Tool.volleyRequest(context, ServerUrl.FIND_TRAVEL_DETAIL_DATA,
				parameter, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						progressDialog.dismiss();
						handleTravelDetailData(response);
					}
				}, new Response.ErrorListener() {
					public void onErrorResponse(VolleyError error) {
						// 錯誤回應
						progressDialog.dismiss();
						Utils.ShowMsgDialog("系統訊息", "系統維護中，請稍候再試！",
								TravelDetailActivity.this);
						Log.e("loginError", error.getMessage(), error);
					}
				});
	}

	public void handleTravelDetailData(String result) {
		if (Debug.LOG_FLAG) {
			Log.e("TravelDetailActivity", "handleTravelDetailData()");
		}

		// 移除畫面所有顯示物件
		travelLayout.removeAllViews();
		travelData = result;
		// The field is re-parsed from the reply before the status check, so it changes even when
		// the server reports failure.
		travel = Utils.bindTravelData(travelData);

		try {
			// This local JSONObject shadows the travelData field for the rest of the try block.
			JSONObject travelData = new JSONObject(result);
			String status = travelData.getString("status");
			if (status.equals("success")) {
				// 從伺服器取資料成功
				title.setText(travel.travel_name);
				date.setText(travel.begin_date + " - " + travel.end_date);
				code.setText(Utils.convertNull(travel.travelCode));

				// 背景圖
				String image = Utils.convertNull(travel.getImage());
				// The background is set only when a name exists and the file is present under
				// storePath; otherwise the previous image stays.
				if (!image.equals("")
						&& new File(storePath, image).exists()) {
					Log.v("image", "file exist " + image);
					Bitmap bitmap = BitmapFactory.decodeFile(storePath + "/"
							+ image);
					imgBg.setImageBitmap(bitmap);
				}

				// 顯示每日行程
				int totalDays = travel.total_days;
				JSONArray array = null;
				if (travelData.has("travelDetails")) {
					array = travelData.getJSONArray("travelDetails");
				}

				// Declared outside the day loop on purpose: a day with no places inherits the
				// previous day's last place, so its add button starts from where the day before
				// ended.
				String lastStartTime = "";
				String lastLatitude = "";
				String lastLongitude = "";

				// For each day the inner loop scans the whole detail array and keeps entries whose
				// dayOrder equals i + 1. Entries with a dayOrder outside 1..totalDays are never
				// shown.
				for (int i = 0; i < totalDays; i++) {
					// 逐日產生行程。
					// - 需同步產生景點資訊
					// - 需同步產生「添加景點」的按鈕

					final String dayNow = Integer.toString(i + 1);
					View dayRow = inflater.inflate(R.layout.row_detail_1, null);
					TextView textViewDayTitle = (TextView) dayRow
							.findViewById(R.id.textViewDayTitle);
					ImageView imageView = (ImageView) dayRow
							.findViewById(R.id.imageView_delete_day);
					// The non-short-circuit & still gives a logical AND here: the delete-day icon
					// appears only when editing is allowed and delete mode is on.
					if (!browseMode & deleteMode) {
						imageView.setVisibility(View.VISIBLE);
						imageView
								.setOnClickListener(new OnDeleteTravelDayListener(
										context, dayNow));
					} else {
						imageView.setVisibility(View.GONE);
					}
					// For example, day index 1 gives the title for day 2 with the begin date moved
					// forward one day, formatted as MM/dd.
					textViewDayTitle.setText("第" + dayNow + "天("
							+ parseMonthDay(travelData.getString("beginDate"), i) + ")");
					travelLayout.addView(dayRow);

					// Both branches build the same add-place button. The else branch covers a
					// missing or empty detail array, where only the day header and the button
					// appear.
					if (array != null && array.length() >= 1) {
						// 取當日行程資料
						for (int j = 0; j < array.length(); j++) {
							// Each getString throws if its key is absent; that jumps to the catch
							// below and leaves the layout holding only the rows built so far.
							JSONObject obj = array.getJSONObject(j);
							final String googlePlaceId = Utils.convertNull(obj.getString("placeId"));
							final String displayName = obj.getString("displayName");
							final String address = obj.getString("address");
							String startTime = obj.getString("startTime");
							String dayOrder = obj.getString("dayOrder");
							obj.getString("arrivalTime");
							String stayTime = obj.getString("stayTime");
							final String placeSeq = obj.getString("placeSeq");
							final String lon = obj.getString("longitude");
							final String lat = obj.getString("latitude");

							if (dayOrder.equals("" + (i + 1))) {

								View placeRow = inflater.inflate(
										R.layout.row_detail_2, null);
								TextView textViewArrivalTime = (TextView) placeRow
										.findViewById(R.id.textView_arrival_time);
								ImageView imageViewDeletePlace = (ImageView) placeRow
										.findViewById(R.id.imageView_delete_place);
								// Depends only on deleteMode; browse mode is already excluded
								// because deleteMode can only be turned on outside browse mode.
								if (deleteMode) {
									imageViewDeletePlace
											.setVisibility(View.VISIBLE);
									imageViewDeletePlace
											.setOnClickListener(new OnDeleteTravelPlaceListener(
													context, placeSeq,
													displayName));
								} else {
									imageViewDeletePlace
											.setVisibility(View.GONE);
								}
								// An empty start time is shown as 00:00, and
								// OnUpdateStartTimeListener later reads this text back to seed its
								// picker.
								if (startTime.equals("")) {
									startTime = "00:00";
								}
								textViewArrivalTime.setText(startTime);
								if (!browseMode) {
									// 更改起始時間
									textViewArrivalTime
											.setOnClickListener(new OnUpdateStartTimeListener(
													context, placeSeq));
								}
								TextView textViewStayTime = (TextView) placeRow
										.findViewById(R.id.textView_stay_time);
								textViewStayTime.setText(stayTime + "小時");
								if (!browseMode) {
									// 更改停留時間
									textViewStayTime
											.setOnClickListener(new OnUpdateStayTimeListener(
													context, placeSeq));
								}
								TextView textViewBg = (TextView) placeRow
										.findViewById(R.id.textViewBg);
								textViewBg.setText(displayName + "\n" + address);
								placeRow.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										// Rows without a place id do nothing when tapped.
										if (!googlePlaceId.equals("")) {
											Bundle bundle = new Bundle();
											bundle.putString("displayName",
													displayName);
											bundle.putString("address",
													address);
											bundle.putString("longitude", lon);
											bundle.putString("latitude", lat);
											bundle.putBoolean("browseMode",
													browseMode);
											Tool.toActivity(context,
													LocationDetailActivity.class,
													bundle, false);
										}
									}
								});

								// Overwritten for each matching entry, so these hold the last
								// matching entry in array order, not necessarily the latest time
								// of day.
								lastLatitude = obj.getString("latitude");
								lastLongitude = obj.getString("longitude");
								lastStartTime = obj.getString("startTime");

								travelLayout.addView(placeRow);
							}
						}
						// 加上「新增景點」按鈕
						final String dayOrder = Integer.toString(i + 1);
						final String latitudeLast = lastLatitude;
						final String longitudeLast = lastLongitude;
						final String startTime = lastStartTime;
						View addPlaceRow = inflater.inflate(R.layout.row_detail_4,
								null);
						Button b = (Button) addPlaceRow.findViewById(R.id.buttonAddPlace);
						b.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Bundle bundle = new Bundle();
								bundle.putString("travelSeq", travelSeq);
								bundle.putString("dayOrder", dayOrder);
								bundle.putString("startTime", startTime);
								bundle.putString("latitudeLast", latitudeLast);
								bundle.putString("longitudeLast",
										longitudeLast);
								bundle.putBoolean("browseMode",
										browseMode);
								Tool.toActivity(context, LocationActivity.class,
										bundle, true);
							}
						});
						// The button is built in both modes but only attached when editing is
						// allowed.
						if (!browseMode) {
							travelLayout.addView(addPlaceRow);
						}
					} else {
						//當日無景點資料，僅產生按鈕
						final String dayOrder = Integer.toString(i + 1);
						final String latitudeLast = lastLatitude;
						final String longitudeLast = lastLongitude;
						final String startTime = lastStartTime;
						View addPlaceRow = inflater.inflate(R.layout.row_detail_4,
								null);
						Button b = (Button) addPlaceRow.findViewById(R.id.buttonAddPlace);
						b.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Bundle bundle = new Bundle();
								bundle.putString("travelSeq", TravelDetailActivity.this.travelSeq);
								bundle.putString("dayOrder", dayOrder);
								bundle.putString("startTime", startTime);
								bundle.putString("latitudeLast", latitudeLast);
								bundle.putString("longitudeLast",
										longitudeLast);
								bundle.putBoolean("browseMode",
										browseMode);
								Tool.toActivity(context, LocationActivity.class,
										bundle, true);
							}
						});
						if (!browseMode) {
							travelLayout.addView(addPlaceRow);
						}
					}
				}

				// 最後，加一個整個行程的「+」按鈕，可在行程尾端添加一天
				View row = inflater.inflate(R.layout.row_detail_1, null);
				TextView textViewDayTitle = (TextView) row
						.findViewById(R.id.textViewDayTitle);
				textViewDayTitle.setText("+");
				textViewDayTitle.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						String parameter = "travelSeq=" + travelSeq;
						Tool.volleyRequest(context, ServerUrl.ADD_TRAVEL_DAY,
								parameter, new Response.Listener<String>() {
									@Override
									public void onResponse(String response) {
										Log.e("加一天", "" + response);
										handleTravelDetailData(response);
									}
								}, new Response.ErrorListener() {
									public void onErrorResponse(VolleyError error) {
										// 錯誤回應
										Utils.ShowMsgDialog("系統訊息",
												"系統維護中，請稍候再試！",
												TravelDetailActivity.this);
										Log.e("loginError", error.getMessage(),
												error);
									}
								});
					}
				});
				if (!browseMode) {
					travelLayout.addView(row);
				}

				// 最後一列
				row = inflater.inflate(R.layout.row_detail_5, null);
				travelLayout.addView(row);

			} else {
				// 從伺服器取資料,失敗
				Utils.ShowMsgDialog("訊息",
						"無法取得詳細資料，" + travelData.getString("message"), this);
			}

		} catch (Exception ex) {
			// Any failure, including a JSON key missing from the reply, lands here; the user sees
			// a message only when the debug flag is set.
			if (Debug.SHOW_ERROR) {
				Toast.makeText(context, "Exception:" + ex.getCause(),
						Toast.LENGTH_SHORT).show();
			}
			if (Debug.LOG_FLAG) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * 刪除當日行程
	 */
	public void startDeleteTravelDay(Integer day) {
		// 讓使用者等待的提示視窗
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getResources().getString(
				R.string.dialog_exe_process));
		progressDialog.show();

		String parameter = "travelSeq=" + travelSeq + "&dayOrder=" + day;
		Tool.volleyRequest(context, ServerUrl.DELETE_TRAVEL_DAY, parameter,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						progressDialog.dismiss();
						handleDeleteTravelDetail(response);
					}
				}, new Response.ErrorListener() {
					public void onErrorResponse(VolleyError error) {
						// 錯誤回應
						progressDialog.dismiss();
						Utils.ShowMsgDialog("系統訊息", "系統維護中，請稍候再試！",
								TravelDetailActivity.this);
						Log.e("loginError", error.getMessage(), error);
					}
				});
	}

	/**
	 * 刪除景點
	 */
	public void startDeleteTravelDetail(Integer placeSeq) {
		// 讓使用者等待的提示視窗
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getResources().getString(
				R.string.dialog_exe_process));
		progressDialog.show();

		String parameter = "placeSeq=" + placeSeq;
		Tool.volleyRequest(context, ServerUrl.DELETE_TRAVEL_DETAIL, parameter,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						progressDialog.dismiss();
						handleDeleteTravelDetail(response);
					}
				}, new Response.ErrorListener() {
					public void onErrorResponse(VolleyError error) {
						// 錯誤回應
						progressDialog.dismiss();
						Utils.ShowMsgDialog("系統訊息", "系統維護中，請稍候再試！",
								TravelDetailActivity.this);
						Log.e("loginError", error.getMessage(), error);
					}
				});
	}

	/**
	 * Only the status "fail" is reported as a failure; any other status counts as success.
	 */
	public void handleDeleteTravelDetail(String result) {
		try {
			JSONObject obj = new JSONObject(result);
			if (obj.getString("status").equals("fail")) {
				Utils.ShowMsgDialog("訊息",
						"刪除失敗," + obj.getString("message"), this);
			} else {
				Utils.ShowMsgDialog("訊息", "刪除成功", this);
			}
		} catch (Exception ex) {
			if (Debug.LOG_FLAG) {
				ex.printStackTrace();
			}
		}

		// 重新載入行程
		showTravelDetailData();
	}

	/**
	 * 傳入起始時間與天數後移，轉成(MM/dd)格式回傳
	 */
	private String parseMonthDay(String time, int dayOffSet) {
		String rs = "03/10";
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
			Calendar cal = Calendar.getInstance();
			cal.setTime(sdf.parse(time.replace("-", "/")));
			cal.add(Calendar.DATE, dayOffSet);
			NumberFormat nf = new DecimalFormat("00");
			rs = nf.format(cal.get(Calendar.MONTH) + 1) + "/" + nf.format(cal.get(Calendar.DATE));
		} catch (Exception ex) {
			if (Debug.LOG_FLAG) {
				ex.printStackTrace();
			}
		}
		return rs;
	}

	/**
	 * 傳入時間字串，從中取HH:mm
	 */
	private String parseTime(String time) {
		String rs = "00:00";
		try {
			rs = time.substring(11, 16);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return rs;
	}

	/**
	 * Edits one place's start time: the picker is seeded from the row's current text, and the new
	 * value is sent to the server and shown once the request completes.
	 */
	class OnUpdateStartTimeListener implements View.OnClickListener {

		private String placeSeq;
		private Context context;

		public OnUpdateStartTimeListener(Context context, String placeSeq) {
			this.placeSeq = placeSeq;
			this.context = context;
		}

		public void onClick(final View v) {
			String strDate = ((TextView) v).getText().toString();
			int h = 0, m = 0;
			try {
				// For example, "09:30" gives h = 9 and m = 30; text that does not parse leaves the
				// values parsed so far, with 0 for the rest.
				h = Integer.parseInt(strDate.split(":")[0]);
				m = Integer.parseInt(strDate.split(":")[1]);
			} catch (Exception e) {
				if (Debug.LOG_FLAG) {
					e.printStackTrace();
				}
			}

			// The final true puts the picker in 24-hour mode, matching the HH:mm text it reads and
			// writes.
			TimePickerDialog dialog = new TimePickerDialog(context,
					new TimePickerDialog.OnTimeSetListener() {
						public void onTimeSet(TimePicker view, final int hourOfDay,
								final int minute) {
							final NumberFormat nf = new DecimalFormat("00");
							// Hours and minutes are padded to two digits, so 9:5 is sent as 09:05.
							final String parameter = "travelSeq="
									+ TravelDetailActivity.this.travelSeq
									+ "&placeSeq=" + placeSeq + "&startTime="
									+ nf.format(hourOfDay) + ":"
									+ nf.format(minute);
							Tool.volleyRequest(context,
									ServerUrl.UPDATE_TRAVEL_START_TIME,
									parameter, new Response.Listener<String>() {
										@Override
										public void onResponse(String response) {
											if (Debug.LOG_FLAG) {
												Log.e("Set StartTime:"
														+ parameter, ""
														+ response);
											}
											((TextView) v).setText(nf
													.format(hourOfDay)
													+ ":"
													+ nf.format(minute));
										}
									}, new Response.ErrorListener() {
										public void onErrorResponse(
												VolleyError error) {
											// 錯誤回應
											Utils.ShowMsgDialog("系統訊息",
													"系統維護中，請稍候再試！",
													TravelDetailActivity.this);
											Log.e("loginError",
													error.getMessage(), error);
										}
									});
						}
					}, h, m, true);
			dialog.show();
		}
	}

	/**
	 * Edits one place's stay time using the value currently selected in an HourPicker, sending it
	 * to the server and updating the row once a reply arrives.
	 */
	class OnUpdateStayTimeListener implements View.OnClickListener {
		private String placeSeq;
		private Context context;

		public OnUpdateStayTimeListener(Context context, String placeSeq) {
			this.placeSeq = placeSeq;
			this.context = context;
		}

		public void onClick(final View v) {
			final HourPicker picker = new HourPicker(context);
			// The confirm action sits in the negative-button slot of the picker's builder.
			picker.getAlertDialogBuilder().setNegativeButton("確認",
					new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog,
								int id) {
							// The stay time sent is the displayed label at the picker's current
							// index, the same string later shown before the hours suffix.
							final String parameter = "travelSeq="
									+ travelSeq + "&placeSeq=" + placeSeq
									+ "&stayTime="
									+ picker.getDisplayedValues()[picker.getValue()];
							Tool.volleyRequest(context,
									ServerUrl.UPDATE_TRAVEL_STAY_TIME,
									parameter, new Response.Listener<String>() {
										@Override
										public void onResponse(String response) {
											if (Debug.LOG_FLAG) {
												Log.e("Set stayTime:"
														+ parameter, ""
														+ response);
											}
											((TextView) v)
													.setText(picker
															.getDisplayedValues()[picker
																	.getValue()]
															+ "小時");
										}
									}, new Response.ErrorListener() {
										public void onErrorResponse(
												VolleyError error) {
											// 錯誤回應
											Utils.ShowMsgDialog("系統訊息",
													"系統維護中，請稍候再試！",
													TravelDetailActivity.this);
											Log.e("loginError",
													error.getMessage(), error);
										}
									});
						}
					});
			// The button must be set on the builder before create(), or the dialog would have no
			// confirm action.
			Dialog d = picker.getAlertDialogBuilder().create();
			d.show();
		}
	}

	/**
	 * Confirms, then deletes one whole day; orderDay is the 1-based day string produced by the
	 * list builder.
	 */
	class OnDeleteTravelDayListener implements View.OnClickListener {

		private String orderDay;
		private Context context;

		public OnDeleteTravelDayListener(Context context, String orderDay) {
			this.orderDay = orderDay;
			this.context = context;
		}

		public void onClick(View v) {
			// Parsed before the dialog opens, so the confirm button passes the same number that is
			// shown in the message.
			final Integer day = Integer.parseInt(orderDay);
			new AlertDialog.Builder(context)
					.setTitle("訊息")
					.setMessage("確定刪除第" + orderDay + "天行程?")
					.setPositiveButton("確定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									startDeleteTravelDay(day);
								}
							})
					.setNeutralButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// 取消則不進行任何動作
								}
							}).show();
		}
	}

	/**
	 * Confirms, then deletes one place by its key, naming the place in the prompt.
	 */
	class OnDeleteTravelPlaceListener implements View.OnClickListener {

		private String placeSeq, displayName;
		private Context context;

		public OnDeleteTravelPlaceListener(Context context, String placeSeq,
				String displayName) {
			this.placeSeq = placeSeq;
			this.displayName = displayName;
			this.context = context;
		}

		public void onClick(View v) {
			// A non-numeric place key throws here, in the click handler, before any dialog is
			// shown.
			final Integer seq = Integer.parseInt(placeSeq);
			new AlertDialog.Builder(context)
					.setTitle("訊息")
					.setMessage("確定刪除景點「" + displayName + "」?")
					.setPositiveButton("確定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									startDeleteTravelDetail(seq);
								}
							})
					.setNeutralButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// 取消則不進行任何動作
								}
							}).show();

		}
	}

	/* ======================================================================== */

	public void toBack(View v) {
		finish();
	}

	/**
	 * 顯示行程地圖
	 */
	public void toTravelMap(View v) {
		// Passes the trip key, the latest trip JSON and the browse flag on to the map screen.
		Bundle bundle = new Bundle();
		bundle.putString("travelSeq", travelSeq);
		bundle.putString("travelData", travelData);
		bundle.putBoolean("browseMode", browseMode);
		Tool.toActivity(context, MapActivity.class, bundle, true);
	}

	/**
	 * Does nothing in browse mode, so a read-only viewer cannot open the trip editor.
	 */
	public void toUploadImage(View v) {
		Bundle bundle = new Bundle();
		bundle.putString("travelSeq", travelSeq);
		bundle.putString("travelData", travelData);
		if (!browseMode) {
			Tool.toActivity(context, EditTravelActivity.class, bundle, true);
		}
	}

	/**
	 * Ignored in browse mode. Otherwise the flag is flipped and the list is reloaded from the
	 * server so delete icons appear or disappear.
	 */
	public void toChangeDeleteMode(View v) {
		if (!browseMode) {
			deleteMode = !deleteMode;
			showTravelDetailData();
		}
	}

	// -------------------------------------------------------------
	// Footer
	public void toShop(View v) {
		// Each footer action forwards the same three extras. It acts only when its debug feature
		// flag is on, and then finishes this screen after launching the next.
		Bundle bundle = new Bundle();
		bundle.putString("travelSeq", travelSeq);
		bundle.putString("travelData", travelData);
		bundle.putBoolean("browseMode", browseMode);
		if (Debug.FUNCTION_SHOP) {
			Tool.toActivity(context, ShopActivity.class, bundle, true);
			finish();
		}
	}

	public void toPhoto(View v) {
		Bundle bundle = new Bundle();
		bundle.putString("travelSeq", travelSeq);
		bundle.putString("travelData", travelData);
		bundle.putBoolean("browseMode", browseMode);
		if (Debug.FUNCTION_PHOTO) {
			Tool.toActivity(context, PhotoActivity.class, bundle, true);
			finish();
		}
	}

	/**
	 * Relaunches this same activity with the current extras and closes the current instance.
	 */
	public void toTravelDetail(View v) {
		Bundle bundle = new Bundle();
		bundle.putString("travelSeq", travelSeq);
		bundle.putString("travelData", travelData);
		bundle.putBoolean("browseMode", browseMode);
		if (Debug.FUNCTION_TRAVEL) {
			Tool.toActivity(context, TravelDetailActivity.class, bundle, true);
			finish();
		}
	}

	public void toPartner(View v) {
		Bundle bundle = new Bundle();
		bundle.putString("travelSeq", travelSeq);
		bundle.putString("travelData", travelData);
		bundle.putBoolean("browseMode", browseMode);
		if (Debug.FUNCTION_PARTNER) {
			Tool.toActivity(context, PartnerActivity.class, bundle, true);
			finish();
		}
	}

	public void toNotify(View v) {
		Bundle bundle = new Bundle();
		bundle.putString("travelSeq", travelSeq);
		bundle.putString("travelData", travelData);
		bundle.putBoolean("browseMode", browseMode);
		if (Debug.FUNCTION_NOTIFY) {
			Tool.toActivity(context, NotifyActivity.class, bundle, true);
			finish();
		}
	}

}
