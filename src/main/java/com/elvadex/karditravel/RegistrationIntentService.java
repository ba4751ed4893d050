/*
 * Runs on the IntentService worker thread, so the blocking token fetch and HTTP call stay off the
 * main thread. For each intent, the flag is written and the broadcast is sent whatever the
 * outcome, so listeners always hear a result.
 */
package com.elvadex.karditravel;

import android.app.IntentService;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import org.json.JSONObject;

import java.net.URL;
import java.net.URLEncoder;

/**
 * Gets this install's push token and sends it, with the user id, to the server at the "host"
 * extra. The outcome is kept as sentTokenToServer and announced with registrationComplete.
 */
public class RegistrationIntentService extends IntentService {
    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays false on any exception and on any status other than "success".
        boolean sent = false;
        try {
            String token = InstanceID.getInstance(this).getToken(getPackageName(), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            // A missing userId extra becomes "" through convertNull. The token is appended without
            // encoding.
            URL url = new URL("http://" + intent.getStringExtra("host") + "/KardiTravel/RegisterTokenService?userId="
                    + URLEncoder.encode(Utils.convertNull(intent.getStringExtra("userId")), "utf8") + "&token=" + token);
            // A reply without a status field throws, and the catch below leaves sent false.
            sent = new JSONObject(Tool.readUrl(url)).getString("status").equals("success");
        } catch (Exception e) {
            Log.e(TAG, "token not sent: " + e);
        }
        // apply updates the in-memory preferences at once and writes to disk later, so receivers
        // of the broadcast already read the new flag.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, sent).apply();
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(QuickstartPreferences.REGISTRATION_COMPLETE));
    }
}
