/*
 * Displays the gather layout; the activity keeps no state and adds no behavior of its own.
 */
package com.elvadex.karditravel;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

public class GatherActivity extends ActionBarActivity {

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gather);
	}
}
