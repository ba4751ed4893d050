/* Stand-in for Google Play services (not served from a registry): only the members this app calls. */
package com.google.android.gms.common.api;

/** The type of an API constant handed to GoogleApiClient.Builder.addApi. */
public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
