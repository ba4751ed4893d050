/*
 * Screen for posting a broadcast message to a trip's members, or for showing one already sent. The
 * trip sequence and any stored message come from the intent extras. When isRead is "yes", the text
 * goes into the input field and the send button is hidden. onResume checks that a user ID exists
 * and then repeats that read-only setup. sendMessage posts the trip sequence, user ID and encoded
 * text, and handleSendMessage confirms the post and closes the screen.
 */
package com.elvadex.karditravel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class AddMesageActivity extends Activity {
    private Context context;
    private String travelSeq;
    private String travelData;
    private String userId;
    private Travel travel;
    private String message="";
    private String isRead="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_mesage);
        context = this;
        if(getIntent()!=null && getIntent().getExtras()!=null){
            Bundle bundle = getIntent().getExtras();
            travelSeq = bundle.getString("travelSeq","");
            travelData = bundle.getString("travelData","");
            travel = Utils.bindTravelData(travelData);
            message = bundle.getString("message","");
            // Missing extras leave isRead as "", which selects the visible send button below.
            isRead = bundle.getString("isRead","");
        }
        TextView send= (TextView)findViewById(R.id.buttonSend);
        // Read-only mode only hides the button; the text field stays editable.
        if(isRead.equals("yes")){
            EditText etMsg= (EditText)findViewById(R.id.editTextMessage);
            etMsg.setText(message);
            send.setVisibility(View.INVISIBLE);
        }else{
            send.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The userId read here is the one sendMessage sends, so the value comes from the most
        // recent resume, not from onCreate.
        userId= App.getUserID();
        Log.v("Mian","userid="+userId);
        // An empty ID triggers the login prompt, but the rest of onResume still runs.
        if(userId.equals("")){
            Utils.ShowMsgDialog("訊息","請先登入",this,new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent intent = new Intent();
                    intent.setClass(AddMesageActivity.this,LoginActivity.class);
                    startActivity(intent);
                }
            });
        }
        TextView send= (TextView)findViewById(R.id.buttonSend);
        // This repeats onCreate's setup so the field and button are reapplied each time the screen
        // returns to the foreground.
        if(isRead!=null && isRead.equals("yes")){
            EditText etMsg= (EditText)findViewById(R.id.editTextMessage);
            etMsg.setText(message);
            send.setVisibility(View.INVISIBLE);
        }else{
            send.setVisibility(View.VISIBLE);
        }
    }

    public void sendMessage(View view){
        EditText etMsg= (EditText)findViewById(R.id.editTextMessage);
        // Only an exactly empty string is refused; whitespace-only text passes and is sent.
        if(etMsg.getText().toString().equals("")){
            Utils.ShowMsgDialog("訊息","請輸入訊息",this);
        }else{
            String msg=etMsg.getText().toString();
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getResources().getString(R.string.dialog_exe_process));
            progressDialog.show();
            Tool.requestQueue(this);
            // Only the message text is encoded; travelSeq and userId are concatenated as they are.
            String parameter="travelSeq="+travelSeq+"&userId="+userId+"&msg="+LoginActivity.encodeParameter(msg);
            Tool.volleyRequest(context, ServerUrl.ADD_BROADCASE_MESSAGE,
                    parameter,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            progressDialog.dismiss();
                            handleSendMessage(response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            progressDialog.dismiss();
                            Utils.ShowMsgDialog("系統訊息", "系統維護中，請稍候再試！", AddMesageActivity.this);
                            Log.e("loginError", error.getMessage(), error);
                        }
                    }

            );
        }
    }
    /**
     * result is ignored; the confirmation dialog's button is what finishes the activity.
     */
    public void handleSendMessage(String result){
        Utils.ShowMsgDialog("訊息", "訊息已發送", AddMesageActivity.this, new DialogInterface.OnClickListener() {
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
