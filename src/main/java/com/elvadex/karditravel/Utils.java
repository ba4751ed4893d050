package com.elvadex.karditravel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * Dialogs, travel data binding, dates and image files.
 */
public class Utils {

    public static void ShowMsgDialog(String title, String message, Context context) {
        ShowMsgDialog(title, message, context, null);
    }

    /**
     * Shown at once; the confirm button runs the listener, which may be null.
     */
    public static void ShowMsgDialog(String title, String message, Context context, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(context.getString(R.string.alertdialog_confirm), listener)
                .show();
    }

    /**
     * null and the text "null" both give "".
     */
    public static String convertNull(String s) {
        return (s == null || s.equals("null")) ? "" : s;
    }

    /**
     * Reads a travel from its JSON text. Never null; unreadable text gives an empty travel.
     */
    public static Travel bindTravelData(String json) {
        Travel travel = new Travel();
        try {
            JSONObject obj = new JSONObject(json);
            travel.user_id = obj.optString("userId", "");
            travel.travel_name = obj.optString("travelName", "");
            travel.begin_date = obj.optString("beginDate", "");
            travel.end_date = obj.optString("endDate", "");
            travel.travelCode = obj.optString("travelCode", "");
            travel.total_days = obj.optInt("totalDays", 0);
            travel.image = obj.optString("image", "");
            travel.userImage = obj.optString("userImage", "");
        } catch (Exception e) {
            if (Debug.LOG_FLAG) Log.e("bindTravelData", "" + e);
        }
        return travel;
    }

    /**
     * Days from begin to end, both yyyy/MM/dd.
     */
    public static int betweenDate(String begin, String end) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        long diff = sdf.parse(end).getTime() - sdf.parse(begin).getTime();
        return (int) (diff / (24L * 60 * 60 * 1000));
    }

    /**
     * Writes the bitmap as JPEG at that quality to dir/name and returns the file, or null when it
     * cannot be written.
     */
    public static File saveImage(Bitmap bitmap, int quality, String dir, String name) {
        File file = new File(dir, name);
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            out.flush();
            out.close();
            return file;
        } catch (Exception e) {
            if (Debug.LOG_FLAG) Log.e("saveImage", "" + e);
            return null;
        }
    }

    public static Bitmap readImage(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Decodes the file at most 480x800, sampled down by powers of two, and passes it through JPEG
     * at that quality.
     */
    public static Bitmap getSmallBitmap(String path, int quality) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (options.outWidth / sample > 480 || options.outHeight / sample > 800) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        byte[] bytes = out.toByteArray();
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * The bitmap as Base64 JPEG text, or null without a bitmap.
     */
    public static String getStringImage(Bitmap bitmap) {
        if (bitmap == null) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }
}
