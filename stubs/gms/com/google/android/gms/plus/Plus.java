/* Stand-in for Google Play services (not served from a registry): only the members this app calls. */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.plus.model.people.Person;

/** Google+ is a sign-in service: nobody is signed in here, so the people list is empty. */
public final class Plus {
    public static final Api API = new Api("Plus.API");

    public static final People PeopleApi = new People() {
        @Override
        public PendingResult<LoadPeopleResult> loadVisible(GoogleApiClient client, String pageToken) {
            return new PendingResult<LoadPeopleResult>() {
                @Override
                public void setResultCallback(ResultCallback<LoadPeopleResult> callback) {
                    callback.onResult(new LoadPeopleResult() {
                        @Override
                        public Object getPersonBuffer() {
                            return null;
                        }
                    });
                }
            };
        }

        @Override
        public Person getCurrentPerson(GoogleApiClient client) {
            return null;
        }
    };
}
