/*
 * Fetches Google's nearby-search JSON with a blocking read and wraps each result in an anonymous
 * Place that exposes its id, name and position. Network and parse failures are thrown, so the
 * caller must run this off the main thread and handle the errors.
 */
package com.elvadex.karditravel;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * A synchronous Places nearby search through Google's web service, for LoadPlaceTask.
 */
public class GooglePlace {

    /**
     * The places of the given types ("cafe|restaurant") within radius metres of the point.
     */
    public List<Place> search(double latitude, double longitude, double radius, String types) throws Exception {
        // Only types is URL-encoded, so its "|" separators become %7C. Latitude, longitude and
        // radius go in as Java number text, for example 500.0 for the radius.
        URL url = new URL("http://maps.googleapis.com/maps/api/place/nearbysearch/json?location=" + latitude + "," + longitude
                + "&radius=" + radius + "&types=" + URLEncoder.encode(types, "utf8"));
        // A response without a "results" array throws a JSONException, which reaches the caller.
        JSONArray results = new JSONObject(Tool.readUrl(url)).getJSONArray("results");
        List<Place> places = new ArrayList<Place>();
        for (int i = 0; i < results.length(); i++) {
            final JSONObject result = results.getJSONObject(i);
            final JSONObject location = result.getJSONObject("geometry").getJSONObject("location");
            // Each Place keeps its own JSON objects. A missing field gives "" from optString and
            // NaN from optDouble.
            places.add(new Place() {
                @Override
                public String getId() {
                    return result.optString("place_id");
                }

                @Override
                public CharSequence getName() {
                    return result.optString("name");
                }

                @Override
                public LatLng getLatLng() {
                    return new LatLng(location.optDouble("lat"), location.optDouble("lng"));
                }
            });
        }
        return places;
    }
}
