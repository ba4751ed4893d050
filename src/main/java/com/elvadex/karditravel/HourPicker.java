package com.elvadex.karditravel;

import android.content.Context;

/**
 * Stay time in whole hours, 1 to 24; the displayed value is what goes out as stayTime.
 */
public class HourPicker extends MyNumberPicker {

    public HourPicker(Context context) {
        super(context, 24);
    }
}
