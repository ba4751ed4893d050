/*
 * Runs the login screen: it checks that the account is an email address, posts the URL-encoded
 * credentials, and hands the JSON reply to handleLogin. handleLogin stores the session through
 * App.login, then opens either the main screen or the change-password screen, depending on
 * userStatus. forgotPassword applies the same account checks and asks the server to mail a
 * temporary password. A Google+ client can also be built; after connecting, it loads visible
 * people and logs the current user's display name.
 */
package com.elvadex.karditravel;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class LoginActivity extends ActionBarActivity implements GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks {

    private Context context;
    private ViewPager pager;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Holds the status string from the last login reply parsed by handleLogin.
     */
    private String loginStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        context = this;
        String id = null;
        // A caller can pass "userId" in the extras to prefill the account field.
        if (!Tool.isEmpty(getIntent()) && !Tool.isEmpty(getIntent().getExtras())) {
            id = getIntent().getExtras().getString("userId");
        }
        EditText idEditText = (EditText) findViewById(R.id.editTextUserId);
        if (!Tool.isEmpty(id)) {
            idEditText.setText(id);
        }
        pager = (ViewPager) findViewById(R.id.viewPager);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void enableGoogleApi() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Plus.API)
                .addScope(new Scope("https://www.googleapis.com/auth/plus.login"))
                .addScope(new Scope("https://www.googleapis.com/auth/plus.me"))
                .addConnectionCallbacks(this)
                .build();
    }

    /**
     * Depends on mGoogleApiClient, which only enableGoogleApi assigns, so the client must be built
     * before a connection is reported.
     */
    @Override
    public void onConnected(Bundle bundle) {

        if (Debug.LOG_FLAG) {
            Toast.makeText(context, "PlusAPI onConnected()", Toast.LENGTH_LONG).show();
        }
        Plus.PeopleApi.loadVisible(mGoogleApiClient, null).setResultCallback(new ResultCallback<People.LoadPeopleResult>() {
                    @Override

                    public void onResult(People.LoadPeopleResult loadPeopleConnectionsResult) {
                        if (Debug.LOG_FLAG)
                            Toast.makeText(context, "loadPeopleResult onSuccess()", Toast.LENGTH_LONG).show();

                        Log.e("", "" + loadPeopleConnectionsResult.getPersonBuffer());
                        // The current person is only read after the null check; a null result logs
                        // nothing.
                        if (Plus.PeopleApi.getCurrentPerson(mGoogleApiClient) != null) {
                            Person currentPerson = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
                            String personName = currentPerson.getDisplayName();
                            Log.e("", "personName = " + personName);

                        }
                    }
                }
        );

    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {

        if (Debug.LOG_FLAG) {

            Toast.makeText(context, "Failed to Login Google+", Toast.LENGTH_LONG).show();
        }


    }

    /**
     * The account field is checked first for empty, then for email format, and only then is a
     * request sent; the password is not checked here and may be empty.
     */
    public void doLogin(View v) {
        EditText userId = (EditText) findViewById(R.id.editTextUserId);
        EditText password = (EditText) findViewById(R.id.editTextPassword);

        if (Debug.LOG_FLAG) {
            Log.d("login", "user id=" + userId.getText());
        }
        if (userId.getText().toString().equals("")) {
            Tool.getAlert(context, "訊息", "你未輸入帳號", null).show();
        } else if (!Tool.isEmail(userId.getText().toString())) {
            Tool.getAlert(context, "訊息", "帳號需符合Email格式 ", null).show();
        } else {
            // The progress dialog is dismissed in both the success and the error listener, so it
            // never outlives the request.
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getResources().getString(R.string.dialog_process));
            progressDialog.show();
            Tool.volleyPost(
                    context,
                    ServerUrl.USER_LOGIN,
                    "user=" + encodeParameter(userId.getText().toString()) +
                            "&password=" + encodeParameter(password.getText().toString())
                    ,
                    new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {
                            progressDialog.dismiss();
                            handleLogin(response);
                        }
                    },
                    new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            progressDialog.dismiss();
                            Utils.ShowMsgDialog("系統訊息", "系統維護中，請稍候再試！", LoginActivity.this);
                            Log.e("loginError", error.getMessage(), error);
                        }
                    });
        }
    }


    //HTTP Response handler
    public void handleLogin(String responseJson) {
        // userId, nickName, token, mobile and userStatus are required. If any is missing, the
        // JSONException is caught below and the maintenance message is shown, leaving the user on
        // this screen. "image" is optional and falls back to an empty string.
        try {
            JSONObject jo = new JSONObject(responseJson);
            loginStatus = jo.getString("status");

            // Any status other than "success" or the literal "status" counts as a failed login and
            // keeps the user on this screen.
            if (!loginStatus.equals("success") && !loginStatus.equals("status")) {
                Utils.ShowMsgDialog("登入失敗", "請確認帳號或密碼!", LoginActivity.this);
            } else {
                // Starts empty so that a reply without "image" still logs in, with an empty image
                // path.
                String imagePath = "";
                try {
                    imagePath = jo.getString("image");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                App.login(jo.getString("userId"), jo.getString("nickName"), jo.getString("token"),
                        imagePath, jo.getString("mobile"));
                // userStatus "0" goes to the main screen; any other value opens
                // ChangePasswordActivity with ForgetPassword set to true.
                if(jo.getString("userStatus").equals("0")) {
                    Tool.toActivity(context, MainActivity.class, null, true);
                }else{
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("ForgetPassword", true);
                    Tool.toActivity(context, ChangePasswordActivity.class, bundle, true);
                }
                // Login is finished on either route, so Back does not return to it.
                finish();


            }


        } catch (Exception ex) {
            Log.e("login", "login exception :" + ex.toString());
            Utils.ShowMsgDialog("系統訊息", "系統維護中，請稍候再試！", LoginActivity.this);
        }


    }

    static String encodeParameter(String value) {
        try {
            return URLEncoder.encode(value, "utf8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public View toSignup(View v) {
        Tool.toActivity(context, SignupActivity.class, null, true);
        finish();
        return null;
    }
    /**
     * Unlike toSignup, this leaves the login screen open beneath the main screen.
     */
    public View toMain(View v) {
        Tool.toActivity(context, MainActivity.class, null, true);
        return null;
    }

    //忘記密碼
    public View forgotPassword(View v) {
        EditText userId = (EditText) findViewById(R.id.editTextUserId);
        // Uses the same empty and email checks as doLogin before anything is sent.
        if (userId.getText().toString().equals("")) {
            Tool.getAlert(context, "訊息", "你未輸入帳號", null).show();
        } else if (!Tool.isEmail(userId.getText().toString())) {
            Tool.getAlert(context, "訊息", "帳號需符合Email格式 ", null).show();
        } else {
            String parameter = "userId=" + encodeParameter(userId.getText().toString());
            final ProgressDialog progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(getResources().getString(R.string.dialog_exe_process));
            progressDialog.show();
            Tool.volleyRequest(
                    context,
                    ServerUrl.FORGOT_PASSWORD
                    ,
                    parameter,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            progressDialog.dismiss();
                            if (Debug.LOG_FLAG) {
                                Log.e("FORGOT_PASSWORD", "" + response);
                            }
                            try {
                                // Success reports that a temporary password was mailed; any other
                                // status shows the server's message, and a bad reply or a missing
                                // message falls back to a plain failure alert.
                                JSONObject obj = new JSONObject(response.trim());
                                if (obj.getString("status").equals("success")) {
                                    Tool.getAlert(context, "訊息", "已寄出臨時密碼至信箱!\n請收取密碼後重新登入...", null).show();
                                }else{
                                    Tool.getAlert(
                                            context, "訊息",
                                            "重設密碼失敗!\n" + obj.getString("message"), null).show();
                                }
                            } catch (Exception e) {
                                if (Debug.LOG_FLAG) {
                                    e.printStackTrace();
                                }
                                Tool.getAlert(context, "訊息", "重設密碼失敗!", null).show();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            progressDialog.dismiss();
                            Utils.ShowMsgDialog("系統訊息", "系統維護中，請稍候再試！", LoginActivity.this);
                            if (Debug.LOG_FLAG) {
                                Log.e("loginError", error.getMessage(), error);
                            }
                        }

                    });

        }

        return null;
    }
}
