/*
 * Screen for creating a group gathering notice for a trip, or for showing an existing one
 * read-only. onCreate reads the trip and any stored notice from the intent extras. In edit mode
 * the day and time labels open pickers that write their choices back into the labels. sendNotify
 * checks the inputs, posts the trip sequence, day, time and encoded message to the server, and on
 * any response handleSendMessage confirms and closes. onResume sends a user with no stored ID to
 * the login screen.
 */
package com.elvadex.karditravel;

import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class AddGroupNotifyActivity extends BaseActivity implements View.OnClickListener{
    private TextView tvDay;
    private TextView tvTime;
    private EditText etMsg;
    private Context context;
    private String travelSeq;
    private String travelData;
    private Travel travel;
    private int totalDay;
    private String userId;
    private String remindMsg="";
    private String dayOf="";
    private String timeOf="";
    private String isRead="";
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_group_remind);
        context = this;
        if(getIntent()!=null && getIntent().getExtras()!=null){
            Bundle bundle = getIntent().getExtras();
            travelSeq = bundle.getString("travelSeq","");
            travelData = bundle.getString("travelData","");
            // The trip is parsed from the serialized travelData extra, and its total day count
            // later bounds the day picker; without extras, travel stays null and totalDay stays 0.
            travel = Utils.bindTravelData(travelData);
            remindMsg = bundle.getString("remindMsg","");
            dayOf = bundle.getString("dayOf","");
            timeOf = bundle.getString("timeOf","");
            isRead = bundle.getString("isRead","");
            totalDay = travel.getTotal_days();
        }

        TextView send= findView(R.id.buttonSend);
        etMsg=findView(R.id.editText_message);
        tvDay= findView(R.id.textView_day);
        tvTime= findView(R.id.textView_time);
        // isRead defaults to an empty string, so a missing extra means edit mode; read-only mode
        // fills the stored values, hides send, locks the message field and never attaches the
        // picker listeners.
        if(isRead.equals("yes")){
            etMsg.setText(remindMsg);
            tvDay.setText(dayOf);
            tvTime.setText(timeOf);
            send.setVisibility(View.INVISIBLE);
            etMsg.setEnabled(false);
        }else{
            send.setVisibility(View.VISIBLE);
            tvDay.setOnClickListener(this);
            tvTime.setOnClickListener(this);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        userId= App.getUserID();
        // onResume runs on every return to the foreground, so the login prompt repeats until
        // App.getUserID() returns a non-empty ID.
        if(userId.equals("")){
            Utils.ShowMsgDialog("訊息","請先登入",this,new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent intent = new Intent();
                    intent.setClass(AddGroupNotifyActivity.this,LoginActivity.class);
                    startActivity(intent);
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        // The "00" pattern pads to two digits, so hour 9 and minute 5 become "09:05".
        final NumberFormat nf = new DecimalFormat("00");

        switch (view.getId()){


            case R.id.textView_day:
                    MyNumberPicker numberPicker=new MyNumberPicker(context,totalDay);
                    numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                        @Override
                        public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                            // The label shows the picker value plus one, so value 0 displays day
                            // "1".
                            tvDay.setText("" + (newVal + 1));
                        }
                    });
                    // Filling the label before showing the dialog means even a dismissed picker
                    // leaves a day value, for example "1" when the value is 0.
                    tvDay.setText("" + (numberPicker.getValue() + 1));
                    numberPicker.getAlertDialogBuilder().create().show();
                break;

            case R.id.textView_time:
                    TimePickerDialog timePickerDialog = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                            tvTime.setText(nf.format(hourOfDay) + ":" + nf.format(minute));

                        }
                    }, 0, 0, true);
                    timePickerDialog.show();
                break;
        }
    }
    public void sendNotify(View view){
        // Sending is refused if Tool.isEmpty reports the message, the day or the time as empty.
        if (Tool.isEmpty(etMsg) || (Tool.isEmpty(tvDay) | Tool.isEmpty(tvTime))) {
            Utils.ShowMsgDialog("訊息", "請完成訊息", this);
            return;
        }
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.dialog_exe_process));
        progressDialog.show();
        // Only the message is passed through encodeParameter; day and time go in exactly as the
        // labels show them, such as "3" and "08:30".
        String parameter="travelSeq="+travelSeq+"&travelDay="+tvDay.getText().toString()+"&togetherTime="+tvTime.getText().toString()+"&message="+LoginActivity.encodeParameter(etMsg.getText().toString());
        Tool.volleyRequest(context, ServerUrl.ADD_TRAVEL_NOTIFY,
                parameter,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The progress dialog is dismissed in both callbacks before any follow-up
                        // dialog appears.
                        progressDialog.dismiss();
                        handleSendMessage(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        Utils.ShowMsgDialog("系統訊息", "系統維護中，請稍候再試！", AddGroupNotifyActivity.this);
                        Log.e("loginError", error.getMessage(), error);
                    }
                }

        );
    }
    /**
     * The server reply in result is not read, so every successful response gets the same
     * confirmation; the screen finishes only when that dialog's button is pressed.
     */
    public void handleSendMessage(String result){
        Utils.ShowMsgDialog("訊息", "集合通知已設定", AddGroupNotifyActivity.this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        });
    }
    public void back(View view){
        finish();
    }
}
