/*
 * Number picker that shows 1 to total while holding 0-based values, paired with a dialog builder
 * that uses the picker as its view. Its own change listener keeps the current value in index.
 */
package com.elvadex.karditravel;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.NumberPicker;

public class MyNumberPicker extends NumberPicker implements NumberPicker.OnValueChangeListener {

	private int total, index;
	private String[] displayString;
	private AlertDialog.Builder dialogBuilder;

	public MyNumberPicker(Context context, int total) {
		super(context);
		init(context, total);
	}

	private void init(Context context, int total) {

		// ==== 獨立變數 ===========
		index = 0;
		// ==== 顯示資料 ===========
		displayString = new String[total];
		for (int i = 0; i < total; ++i) {
			displayString[i] = "" + (i + 1);
		}
		// ==== NumberPicker 設定 ===========
		setMaxValue(total - 1);
		setMinValue(0);
		setDisplayedValues(displayString);
		setOnValueChangedListener(this);
		setWrapSelectorWheel(true); // true:輪播
		setValue(index);
		// ==== dialog設定 ==================
		dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setView(this);
	}

	/**
	 * 取得Builder,用於顯示物件
	 */
	public AlertDialog.Builder getAlertDialogBuilder(){
		return dialogBuilder;
	}

	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		index = newVal;
	}
}
