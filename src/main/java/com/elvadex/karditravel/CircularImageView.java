/*
 * An ImageView that clips its drawing to the largest circle centred in the view and fills itself
 * from a URL through a Volley ImageRequest. On success the bitmap is set, and on failure the
 * stored error resource is used. onDraw rebuilds the clip path on every draw, so the circle
 * follows size changes.
 */
package com.elvadex.karditravel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;

/**
 * A round ImageView that loads its picture from a URL through Volley.
 */
public class CircularImageView extends ImageView {
    /**
     * Zero means no error image, so a failed load then keeps the current picture.
     */
    private int errorImageResId;
    private final Path clip = new Path();

    public CircularImageView(Context context) {
        super(context);
    }

    public CircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setErrorImageResId(int resId) {
        errorImageResId = resId;
    }

    /**
     * A null queue uses the app's one. When loading fails the error image is shown.
     */
    public void loadImageAsync(RequestQueue queue, String url) {
        if (queue == null) queue = Tool.requestQueue(getContext());
        // A maximum width and height of 0 ask Volley for the bitmap unscaled.
        queue.add(new ImageRequest(url, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                setImageBitmap(bitmap);
            }
        }, 0, 0, null, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (errorImageResId != 0) setImageResource(errorImageResId);
            }
        }));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Reset clears the previous circle, so the one Path field is reused instead of allocating
        // a new path each frame.
        clip.reset();
        // Example: a 200x120 view clips to a circle centred at (100, 60) with radius 60.
        clip.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        canvas.clipPath(clip);
        super.onDraw(canvas);
    }
}
