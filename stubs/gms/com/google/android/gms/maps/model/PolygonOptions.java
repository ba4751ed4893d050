/* Stand-in for Google Play services (not served from a registry): only the members this app calls. */
package com.google.android.gms.maps.model;

public final class PolygonOptions {
}
