/*
 * Lets a user set a new password in one of two modes chosen by the ForgetPassword extra. A reset
 * hides the old-password field and posts to ServerUrl.RESET_PASSWORD, while an update also sends
 * the old password, to ServerUrl.UPDATE_PASSWORD. The title bar's right text starts
 * updatePassword, which validates the fields and sends one POST through Tool.volleyPost. A success
 * status logs the user out and shows an alert that can be left only through its button, which
 * opens LoginActivity and finishes this screen.
 */
package com.elvadex.karditravel;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

public class ChangePasswordActivity extends BaseActivity implements View.OnClickListener{

    private Context context;
    private TextView saveTextView, titleTextView;
    private ImageView backImage;
    private EditText oldPwd, newPwd, checkPwd;

    /**
     * False unless the starting intent's extras hold ForgetPassword set to true; when true, no old
     * password is asked for or sent.
     */
    private boolean isForgetPassword = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        context = this;

        Bundle bundle = getIntent().getExtras();

        // Extras are absent when the screen starts without a bundle; the flag then stays false and
        // update mode is used.
        if (!Tool.isEmpty(bundle)) {
            isForgetPassword = bundle.getBoolean("ForgetPassword");
        }

        RelativeLayout oldPasswordLayout = findView(R.id.layout_oldPwd);
        titleTextView = findView(R.id.textView_title);
        saveTextView = findView(R.id.textView_title_right);
        backImage = findView(R.id.imageView_title_left);

        oldPwd = findView(R.id.editTextPassword);
        newPwd = findView(R.id.editTextNewPassword);
        checkPwd = findView(R.id.editTextConfirmPassword);

        titleTextView.setText("變更密碼");
        saveTextView.setText("更新");


        // Only the old-password row is hidden; the new and confirm fields show in both modes.
        if (isForgetPassword) {
            oldPasswordLayout.setVisibility(View.GONE);
        }

        backImage.setOnClickListener(this);
        saveTextView.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imageView_title_left: finish(); break;

            case R.id.textView_title_right: updatePassword(); break;
        }
    }

    private void updatePassword() {
        // Checks run in order and stop at the first failure, each showing one alert: old password
        // (update mode only), new password, confirmation, then equality. For example, new "abc"
        // with confirm "abd" passes the empty checks and stops at the mismatch alert, sending
        // nothing.
        if (Tool.isEmpty(oldPwd) && !isForgetPassword) {
            Tool.getAlert(context, "訊息", "請輸入原密碼", null).show();
        }
        else if (Tool.isEmpty(newPwd)) {
            Tool.getAlert(context, "訊息", "請輸入新密碼", null).show();
        }
        else if (Tool.isEmpty(checkPwd)) {
            Tool.getAlert(context, "訊息", "請再次輸入新密碼", null).show();
        }
        else if (!newPwd.getText().toString().equals(checkPwd.getText().toString())) {
            Tool.getAlert(context, "訊息", "新密碼不正確", null).show();
        }
        else {

            // Form body: userId as App.getUserID() returns it, and password values passed through
            // LoginActivity.encodeParameter.
            String parameter = "userId=" + App.getUserID() + "&newPassword=" + LoginActivity.encodeParameter(newPwd.getText().toString());

            if (isForgetPassword) {
                final ProgressDialog progressDialog = new ProgressDialog(context);
                progressDialog.setMessage(getResources().getString(R.string.dialog_exe_process));
                progressDialog.show();

                Tool.volleyPost(context, ServerUrl.RESET_PASSWORD, parameter, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        progressDialog.dismiss();

                        if (Debug.LOG_FLAG) Log.e("RESET_PASSWORD", "" + response);

                        try {

                            // The body is trimmed before parsing, so whitespace around it doesn't
                            // break the JSON; a reply without status throws into the catch below.
                            JSONObject obj = new JSONObject(response.trim());
                            if (obj.getString("status").equals("success")) {

                                // Captured before App.logout() runs, so the ID handed to the login
                                // screen doesn't depend on what logout does to the stored user
                                // data.
                                final String tempID = App.getUserID();

                                App.logout();

                                AlertDialog ad = Tool.getAlert(context, "訊息", "從新設定密碼成功!\n請重新登入...", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Bundle bundle = new Bundle();
                                        bundle.putString("userId", tempID);
                                        Tool.toActivity(context, LoginActivity.class, bundle, true);
                                        finish();
                                    }
                                });
                                // Not cancelable, so back or an outside tap can't close it; the
                                // logged-out user leaves only through the button that opens the
                                // login screen.
                                ad.setCancelable(false);
                                ad.show();
                            } else {
                                // Any status other than success shows the server's message and
                                // keeps the screen open for another try.
                                Tool.getAlert(context, "訊息", "" + obj.getString("message"), null).show();
                            }
                        } catch (Exception ex) {
                            // A reply that fails to parse is only printed, and only when
                            // Debug.LOG_FLAG is set; the progress dialog is already gone and no
                            // alert appears.
                            if (Debug.LOG_FLAG) ex.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // 錯誤處理
                        progressDialog.dismiss();
                        Utils.ShowMsgDialog("系統訊息", "系統維護中，請稍候再試！", ChangePasswordActivity.this);
                        if (Debug.LOG_FLAG) Log.e("loginError", volleyError.getMessage(), volleyError);
                    }
                });

            } else {

                // Only update mode sends the old password, encoded the same way as the new one.
                parameter += "&oldPassword=" + LoginActivity.encodeParameter(oldPwd.getText().toString());

                final ProgressDialog progressDialog = new ProgressDialog(context);
                progressDialog.setMessage(getResources().getString(R.string.dialog_exe_process));
                progressDialog.show();

                Tool.volleyPost(context, ServerUrl.UPDATE_PASSWORD, parameter, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        progressDialog.dismiss();

                        if (Debug.LOG_FLAG) Log.e("UPDATE_PASSWORD", "" + response);

                        try {

                            JSONObject obj = new JSONObject(response.trim());
                            if (obj.getString("status").equals("success")) {
                                App.logout();

                                AlertDialog ad = Tool.getAlert(context, "訊息", "更新密碼成功!\n請重新登入...", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Unlike the reset path, no user ID is passed to the login
                                        // screen here.
                                        Tool.toActivity(context, LoginActivity.class, null, true);
                                        finish();
                                    }
                                });
                                ad.setCancelable(false);
                                ad.show();
                            } else {
                                Tool.getAlert(context, "訊息", "" + obj.getString("message"), null).show();
                            }
                        } catch (Exception ex) {
                            if (Debug.LOG_FLAG) ex.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // 錯誤處理
                        progressDialog.dismiss();
                        Utils.ShowMsgDialog("系統訊息", "系統維護中，請稍候再試！", ChangePasswordActivity.this);
                        if (Debug.LOG_FLAG) Log.e("loginError", volleyError.getMessage(), volleyError);
                    }
                });
            }
        }
    }
}
