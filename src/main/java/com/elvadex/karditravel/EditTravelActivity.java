/*
 * Edits an existing trip's name, dates and background photo, and saves them to the server.
 * onCreate reads the trip key and serialized trip data from the intent extras, fills the form, and
 * shows the background from external storage or, failing that, from the server. The date fields
 * open a picker that writes yyyy/MM/dd and recomputes the day count. Picking a photo runs
 * onActivityResult, then saveImage, then uploadImage, then showPhoto, which leaves the server's
 * file name in fileName. doConfirm later sends that name with the form to UPDATE_TRAVEL, and
 * handleUpdateTravel stores a successful reply under "travelData".
 */
package com.elvadex.karditravel;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;

import java.io.File;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONObject;

public class EditTravelActivity extends ActionBarActivity implements View.OnClickListener {

	private Context context;
	/**
	 * Key of the trip being edited. Every update and photo upload sends it; it is "" when the
	 * extra is absent.
	 */
	private String travelSeq="";
	/**
	 * Parsed once in onCreate. showTravelData and the background lookup call its getters directly,
	 * so bindTravelData must return a non-null Travel.
	 */
	private Travel travel=null;
	
	/**
	 * Compared against requestCode in onActivityResult to recognise the chooser's result.
	 */
	private int PICK_IMAGE_REQUEST = 1;
	/**
	 * Shared photo: onActivityResult and saveImage set it, getParams reads it when the upload body
	 * is built, and showPhoto saves and displays it.
	 */
	private Bitmap bitmap;
	/**
	 * Raw upload reply; showPhoto parses "fileName" from it.
	 */
	private String photoData="";
	/**
	 * Server-side photo name. It stays "" until an upload succeeds in this session, and doConfirm
	 * then sends an empty image.
	 */
	private String fileName="";
	private File file;
	
