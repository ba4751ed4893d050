/* Stand-in for Google Play services (not served from a registry): only the members this app calls. */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
