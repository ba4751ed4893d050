/* Stand-in for Google Play services (not served from a registry): only the members this app calls. */
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
