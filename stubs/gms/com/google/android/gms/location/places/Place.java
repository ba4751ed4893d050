/* Stand-in for Google Play services (not served from a registry): only the members this app calls. */
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place {
    String getId();

    CharSequence getName();

    LatLng getLatLng();
}
