package com.elvadex.karditravel;

/**
 * This holds permission name constants scoped to this application package.
 */
public final class Manifest {
    public static final class permission {
        /**
         * Permission to receive remote notifications from the Google Play
         * Services GCM Connection Server.
         */
        public static final String C2D_MESSAGE = "com.elvadex.karditravel.permission.C2D_MESSAGE";
    }
}
