/*
 * Stand-in for the app's back end (http://HOST/KardiTravel/...), which can't be had here: a small
 * in-memory HTTP server (JDK com.sun.net.httpserver) implementing every endpoint of
 * shared/server-api.md with real logic. Replies are HTTP 200 JSON in UTF-8; a failure is a
 * non-"success" status with a message.
 */
package com.elvadex.karditravel.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackEnd {

    /**
     * Accounts, keyed in users by the lower-cased user id. The password is compared as plain text,
     * tempPassword is set only by ForgetPassword and cleared by a reset or update, token is
     * redrawn at every login, and latitude/longitude stay null until the first
     * UpdatePartnerLocationService call.
     */
    public static class User {
        public String userId, password, tempPassword, nickName, mobile, image = "", token, pushToken;
        public String latitude, longitude;
    }

    /**
     * A trip is keyed by seq in trips. beginDate and endDate are kept with "/" turned into "-", so
     * shiftDate can read them as yyyy-MM-dd. totalDays sets how many day slots detail walks.
     */
    public static class Trip {
        public int seq, totalDays;
        public String userId, travelName, beginDate, endDate, travelCode, image = "";
        /** member id to status: "0" invited, "1" joined */
        public final Map<String, String> members = new LinkedHashMap<String, String>();
    }

    /**
     * One stop of a trip. dayOrder is 1-based within the trip. stayTime is whole hours as text
     * ("1" unless changed), and startTime is "HH:mm" or "" when it could not be worked out.
     */
    public static class Place {
        public int placeSeq, travelSeq, dayOrder;
        public String displayName, address, latitude, longitude, placeId, startTime, arrivalTime, stayTime = "1",
                distance, website, phoneNumber;
    }

    /**
     * A shop belongs to the trip with number travelSeq. shopStatus "0" is the only state in which
     * UpdateOrderService accepts orders. items holds the stored item objects, each carrying
     * itemId, itemName, itemImage and itemPrice.
     */
    public static class Shop {
        public String shopId, shopName, shopDesc, shopImage, shopStatus = "0";
        public int travelSeq;
        public final List<JSONObject> items = new ArrayList<JSONObject>();
        /** user id to (item id to quantity) */
        public final Map<String, Map<String, Integer>> orders = new LinkedHashMap<String, Map<String, Integer>>();
    }

    /**
     * Every key here is already lower-cased, so lookups through user() find an account whatever
     * the case of the id sent.
     */
    public final Map<String, User> users = new LinkedHashMap<String, User>();
    /**
     * The LinkedHashMap keeps creation order, which is the order FindTravelService and
     * CheckInviteService list trips and the order in which CodeSearchService tries codes.
     */
    public final Map<Integer, Trip> trips = new LinkedHashMap<Integer, Trip>();
    /**
     * Places are one flat list for all trips, filtered by travelSeq on each use. Within a day,
     * list order is the order stops were added.
     */
    public final List<Place> places = new ArrayList<Place>();
    public final Map<String, Shop> shops = new LinkedHashMap<String, Shop>();
    public final List<String[]> photos = new ArrayList<String[]>();    // travelSeq, fileName, userId
    public final List<String[]> messages = new ArrayList<String[]>();  // travelSeq, userId, message
    public final List<String[]> notifies = new ArrayList<String[]>();  // travelSeq, travelDay, togetherTime, message
    /** The address of each request, as a server's access log keeps it (a POST body is not in it). */
    public final List<String> accessLog = new CopyOnWriteArrayList<String>();
    /** The mails it would have sent: user id to temporary password. */
    public final Map<String, String> outbox = new LinkedHashMap<String, String>();

    /**
     * Uploaded JPEGs are written here and served back from the photo/ path.
     */
    private final File photoDir;
    private final Random random = new Random();
    /**
     * One counter numbers trips, places, shops, shop items and image file names. Numbers never
     * repeat across kinds, but a single kind is not numbered 1, 2, 3 in a row.
     */
    private int nextSeq = 1;
    private HttpServer server;

    public BackEnd(File photoDir) {
        this.photoDir = photoDir;
        photoDir.mkdirs();
    }

    /** Starts on a free loopback port and returns "127.0.0.1:port", the value for ServerUrl.HOST. */
    public String start() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One context catches every path under /KardiTravel/. Any exception thrown while handling,
        // such as a malformed data JSON or bad Base64, becomes a 500 text reply carrying the
        // exception's text.
        server.createContext("/KardiTravel/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                reply(exchange, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
            }
        });
        server.start();
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Synchronized, so the plain maps, lists and nextSeq are touched by one request at a time,
     * whichever server thread runs it.
     */
    private synchronized void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath().substring("/KardiTravel/".length());
        // accessLog is a CopyOnWriteArrayList, so it can be read from outside without taking this
        // object's lock.
        accessLog.add(exchange.getRequestURI().toString());
        if (path.startsWith("photo/")) {
            File file = new File(photoDir, path.substring("photo/".length()));
            // Only a regular file lying directly in photoDir is served. A name that walks into
            // another folder or names a directory gets 404.
            if (file.isFile() && file.getParentFile().equals(photoDir)) {
                reply(exchange, 200, "image/jpeg", Files.readAllBytes(file.toPath()));
            } else {
                reply(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
            }
            return;
        }
        // Query parameters are read first, and POST body parameters are added after them, so a key
        // present in both takes the body's value.
        Map<String, String> p = params(exchange.getRequestURI().getRawQuery());
        if ("POST".equals(exchange.getRequestMethod())) {
            // ISO-8859-1 maps each byte to exactly one char, so no byte of the body is rejected or
            // merged before params and decode see it.
            p.putAll(params(new String(readAll(exchange.getRequestBody()), "ISO-8859-1")));
        }
        JSONObject out = dispatch(path, p);
        reply(exchange, 200, "application/json; charset=UTF-8", out.toString().getBytes("UTF-8"));
    }

    /**
     * The length is sent before the body is written, so the reply goes out with a fixed
     * Content-Length rather than chunked.
     */
    static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream os = exchange.getResponseBody();
        os.write(body);
        os.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads until read reports end of stream (-1). A 0 cannot come back here because the
        // buffer is never empty.
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /**
     * Lenient parsing (server-api.md section 8): a piece without "=" belongs to the value before
     * it (raw free text holding "&"); valid %XX escapes are decoded as UTF-8, "+" is a space but
     * in a user id (a raw e-mail, which holds no space), and a "%" that starts no escape stays.
     */
    static Map<String, String> params(String query) {
        // Duplicate keys keep the last value. A piece without "=" that comes before any key is
        // dropped.
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (query == null) return map;
        String lastKey = null;
        // The -1 limit keeps empty trailing pieces. For example "msg=a&b&" yields msg = "a&b&",
        // because each piece without "=" is glued back with "&".
        for (String piece : query.split("&", -1)) {
            int eq = piece.indexOf('=');
            if (eq < 0 && lastKey != null) {
                map.put(lastKey, map.get(lastKey) + "&" + decode(piece));
            } else if (eq >= 0) {
                lastKey = decode(piece.substring(0, eq));
                String value = piece.substring(eq + 1);
                map.put(lastKey, decode(lastKey.equals("user") || lastKey.equals("userId") ? value.replace("+", "%2B") : value));
            }
        }
        return map;
    }

    /**
     * Escaped bytes and the UTF-8 bytes of every other char are collected first and turned into
     * text in one step. That lets a multi-byte run such as %E4%B8%AD become one character rather
     * than three.
     */
    static String decode(String s) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A "%" needs two hex digits after it to count as an escape. "%4" at the end, or
            // "%zz", is written as is.
            if (c == '%' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2))) {
                bytes.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else if (c == '+') {
                bytes.write(' ');
            } else {
                byte[] b = String.valueOf(c).getBytes(java.nio.charset.StandardCharsets.UTF_8);
                bytes.write(b, 0, b.length);
            }
        }
        return new String(bytes.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
    }

    private static boolean isHex(char c) {
        return Character.digit(c, 16) >= 0;
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("status", "success").put("message", "");
    }

    private static JSONObject fail(String message) throws Exception {
        return new JSONObject().put("status", "fail").put("message", message);
    }

    /**
     * Missing parameters read as "", never null, so the string calls made on them in dispatch need
     * no null checks.
     */
    private static String get(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null ? "" : v;
    }

    private User user(String id) {
        return users.get(id.toLowerCase());
    }

    /**
     * Trims before parsing, so " 7" finds trip 7. Text that is not a number, or is empty, gives
     * null, and each caller turns that into a fail reply.
     */
    private Trip trip(String seq) {
        try {
            return trips.get(Integer.parseInt(seq.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Each case reads its own parameters and returns either ok() with extra fields or
     * fail(message). Every reply goes out as HTTP 200, so callers must look at status, not the
     * HTTP code.
     */
    private JSONObject dispatch(String path, Map<String, String> p) throws Exception {
        switch (path) {
            /* ---------------- account ---------------- */
            case "SignUpService": {
                String id = get(p, "user").toLowerCase();
                if (id.isEmpty() || get(p, "password").isEmpty()) return fail("帳號與密碼不可空白");
                if (users.containsKey(id)) return fail("此帳號已註冊");
                User u = new User();
                u.userId = id;
                u.password = get(p, "password");
                u.mobile = get(p, "mobile");
                u.nickName = get(p, "nickName");
                users.put(id, u);
                return ok().put("message", "註冊成功");
            }
            case "LoginService": {
                User u = user(get(p, "user"));
                String pw = get(p, "password");
                // Either the real or the temporary password logs in. equals(null) is false, so
                // when no temporary password is set, only the real one matches.
                if (u == null || !(pw.equals(u.password) || pw.equals(u.tempPassword))) return fail("帳號或密碼錯誤");
                // A new random token is drawn at every login, replacing the previous one.
                u.token = Long.toHexString(random.nextLong());
                return ok().put("userId", u.userId).put("nickName", u.nickName).put("token", u.token)
                        .put("mobile", u.mobile).put("image", u.image)
                        .put("userStatus", pw.equals(u.tempPassword) ? "1" : "0");
            }
            case "ForgetPassword": {
                User u = user(get(p, "userId"));
                if (u == null) return fail("查無此帳號");
                // 100000 + nextInt(900000) ranges from 100000 to 999999, so it is always six
                // digits. A second request replaces the first temporary password, and the outbox
                // keeps only the latest one per user.
                u.tempPassword = Integer.toString(100000 + random.nextInt(900000));
                outbox.put(u.userId, u.tempPassword);
                System.out.println("[back-end stand-in] mail to " + u.userId + ": temporary password " + u.tempPassword);
                return ok();
            }
            case "ResetPasswordService":
            case "UpdatePasswordService": {
                User u = user(get(p, "userId"));
                if (u == null) return fail("查無此帳號");
                // Only UpdatePasswordService checks the old password; ResetPasswordService sets a
                // new one for any known id. That check runs before the empty-password check.
                if (path.equals("UpdatePasswordService")) {
                    String old = get(p, "oldPassword");
                    if (!(old.equals(u.password) || old.equals(u.tempPassword))) return fail("原密碼錯誤");
                }
                if (get(p, "newPassword").isEmpty()) return fail("新密碼不可空白");
                u.password = get(p, "newPassword");
                // Clearing the temporary password means it no longer logs in once a real password
                // has been set.
                u.tempPassword = null;
                return ok();
            }
            case "UpdateUserService": {
                User u = user(get(p, "userId"));
                if (u == null) return fail("查無此帳號");
                // All three fields are overwritten, so a field left out of the request becomes "".
                u.nickName = get(p, "nickName");
                u.mobile = get(p, "mobile");
                u.image = get(p, "image");
                return ok();
            }
            case "QueryUserService": {
                User u = user(get(p, "userId").trim());
                if (u == null) return fail("查無此使用者");
                return ok().put("userId", u.userId).put("nickName", u.nickName).put("image", u.image);
            }
            case "UploadImageService":
                return ok().put("fileName", saveImage(get(p, "image")));
            case "RegisterTokenService": {
                User u = user(get(p, "userId"));
                if (u == null) return fail("查無此帳號");
                u.pushToken = get(p, "token");
                return ok();
            }
            /* ---------------- trips ---------------- */
            case "FindTravelService": {
                String id = get(p, "user").toLowerCase();
                JSONArray list = new JSONArray();
                for (Trip t : trips.values()) {
                    // Lists trips the user owns plus trips they have joined ("1"). Pending
                    // invitations ("0") are left out.
                    if (t.userId.equals(id) || "1".equals(t.members.get(id))) list.put(summary(t));
                }
                return ok().put("travelData", list);
            }
            case "DeleteTravelService": {
                Trip t = trip(get(p, "travelSeq"));
                if (t == null) return fail("查無此行程");
                trips.remove(t.seq);
                // The trip's places are removed with it so detail and nextStart never see them.
                for (Iterator<Place> it = places.iterator(); it.hasNext(); ) if (it.next().travelSeq == t.seq) it.remove();
                return ok();
            }
            case "CodeSearchService": {
                for (Trip t : trips.values()) {
                    // The code is compared case-insensitively after trimming the input, and the
                    // first trip in creation order that matches is returned.
                    if (t.travelCode.equalsIgnoreCase(get(p, "travelCode").trim())) {
                        JSONObject out = summary(t);
                        return out.put("status", "success").put("message", "");
                    }
                }
                return fail("查無此行程代碼");
            }
            case "AddTravelService": {
                User u = user(get(p, "userId"));
                if (u == null) return fail("請先登入");
                if (get(p, "travelName").isEmpty()) return fail("請輸入行程名稱");
                Trip t = new Trip();
                // The post-increment hands out the current counter value and moves it on, so the
                // next trip, place or shop gets a larger number.
                t.seq = nextSeq++;
                t.userId = u.userId;
                t.travelName = get(p, "travelName");
                t.beginDate = get(p, "startDate").replace("/", "-");
                t.endDate = get(p, "endDate").replace("/", "-");
                // A missing or non-numeric totalDay gives a one-day trip.
                t.totalDays = intOf(get(p, "totalDay"), 1);
                do {
                    // Base 36, upper-cased, redrawn until at least five characters long. Any value
                    // below 36^4 = 1,679,616 prints in four characters or fewer and is drawn
                    // again, and 36^6 exceeds the int range, so codes have five or six characters.
                    t.travelCode = Integer.toString(Math.abs(random.nextInt()), 36).toUpperCase();
                } while (t.travelCode.length() < 5);
                trips.put(t.seq, t);
                // totalDays is added as a number, while the summary fields are strings.
                return summary(t).put("status", "success").put("message", "行程建立成功").put("totalDays", t.totalDays);
            }
            case "UpdateTravelService": {
                Trip t = trip(get(p, "travelSeq"));
                if (t == null) return fail("查無此行程");
                // Only the creator may edit. The sent id is lower-cased to match the stored owner
                // id.
                if (!t.userId.equals(get(p, "userId").toLowerCase())) return fail("只有建立者可以修改行程");
                t.travelName = get(p, "travelName");
                t.beginDate = get(p, "startDate").replace("/", "-");
                t.endDate = get(p, "endDate").replace("/", "-");
                // Unlike name and dates, which are overwritten even with "", a missing day count
                // keeps the current one and an empty image keeps the current image.
                t.totalDays = intOf(get(p, "totalDay"), t.totalDays);
                if (!get(p, "image").isEmpty()) t.image = get(p, "image");
                return summary(t).put("status", "success").put("message", "行程更新成功").put("totalDays", t.totalDays);
            }
            case "FindTravelDetailDataService": {
                Trip t = trip(get(p, "travelSeq"));
                return t == null ? fail("查無此行程") : detail(t);
            }
            case "AddTravelDayService": {
                Trip t = trip(get(p, "travelSeq"));
                if (t == null) return fail("查無此行程");
                t.totalDays++;
                // The end date is recomputed from the begin date. A trip that now has 3 days ends
                // two days after it begins. If the begin date does not parse, the old end date
                // stays.
                t.endDate = shiftDate(t.beginDate, t.totalDays - 1, t.endDate);
                return detail(t);
            }
            case "DeleteTravelDayService": {
                Trip t = trip(get(p, "travelSeq"));
                int day = intOf(get(p, "dayOrder"), 0);
                // dayOrder must lie in 1..totalDays, and a missing trip fails with the same
                // message.
                if (t == null || day < 1 || day > t.totalDays) return fail("查無此天行程");
                for (Iterator<Place> it = places.iterator(); it.hasNext(); ) {
                    Place pl = it.next();
                    if (pl.travelSeq != t.seq) continue;
                    // Removing day 2 of a 4-day trip drops day 2's stops and moves day 3 to 2 and
                    // day 4 to 3, so days stay numbered without a gap. totalDays becomes 3 and the
                    // end date becomes begin plus two days.
                    if (pl.dayOrder == day) it.remove();
                    else if (pl.dayOrder > day) pl.dayOrder--;
                }
                t.totalDays--;
                t.endDate = shiftDate(t.beginDate, t.totalDays - 1, t.endDate);
                return ok();
            }
            case "DeleteTravelDetailService": {
                Place pl = place(get(p, "placeSeq"));
                if (pl == null) return fail("查無此景點");
                places.remove(pl);
                return ok();
            }
            case "UpdateTravelStartTimeService":
            case "UpdateTravelStayTimeService": {
                Place pl = place(get(p, "placeSeq"));
                if (pl == null) return fail("查無此景點");
                // The two services share one lookup. The path picks which field is replaced, and
                // the new value is stored as sent.
                if (path.equals("UpdateTravelStartTimeService")) pl.startTime = get(p, "startTime");
                else pl.stayTime = get(p, "stayTime");
                return ok();
            }
            case "AddTravelDetailService": {
                Trip t = trip(get(p, "travelSeq"));
                if (t == null) return fail("查無此行程");
                Place pl = new Place();
                pl.placeSeq = nextSeq++;
                pl.travelSeq = t.seq;
                // A missing or bad dayOrder puts the stop on day 1.
                pl.dayOrder = intOf(get(p, "dayOrder"), 1);
                pl.displayName = get(p, "displayName");
                pl.address = get(p, "address");
                pl.latitude = get(p, "latitude");
                pl.longitude = get(p, "longitude");
                pl.placeId = get(p, "placeId");
                pl.arrivalTime = get(p, "arrivalTime");
                pl.distance = get(p, "distance");
                pl.website = get(p, "website");
                pl.phoneNumber = get(p, "phoneNumber");
                // This must run before places.add. Otherwise nextStart would find the new stop
                // itself as the day's last one, and its startTime is still null.
                pl.startTime = nextStart(t, pl.dayOrder, get(p, "arrivalTime"));
                places.add(pl);
                return ok();
            }
            /* ---------------- members ---------------- */
            case "FindTravelMemberService": {
                Trip t = trip(get(p, "travelSeq"));
                if (t == null) return fail("查無此行程");
                // The owner is reported in the top-level fields; memberList holds everyone else
                // with status "0" (invited) or "1" (joined).
                User owner = users.get(t.userId);
                JSONArray list = new JSONArray();
                for (Map.Entry<String, String> m : t.members.entrySet()) {
                    User u = users.get(m.getKey());
                    list.put(new JSONObject().put("userId", u.userId).put("nickName", u.nickName).put("userImage", u.image).put("status", m.getValue()));
                }
                return ok().put("userId", owner.userId).put("nickName", owner.nickName).put("userImage", owner.image).put("memberList", list);
            }
            case "InviteFriendService": {
                Trip t = trip(get(p, "travelSeq"));
                User u = user(get(p, "userId"));
                if (t == null || u == null) return fail("查無此行程或使用者");
                // The owner, or anyone already invited or joined, cannot be invited again.
                if (t.userId.equals(u.userId) || t.members.containsKey(u.userId)) return fail("此使用者已是行程成員");
                t.members.put(u.userId, "0");
                return ok();
            }
            case "CheckInviteService": {
                String id = get(p, "userId").toLowerCase();
                JSONArray list = new JSONArray();
                for (Trip t : trips.values()) {
                    // Only pending invitations are listed. userImage is the trip owner's picture.
                    if ("0".equals(t.members.get(id))) {
                        list.put(new JSONObject().put("travelSeq", "" + t.seq).put("travelName", t.travelName)
                                .put("beginDate", t.beginDate).put("endDate", t.endDate)
                                .put("userImage", users.get(t.userId).image).put("image", t.image));
                    }
                }
                return ok().put("travelList", list);
            }
            case "ReplyInviteService": {
                Trip t = trip(get(p, "travelSeq"));
                String id = get(p, "userId").toLowerCase();
                if (t == null || !t.members.containsKey(id)) return fail("查無此邀請");
                // An answer of "1" joins the trip; any other answer removes the entry. This also
                // removes a member who had already joined and replies again with another answer.
                if (get(p, "answer").equals("1")) t.members.put(id, "1");
                else t.members.remove(id);
                return ok();
            }
            // The position is stored as sent, as text, and replaces the last one.
            case "UpdatePartnerLocationService": {
                User u = user(get(p, "userId"));
                if (u == null) return fail("查無此帳號");
                u.latitude = get(p, "latitude");
                u.longitude = get(p, "longitude");
                return ok();
            }
            case "FindPartnerService": {
                Trip t = trip(get(p, "travelSeq"));
                JSONArray list = new JSONArray();
                // An unknown trip gives an empty list with status success, not a fail.
                if (t != null) {
                    List<String> ids = new ArrayList<String>();
                    ids.add(t.userId);
                    for (Map.Entry<String, String> m : t.members.entrySet()) if (m.getValue().equals("1")) ids.add(m.getKey());
                    for (String id : ids) {
                        User u = users.get(id);
                        // Owner and joined members who have never sent a position are skipped.
                        if (u.latitude == null) continue;
                        list.put(new JSONObject().put("userImage", u.image).put("nickName", u.nickName)
                                .put("latitude", u.latitude).put("longitude", u.longitude));
                    }
                }
                return ok().put("memberList", list);
            }
            /* ---------------- photos, messages, reminders ---------------- */
            case "AddPhotoService":
                // The photo's travelSeq is stored as sent, without being checked against trips.
                photos.add(new String[]{get(p, "travelSeq"), saveImage(get(p, "image")), get(p, "userId").toLowerCase()});
                // fall through: the reply is the whole updated list
            case "QueryPhotoService": {
                JSONArray list = new JSONArray();
                for (String[] ph : photos) {
                    // Matching is plain string equality on the stored travelSeq, so the value must
                    // be sent the same way it was stored; " 3" does not match "3".
                    if (ph[0].equals(get(p, "travelSeq"))) list.put(new JSONObject().put("fileName", ph[1]).put("userId", ph[2]));
                }
                return ok().put("photoList", list);
            }
            // The case label must match the path the client requests letter for letter.
            case "BroadcaseMessageService":
                if (get(p, "msg").isEmpty()) return fail("請輸入訊息");
                messages.add(new String[]{get(p, "travelSeq"), get(p, "userId").toLowerCase(), get(p, "msg")});
                return ok();
            case "QueryMessageService": {
                JSONArray list = new JSONArray();
                for (String[] m : messages) {
                    // Messages come back in the order they were posted.
                    if (m[0].equals(get(p, "travelSeq"))) list.put(new JSONObject().put("userId", m[1]).put("message", m[2]));
                }
                return ok().put("messageData", list);
            }
            case "AddTravelNotifyService":
                // togetherTime may be empty, but message and travelDay may not.
                if (get(p, "message").isEmpty() || get(p, "travelDay").isEmpty()) return fail("請完成訊息");
                notifies.add(new String[]{get(p, "travelSeq"), get(p, "travelDay"), get(p, "togetherTime"), get(p, "message")});
                return ok();
            case "FindTravelNotifyService": {
                JSONArray list = new JSONArray();
                for (String[] n : notifies) {
                    if (n[0].equals(get(p, "travelSeq"))) {
                        list.put(new JSONObject().put("travelDay", n[1]).put("togetherTime", n[2]).put("message", n[3]));
                    }
                }
                return ok().put("travelNotifyData", list);
            }
            /* ---------------- shop ---------------- */
            case "QueryShopListService": {
                JSONArray list = new JSONArray();
                for (Shop s : shops.values()) {
                    // The shop's int travelSeq is turned into text and compared with the parameter
                    // exactly, without trimming.
                    if (("" + s.travelSeq).equals(get(p, "travelSeq"))) {
                        list.put(new JSONObject().put("shopId", s.shopId).put("shopName", s.shopName)
                                .put("shopDesc", s.shopDesc).put("shopImage", s.shopImage));
                    }
                }
                return ok().put("shopList", list);
            }
            case "QueryShopService": {
                Shop s = shops.get(get(p, "shopId"));
                if (s == null) return fail("查無此商店");
                // shopStatus tells the client whether ordering is still open ("0").
                return ok().put("shopStatus", s.shopStatus).put("shopItem", new JSONArray(s.items));
            }
            case "AddShopService": {
                // data is JSON text. An empty or malformed value throws here, and start turns that
                // into a 500 reply.
                JSONObject data = new JSONObject(get(p, "data"));
                Shop s = shops.get(data.optString("shopId"));
                // An unknown or empty shopId creates a new shop with id "S" plus the counter.
                // travelSeq is taken only at creation, so editing cannot move a shop to another
                // trip.
                if (s == null) {
                    s = new Shop();
                    s.shopId = "S" + nextSeq++;
                    s.travelSeq = intOf(data.optString("travelSeq"), 0);
                    shops.put(s.shopId, s);
                }
                s.shopName = data.optString("shopName");
                s.shopDesc = data.optString("shopDesc");
                s.shopImage = data.optString("shopImage");
                // The item list is replaced as a whole on every save. Orders already stored stay
                // keyed by item id.
                s.items.clear();
                JSONArray items = data.optJSONArray("shopItem");
                for (int i = 0; items != null && i < items.length(); i++) {
                    JSONObject in = items.getJSONObject(i);
                    // An item sent without an itemId gets "I" plus the counter; one sent with an
                    // itemId keeps it, so an edit does not detach it from its orders.
                    String itemId = in.optString("itemId").isEmpty() ? "I" + nextSeq++ : in.optString("itemId");
                    s.items.add(new JSONObject().put("itemId", itemId).put("itemName", in.optString("itemName"))
                            .put("itemImage", in.optString("itemImage")).put("itemPrice", in.optString("itemPrice")));
                }
                return ok();
            }
            case "DeleteShopService":
                return shops.remove(get(p, "shopId")) == null ? fail("查無此商店") : ok();
            case "UpdateShopStatusService": {
                Shop s = shops.get(get(p, "shopId"));
                if (s == null) return fail("查無此商店");
                // The status text is stored as sent. Any value other than "0" stops
                // UpdateOrderService.
                s.shopStatus = get(p, "shopStatus");
                return ok();
            }
            case "QueryOrderService":
            case "QueryOrderListService": {
                Shop s = shops.get(get(p, "shopId"));
                if (s == null) return fail("查無此商店");
                String id = get(p, "userId").toLowerCase();
                JSONArray list = new JSONArray();
                for (JSONObject item : s.items) {
                    int qty = 0;
                    for (Map.Entry<String, Map<String, Integer>> o : s.orders.entrySet()) {
                        // QueryOrderService counts only the asking user's order, while
                        // QueryOrderListService adds up every user's. For example, if user A
                        // ordered 2 of an item and user B ordered 3, the list shows 5 and A's
                        // query shows 2.
                        if (path.equals("QueryOrderListService") || o.getKey().equals(id)) {
                            Integer q = o.getValue().get(item.getString("itemId"));
                            qty += q == null ? 0 : q;
                        }
                    }
                    // The stored item is copied through its JSON text so that itemQty is written
                    // only into the reply, never into the shop's stored items.
                    list.put(new JSONObject(item.toString()).put("itemQty", "" + qty));
                }
                return ok().put("shopItem", list);
            }
            case "UpdateOrderService": {
                JSONObject data = new JSONObject(get(p, "data"));
                Shop s = shops.get(data.optString("shopId"));
                if (s == null) return fail("查無此商店");
                // Orders are refused once the shop owner has set any status other than "0".
                if (!s.shopStatus.equals("0")) return fail("已停止訂購");
                Map<String, Integer> order = new LinkedHashMap<String, Integer>();
                JSONArray items = data.optJSONArray("shopItem");
                for (int i = 0; items != null && i < items.length(); i++) {
                    int qty = intOf(items.getJSONObject(i).optString("itemQty"), 0);
                    // Quantities of zero, below zero or not a number are left out of the order.
                    if (qty > 0) order.put(items.getJSONObject(i).optString("itemId"), qty);
                }
                // A user's new order replaces their previous one as a whole rather than adding to
                // it.
                s.orders.put(data.optString("userId").toLowerCase(), order);
                return ok();
            }
            default:
                return fail("unknown service " + path);
        }
    }

    private Place place(String seq) {
        // Linear scan comparing the number as text with the trimmed parameter. The first match in
        // list order is returned, and null if there is none.
        for (Place pl : places) if (("" + pl.placeSeq).equals(seq.trim())) return pl;
        return null;
    }

    /**
     * Trims first, so " 3" gives 3. Empty or non-numeric text gives def, and so does a decimal
     * such as "1.5".
     */
    private static int intOf(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private JSONObject summary(Trip t) throws Exception {
        // Starts at 1 to count the owner. Only joined members are added, so an owner with two
        // joined members and one pending invite reports "3".
        int joined = 1;
        for (String status : t.members.values()) if (status.equals("1")) joined++;
        return new JSONObject().put("seq", "" + t.seq).put("userId", t.userId).put("travelName", t.travelName)
                .put("beginDate", t.beginDate).put("endDate", t.endDate).put("travelCode", t.travelCode)
                .put("image", t.image).put("userImage", users.get(t.userId).image).put("memberCount", "" + joined);
    }

    private JSONObject detail(Trip t) throws Exception {
        JSONArray list = new JSONArray();
        // Stops are grouped day by day from 1 to totalDays and keep insertion order within a day.
        // A stop whose dayOrder falls outside that range is not listed.
        for (int day = 1; day <= t.totalDays; day++) {
            for (Place pl : places) {
                if (pl.travelSeq != t.seq || pl.dayOrder != day) continue;
                list.put(new JSONObject().put("placeSeq", "" + pl.placeSeq).put("dayOrder", "" + pl.dayOrder)
                        .put("displayName", pl.displayName).put("address", pl.address).put("placeId", pl.placeId)
                        .put("startTime", pl.startTime).put("arrivalTime", pl.arrivalTime).put("stayTime", pl.stayTime)
                        .put("latitude", pl.latitude).put("longitude", pl.longitude));
            }
        }
        return summary(t).put("status", "success").put("message", "").put("totalDays", t.totalDays).put("travelDetails", list);
    }

    /**
     * A new stop starts when the day's last stop has been stayed at and the way there (a
     * directions duration text such as "1 hour 5 mins") is done; the first stop of a day has none.
     */
    private String nextStart(Trip t, int day, String travelTime) {
        Place last = null;
        for (Place pl : places) if (pl.travelSeq == t.seq && pl.dayOrder == day) last = pl;
        // The first stop of a day, or a last stop without an "H:mm" or "HH:mm" start, gives "".
        // Each later stop that day also gets "" until a start time is set through
        // UpdateTravelStartTimeService.
        if (last == null || !last.startTime.matches("\\d{1,2}:\\d{2}")) return "";
        String[] hm = last.startTime.split(":");
        // The stay is whole hours, read through intOf, so a stay that is not a whole number counts
        // as 0.
        int minutes = Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]) + intOf(last.stayTime, 0) * 60;
        // Only the first number before "hour" and the first before "min" are used, which also
        // matches "hours" and "mins".
        Matcher h = Pattern.compile("(\\d+)\\s*hour").matcher(travelTime);
        Matcher m = Pattern.compile("(\\d+)\\s*min").matcher(travelTime);
        if (h.find()) minutes += 60 * Integer.parseInt(h.group(1));
        if (m.find()) minutes += Integer.parseInt(m.group(1));
        // The time wraps at midnight. For example, a last start of "09:30", a stay of "2" and a
        // trip of "1 hour 5 mins" give 570 + 120 + 65 = 755, which is "12:35". A start of "23:00"
        // with a 2-hour stay gives 1500 % 1440 = 60, which is "01:00".
        minutes %= 24 * 60;
        return String.format("%02d:%02d", minutes / 60, minutes % 60);
    }

    /** begin + days, in the stored yyyy-MM-dd form; the fallback when begin is no date. */
    private static String shiftDate(String begin, int days, String fallback) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
            // The format and the calendar both use UTC, so adding whole days never moves across a
            // daylight-saving change and lands on another date.
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            c.setTime(f.parse(begin));
            c.add(Calendar.DATE, days);
            return f.format(c.getTime());
        } catch (Exception e) {
            return fallback;
        }
    }

    /** Decodes Utils.getStringImage's Base64 JPEG text to a new file under photo/. */
    private String saveImage(String base64) throws IOException {
        // The MIME decoder skips line breaks and other characters outside the Base64 alphabet.
        // Text that still cannot be decoded throws, and the request ends as a 500 reply.
        byte[] bytes = Base64.getMimeDecoder().decode(base64);
        // The shared counter keeps names distinct within one run, and the random hex part makes a
        // name from an earlier run in the same folder unlikely to be reused.
        String name = "img" + (nextSeq++) + "_" + Integer.toHexString(random.nextInt()) + ".jpg";
        Files.write(new File(photoDir, name).toPath(), bytes);
        return name;
    }
}
