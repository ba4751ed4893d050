/* Stand-in for Google Play services (not served from a registry): only the members this app calls. */
package com.google.android.gms.maps;

/** Nothing is drawn here, so the controls and gestures have nothing to switch. */
public final class UiSettings {
    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }

    public void setZoomGesturesEnabled(boolean enabled) {
    }
}
