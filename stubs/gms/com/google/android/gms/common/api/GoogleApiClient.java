/* Stand-in for Google Play services (not served from a registry): only the members this app calls. */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/** Holds what the builder was given; sign-in services are not rebuilt, so it never connects. */
public class GoogleApiClient {
    private final List<Object> apis;
    private final List<ConnectionCallbacks> callbacks;

    private GoogleApiClient(List<Object> apis, List<ConnectionCallbacks> callbacks) {
        this.apis = apis;
        this.callbacks = callbacks;
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final List<Object> apis = new ArrayList<Object>();
        private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();

        public Builder(Context context) {
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public Builder addScope(Scope scope) {
            apis.add(scope);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(apis, callbacks);
        }
    }
}
