/*
 * Lets a logged-in user create a trip. The start and end date fields open date pickers, and each
 * picked date recalculates the day count shown in tvDay. doConfirm checks that a trip name was
 * entered, then posts the name, dates and day count to ServerUrl.ADD_TRAVEL behind a progress
 * dialog, and handleAddTravel reads the JSON reply. On success the new trip's seq and the full
 * reply are saved to shared preferences, and the screen closes once the user acknowledges.
 * onResume sends users with no stored ID to the login screen.
 */
package com.elvadex.karditravel;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;

import org.json.JSONObject;

public class AddTravelActivity extends Activity implements View.OnClickListener {
    private EditText edStartDate, edEndDate;
    private TextView tvDay;
    /**
     * mYear, mMonth and mDay hold today's date, refreshed each time a picker opens and used as its
     * initial selection.
     */
    private int mYear, mMonth, mDay, mHour, mMinute;
    /**
     * Pads month and day to two digits, so picked dates read as year/MM/DD.
     */
    private NumberFormat nf = new DecimalFormat("00");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_travel);

        tvDay = (TextView) findViewById(R.id.textViewDay);
        edStartDate = (EditText) findViewById(R.id.editTextStartDate);
        edEndDate = (EditText) findViewById(R.id.editTextEndDate);
        edStartDate.setOnClickListener(this);
        edEndDate.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The two fields are told apart by their view tags, "startDate" and "endDate"; a view with
        // any other tag is ignored.
        switch (v.getTag().toString()) {
            case "startDate":
                showDatePickerDialog("startDate");
                break;
            case "endDate":
                showDatePickerDialog("endDate");
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // An empty ID is how App marks a logged-out user; the check runs on every resume, not only
        // at creation.
        if (App.getUserID().equals("")) {
            Utils.ShowMsgDialog("訊息", "請先登入", this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Tool.toActivity(AddTravelActivity.this, LoginActivity.class, null, true);
                }
            });
        }
    }

    /**
     * The picker opens on today's date rather than on the date already in the field.
     */
    public void showDatePickerDialog(final String tag) {
        final Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);

        final String editField = tag;
        DatePickerDialog dpd = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                if (editField.equals("startDate")) {
                    // DatePicker months are zero-based, so monthOfYear 2 with dayOfMonth 7 is
                    // written as year + "/03/07".
                    edStartDate.setText(year + "/" + nf.format(monthOfYear + 1) + "/" + nf.format(dayOfMonth));
                    calDays();
                } else if (editField.equals("endDate")) {
                    edEndDate.setText(year + "/" + nf.format(monthOfYear + 1) + "/" + nf.format(dayOfMonth));
                    calDays();
                }
            }
        }, mYear, mMonth, mDay);
        dpd.show();
    }

    /**
     * Shows an inclusive count of days: when Utils.betweenDate returns 2, the trip spans 3 days.
     * If either field is empty, or betweenDate throws, 0 is shown.
     */
    public void calDays() {
        int totalDay = 0;
        try {
            String beginDate = edStartDate.getText().toString();
            String endDate = edEndDate.getText().toString();
            if ((!beginDate.equals("")) && (!endDate.equals(""))) {
                totalDay = Utils.betweenDate(beginDate, endDate);
                totalDay++;
            }
        } catch (Exception ex) {
        }
        tvDay.setText(Integer.toString(totalDay));
    }

    public View doBack(View view) {
        finish();
        return null;
    }

    public View doConfirm(View view) {
        try {
            EditText travelName = (EditText) findViewById(R.id.editTextTravelName);
            EditText startDate = (EditText) findViewById(R.id.editTextStartDate);
            EditText endDate = (EditText) findViewById(R.id.editTextEndDate);
            TextView totalDay = (TextView) findViewById(R.id.textViewDay);
            if (travelName.getText().toString().equals("")) {
                Utils.ShowMsgDialog("訊息", "請輸入行程名稱", AddTravelActivity.this);
            } else {
                final ProgressDialog progressDialog = new ProgressDialog(AddTravelActivity.this);
                progressDialog.setMessage(getResources().getString(R.string.dialog_exe_process));
                progressDialog.show();
                // Only the trip name is URL-encoded as UTF-8; the dates and day count are sent
                // exactly as displayed, and the day count is whatever calDays last wrote to tvDay.
                String parameter = "userId=" + App.getUserID() +
                        "&travelName=" + URLEncoder.encode(travelName.getText().toString(), "utf8") +
                        "&startDate=" + startDate.getText().toString() +
                        "&endDate=" + endDate.getText().toString() +
                        "&totalDay=" + totalDay.getText().toString();

                Response.Listener responseListener = new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (Debug.LOG_FLAG) Log.e("addTravel", response);
                        // Both listeners dismiss the progress dialog first, so it closes whether
                        // the request succeeds or fails.
                        progressDialog.dismiss();
                        handleAddTravel(response);
                    }
                };
                Response.ErrorListener errorListener = new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        Utils.ShowMsgDialog("系統訊息", "系統維護中，請稍候再試！", AddTravelActivity.this);
                        if (Debug.LOG_FLAG)
                            Log.e("loginError", error.getMessage(), error);
                    }
                };

                Tool.volleyRequest(AddTravelActivity.this, ServerUrl.ADD_TRAVEL, parameter, responseListener, errorListener);
            }
        } catch (Exception ex) {
            // Catches failures while building the request, such as from the encoding call; the
            // stack trace is printed only when Debug.LOG_FLAG is on.
            if (Debug.LOG_FLAG) ex.printStackTrace();
        }
        return null;
    }

    /**
     * Expects "status" and "message", plus "seq" on success. A missing key throws, and the user
     * gets the maintenance message.
     */
    private void handleAddTravel(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            String status = jsonObject.getString("status");
            String message = jsonObject.getString("message");
            if (status.equals("success")) {
                // travelSeq receives the new trip's seq, and travelData receives the whole raw
                // reply string.
                Tool.setSP(AddTravelActivity.this, "travelSeq", jsonObject.getString("seq"));
                Tool.setSP(AddTravelActivity.this, "travelData", data);
                Utils.ShowMsgDialog("訊息", "行程建立成功，請建立各日行程資料", this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
            } else {
                // A non-success status shows the server's own message text.
                Utils.ShowMsgDialog("info", message, AddTravelActivity.this);
            }
        } catch (Exception ex) {
            if (Debug.LOG_FLAG) Log.e("login", "login exception :" + ex.toString());
            Utils.ShowMsgDialog("系統訊息", "系統維護中，請稍候再試！", AddTravelActivity.this);
        }
    }

    /**
     * Only closes this screen.
     */
    public void toTravelDetail(View view) {
        this.finish();
    }
}
