/* Stand-in for Google Play services (not served from a registry): only the members this app calls. */
package com.google.android.gms.common.api;

/** The type of an API constant handed to GoogleApiClient.Builder.addApi. */
public final class Api {
    public Api(String name) {
    }
}
