/*
 * NetworkImageView that passes each bitmap given to setImageBitmap through
 * Tool.getRoundedCornerBitmap, with a 5dp radius converted by Tool.dpToPx. If that call throws,
 * the stack trace is printed and the original bitmap is shown unchanged.
 */
package com.elvadex.karditravel;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

public class RoundCornerNetworkImageView extends NetworkImageView {
	/**
	 * Stored by every constructor because dpToPx needs it for each bitmap.
	 */
	private Context context;
	
	public RoundCornerNetworkImageView(Context context) {
		super(context);
		this.context = context;
	}

	public RoundCornerNetworkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

	}
	
	public RoundCornerNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		// Round the corners with a 5dp radius
		try{
			bm = Tool.getRoundedCornerBitmap(bm, Tool.dpToPx(context, 5.0f));
		}catch(Exception e){
			e.printStackTrace();
		}		
		super.setImageBitmap(bm);
	}

}
