/*
 * Global mutable switches read as static fields: logging and error printing flags, plus feature
 * toggles with the shop feature off.
 */
package com.elvadex.karditravel;

public class Debug {
    public static boolean LOG_FLAG = true;
    public static boolean SHOW_ERROR = true;
    public static boolean ERROR_REPORT = true;
    public static boolean TOKEN_FLAG = false;

    //功能開關
    public static boolean FUNCTION_SHOP = false;
    public static boolean FUNCTION_PHOTO = true;
    public static boolean FUNCTION_TRAVEL = true;
    public static boolean FUNCTION_PARTNER = true;
    public static boolean FUNCTION_NOTIFY = true;
}
