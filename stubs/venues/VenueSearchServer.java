/*
 * Stand-in for the venue search server that currentlocation/FoursquareClient asks, which can't be
 * had here. It answers GET .../venues/search/?ll=LAT,LNG&limit=N&client_id=..&client_secret=..
 * from a data file of venues (name,latitude,longitude a line; # starts a comment): the venues
 * nearest to ll first, at most limit, as {"meta":{"code":200},"response":{"venues":[{"name":..,
 * "location":{"lat":..,"lng":..,"distance":..}}]}}. A request without ll or the client's id and
 * secret gets code 400. It listens on the loopback address only.
 */
package venues;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class VenueSearchServer {
    private static final double EARTH_RADIUS_M = 6371000;

    private final List<String[]> venues = new ArrayList<>();
    private final HttpServer server;

    public VenueSearchServer(Path data) throws IOException {
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                venues.add(line.split(","));
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/venues/search", this::search);
        server.start();
    }

    /** The base address that the client's setting takes, ending with a slash. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void search(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        // Only ll, limit, client_id and client_secret are read; any other parameter, such as a
        // query text, is ignored, whereas Foursquare filters venues by such a query.
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int split = pair.indexOf('=');
            if (split > 0) {
                query.put(pair.substring(0, split), URLDecoder.decode(pair.substring(split + 1), StandardCharsets.UTF_8));
            }
        }
        String body;
        int status = 200;
        try {
            String[] ll = query.get("ll").split(",");
            double latitude = Double.parseDouble(ll[0]);
            double longitude = Double.parseDouble(ll[1]);
            int limit = Integer.parseInt(query.getOrDefault("limit", "50"));
            // The id and secret are only checked for presence, so any values pass; the real
            // service rejects credentials it does not know.
            if (query.get("client_id") == null || query.get("client_secret") == null) {
                throw new IllegalArgumentException("no client");
            }
            List<String[]> nearest = new ArrayList<>(venues);
            nearest.sort(Comparator.comparingDouble(v -> distance(latitude, longitude, v)));
            StringBuilder items = new StringBuilder();
            for (String[] venue : nearest.subList(0, Math.min(limit, nearest.size()))) {
                items.append(items.length() == 0 ? "" : ",").append(String.format(Locale.ROOT,
                        "{\"name\":\"%s\",\"location\":{\"lat\":%s,\"lng\":%s,\"distance\":%d}}",
                        venue[0].replace("\\", "\\\\").replace("\"", "\\\""), venue[1], venue[2],
                        Math.round(distance(latitude, longitude, venue))));
            }
            body = "{\"meta\":{\"code\":200},\"response\":{\"venues\":[" + items + "]}}";
        } catch (RuntimeException e) {
            status = 400;
            body = "{\"meta\":{\"code\":400,\"errorType\":\"param_error\"},\"response\":{}}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Great-circle distance in metres from the point to the venue. */
    private static double distance(double latitude, double longitude, String[] venue) {
        double lat1 = Math.toRadians(latitude);
        double lat2 = Math.toRadians(Double.parseDouble(venue[1]));
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(Double.parseDouble(venue[2]) - longitude);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.sqrt(a));
    }
}
