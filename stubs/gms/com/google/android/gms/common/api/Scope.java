/* Stand-in for Google Play services (not served from a registry): only the members this app calls. */
package com.google.android.gms.common.api;

public final class Scope {
    public Scope(String uri) {
    }
}
