/*
 * Details of one place held as plain package-private fields: identifier, coordinates, names,
 * contact data, distance, website, image and locale.
 */
package com.elvadex.karditravel;

import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

public class Data_Place {
    String placeId;
    LatLng latLng;
    String displayName;
    String address;
    String phoneNumber;
    String distance;
    String website;
    String imageUrl;
    Locale locale;
}
