/*
 * Base activity for screens without a window title; findView casts a found view to whatever type
 * the caller assigns, throwing ClassCastException on a mismatch.
 */
package com.elvadex.karditravel;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;

public class BaseActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses must call setContentView only after this, since a window feature has to be
        // requested before content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
    public <T extends View> T findView(int id) {
        return (T) findViewById(id);
    }

}
