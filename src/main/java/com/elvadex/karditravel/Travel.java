/*
 * A plain holder of one travel's fields. Code in the same package fills it directly, and other
 * code reads it through the getters.
 */
package com.elvadex.karditravel;

/**
 * One travel as Utils.bindTravelData reads it. Its strings are never null.
 */
public class Travel {
    String user_id = "";
    String travel_name = "";
    String begin_date = "";
    String end_date = "";
    /**
     * There is no getter for this field; it is read directly.
     */
    String travelCode = "";
    /**
     * getTotal_days unboxes this value, so setting it to null would make that call throw.
     */
    Integer total_days = 0;
    String image = "";
    String userImage = "";

    public String getUser_id() {
        return user_id;
    }

    public String getTravel_name() {
        return travel_name;
    }

    public String getBegin_date() {
        return begin_date;
    }

    public String getEnd_date() {
        return end_date;
    }

    public int getTotal_days() {
        return total_days;
    }

    public String getImage() {
        return image;
    }

    public String getUserImage() {
        return userImage;
    }
}
