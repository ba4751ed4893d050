/*
 * Runs app-wide behaviour end to end against the back end that AppTestBase starts: the startup
 * state of MainActivity, push-token registration through RegistrationIntentService, and
 * LoadPlaceTask with the Places search behind it. Each test seeds users and trips over HTTP and
 * signs in through App.login. It then drives the real activity, service or task and reads the
 * results back from the screen, the shared preferences, the log or backEnd's maps.
 */
package com.elvadex.karditravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;

import com.facebook.FacebookSdk;
import com.google.android.gms.location.places.Place;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** The start, push registration, LoadPlaceTask. */
public class AppLevelTest extends AppTestBase {

    @Test
    public void startInitialisesFacebookAndShowsTheUsersTrips() throws Exception {
        // This is checked before any activity is built, so the SDK is already initialised once the
        // application exists.
        assertTrue(FacebookSdk.isInitialized());
        user("max@example.com", "pw", "Max");
        trip("max@example.com", "阿里山", "2026/12/20", "2026/12/21", 2);
        login("max@example.com");
        // The trip list loads asynchronously, so mainWithTrips waits until it holds exactly one
        // row, the trip added above.
        MainActivity main = MainScreenTest.mainWithTrips(1);
        assertEquals("阿里山", text(MainScreenTest.row((ListView) main.findViewById(R.id.listView), 0), R.id.textViewTitle));
        assertEquals("Max", text(main, R.id.textView_user_name));
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_login_info).getVisibility());
    }

    @Test
    public void pushRegistrationSendsTheTokenAndAnnouncesIt() throws Exception {
        user("nat@example.com", "pw", "Nat");
        login("nat@example.com");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Setting up MainActivity for a signed-in user queues a start of the registration service,
        // with the server host as its host extra.
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), service.getComponent().getClassName());
        assertEquals(ServerUrl.HOST, service.getStringExtra("host"));
        // This runs the service's work on the test thread, and the wait then idles the main looper
        // until the main tag logs ready gcm service.
        Robolectric.buildIntentService(RegistrationIntentService.class, service).create().handleIntent();
        waitFor(() -> ShadowLog.getLogsForTag("main").stream().anyMatch(l -> l.msg.equals("ready gcm service")));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false));
        String token = backEnd.users.get("nat@example.com").pushToken;
        assertFalse(token.isEmpty());
        // A second registration must leave the token stored for the user unchanged.
        Robolectric.buildIntentService(RegistrationIntentService.class, service).create().handleIntent();
        assertEquals(token, backEnd.users.get("nat@example.com").pushToken);

        main.pause().stop().destroy();
        // sendBroadcast returns false when no receiver matches, so this shows that MainActivity no
        // longer listens for REGISTRATION_COMPLETE once it is destroyed.
        assertFalse(LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent(QuickstartPreferences.REGISTRATION_COMPLETE)));
    }

    @Test
    public void loadPlaceTaskFindsCafesAndRestaurantsNearTheDevice() throws Exception {
        // With neither the location permission nor a last known location, the task reports false.
        assertFalse(new LoadPlaceTask(app()).execute().get());

        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(25.0478);
        here.setLongitude(121.5170);
        // Robolectric's LocationManager shadow returns this fix as the network provider's last
        // known location.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        assertTrue(new LoadPlaceTask(app()).execute().get());

        // The search uses a 1600 m radius around the same point, and its Google requests go to the
        // server that AppTestBase set as the HTTP proxy.
        List<Place> places = new GooglePlace().search(25.0478, 121.5170, 1600, "cafe|restaurant");
        assertEquals(14, places.size());
        assertEquals("台北車站微風廣場", places.get(0).getName());
        assertEquals("中華路老麵館", places.get(13).getName());
        for (Place p : places) {
            // 0.0145 degrees of latitude is about 1.6 km (one degree is roughly 111 km), so each
            // place must lie within the search radius to the north or south.
            assertTrue(p.getName() + " too far", Math.abs(p.getLatLng().latitude - 25.0478) < 0.0145);
        }
    }
}
