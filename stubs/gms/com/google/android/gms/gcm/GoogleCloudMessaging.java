/* Stand-in for Google Play services (not served from a registry): only the members this app calls. */
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
