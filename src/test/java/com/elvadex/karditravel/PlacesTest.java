/*
 * Covers place lookup, adding a found place to a schedule day, the trip map and the partner map.
 * Every test starts from a device whose last known GPS position is set before any activity runs.
 * Place lists are read through their adapters, so the checks do not depend on which rows the
 * ListView has laid out. Several tests reuse ScheduleTest's three-day trip, whose places and
 * coordinates are what the map assertions expect, and placesForDay2 is the shared route from that
 * trip's schedule into the place list.
 */
package com.elvadex.karditravel;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvadex.karditravel.standin.BackEnd;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.List;

/** Finding places, adding one to a day, the trip map, partners on the map. */
public class PlacesTest extends AppTestBase {

    /**
     * Location permissions are granted first so the app may read the position. The set position is
     * the origin for the distances asserted below, such as "0 m" for the station itself.
     */
    @Before
    public void deviceAtTaipeiMainStation() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(25.0478);
        here.setLongitude(121.5170);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /**
     * The place detail, trip map and partner screens all hold their map in a SupportMapFragment
     * with this id.
     */
    static GoogleMap mapOf(FragmentActivity activity) {
        return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    /**
     * Titles come in the map's marker order, so comparing lists checks both which markers exist
     * and their order.
     */
    static List<String> titles(GoogleMap map) {
        List<String> out = new ArrayList<String>();
        for (Marker m : map.getMarkers()) out.add(m.getTitle());
        return out;
    }

    /** LocationActivity opened from day 2's add-place button of the owner's trip. */
    static LocationActivity placesForDay2(ActivityController<TravelDetailActivity> detail) throws Exception {
        // Each day block has its own add-place button. The counter reaches 2 only on the second
        // one found, which belongs to day 2 of the three-day trip, and only that button is
        // clicked.
        ViewGroup layout = ScheduleTest.travelLayout(detail.get());
        int buttons = 0;
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i).findViewById(R.id.buttonAddPlace) != null && ++buttons == 2) {
                layout.getChildAt(i).findViewById(R.id.buttonAddPlace).performClick();
            }
        }
        return next(detail.get(), LocationActivity.class);
    }

    @Test
    public void findNearbyPlacesSearchByTextAndLoadTheNextPage() throws Exception {
        ScheduleTest.ownerTrip("zoe@example.com");
        login("zoe@example.com");
        LocationActivity places = placesForDay2(ScheduleTest.openFromList());
        ListView list = (ListView) places.findViewById(R.id.listView);
        // The nearby search fills a first page of 20 places, and the nearest is the station where
        // the device stands.
        waitFor(() -> list.getAdapter().getCount() == 20);
        assertEquals("臺北車站", ((Data_Place) list.getAdapter().getItem(0)).displayName);
        assertEquals("0 m", text(list.getAdapter().getView(0, null, list), R.id.textView_distance));

        ((AbsListView.OnScrollListener) places).onScroll(list, 15, 5, 20);
        // The scroll just before reports rows 15 to 19 visible out of 20, the end of the list. The
        // count must then grow but stay below a second full page.
        waitFor(() -> list.getAdapter().getCount() > 20);
        assertTrue(list.getAdapter().getCount() < 40);

        // A text search with a city and a name replaces the list with its two results, with the
        // distance again measured from the device.
        type(places, R.id.editText_searchCity, "台北");
        type(places, R.id.editText_searchName, "博物館");
        tap(places, "搜尋");
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("國立臺灣博物館", text(list.getAdapter().getView(0, null, list), R.id.textView_placeName));
        assertEquals("台北市中正區襄陽路2號", text(list.getAdapter().getView(0, null, list), R.id.textView_placeAddress));
        assertEquals("576 m", text(list.getAdapter().getView(0, null, list), R.id.textView_distance));

        type(places, R.id.editText_searchCity, "台北市");
        type(places, R.id.editText_searchName, "");
        ((TextView) places.findViewById(R.id.editText_searchCity)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The keyboard search action runs a city-only search. The loop scrolls to the end after 20
        // rows and again after 40, so two more pages are asked for and the list ends at 42. All 42
        // names must be distinct, so no page may repeat a place.
        for (int rows = 20; rows < 42; rows += 20) {
            final int shown = rows;
            waitFor(() -> list.getAdapter().getCount() == shown);
            ((AbsListView.OnScrollListener) places).onScroll(list, shown - 5, 5, shown);
        }
        waitFor(() -> list.getAdapter().getCount() == 42);
        Set<String> names = new HashSet<String>();
        for (int i = 0; i < 42; i++) names.add(((Data_Place) list.getAdapter().getItem(i)).displayName);
        assertEquals(42, names.size());
    }

    @Test
    public void placeDetailThenAddItAfterTheDaysLastStop() throws Exception {
        String seq = ScheduleTest.ownerTrip("abe@example.com");
        // The fort is day 2's only stop and starts at 10:00 with a one-hour stay, so a place added
        // after it should start at 11:00 or later.
        serve("UpdateTravelStartTimeService", "travelSeq=" + seq + "&placeSeq=" + ScheduleTest.placeNamed(seq, "安平古堡").placeSeq + "&startTime=10:00");
        login("abe@example.com");
        ActivityController<TravelDetailActivity> detail = ScheduleTest.openFromList();
        LocationActivity places = placesForDay2(detail);
        ListView list = (ListView) places.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter().getCount() == 20);
        list.getAdapter().getView(1, null, list).performClick();
        LocationDetailActivity place = next(places, LocationDetailActivity.class);

        // The clicked row's place must be the one the detail map marks, both by title and by
        // position.
        Data_Place picked = (Data_Place) list.getAdapter().getItem(1);
        assertEquals(picked.displayName, mapOf(place).getMarkers().get(0).getTitle());
        assertEquals(picked.latLng, mapOf(place).getMarkers().get(0).getPosition());
        // The test waits until the opening hours show their first weekday line, then checks the
        // name.
        waitFor(() -> text(place, R.id.textView_open_time).startsWith("星期一: 10:00–22:00\n"));
        assertEquals(picked.displayName, text(place, R.id.textView_displayName));

        AlertDialog added = tapForDialog(place, "加入行程");
        assertEquals("新增成功", String.valueOf(shadowOf(added).getTitle()));
        BackEnd.Place stored = ScheduleTest.placeNamed(seq, picked.displayName);
        // The stored place goes to day 2, and its arrival time is travel text such as "1 hour 5
        // mins" or "12 min", as the pattern allows.
        assertEquals(2, stored.dayOrder);
        assertTrue(stored.arrivalTime, stored.arrivalTime.matches("\\d+ hour \\d+ mins?|\\d+ mins?"));
        press(added, BUTTON_POSITIVE);
        // Masking the flags checks only the two bits that bring back the existing schedule screen
        // instead of stacking a new one.
        Intent back = shadowOf(place).getNextStartedActivity();
        assertEquals(TravelDetailActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP,
                back.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));

        // The intent goes to the same controller, and a pause and resume make the schedule reload.
        // The zero-padded "HH:mm" start times compare correctly as plain text.
        detail.newIntent(back).pause().resume();
        waitFor(() -> ScheduleTest.rows(detail.get()).contains(picked.displayName + " " + stored.startTime + " 1小時"));
        assertTrue(stored.startTime.compareTo("11:00") >= 0);
    }

    @Test
    public void tripMapShowsEachDaysStopsAndRoutes() throws Exception {
        String seq = ScheduleTest.ownerTrip("bea@example.com");
        login("bea@example.com");
        ActivityController<TravelDetailActivity> detail = ScheduleTest.openFromList();
        // The map screen gets one day tag for each of the three days and lists day 1's two stops,
        // whose markers come first.
        tap(detail.get(), "地圖");
        MapActivity mapScreen = next(detail.get(), MapActivity.class);
        GoogleMap map = mapOf(mapScreen);
        ViewGroup tags = (ViewGroup) mapScreen.findViewById(R.id.layout_day_tag);
        assertEquals(3, tags.getChildCount());
        ListView list = (ListView) mapScreen.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(java.util.Arrays.asList("赤崁樓", "孔廟"), titles(map));
        // The first polyline starts at the first stop's coordinates, and the fourth polyline's
        // second point is the second stop's, which ties the routes to ScheduleTest's places.
        waitFor(() -> map.getPolylines().size() == 4);
        assertEquals(new LatLng(22.9975, 120.2025), map.getPolylines().get(0).getPoints().get(0));
        assertEquals(new LatLng(22.9905, 120.2040), map.getPolylines().get(3).getPoints().get(1));

        // Day 2 has a single stop and no route lines. Clicking its list row must open the marker's
        // info window and move the camera to that stop.
        tags.getChildAt(1).performClick();
        assertEquals(java.util.Arrays.asList("安平古堡"), titles(map));
        assertEquals(0, map.getPolylines().size());
        assertEquals(1, list.getAdapter().getCount());
        list.getAdapter().getView(0, null, list).performClick();
        assertTrue(map.getMarkers().get(0).isInfoWindowShown());
        assertEquals(new LatLng(23.0016, 120.1606), map.getCameraTarget());

        // Switching to day 1 and straight back, then letting pending work finish, must not leave
        // day 1's routes drawn over day 2.
        tags.getChildAt(0).performClick();
        tags.getChildAt(1).performClick();
        settle();
        assertEquals(0, map.getPolylines().size());

        // The stored reply is fetched and the first stop's arrivalTime is removed, so the map
        // built from that data shows only the stop that still has one.
        JSONObject reply = serve("FindTravelDetailDataService", "travelSeq=" + seq);
        reply.getJSONArray("travelDetails").getJSONObject(0).remove("arrivalTime");
        GoogleMap partial = mapOf(start(MapActivity.class, new Intent().putExtra("travelData", reply.toString())));
        assertEquals(java.util.Arrays.asList("孔廟"), titles(partial));

        MainActivity main = MainScreenTest.mainWithTrips(1);
        MainScreenTest.row((ListView) main.findViewById(R.id.listView), 0).findViewById(R.id.layout_root).performClick();
        // The activity is only created, so its trip data has not loaded, and opening the map at
        // that point must give a screen with no day tags.
        TravelDetailActivity loading = Robolectric.buildActivity(TravelDetailActivity.class, shadowOf(main).getNextStartedActivity()).create().get();
        loading.toTravelMap(null);
        MapActivity early = next(loading, MapActivity.class);
        assertEquals(0, ((ViewGroup) early.findViewById(R.id.layout_day_tag)).getChildCount());
    }

    @Test
    public void partnersOnTheMapAndTheTimerSendsTheDevicePosition() throws Exception {
        String seq = ScheduleTest.ownerTrip("cal@example.com");
        user("dee@example.com", "pw", "Dee");
        join(seq, "dee@example.com");
        // Dee's position is set directly on the back end. Logging in as the owner should make the
        // app send the device's own position, which is stored as text.
        serve("UpdatePartnerLocationService", "userId=dee@example.com&latitude=25.0330&longitude=121.5654");
        login("cal@example.com");
        waitFor(() -> "25.0478".equals(backEnd.users.get("cal@example.com").latitude));
        // The longitude set as 121.5170 comes back as "121.517", the way a double prints.
        assertEquals("121.517", backEnd.users.get("cal@example.com").longitude);

        ActivityController<TravelDetailActivity> detail = ScheduleTest.openFromList();
        tap(detail.get(), "夥伴");
        PartnerActivity partners = next(detail.get(), PartnerActivity.class);
        GoogleMap map = mapOf(partners);
        // Both partners get a marker: the owner, named "Owner" by ownerTrip, and Dee at the
        // position given above.
        waitFor(() -> map.getMarkers().size() == 2);
        assertEquals(java.util.Arrays.asList("Owner", "Dee"), titles(map));
        assertEquals(new LatLng(25.0330, 121.5654), map.getMarkers().get(1).getPosition());
    }
}
