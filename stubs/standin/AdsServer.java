/*
 * Stand-in for the ads server of active geofencing: GET /ads/geofences?lat=..&lng=.. answers the
 * regions of its data file ads-regions.json within 50 km of the point; POST /ads/events keeps the
 * events posted to it and answers 200.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdsServer implements HttpHandler {
    private static final double QUERY_RADIUS_M = 50000;

    private final List<JSONObject> events = new ArrayList<JSONObject>();

    public synchronized List<JSONObject> getEvents() {
        return new ArrayList<JSONObject>(events);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/ads/geofences")) {
                Map<String, String> query = StandInServers.query(exchange.getRequestURI().getRawQuery());
                StandInServers.answer(exchange, 200, near(Double.parseDouble(query.get("lat")),
                        Double.parseDouble(query.get("lng"))).toString());
            } else if (path.equals("/ads/events") && "POST".equals(exchange.getRequestMethod())) {
                JSONArray posted = new JSONObject(new String(StandInServers.body(exchange), StandardCharsets.UTF_8))
                        .getJSONArray("events");
                synchronized (this) {
                    for (int i = 0; i < posted.length(); i++) {
                        events.add(posted.getJSONObject(i));
                    }
                }
                StandInServers.answer(exchange, 200, "{\"status\":\"ok\"}");
            } else {
                StandInServers.answer(exchange, 404, "{}");
            }
        } catch (JSONException | RuntimeException e) {
            StandInServers.answer(exchange, 400, "{\"error\":\"bad request\"}");
        }
    }

    private static JSONArray near(double lat, double lng) throws IOException, JSONException {
        JSONArray all;
        try (InputStream in = AdsServer.class.getResourceAsStream("/ads-regions.json")) {
            all = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        JSONArray near = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject region = all.getJSONObject(i);
            if (distance(lat, lng, region.getDouble("latitude"), region.getDouble("longitude")) <= QUERY_RADIUS_M) {
                near.put(region);
            }
        }
        return near;
    }

    /** Metres between two points on a sphere of the Earth's mean radius. */
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
