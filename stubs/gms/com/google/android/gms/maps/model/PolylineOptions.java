/* Stand-in for Google Play services (not served from a registry): only the members this app calls. */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Unset width and color stay 0 here; Google Maps defaults to 10 pixels, black.
 */
public final class PolylineOptions {
    private final List<LatLng> points = new ArrayList<LatLng>();
    private float width;
    private int color;

    public PolylineOptions add(LatLng... latLngs) {
        points.addAll(Arrays.asList(latLngs));
        return this;
    }

    public PolylineOptions width(float lineWidth) {
        width = lineWidth;
        return this;
    }

    public PolylineOptions color(int lineColor) {
        color = lineColor;
        return this;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public float getWidth() {
        return width;
    }

    public int getColor() {
        return color;
    }
}
