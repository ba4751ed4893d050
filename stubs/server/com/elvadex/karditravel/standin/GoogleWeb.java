/*
 * Stand-in for Google's web services (Places nearby, text and detail search; directions), which
 * can't be had here. It runs as the JVM's HTTP proxy, so the app's requests for
 * http://maps.googleapis.com/... reach it; the answers are computed from the request over the
 * place list in places.tsv beside it.
 */
package com.elvadex.karditravel.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleWeb {
    private static final int PAGE = 20;
    private static final String[] WEEKDAYS = {"星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日"};

    static class Spot {
        String id, name, address, phone, website, hours;
        List<String> types;
        double lat, lng;
    }

    private final List<Spot> spots = new ArrayList<Spot>();
    /** Each next_page_token given out, with the rest of the search that issued it; it pages that service only. */
    private final Map<String, List<Spot>> rest = new HashMap<String, List<Spot>>();
    private HttpServer server;

    public GoogleWeb() throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(GoogleWeb.class.getResourceAsStream("/places.tsv"), "UTF-8"));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.startsWith("#") || line.trim().isEmpty()) continue;
            String[] f = Arrays.copyOf(line.split("\t", -1), 9);
            Spot s = new Spot();
            s.id = f[0];
            s.name = f[1];
            s.types = Arrays.asList(f[2].split(","));
            s.lat = Double.parseDouble(f[3]);
            s.lng = Double.parseDouble(f[4]);
            s.address = f[5];
            s.phone = f[6] == null ? "" : f[6];
            s.website = f[7] == null ? "" : f[7];
            s.hours = f[8] == null ? "" : f[8];
            spots.add(s);
        }
        in.close();
    }

    /** Starts on a free loopback port, to be set as http.proxyHost/http.proxyPort; returns the port. */
    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                reply(exchange, 500, String.valueOf(e));
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        // The key parameter is never read, so any request is answered, whereas Google's web
        // services refuse a request without a valid API key with status REQUEST_DENIED.
        Map<String, String> p = BackEnd.params(exchange.getRequestURI().getRawQuery());
        JSONObject out;
        if (path.endsWith("/place/nearbysearch/json")) {
            out = nearby(p);
        } else if (path.endsWith("/place/textsearch/json")) {
            out = text(p);
        } else if (path.endsWith("/place/details/json")) {
            out = details(p);
        } else if (path.endsWith("/directions/json")) {
            out = directions(p);
        } else {
            reply(exchange, 404, "{\"status\":\"NOT_FOUND\"}");
            return;
        }
        reply(exchange, 200, out.toString());
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        BackEnd.reply(exchange, code, "application/json; charset=UTF-8", body.getBytes("UTF-8"));
    }

    private static double[] point(String latLng) {
        String[] s = latLng.split(",");
        return new double[]{Double.parseDouble(s[0].trim()), Double.parseDouble(s[1].trim())};
    }

    /** Metres between two points (haversine). */
    static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** type (one) or types (pipe-separated) filter; radius filter unless ranked by distance; nearest first. */
    private JSONObject nearby(Map<String, String> p) throws Exception {
        if (p.containsKey("pagetoken") && !p.get("pagetoken").isEmpty()) return next(p.get("pagetoken"), "vicinity");
        if (!p.containsKey("location")) return new JSONObject().put("status", "INVALID_REQUEST").put("results", new JSONArray());
        final double[] at = point(p.get("location"));
        String typeText = p.containsKey("type") ? p.get("type") : p.containsKey("types") ? p.get("types") : "";
        List<String> types = typeText.isEmpty() ? null : Arrays.asList(typeText.split("\\|"));
        // Google's nearby search requires a keyword, name or type when rankby=distance is set, and
        // rejects a radius alongside it; this stub accepts the request either way and ignores any
        // radius.
        double radius = "distance".equals(p.get("rankby")) ? Double.MAX_VALUE : parse(p.get("radius"), 1000);
        List<Spot> found = new ArrayList<Spot>();
        for (Spot s : spots) {
            if (metres(at[0], at[1], s.lat, s.lng) > radius) continue;
            if (types != null && Collections.disjoint(types, s.types)) continue;
            found.add(s);
        }
        Collections.sort(found, new Comparator<Spot>() {
            @Override
            public int compare(Spot a, Spot b) {
                return Double.compare(metres(at[0], at[1], a.lat, a.lng), metres(at[0], at[1], b.lat, b.lng));
            }
        });
        return page(found, "vicinity");
    }

    /** Every word of the query (words split at spaces and "+") in the name or address. */
    private JSONObject text(Map<String, String> p) throws Exception {
        if (p.containsKey("pagetoken") && !p.get("pagetoken").isEmpty()) return next(p.get("pagetoken"), "formatted_address");
        String query = p.containsKey("query") ? p.get("query").trim() : "";
        List<Spot> found = new ArrayList<Spot>();
        for (Spot s : spots) {
            boolean all = !query.isEmpty();
            for (String word : query.split("[\\s+]+")) all &= (s.name + s.address).contains(word);
            if (all) found.add(s);
        }
        return page(found, "formatted_address");
    }

    /** The next page of the search that issued the token; a token of the other service is refused. */
    private JSONObject next(String token, String addressKey) throws Exception {
        if (!token.startsWith(addressKey) || !rest.containsKey(token)) {
            return new JSONObject().put("status", "INVALID_REQUEST").put("results", new JSONArray());
        }
        return page(rest.get(token), addressKey);
    }

    /** The first page of what was found; a new page token stands for the rest. */
    private JSONObject page(List<Spot> found, String addressKey) throws Exception {
        JSONArray results = new JSONArray();
        for (int i = 0; i < Math.min(found.size(), PAGE); i++) {
            Spot s = found.get(i);
            results.put(new JSONObject().put("place_id", s.id).put("name", s.name).put(addressKey, s.address)
                    .put("types", new JSONArray(s.types))
                    .put("geometry", new JSONObject().put("location", new JSONObject().put("lat", s.lat).put("lng", s.lng))));
        }
        JSONObject out = new JSONObject().put("status", results.length() > 0 ? "OK" : "ZERO_RESULTS").put("results", results);
        if (PAGE < found.size()) {
            // A new token can be used at once and keeps paging until the list runs out, whereas
            // Google's token becomes valid only after a short delay and a search yields at most 60
            // results over three pages.
            String token = addressKey + "-page" + (rest.size() + 1);
            rest.put(token, found.subList(PAGE, found.size()));
            out.put("next_page_token", token);
        }
        return out;
    }

    private JSONObject details(Map<String, String> p) throws Exception {
        for (Spot s : spots) {
            if (s.id.equals(p.get("placeid"))) {
                JSONObject result = new JSONObject().put("place_id", s.id).put("name", s.name).put("formatted_address", s.address)
                        .put("geometry", new JSONObject().put("location", new JSONObject().put("lat", s.lat).put("lng", s.lng)));
                if (!s.hours.isEmpty()) {
                    JSONArray weekdays = new JSONArray();
                    String[] hours = s.hours.split("\\|");
                    // The day names are always Chinese because the language parameter is ignored,
                    // whereas Google localises weekday_text by that parameter.
                    for (int i = 0; i < WEEKDAYS.length; i++) weekdays.put(WEEKDAYS[i] + ": " + hours[i]);
                    result.put("opening_hours", new JSONObject().put("weekday_text", weekdays));
                }
                if (!s.phone.isEmpty()) result.put("formatted_phone_number", s.phone);
                if (!s.website.isEmpty()) result.put("website", s.website);
                return new JSONObject().put("status", "OK").put("result", result);
            }
        }
        return new JSONObject().put("status", p.containsKey("placeid") && !p.get("placeid").isEmpty() ? "NOT_FOUND" : "INVALID_REQUEST");
    }

    /**
     * Driving along the two sides of the right angle between the points (first north or south,
     * then east or west) at 30 km/h, in three steps.
     */
    private JSONObject directions(Map<String, String> p) throws Exception {
        double[] a = point(p.get("origin")), b = point(p.get("destination"));
        double[][] ends = {{(a[0] + b[0]) / 2, a[1]}, {b[0], a[1]}, {b[0], b[1]}};
        JSONArray steps = new JSONArray();
        double[] from = a;
        double total = 0;
        for (double[] to : ends) {
            double m = metres(from[0], from[1], to[0], to[1]);
            total += m;
            steps.put(new JSONObject().put("distance", distance(m)).put("duration", duration(m))
                    .put("start_location", new JSONObject().put("lat", from[0]).put("lng", from[1]))
                    .put("end_location", new JSONObject().put("lat", to[0]).put("lng", to[1])));
            from = to;
        }
        JSONObject leg = new JSONObject().put("distance", distance(total)).put("duration", duration(total))
                .put("start_location", new JSONObject().put("lat", a[0]).put("lng", a[1]))
                .put("end_location", new JSONObject().put("lat", b[0]).put("lng", b[1])).put("steps", steps);
        return new JSONObject().put("status", "OK").put("routes", new JSONArray().put(new JSONObject().put("legs", new JSONArray().put(leg))));
    }

    private static JSONObject distance(double m) throws Exception {
        String text = m < 1000 ? Math.round(m) + " m" : String.format("%.1f km", m / 1000);
        return new JSONObject().put("text", text).put("value", Math.round(m));
    }

    private static JSONObject duration(double m) throws Exception {
        long s = Math.round(m / (30000.0 / 3600));
        long min = Math.max(1, Math.round(s / 60.0));
        String text = (min >= 60 ? min / 60 + " hour " : "") + (min % 60 == 1 ? "1 min" : min % 60 + " mins");
        return new JSONObject().put("text", text).put("value", s);
    }

    private static double parse(String s, double def) {
        try {
            return Double.parseDouble(s);
        } catch (Exception e) {
            return def;
        }
    }
}
