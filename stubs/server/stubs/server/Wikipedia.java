/*
 * Only action=query with list=geosearch and format=json is answered. Other modules and formats
 * that the real API serves, such as format=xml, fail here with a badvalue error.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Wikipedia's geosearch (http://{it,en}.wikipedia.org/w/api.php?action=query&list=geosearch&format=json
 * &gscoord=lat|lon&gsradius=metres&gslimit=n) over a few articles of its own near the stub stops:
 * those within the radius, nearest first, with their distance. Any other query gets an API error.
 */
final class Wikipedia implements HttpHandler {

    /** pageid, title, latitude, longitude. */
    private static final Object[][] ARTICLES = {
        {1001, "Fontana di Trevi", 41.90090, 12.48330},
        {1002, "Pantheon", 41.89860, 12.47690},
        {1003, "Colosseo", 41.89020, 12.49220},
        {1004, "Vittoriano", 41.89460, 12.48310},
        {1005, "Piazza di Spagna", 41.90580, 12.48230},
        {1006, "Basilica di San Pietro", 41.90220, 12.45390},
        {1007, "Terme di Diocleziano", 41.90290, 12.49770},
        {1008, "Circo Massimo", 41.88610, 12.48510},
        {1009, "Piramide Cestia", 41.87650, 12.48080},
        {1010, "Piazza del Popolo", 41.91070, 12.47640},
        {1011, "Ostia Antica", 41.75560, 12.29170},
    };

    static void serve(StubServer server) {
        server.handle("it.wikipedia.org/w/api.php", new Wikipedia());
        server.handle("en.wikipedia.org/w/api.php", new Wikipedia());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
        }
        String answer;
        try {
            answer = geosearch(q);
        } catch (RuntimeException ex) {
            answer = "{\"error\":{\"code\":\"badvalue\",\"info\":\"" + String.valueOf(ex.getMessage()).replace('"', '\'') + "\"}}";
        }
        StubServer.reply(exchange, 200, "application/json; charset=utf-8", answer);
    }

    private static String geosearch(Map<String, String> q) {
        if (!"query".equals(q.get("action")) || !"geosearch".equals(q.get("list")) || !"json".equals(q.get("format"))) {
            throw new IllegalArgumentException("only action=query, list=geosearch, format=json");
        }
        // The centre is taken only from gscoord. The real geosearch can also search around a page
        // (gspage) or within a box (gsbbox), but such queries fail here with an invalid gscoord
        // error.
        String[] coord = String.valueOf(q.get("gscoord")).split("\\|");
        if (coord.length != 2) {
            throw new IllegalArgumentException("invalid gscoord");
        }
        double lat = Double.parseDouble(coord[0]), lon = Double.parseDouble(coord[1]);
        int radius = Math.max(10, Math.min(10000, Integer.parseInt(q.getOrDefault("gsradius", "500"))));
        int limit = Math.max(1, Math.min(500, Integer.parseInt(q.getOrDefault("gslimit", "10"))));
        List<Object[]> found = new ArrayList<>();
        for (Object[] a : ARTICLES) {
            double d = Math.rint(Network.distance(lat, lon, (Double) a[2], (Double) a[3]) * 10) / 10;
            if (d <= radius) {
                found.add(new Object[] {a[0], a[1], a[2], a[3], d});
            }
        }
        found.sort((a, b) -> Double.compare((Double) a[4], (Double) b[4]));
        StringBuilder json = new StringBuilder("{\"batchcomplete\":\"\",\"query\":{\"geosearch\":[");
        for (int i = 0; i < Math.min(limit, found.size()); i++) {
            Object[] a = found.get(i);
            json.append(i > 0 ? "," : "").append(String.format(Locale.US,
                    "{\"pageid\":%d,\"ns\":0,\"title\":\"%s\",\"lat\":%s,\"lon\":%s,\"dist\":%s,\"primary\":\"\"}",
                    a[0], a[1], a[2], a[3], a[4]));
        }
        return json.append("]}}").toString();
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            throw new AssertionError(ex);
        }
    }
}
