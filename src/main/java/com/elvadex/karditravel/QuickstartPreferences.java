/*
 * Defines two public string constants whose values echo their names.
 */
package com.elvadex.karditravel;

public class QuickstartPreferences {

    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String SENT_TOKEN_TO_SERVER  = "sentTokenToServer";

}
