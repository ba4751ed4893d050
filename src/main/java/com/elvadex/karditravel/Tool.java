package com.elvadex.karditravel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;

/**
 * Shared helpers: preferences, requests, navigation, dialogs, location and bitmaps.
 */
public class Tool {

    public enum PLACE_API {TEXT_SEARCH, NEARBY_SEARCH, DETAIL}

    public interface PlaceCallBack {
        /**
         * result[0] is the travel time and result[1] the distance.
         */
        void onResult(String[] result);
    }

    private static RequestQueue queue;
    private static Context queueContext;

    /*--------------------------------------------------------------------------
    *   SharedPreferences
    ----------------------------------------------------------------------------*/
    public static String getSP(Context context, String key, String defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defValue);
    }

    public static int getSP(Context context, String key, int defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defValue);
    }

    public static void setSP(Context context, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }

    public static void setSP(Context context, String key, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).apply();
    }

    /*--------------------------------------------------------------------------
    *   Volley
    ----------------------------------------------------------------------------*/
    /**
     * The app's one request queue, shared by every screen, adapter and image loader, so that no
     * screen starts dispatcher threads of its own.
     */
    public static synchronized RequestQueue requestQueue(Context context) {
        Context appContext = context.getApplicationContext();
        if (queue == null || queueContext != appContext) {
            if (queue != null) queue.stop();
            queue = Volley.newRequestQueue(appContext);
            queueContext = appContext;
        }
        return queue;
    }

    /**
     * GET of url?parameter on the app's queue (the location timer calls it from its own thread).
     * The error listener may be null.
     */
    public static synchronized void volleyRequest(Context context, String url, String parameter,
                                     Response.Listener<String> listener, Response.ErrorListener errorListener) {
        String fullUrl = escapeUrl(url + "?" + parameter);
        if (Debug.LOG_FLAG) Log.d("volleyRequest", fullUrl);
        requestQueue(context).add(new StringRequest(fullUrl, listener, errorListener));
    }

    /**
     * POST of the parameter string as a form body on the app's queue, for requests whose values
     * (passwords) must stay out of the URL. The error listener may be null.
     */
    public static void volleyPost(Context context, String url, final String parameter,
                                  Response.Listener<String> listener, Response.ErrorListener errorListener) {
        requestQueue(context).add(new StringRequest(Request.Method.POST, url, listener, errorListener) {
            @Override
            public byte[] getBody() {
                return escapeUrl(parameter).getBytes();
            }
        });
    }

    /**
     * Percent-encodes what may not stand in a URL (spaces, line breaks, non-ASCII text, a "%"
     * that starts no escape) as the device's HTTP stack does; the separators and existing escapes
     * stay as they are.
     */
    private static String escapeUrl(String url) {
        StringBuilder sb = new StringBuilder();
        try {
            byte[] bytes = url.getBytes("UTF-8");
            for (int i = 0; i < bytes.length; i++) {
                int c = bytes[i] & 0xFF;
                boolean escape = c == '%' && i + 2 < bytes.length
                        && Character.digit(bytes[i + 1], 16) >= 0 && Character.digit(bytes[i + 2], 16) >= 0;
                if (c <= 0x20 || c >= 0x7F || "\"<>\\^`{|}".indexOf(c) >= 0 || c == '%' && !escape) {
                    sb.append(String.format("%%%02X", c));
                } else {
                    sb.append((char) c);
                }
            }
        } catch (UnsupportedEncodingException e) {
            return url;
        }
        return sb.toString();
    }

    /**
     * The text of a synchronous GET, for work already off the main thread.
     */
    static String readUrl(URL url) throws IOException {
        InputStream in = url.openStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
        in.close();
        return body.toString("UTF-8");
    }

    /**
     * A GET of Google's Places web service for the given API, with the pairs whose key and value
     * are both set.
     */
    public static void googlePlaceAPI_WEB(Context context, PLACE_API api, String[] keys, String[] values,
                                          Response.Listener<String> listener) {
        String path = api == PLACE_API.TEXT_SEARCH ? "textsearch" : api == PLACE_API.NEARBY_SEARCH ? "nearbysearch" : "details";
        StringBuilder parameter = new StringBuilder();
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] == null || values[i] == null) continue;
            if (parameter.length() > 0) parameter.append("&");
            parameter.append(keys[i]).append("=").append(values[i]);
        }
        volleyRequest(context, "http://maps.googleapis.com/maps/api/place/" + path + "/json", parameter.toString(), listener, null);
    }

    /**
     * Asks the directions service for the way from A to B and hands {duration, distance} texts to
     * the callback; when there is no answer both are empty.
     */
    public static void getPlaceAtoBInfo(Context context, String latitudeA, String longitudeA,
                                        String latitudeB, String longitudeB, String mode, final PlaceCallBack callBack) {
        String parameter = "origin=" + latitudeA + "," + longitudeA + "&destination=" + latitudeB + "," + longitudeB
                + "&sensor=false&mode=" + (isEmpty(mode) ? "driving" : mode);
        volleyRequest(context, "http://maps.googleapis.com/maps/api/directions/json", parameter, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                String[] result = new String[]{"", ""};
                try {
                    JSONObject leg = new JSONObject(response.trim()).getJSONArray("routes").getJSONObject(0)
                            .getJSONArray("legs").getJSONObject(0);
                    result[0] = leg.getJSONObject("duration").getString("text");
                    result[1] = leg.getJSONObject("distance").getString("text");
                } catch (Exception e) {
                    if (Debug.LOG_FLAG) e.printStackTrace();
                }
                callBack.onResult(result);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callBack.onResult(new String[]{"", ""});
            }
        });
    }

    /*--------------------------------------------------------------------------
    *   Activity
    ----------------------------------------------------------------------------*/
    /**
     * With bringToFront, an instance already in the back stack is brought forward (and gets the
     * extras through onNewIntent), unless the target is the calling screen's own class; otherwise
     * a new one starts.
     */
    public static void toActivity(Context context, Class<?> cls, Bundle extras, boolean bringToFront) {
        Intent intent = new Intent(context, cls);
        if (extras != null) intent.putExtras(extras);
        if (bringToFront && context.getClass() != cls) intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /*--------------------------------------------------------------------------
    *   檢查
    ----------------------------------------------------------------------------*/
    public static boolean isEmpty(String s) {
        return s == null || s.equals("");
    }

    public static boolean isEmpty(Object o) {
        return o == null || isEmpty(o.toString());
    }

    public static boolean isEmpty(TextView textView) {
        return textView == null || isEmpty(textView.getText().toString());
    }

    public static boolean isEmpty(Intent intent) {
        return intent == null;
    }

    public static boolean isEmpty(Bundle bundle) {
        return bundle == null || bundle.isEmpty();
    }

    public static boolean isEmail(String s) {
        return s != null && s.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
    }

    /*--------------------------------------------------------------------------
    *   Message
    ----------------------------------------------------------------------------*/
    /**
     * Returned unshown; the confirm button runs the listener, which may be null.
     */
    public static AlertDialog getAlert(Context context, String title, String message, DialogInterface.OnClickListener listener) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(context.getString(R.string.alertdialog_confirm), listener)
                .create();
    }

    public static void Msg(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void print(Bundle bundle) {
        if (bundle == null) {
            Log.d("Tool.print", "null");
            return;
        }
        for (String key : bundle.keySet()) {
            Log.d("Tool.print", key + "=" + bundle.get(key));
        }
    }

    /*--------------------------------------------------------------------------
    *   Location and screen
    ----------------------------------------------------------------------------*/
    /**
     * The device's last known position, else the fallback (which may be null).
     */
    public static LatLng getMyLocation(Context context, LatLng fallback) {
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                Location location = lm.getLastKnownLocation(provider);
                if (location != null) return new LatLng(location.getLatitude(), location.getLongitude());
            }
        } catch (SecurityException e) {
            if (Debug.LOG_FLAG) Log.e("getMyLocation", e.toString());
        }
        return fallback;
    }

    public static float dpToPx(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /*--------------------------------------------------------------------------
    *   Bitmap
    ----------------------------------------------------------------------------*/
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float radius) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * The largest centred square of the bitmap.
     */
    public static Bitmap getBitmapCutCenterRect(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2, size, size);
    }

    /**
     * Rotates by degrees and scales so that the longer side is size pixels.
     */
    public static Bitmap rotationBitmap(Bitmap bitmap, int degrees, int size) {
        float scale = (float) size / Math.max(bitmap.getWidth(), bitmap.getHeight());
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