	private int mYear;
	private int mMonth;
	private int mDay;
	private EditText edStartDate;
	private EditText edEndDate;
	private TextView tvDay;
	/**
	 * Pads to two digits, so month 3 becomes "03" and day 12 stays "12".
	 */
	private NumberFormat nf=new DecimalFormat("00");
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_travel);

		context=this;
		// getExtras() must not be null here, or onCreate throws before the layout is filled.
		travelSeq=getIntent().getExtras().getString("travelSeq","");
		travel=Utils.bindTravelData(getIntent().getExtras().getString("travelData",""));

		tvDay=(TextView) findViewById(R.id.textViewDay);
		edStartDate=(EditText)findViewById(R.id.editTextStartDate);
		edEndDate=(EditText)findViewById(R.id.editTextEndDate);
		// Both fields go through onClick, which tells them apart by tag, not by id.
		edStartDate.setOnClickListener(this);
		edEndDate.setOnClickListener(this);

        String storePath = Environment.getExternalStorageDirectory().toString();
        File file;
        final ImageView ivBg=(ImageView)findViewById(R.id.imageViewBg);
        
		String image=Utils.convertNull(travel.getImage());
		// An empty image name skips background loading, leaving the layout's default.
		if(!image.equals("")) {
			file = new File(storePath, image);
			// A local copy at storePath/image is used first. showPhoto writes files under this
			// same path and name.
			if (file.exists()) {
				if (Debug.LOG_FLAG) Log.w("image", "file exist " + image);
				Bitmap bitmap = BitmapFactory.decodeFile(storePath + "/" + image);
				ivBg.setImageBitmap(bitmap);
			} else {
				String url = ServerUrl.IMAGE_PATH+image;
				RequestQueue mQueue = Tool.requestQueue(context);
				// Max width and height 0 let Volley decode at full size. The error listener does
				// nothing, so a failed download keeps the default background.
				ImageRequest request = new ImageRequest(url,
						new Response.Listener<Bitmap>() {
							@Override
							public void onResponse(Bitmap bitmap) {
								ivBg.setImageBitmap(bitmap);
							}
						}, 0, 0, null,
						new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
							}
						});
				mQueue.add(request);
			}
		}
		showTravelData();
	}

	@Override
	public void onClick(View v) {
		// The layout must tag the views "startDate" and "endDate"; any other tag falls through and
		// does nothing.
		switch (v.getTag().toString()) {
			case "startDate":showDatePickerDialog("startDate");
				break;
			case "endDate":showDatePickerDialog("endDate");
				break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The fields are filled once in onCreate, so the return from the image chooser keeps
		// what was typed.
		if(App.getUserID().equals("")) {
			Utils.ShowMsgDialog("訊息", "請先登入", this, new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					Tool.toActivity(context, LoginActivity.class, null, true);
				}
			});
		}
	}

	public void showTravelData(){
		EditText travelName=(EditText)findViewById(R.id.editTextTravelName);
		EditText startDate=(EditText)findViewById(R.id.editTextStartDate);
		EditText endDate=(EditText)findViewById(R.id.editTextEndDate);
		TextView totalDay=(TextView)findViewById(R.id.textViewDay);

		travelName.setText(travel.getTravel_name());
		// Server dates use "-". Replacing them with "/" matches what the date picker writes.
		startDate.setText(travel.getBegin_date().replace("-","/"));
		endDate.setText(travel.getEnd_date().replace("-","/"));
		totalDay.setText(Integer.toString(travel.getTotal_days()));
	}

	public void showDatePickerDialog(String tag){
		final String editField=tag;
		// 取得目前的日期
		final Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);

		// 實作OnDateSetListener 取得使用者選擇的資料
		DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				if (editField.equals("startDate")) {
					// DatePicker months are zero-based, so monthOfYear 0 with dayOfMonth 5 yields
					// "/01/05".
					edStartDate.setText(year + "/" + nf.format(monthOfYear+1) + "/" + nf.format(dayOfMonth));
					calDays();
				}else if (editField.equals("endDate")) {
					edEndDate.setText(year + "/" + nf.format(monthOfYear+1) + "/" + nf.format(dayOfMonth));
					calDays();
				}
			}
		};
		/*===============產生DatePickerDialog==================*/
		DatePickerDialog dpd = new DatePickerDialog(this, dateListener, mYear, mMonth, mDay);
		/* 顯示DatePickerDialog 元件*/
		dpd.show();
	}

	/**
	 * Inclusive day count: if Utils.betweenDate returns 2, the label shows 3. An empty field or
	 * any exception shows 0.
	 */
	public void calDays(){
		int days = 0;
		try {
			String beginDate = edStartDate.getText().toString();
			String endDate = edEndDate.getText().toString();
			if (!beginDate.equals("") && !endDate.equals(""))
				days = Utils.betweenDate(beginDate, endDate) + 1;
		}catch(Exception ex){}
		tvDay.setText(Integer.toString(days));
	}

	public View doBack(View view){
		// Leaves without saving; typed changes are dropped.
		finish();
		return null;
	}

	public View doConfirm(View view){
		try {
			EditText travelName = (EditText) findViewById(R.id.editTextTravelName);
			EditText startDate = (EditText) findViewById(R.id.editTextStartDate);
			EditText endDate = (EditText) findViewById(R.id.editTextEndDate);
			TextView totalDay = (TextView) findViewById(R.id.textViewDay);

			String image = "";
			if (fileName!=null && !fileName.equals(""))
				image = fileName;

			if (travelName.getText().toString().equals("")) {
				// An empty trip name stops the save before any request or progress dialog.
				Utils.ShowMsgDialog("訊息", "請輸入行程名稱", this);
			} else {
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getResources().getString(R.string.dialog_exe_process));
				progressDialog.show();

				// Only travelName is URL-encoded. The dates go as displayed, with slashes, and
				// totalDay is the label's text.
				String parameter =
						"travelSeq=" + travelSeq + "&userId=" + App.getUserID() +
								"&travelName=" + URLEncoder.encode(travelName.getText().toString(),"utf8") +
								"&startDate=" + startDate.getText().toString() +
								"&endDate=" + endDate.getText().toString() +
								"&totalDay=" + totalDay.getText().toString() +
								"&image=" + image;
				// Both listeners dismiss the progress dialog before showing any result, so it
				// never stays open.
				Tool.volleyRequest(context, ServerUrl.UPDATE_TRAVEL, parameter,
						new Response.Listener<String>() {
							@Override
							public void onResponse(String response) {
								Log.v("update", response);
								progressDialog.dismiss();
								handleUpdateTravel(response);
							}
						},
						new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								progressDialog.dismiss();
								Utils.ShowMsgDialog("系統訊息", "系統維護中，請稍候再試！", EditTravelActivity.this);
								Log.e("loginError", error.getMessage(), error);
							}
						}
				);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return null;
	}

	private void handleUpdateTravel(String result) {
		try {
			JSONObject obj = new JSONObject(result);
			// Both keys are required. A reply without "message" lands in the catch and shows the
			// maintenance message, even when status is success.
			String status = obj.getString("status");
			String message = obj.getString("message");
			if (status.equals("success")) {
				// The whole success reply is stored under "travelData". The activity stays open
				// and the OK button does nothing else.
				Tool.setSP(this, "travelData", result);
				Utils.ShowMsgDialog("訊息", "行程更新成功", this, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
			} else {
				// On any non-success status, the server's own message is shown as is.
				Utils.ShowMsgDialog("info", message, this);
			}
		} catch (Exception ex) {
			Log.e("login", "login exception :" + ex.toString());
			Utils.ShowMsgDialog("系統訊息", "系統維護中，請稍候再試！", this);
		}
	}

	public void toTravelDetail(View view){
	}

	public void changePhoto(View view){
		showFileChooser();
	}

	///
	/// 圖片相關處理
	///
	private void showFileChooser() {

		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		// The result comes back through onActivityResult with PICK_IMAGE_REQUEST.
		startActivityForResult(Intent.createChooser(intent, "選擇照片"), PICK_IMAGE_REQUEST);
	}

	/**
	 * Writes the picked bitmap to upload.jpg on external storage, then replaces bitmap with
	 * Utils.getSmallBitmap of that file. The upload sends this reloaded bitmap, not the one passed
	 * in.
	 */
	public void saveImage(Bitmap bmp) throws Exception {
		String path = Environment.getExternalStorageDirectory().toString();
		file=Utils.saveImage(bmp,50,path,"upload.jpg");
		String filepath=file.getPath();

		bitmap=Utils.readImage(filepath);
		bitmap=Utils.getSmallBitmap(filepath,50);
		uploadImage();
	}

	private void uploadImage() {
		// The last false makes the dialog non-cancelable, so it stays up until one of the
		// listeners dismisses it.
		final ProgressDialog loading = ProgressDialog.show(this, "照片上傳中...", "請稍候...", false, false);

		StringRequest stringRequest = new StringRequest(Request.Method.POST, ServerUrl.IMAGE_UPLOAD, new Response.Listener<String>() {
			@Override public void onResponse(String s) {
				loading.dismiss();

				if (Debug.LOG_FLAG) Log.v("res",s);
				// photoData must be set before showPhoto, which reads it rather than taking a
				// parameter.
				photoData=s;
				showPhoto();

				Toast.makeText(EditTravelActivity.this, "圖片上傳成功, 請更新其他資料並執行「儲存」", Toast.LENGTH_LONG).show();
			}
		}, new Response.ErrorListener() {
			@Override public void onErrorResponse(VolleyError volleyError) {
				loading.dismiss();
				Toast.makeText(EditTravelActivity.this, "" + volleyError.getMessage(), Toast.LENGTH_LONG).show();
			}
		})
		{
			// Runs when Volley builds the POST body, so it encodes whatever bitmap holds at that
			// time. Hashtable throws on null values; only the image put is inside the try.
			@Override protected Map<String, String> getParams() throws AuthFailureError {
				String image = Utils.getStringImage(bitmap);
				if (Debug.LOG_FLAG) Log.d("image", image);

				Map<String,String> params = new Hashtable<String, String>();
				try {
					params.put("image", image);
				} catch(Exception ex){
					if (Debug.LOG_FLAG) Log.e("Exception", ex.toString());
				}
				params.put("travelSeq",travelSeq);
				params.put("userId", App.getUserID());
				return params;
			}
		};

		// 30 second timeout and 0 retries, so a slow upload is never posted twice.
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(
				30000,
				0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		RequestQueue requestQueue = Tool.requestQueue(this);
		requestQueue.add(stringRequest);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled chooser or an empty result does nothing and keeps the current photo.
		if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK && data != null && data.getData() != null) {
			Uri filePath = data.getData();
			try {
				bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), filePath);
				// Always stretched to exactly 480x360, whatever the source's aspect ratio.
				bitmap = Bitmap.createScaledBitmap(bitmap,480,360,true);
				saveImage(bitmap);
			} catch (Exception e) {
				// Any failure while decoding, saving or starting the upload ends here with one
				// toast.
				e.printStackTrace();
				Toast.makeText(context, "照片上傳失敗", Toast.LENGTH_LONG).show();
			}
		}
	}

	private void showPhoto() {
		if (Debug.LOG_FLAG) Log.v("info", "showPhoto");

		try {
			if (photoData != null && !photoData.equals("")) {
				// If the reply is not JSON or lacks "fileName", the catch only logs, and fileName
				// keeps its previous value.
				fileName=(new JSONObject(photoData)).getString("fileName");

				String path=Environment.getExternalStorageDirectory().toString();
				// Saves the photo under the server's name, so a later onCreate finds it locally
				// and skips the download.
				file=Utils.saveImage(bitmap,50,path,fileName);
				ImageView ivBg = (ImageView) findViewById(R.id.imageViewBg);
				ivBg.setImageBitmap(bitmap);
			}
		} catch (Exception ex) {
			if (Debug.LOG_FLAG) Log.e("upload", ex.toString());
		}
	}
}
