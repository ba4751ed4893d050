/*
 * Holds the base URL of every server endpoint the app calls, all built from one host value. HOST
 * is read from the JVM system property karditravel.host, falling back to a literal address. Each
 * other field joins that host with a path under /KardiTravel. The joins happen once, when the
 * class is first loaded, so the property must be set before any field here is first read.
 */
package com.elvadex.karditravel;

public class ServerUrl {
    /**
     * Read only once, at class initialization. If the system property is absent, the literal
     * default is used.
     */
    public static String HOST = System.getProperty("karditravel.host", "203.0.113.10");
    /**
     * This URL and every one after it is concatenated at class load. Assigning a new value to HOST
     * afterwards leaves all of these strings pointing at the old host, so changing the server
     * means setting the property before first use.
     */
    public static String SIGN_UP = "http://"+ HOST + "/KardiTravel/SignUpService";
    public static String USER_LOGIN = "http://"+ HOST + "/KardiTravel/LoginService";
    public static String CODE_SEARCH = "http://"+ HOST + "/KardiTravel/CodeSearchService";
    public static String ADD_TRAVEL = "http://"+ HOST + "/KardiTravel/AddTravelService";
    public static String ADD_TRAVEL_DETAIL = "http://"+ HOST + "/KardiTravel/AddTravelDetailService";
    public static String UPDATE_TRAVEL = "http://"+ HOST + "/KardiTravel/UpdateTravelService";
    /**
     * The same service path as FIND_TRAVEL_DETAIL below, so the two fields hold equal strings and
     * either can be used.
     */
    public static String FIND_TRAVEL_DETAIL_DATA = "http://"+ HOST + "/KardiTravel/FindTravelDetailDataService";
    public static String DELETE_TRAVEL_DETAIL = "http://"+ HOST + "/KardiTravel/DeleteTravelDetailService";
    public static String ADD_TRAVEL_DAY = "http://"+ HOST + "/KardiTravel/AddTravelDayService";
    public static String DELETE_TRAVEL_DAY = "http://"+ HOST + "/KardiTravel/DeleteTravelDayService";
    public static String FIND_TRAVEL_MEMBER = "http://"+ HOST + "/KardiTravel/FindTravelMemberService";
    public static String INVITE_FRIEND = "http://"+ HOST + "/KardiTravel/InviteFriendService";
    public static String DELETE_TRAVEL = "http://"+ HOST + "/KardiTravel/DeleteTravelService";
    public static String FIND_TRAVEL = "http://"+ HOST + "/KardiTravel/FindTravelService";
    public static String FIND_TRAVEL_DETAIL = "http://"+ HOST + "/KardiTravel/FindTravelDetailDataService";
    public static String UPDATE_TRAVEL_START_TIME = "http://"+ HOST + "/KardiTravel/UpdateTravelStartTimeService";
    public static String UPDATE_TRAVEL_STAY_TIME = "http://"+ HOST + "/KardiTravel/UpdateTravelStayTimeService";

    /**
     * Unlike the service URLs, this one ends in a slash. It is a prefix that a photo file name is
     * appended to, not an endpoint in itself.
     */
    public static String IMAGE_PATH = "http://"+ HOST + "/KardiTravel/photo/";
    public static String SHOP_LIST_QUERY = "http://"+ HOST + "/KardiTravel/QueryShopListService";
    public static String SHOP_QUERY = "http://"+ HOST + "/KardiTravel/QueryShopService";
    public static String SHOP_ADD = "http://"+ HOST + "/KardiTravel/AddShopService";
    public static String SHOP_DELETE = "http://"+ HOST + "/KardiTravel/DeleteShopService";
    public static String ORDER_LIST_QUERY = "http://"+ HOST + "/KardiTravel/QueryOrderListService";
    public static String ORDER_QUERY = "http://"+ HOST + "/KardiTravel/QueryOrderService";
    public static String ORDER_UPDATE = "http://"+ HOST + "/KardiTravel/UpdateOrderService";
    public static String UPDATE_CAN_ORDER = "http://"+ HOST + "/KardiTravel/UpdateShopStatusService";
    public static String IMAGE_UPLOAD = "http://"+ HOST + "/KardiTravel/UploadImageService";
    public static String ADD_PHOTO = "http://"+ HOST + "/KardiTravel/AddPhotoService";
    public static String QUERY_PHOTO = "http://"+ HOST + "/KardiTravel/QueryPhotoService";
    public static String QUERY_USER = "http://"+ HOST + "/KardiTravel/QueryUserService";
    public static String UPDATE_USER_INFO = "http://"+ HOST + "/KardiTravel/UpdateUserService";
    /**
     * The path lacks the "Service" suffix used by the others, so it must match the server's
     * mapping exactly as written.
     */
    public static String FORGOT_PASSWORD = "http://"+ HOST + "/KardiTravel/ForgetPassword";
    public static String UPDATE_PASSWORD = "http://"+ HOST + "/KardiTravel/UpdatePasswordService";
    public static String RESET_PASSWORD = "http://"+ HOST + "/KardiTravel/ResetPasswordService";
    public static String UPDATE_PARTNER_LOCATION = "http://"+ HOST + "/KardiTravel/UpdatePartnerLocationService";
    public static String FIND_PARTNER_LOCATION = "http://"+ HOST + "/KardiTravel/FindPartnerService";
    public static String CHECK_INVITE = "http://"+ HOST + "/KardiTravel/CheckInviteService";
    public static String REPLY_INVITE = "http://"+ HOST + "/KardiTravel/ReplyInviteService";
    public static String QUERY_BROADCASE_MESSAGE = "http://"+ HOST + "/KardiTravel/QueryMessageService";
    public static String ADD_BROADCASE_MESSAGE = "http://"+ HOST + "/KardiTravel/BroadcaseMessageService";
    public static String FIND_TRAVEL_NOTIFY = "http://"+ HOST + "/KardiTravel/FindTravelNotifyService";
    public static String ADD_TRAVEL_NOTIFY = "http://"+ HOST + "/KardiTravel/AddTravelNotifyService";

}
