/*
 * Lists a trip's photos in a two-column table and lets the user add one through the device's image
 * picker. photoData caches the server's JSON reply. onResume calls showPhoto, which fetches from
 * QUERY_PHOTO only while the cache is empty; handleShowPhoto then builds the rows, and tapping a
 * thumbnail loads its URL into a full-size view. A picked image is resized in onActivityResult,
 * written by saveImage and posted by uploadImage, whose reply replaces photoData and redraws the
 * table.
 */
package com.elvadex.karditravel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableLayout;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhotoActivity extends Activity implements View.OnClickListener {
    /**
     * photoData holds the last JSON reply from QUERY_PHOTO or ADD_PHOTO; an empty value means
     * fetch again.
     */
    private String travelSeq,photoData,travelData;
    private Context context;
    private Travel travel;
    /**
     * The picked and resized image. uploadImage reads this field rather than the saved file, so it
     * must be set before an upload starts.
     */
    private Bitmap bitmap;
    /**
     * Request code that onActivityResult checks to recognise the picker's result.
     */
    private int PICK_IMAGE_REQUEST = 1;
    private File file;
    private boolean browseMode;
    private NetworkImageView fullNetworkImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);
        // Cleared here so the first onResume always fetches from the server.
        photoData="";
        context = this;
        fullNetworkImageView = (NetworkImageView) findViewById(R.id.imageView_full);
        // The full-size viewer reports taps to onClick, whose "gone" case hides the tapped view.
        fullNetworkImageView.setOnClickListener(this);
        if (getIntent() != null && getIntent().getExtras() != null) {
            Bundle bundle = getIntent().getExtras();
            travelSeq = bundle.getString("travelSeq", "");
            travelData = bundle.getString("travelData", "");
            travel = Utils.bindTravelData(travelData);
            browseMode=bundle.getBoolean("browseMode",true);
            if(Debug.LOG_FLAG){
                if(browseMode==true) Tool.Msg(context, "瀏覽模式");
            }

        }
        // Browse mode hides textViewr. With no extras at all, browseMode is false and the view
        // stays visible.
        if(browseMode==true) {
            findViewById(R.id.textViewr).setVisibility(View.GONE);
        }

    }
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, including after the picker closes. onActivityResult
        // runs just before this, so the redraw uses the cached data until the upload reply
        // arrives.
        showPhoto();
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the view's tag string rather than its id; a tag that matches no case is
        // ignored.
        switch (v.getTag().toString()) {
            case "back":
                finish();
                break;
            case "add":
                showFileChooser();
                break;
            case "gone":
                v.setVisibility(View.GONE);
        }
    }
    /**
     * View-parameter counterparts of the "back" and "add" tag cases.
     */
    public void back(View view){
        finish();
    }
    public void add(View view){
        showFileChooser();
    }
    private void showFileChooser() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // The result comes back to onActivityResult under PICK_IMAGE_REQUEST.
        startActivityForResult(Intent.createChooser(intent, "選擇照片"), PICK_IMAGE_REQUEST);

    }
    /**
     * Writes bmp as a JPEG at quality 50 to upload.jpg in the external storage root, overwriting
     * the previous file. It then adds the file to the media gallery and starts the upload. Any I/O
     * failure goes up to the caller before uploadImage is reached.
     */
    public void saveImage(Bitmap bmp)throws Exception{
        String extr= Environment.getExternalStorageDirectory().toString();
        Log.v("path",extr);
        file=new File(extr,"upload.jpg");
        OutputStream fout=new FileOutputStream(file);
        bmp.compress(Bitmap.CompressFormat.JPEG,50,fout);
        fout.flush();
        fout.close();
        // Runs after close, so the gallery copy is made from a complete file.
        MediaStore.Images.Media.insertImage(getContentResolver(),file.getAbsolutePath(),file.getName(),file.getName());
        uploadImage();
    }

    private void showPhoto(){
        try {
            // A cached reply is drawn directly. Otherwise a blocking dialog covers the request,
            // and both callbacks dismiss it.
            if(photoData!=null && !photoData.equals("")) {
                handleShowPhoto();
            }else{
                Log.v("info","no photoData");
                // Not cancelable, so it stays on screen until one of the callbacks below dismisses
                // it.
                final ProgressDialog loading = ProgressDialog.show(this,"載入中...","請稍候...",false,false);
                String param="travelSeq="+travelSeq;
                Tool.volleyRequest(context, ServerUrl.QUERY_PHOTO, param, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        loading.dismiss();
                        // Cached even if the reply is not a success. In that case handleShowPhoto
                        // draws nothing, and later resumes will not fetch again.
                        photoData = response;
                        Log.v("info","photoData="+photoData);
                        handleShowPhoto();

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // On error photoData stays empty, so the next onResume retries the fetch.
                        loading.dismiss();
                        Utils.ShowMsgDialog("系統訊息", "系統維護中，請稍候再試！", PhotoActivity.this);
                        Log.e("loginError", error.getMessage(), error);
                    }
                });

            }

        }catch (Exception e){
            // Catches only failures raised while starting the request; the callbacks run later,
            // outside this try.
            Log.e("upload",e.toString());

        }

    }
    private void handleShowPhoto(){
        try {
            JSONObject json = new JSONObject(photoData);
            // Any reply other than status "success" with a photoList leaves the table as it was.
            if(json.getString("status").equals("success") && json.has("photoList")){
                JSONArray item = json.getJSONArray("photoList");
                if(item!=null && item.length()>0){
                    // Worked example: count 5 gives 5/2 = 2, plus one for the remainder, so 3
                    // rows. Row 2 takes photo 4 on the left and leaves the right cell unset,
                    // because 2*2+1 = 5 is not below 5.
                    int count=item.length();
                    // 每列顯示兩張照片
                    int rowCount= count /2;
                    if(count % 2>0) rowCount++;
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    TableLayout photoTable = (TableLayout) findViewById(R.id.travelTable1);
                    // Cleared first so each redraw, such as the one after an upload, replaces the
                    // rows instead of adding duplicates.
                    photoTable.removeAllViews();
                    for (int i=0;i<rowCount;i++){
                        View contentView = inflater.inflate(R.layout.row_photo, null);
                        // Row i shows photos 2i and 2i+1.
                        JSONObject content = item.getJSONObject(i*2);
                        // Each row gets its own ImageLoader on the app's queue, and all share the
                        // single LruImageCache instance.
                        RequestQueue mQueue = Tool.requestQueue(this);
                        LruImageCache lruImageCache = LruImageCache.instance();
                        final ImageLoader imageLoader = new ImageLoader(mQueue, lruImageCache);
                        NetworkImageView nv = (NetworkImageView) contentView.findViewById(R.id.imageViewPic1);
                        nv.setImageUrl(ServerUrl.IMAGE_PATH + content.getString("fileName"), imageLoader);
                        final String imageUrl=ServerUrl.IMAGE_PATH + content.getString("fileName");
                        // Each listener captures its own final URL, so a tap opens that
                        // thumbnail's image in the full-size view through the row's loader.
                        nv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                fullNetworkImageView.setVisibility(View.VISIBLE);
                                fullNetworkImageView.setImageUrl(imageUrl,imageLoader);
                            }
                        });
                        if(i*2+1<count){
                            content = item.getJSONObject(i*2+1);
                            nv = (NetworkImageView) contentView.findViewById(R.id.imageViewPic2);
                            final String imageUrl2=ServerUrl.IMAGE_PATH + content.getString("fileName");
                            nv.setImageUrl(imageUrl2, imageLoader);
                            nv.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    fullNetworkImageView.setVisibility(View.VISIBLE);
                                    fullNetworkImageView.setImageUrl(imageUrl2,imageLoader);
                                }
                            });
                        }
                        photoTable.addView(contentView);
                    }
                }

            }
        } catch (Exception e) {
            // A JSON error partway through the loop is only logged, and the rows added so far stay
            // on screen.
            Log.e("handleShowPhoto", e.toString());

        }
    }
    private Bitmap showImage(String fileName){
        String extr= Environment.getExternalStorageDirectory().toString();
        Bitmap storedBitmap=null;
        try {
            final File file=new File(extr,fileName);
            if(file.exists()){
                storedBitmap= BitmapFactory.decodeFile(file.getAbsolutePath());
            }
            else{
                RequestQueue mQueue = Tool.requestQueue(this);
                String url = ServerUrl.IMAGE_PATH + fileName;
                final ImageRequest ir = new ImageRequest(url, new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap response) {
                        try {
                            FileOutputStream fOut =new FileOutputStream(file);
                            response.compress(Bitmap.CompressFormat.JPEG, 50, fOut);
                            fOut.flush();
                            fOut.close();
                        }catch (Exception e){
                            Log.e("e",e.toString());
                        }
                    }
                }, 0, 0, null, null);
                mQueue.add(ir);
            }

        }catch (Exception ex){
            ex.printStackTrace();
        }
        return storedBitmap;
    }

    /**
     * Shows a non-cancelable dialog and posts the picked image to ADD_PHOTO. On success the reply
     * becomes the new photoData, so it is parsed and drawn exactly like a QUERY_PHOTO reply.
     */
    private void uploadImage(){
        final ProgressDialog loading = ProgressDialog.show(this,"照片上傳中...","請稍候...",false,false);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, ServerUrl.ADD_PHOTO,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        loading.dismiss();
                        Log.v("res", s);
                        photoData=s;
                        showPhoto();
                        Toast.makeText(PhotoActivity.this,"上傳成功",Toast.LENGTH_LONG).show();

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        loading.dismiss();
                        Toast.makeText(PhotoActivity.this,String.valueOf(volleyError.getMessage()),Toast.LENGTH_LONG).show();
                    }
                }){
            @Override
            protected Map<String,String> getParams() throws AuthFailureError {
                String image = Utils.getStringImage(bitmap);
                Log.d("image", image);

                //Creating parameters
                Map<String,String> params = new Hashtable<String, String>();

                //Adding parameters

                try {

                    params.put("image", image);
                }catch (Exception e){
                    Log.d("Exp",e.toString());

                }
                params.put("travelSeq",travelSeq);
                params.put("userId",App.getUserID());

                //returning parameters
                return params;
            }
        };
        // 30 s timeout and zero retries, so a slow upload fails once instead of being posted
        // again.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue requestQueue = Tool.requestQueue(this);
        requestQueue.add(stringRequest);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker, or a result without a URI, is ignored.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri filePath = data.getData();
            try {

                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), filePath);
                try {
                    bitmap = Tool.rotationBitmap(bitmap, 0, 640);
                } catch (Exception e) {
                    if (Debug.SHOW_ERROR) {
                        e.printStackTrace();
                    }
                    // This fallback always produces exactly 640 by 480, whatever the source shape;
                    // for example, a 1000 by 2000 portrait is stretched to landscape proportions.
                    bitmap = Bitmap.createScaledBitmap(bitmap, 640, 480, true);
                }
                // Saves, then uploads. A failure along that chain is printed and the user told.
                saveImage(bitmap);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, "照片上傳失敗", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Same forwarding as the other trip screens: the three extras go along, and the move and
     * finish happen only when the Debug flag is on.
     */
    public void toShop(View view) {
        Bundle bundle = new Bundle();
        bundle.putString("travelSeq", travelSeq);
        bundle.putString("travelData", travelData);
        bundle.putBoolean("browseMode", browseMode);
        if (Debug.FUNCTION_SHOP) {
            Tool.toActivity(context, ShopActivity.class, bundle, true);
            finish();
        }
    }

    /**
     * Starts a fresh PhotoActivity whose photoData is empty, so it reloads the photos from the
     * server.
     */
    public void toPhoto(View view) {
        Bundle bundle = new Bundle();
        bundle.putString("travelSeq", travelSeq);
        bundle.putString("travelData", travelData);
        bundle.putBoolean("browseMode", browseMode);
        if (Debug.FUNCTION_PHOTO) {
            Tool.toActivity(context, PhotoActivity.class, bundle, true);
            finish();
        }
    }

    public void toTravelDetail(View view) {
        Bundle bundle = new Bundle();
        bundle.putString("travelSeq", travelSeq);
        bundle.putString("travelData", travelData);
        bundle.putBoolean("browseMode", browseMode);
        if (Debug.FUNCTION_TRAVEL) {
            Tool.toActivity(context, TravelDetailActivity.class, bundle, true);
            finish();
        }
    }

    public void toPartner(View view) {
        Bundle bundle = new Bundle();
        bundle.putString("travelSeq", travelSeq);
        bundle.putString("travelData", travelData);
        bundle.putBoolean("browseMode", browseMode);
        if (Debug.FUNCTION_PARTNER) {
            Tool.toActivity(context, PartnerActivity.class, bundle, true);
            finish();
        }
    }

    public void toNotify(View view) {
        Bundle bundle = new Bundle();
        bundle.putString("travelSeq", travelSeq);
        bundle.putString("travelData", travelData);
        bundle.putBoolean("browseMode", browseMode);
        if (Debug.FUNCTION_NOTIFY) {
            Tool.toActivity(context, NotifyActivity.class, bundle, true);
            finish();
        }
    }
    /**
     * Unlike the other navigation methods, this one has no flag check and passes no extras.
     */
    public void toMainActivity(View view) {
        Tool.toActivity(context, MainActivity.class, null, true);
        finish();
    }


}
