/* Stand-in for Google Play services (not served from a registry): only the members this app calls. */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.plus.model.people.Person;

public interface People {
    PendingResult<LoadPeopleResult> loadVisible(GoogleApiClient client, String pageToken);

    Person getCurrentPerson(GoogleApiClient client);

    interface LoadPeopleResult {
        Object getPersonBuffer();
    }
}
