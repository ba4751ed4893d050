/*
 * Shows the app name and the installed version name on the About screen, reading the version from
 * the package manager.
 */
package com.elvadex.karditravel;

import android.os.Bundle;
import android.widget.TextView;

/**
 * The drawer's About item: the app's name and version.
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        // The version stays empty if the package lookup throws, so the screen then shows the name
        // with an empty version.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            if (Debug.LOG_FLAG) e.printStackTrace();
        }
        ((TextView) findView(R.id.textView_about)).setText(getString(R.string.app_name) + "\n版本 " + version);
    }
}
