/*
 * Runs the account sign-up screen. doCreateAccount validates the form fields in a fixed order and
 * shows a dialog for the first failure. When every check passes, it posts a URL-encoded form to
 * ServerUrl.SIGN_UP through a Volley queue, with a progress dialog up while the request is in
 * flight. handleSignUp parses the JSON reply and either offers a jump to LoginActivity or shows
 * the server's message. Network and parse failures end in the same maintenance dialog.
 */
package com.elvadex.karditravel;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONObject;

public class SignupActivity extends BaseActivity {

    /**
     * Assigned in onCreate, so it stays null until the activity is created. The dialog and the
     * request queue both use it.
     */
    private Context context = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_signup);
        context = this;
    }
    
    /**
     * Closes this screen and returns to whatever activity is below it on the back stack.
     */
    public void toMain(View view)
    {
    	finish();
    }

    /**
     * Always returns null. Any field other than mobile that is empty blocks the request, but
     * mobile is never checked and may be sent empty.
     */
    public View doCreateAccount(View view) {
        EditText userId;
        EditText password;
        EditText confirmPassword;
        EditText mobile;
        EditText nickName;
        userId = (EditText) this.findViewById(R.id.editTextUserId);
        password = (EditText) this.findViewById(R.id.editTextPassword);
        confirmPassword = (EditText)this.findViewById(R.id.editTextConfirmPassword);
        mobile = (EditText)this.findViewById(R.id.editTextMobile);
        nickName = (EditText)this.findViewById(R.id.editTextNickName);
        // The checks run top to bottom and stop at the first failure. For example, an empty
        // account with mismatched passwords reports only the missing account.
        if (userId.getText().toString().equals("")) {
            Utils.ShowMsgDialog("訊息", "請輸入帳號", this);
        } else if (!Tool.isEmail(userId.getText().toString())){
            Tool.getAlert(context, "訊息", "帳號需符合Email格式 ", null).show();
        } else if (password.getText().toString().equals("") ||
                confirmPassword.getText().toString().equals("")){
            Utils.ShowMsgDialog("訊息", "請輸入密碼及密碼確認", this);
        } else if (!password.getText().toString().equals(confirmPassword.getText().toString())) {
           Utils.ShowMsgDialog("訊息", "密碼與密碼確認不同，請確認", this);
        } else if (nickName.getText().toString().equals("")) {
            Utils.ShowMsgDialog("訊息", "請輸入暱稱", this);
        }
        else {
            // Both the success and the error listener dismiss this dialog, so it stays up until
            // Volley reports one outcome or the other.
            final ProgressDialog progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(getResources().getString(R.string.dialog_process));
            progressDialog.show();
            RequestQueue mQueue = Tool.requestQueue(this);
            // Values are encoded so characters like '&' or '+' survive the request; they go in
            // the POST body, so the password stays out of the URL
            final String parm = "user=" + Uri.encode(userId.getText().toString().toLowerCase()) +
                    "&password=" + Uri.encode(password.getText().toString()) +
                    "&mobile=" + Uri.encode(mobile.getText().toString()) +
                    "&nickName=" + Uri.encode(nickName.getText().toString());
            StringRequest stringRequest = new StringRequest(
                    Request.Method.POST, ServerUrl.SIGN_UP,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.v("signup", response);
                            progressDialog.dismiss();
                            handleSignUp(response);
                        }
                    },
                    new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError error)
                        {
                            progressDialog.dismiss();
                            Utils.ShowMsgDialog("系統訊息", "系統維護中，請稍候再試！", SignupActivity.this);
                            Log.e("loginError", error.getMessage(), error);
                        }
                    }
                ) {
                @Override
                public byte[] getBody() {
                    return parm.getBytes();
                }
            };
            mQueue.add(stringRequest);
        }
        return null;
    }

    /**
     * Reads both "status" and "message" before branching. A reply of
     * {"status":"fail","message":"X"} shows X. A success reply without "message" throws a
     * JSONException and lands in the maintenance dialog instead.
     */
    private void handleSignUp(String s) {
        String status;
        String message;
        JSONObject jsonResult = null;
        try {
            jsonResult = new JSONObject(s);
            status = jsonResult.getString("status");
            message = jsonResult.getString("message");
            if (status.equals("success")) {
                Utils.ShowMsgDialog("訊息", "註冊成功，請重新登入", this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the login screen when the user taps the dialog button. This
                        // activity is not finished here, so it stays on the back stack beneath the
                        // login screen.
                        Intent i = new Intent();
                        i.setClass(SignupActivity.this, LoginActivity.class);
                        startActivity(i);
                    }
                });
            } else {
                Utils.ShowMsgDialog("info", message, this);
            }
        } catch (Exception ex) {
            // Any malformed body or missing key ends here, and the user sees the same text as for
            // a network error.
            Log.e("login", "login exception :" + ex.toString());
            Utils.ShowMsgDialog("系統訊息", "系統維護中，請稍候再試！", this);
        }
    }
}
