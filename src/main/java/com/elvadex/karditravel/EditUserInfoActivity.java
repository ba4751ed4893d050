/*
 * Edits the signed-in user's nickname, mobile number and profile photo. onCreate fills the fields
 * from App's cached user and loads the current photo from the server. Tapping the photo opens a
 * chooser, and onActivityResult crops and sizes the result. saveImage writes it as a PNG and adds
 * it to the media store, and uploadImage sends it. The server's reply replaces fileName and the
 * preview. The save text sends the fields and fileName to UPDATE_USER_INFO, and only a success
 * reply updates App's cached user.
 */
package com.elvadex.karditravel;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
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
import com.android.volley.toolbox.StringRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONObject;

public class EditUserInfoActivity extends BaseActivity implements  View.OnClickListener  {

    private Context context;
    private CircularImageView userImage;
    private TextView saveTextView, titleTextView;
    private Button changePwdButton;
    private ImageView backImage;
    private EditText displayNameEditText, phoneEditText;
    /**
     * Checked in onActivityResult to recognise this activity's chooser result.
     */
    private int PICK_IMAGE_REQUEST = 900;
    /**
     * Set in onActivityResult, and read in getParams when the upload body is built.
     */
    private Bitmap bitmap;
    /**
     * Starts as the cached profile image name. Only a successful upload reply replaces it, and
     * updateInfo always sends it.
     */
    private String fileName ;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_userinfo);
        context = this;
        userImage = findView(R.id.imageView_user_image);
        saveTextView = findView(R.id.textView_title_right);
        titleTextView = findView(R.id.textView_title);

        changePwdButton = findView(R.id.button_change_pwd);
        backImage = findView(R.id.imageView_title_left);
        displayNameEditText = findView(R.id.editTextNickName);
        phoneEditText = findView(R.id.editTextMobile);

        userImage.setOnClickListener(this);
        saveTextView.setOnClickListener(this);
        changePwdButton.setOnClickListener(this);
        backImage.setOnClickListener(this);

        // Set before loadImageAsync, so a failed or missing photo shows this drawable.
        userImage.setErrorImageResId(R.drawable.empty_pic);
        fileName = App.getImage();
        userImage.loadImageAsync(null, ServerUrl.IMAGE_PATH + fileName);

        saveTextView.setText("儲存");
        titleTextView.setText("更新資訊");

        displayNameEditText.setText(App.getUserNickName());
        phoneEditText.setText(App.getMobile());
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id. The four ids match the views given this listener in onCreate.
        switch (v.getId())
        {
            case R.id.imageView_user_image:
                showFileChooser();
                break;
            case R.id.button_change_pwd:
                Bundle bundle = new Bundle();
                // ChangePasswordActivity receives ForgetPassword as false.
                bundle.putBoolean("ForgetPassword", false);
                Tool.toActivity(context, ChangePasswordActivity.class, bundle, true);
                break;
            case R.id.imageView_title_left:
                finish();
                break;
            case R.id.textView_title_right:
                updateInfo();
                break;
        }
    }

    private void updateInfo()
    {
        String nickName = "", mobile = "";
        try
        {
            nickName =  URLEncoder.encode(displayNameEditText.getText().toString(), "utf8");
            mobile =  URLEncoder.encode(phoneEditText.getText().toString(), "utf8");
        }catch (Exception ex){}
        // The nickname and the mobile number are URL-encoded. If encoding throws, empty values
        // are sent.
        String parameter = "userId=" + App.getUserID() + "&nickName="+nickName + "&mobile="+mobile+
                "&image="+fileName;
        // Both listeners dismiss this dialog first, so it closes on success and on error alike.
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getResources().getString(R.string.dialog_exe_process));
        progressDialog.show();

        Tool.volleyRequest(context, ServerUrl.UPDATE_USER_INFO, parameter, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                if(Debug.LOG_FLAG) Log.e("UPDATE_USER_INFO",""+response);
                try {
                    // The reply is trimmed before parsing, and only "status" is read from it.
                    JSONObject jObj = new JSONObject(response.trim());
                    String status = jObj.getString("status");
                    if (status.equals("success")) {
                        Tool.getAlert(context, "訊息", "更新成功", null).show();
                        // The cache gets the raw typed text, not the encoded form sent to the
                        // server, and only after a success reply.
                        App.updateUser(displayNameEditText.getText().toString(),fileName,phoneEditText.getText().toString());
                    } else {
                        // Debug builds show the raw reply; release builds show a fixed error code
                        // instead.
                        Tool.getAlert(context, "訊息", "更新失敗" + (Debug.LOG_FLAG ? "\n"+response : "!\n(ErrorCode:124)"), null).show();
                    }
                }catch (Exception ex)
                {
                    if(Debug.LOG_FLAG) ex.printStackTrace();
                    Tool.getAlert(context, "訊息", "更新失敗", null).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Utils.ShowMsgDialog("系統訊息", "系統維護中，請稍候再試！", EditUserInfoActivity.this);
                Log.e("loginError", error.getMessage(), error);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri filePath = data.getData();
            try {
                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), filePath);
                try {
                    // If either Tool call throws, the fallback scales whichever bitmap was last
                    // assigned. That is the cropped square if only the rotation failed, or the
                    // uncropped source otherwise.
                    bitmap = Tool.getBitmapCutCenterRect(bitmap);
                    bitmap = Tool.rotationBitmap(bitmap,0,400);
                }catch (Exception ex){
                    bitmap = Bitmap.createScaledBitmap(bitmap,400,400,true);
                }

                // An exception from saving or the media store skips the upload and shows the
                // failure toast below.
                saveImage(bitmap);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(context, "照片上傳失敗", Toast.LENGTH_LONG).show();
            }
        }
    }

    ///
    /// 圖片相關處理
    ///
    private void showFileChooser() {

        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "選擇照片"), PICK_IMAGE_REQUEST);
    }

    public void saveImage(Bitmap bmp) throws Exception {
        String path = Environment.getExternalStorageDirectory().toString();
        Log.e("path", path);
        OutputStream fOut = null;
        // Always the same file name, so each pick overwrites the previous file.
        File file = new File(path, "userimg_upload.png");
        fOut = new FileOutputStream(file);
        // PNG is lossless, so the quality value 100 has no effect on the output.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, fOut);
        fOut.flush();
        fOut.close();
        // Also adds a copy to the device's media store before the upload starts.
        MediaStore.Images.Media.insertImage(getContentResolver(), file.getAbsolutePath(), file.getName(), file.getName());
        uploadImage();
    }

    private void uploadImage() {
        // Non-cancelable; only the response or error listener closes it.
        final ProgressDialog loading = ProgressDialog.show(this, "照片上傳中...", "請稍候...", false, false);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, ServerUrl.IMAGE_UPLOAD,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        Log.d("res", s);
                        try {
                            JSONObject obj = new JSONObject(s);
                            // A new photo changes fileName only. The profile keeps the old image
                            // until "儲存" runs updateInfo. If the reply cannot be parsed, the
                            // previous fileName stays and the user is told.
                            fileName = obj.getString("fileName");
                            userImage.loadImageAsync(null, ServerUrl.IMAGE_PATH + fileName);
                        }catch (Exception ex){
                            Toast.makeText(context, "照片上傳失敗", Toast.LENGTH_LONG).show();
                        }
                        // Dismissed after the parse attempt, whether or not it succeeded.
                        loading.dismiss();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Outside debug builds an upload error shows nothing; the dialog just
                        // closes, and fileName and the preview stay as they were.
                        if(Debug.LOG_FLAG)
                            Log.e("volleyError",""+volleyError);
                        if(Debug.LOG_FLAG)
                            Toast.makeText(context, "" + volleyError.getMessage(), Toast.LENGTH_LONG).show();
                        loading.dismiss();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Encodes the shared bitmap when Volley builds the body. Only "image" is sent,
                // with no user key.
                String image = Utils.getStringImage(bitmap);
                Log.d("image", image);
                Map<String, String> params = new Hashtable<String, String>();
                try {
                    params.put("image", image);
                } catch (Exception ex) {
                    Log.d("Exp", ex.toString());
                }
                return params;
            }
        };


        // 15 second timeout and 0 retries, so an upload is never posted twice.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                15000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue requestQueue = Tool.requestQueue(this);
        requestQueue.add(stringRequest);
    }
}
