/*
 * Serves canned ArcGIS feature-query answers from the tables below rather than a live service,
 * with the path choosing service and layer. The reply holds only geometry type, spatial reference
 * and features. A real query response also carries the fields list and the object-id field name,
 * and caps its features at the record-count limit.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ArcGIS feature services of the restricted traffic zones (ZTL) at
 * http://services2.arcgis.com/{org}/ArcGIS/rest/services/{service}/FeatureServer/{layer}/query:
 * a zone's outline layer answers its polygons (rings of [lng, lat]), its gate layer the gates
 * (points x = lng, y = lat, with the attributes asked in outFields). Features are filtered by a
 * "fid>N" where clause. A layer or service the data set lacks answers an ArcGIS error object.
 */
final class ArcGis implements HttpHandler {

    /** service;outline layer;gate layer (- none);gate field names: U = ID, LOCALIZZAZ, RIFERIMENT; M = Id, Localizz, Presso */
    private static final String[] SERVICES = {
        "AnelloFerroviario;0;-;U",
        "FasciaVerde;0;-;U",
        "Centro_diurna;1;0;U",
        "Centro_notturna;1;0;U",
        "Monti;1;0;U",
        "San_Lorenzo;1;0;U",
        "Testaccio;1;0;U",
        "Trastevere_diurna;1;0;M",
        "Trastevere_notturna;1;0;M",
    };

    /** service;fid;ring, points "lng lat" joined by ',' (the ring is closed when answered) */
    private static final String[] OUTLINES = {
        "AnelloFerroviario;1;12.4600 41.9320,12.5250 41.9250,12.5360 41.8880,12.5050 41.8650,12.4620 41.8700,12.4480 41.9000",
        "FasciaVerde;1;12.4100 41.9550,12.5700 41.9500,12.5900 41.8600,12.4800 41.8200,12.3900 41.8700",
        "Centro_diurna;1;12.4650 41.9095,12.4850 41.9105,12.4960 41.8990,12.4900 41.8905,12.4700 41.8920,12.4620 41.9000",
        "Centro_diurna;2;12.4740 41.9115,12.4790 41.9118,12.4785 41.9095,12.4745 41.9098",
        "Centro_notturna;1;12.4660 41.9090,12.4840 41.9100,12.4950 41.8995,12.4895 41.8910,12.4705 41.8925",
        "Monti;1;12.4880 41.8990,12.4960 41.8985,12.4975 41.8930,12.4900 41.8920",
        "San_Lorenzo;1;12.5100 41.9010,12.5220 41.9010,12.5210 41.8950,12.5110 41.8955",
        "Testaccio;1;12.4720 41.8810,12.4800 41.8800,12.4790 41.8740,12.4700 41.8750",
        "Trastevere_diurna;1;12.4630 41.8930,12.4740 41.8900,12.4760 41.8850,12.4660 41.8840",
        "Trastevere_notturna;1;12.4635 41.8925,12.4735 41.8905,12.4755 41.8855,12.4665 41.8845",
    };

    /** service;fid;id;name;reference;lng;lat */
    private static final String[] GATES = {
        "Centro_diurna;1;7;Via del Corso;angolo Piazza del Popolo;12.4765;41.9105",
        "Centro_diurna;2;8;Via Nazionale;angolo Via Genova;12.4930;41.8995",
        "Centro_diurna;3;9;Via dei Fori Imperiali;Largo Corrado Ricci;12.4880;41.8935",
        "Centro_notturna;1;17;Corso del Rinascimento;Piazza delle Cinque Lune;12.4730;41.9005",
        "Monti;1;21;Via Cavour;;12.4925;41.8955",
        "San_Lorenzo;1;25;Via Tiburtina;Piazzale del Verano;12.5180;41.9005",
        "Testaccio;1;27;Via Marmorata;Piazza Testaccio;12.4765;41.8790",
        "Trastevere_diurna;1;31;Viale di Trastevere;Piazza Sonnino;12.4720;41.8885",
        "Trastevere_notturna;1;35;Via della Lungaretta;Piazza in Piscinula;12.4745;41.8895",
    };

    /**
     * Only a where clause of the form fid>N is understood; the real service takes any SQL where
     * clause, so the common "1=1" gets an error here.
     */
    private static final Pattern WHERE = Pattern.compile("(?i)\\s*fid\\s*>\\s*(\\d+)\\s*");

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // /{org}/ArcGIS/rest/services/{service}/FeatureServer/{layer}/query
        String[] path = exchange.getRequestURI().getPath().split("/");
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String[] service = null;
        for (String s : SERVICES) {
            if (path.length == 9 && s.startsWith(path[5] + ";")) {
                service = s.split(";");
            }
        }
        Matcher where = WHERE.matcher(String.valueOf(query.get("where")));
        String answer;
        if (service == null || !"FeatureServer".equals(path[6]) || !"query".equals(path[8])) {
            answer = error(400, "Invalid URL");
        } else if (!"json".equals(query.get("f")) || !where.matches()) {
            answer = error(400, "Unable to complete operation.");
        } else if (path[7].equals(service[1])) {
            answer = outlines(path[5], Integer.parseInt(where.group(1)));
        } else if (path[7].equals(service[2])) {
            answer = gates(path[5], service[3].equals("U"), Integer.parseInt(where.group(1)), query.get("outFields"));
        } else {
            answer = error(400, "Invalid URL");
        }
        StubServer.reply(exchange, 200, "application/json; charset=utf-8", answer);
    }

    private static String outlines(String service, int minFid) {
        StringBuilder json = new StringBuilder("{\"geometryType\":\"esriGeometryPolygon\",\"spatialReference\":{\"wkid\":4326},\"features\":[");
        for (String line : OUTLINES) {
            String[] f = line.split(";");
            if (f[0].equals(service) && Integer.parseInt(f[1]) > minFid) {
                List<String> points = Arrays.asList((f[2] + "," + f[2].split(",")[0]).split(","));
                json.append(json.charAt(json.length() - 1) == '[' ? "" : ",")
                        .append("{\"attributes\":{\"FID\":").append(f[1]).append("},\"geometry\":{\"rings\":[[");
                for (int i = 0; i < points.size(); i++) {
                    String[] lngLat = points.get(i).split(" ");
                    json.append(i == 0 ? "[" : ",[").append(Double.parseDouble(lngLat[0])).append(',')
                            .append(Double.parseDouble(lngLat[1])).append(']');
                }
                json.append("]]}}");
            }
        }
        return json.append("]}").toString();
    }

    /** Each gate's attributes, under the service's spelling, those named in outFields (any case) only. */
    private static String gates(String service, boolean upper, int minFid, String outFields) {
        List<String> asked = Arrays.asList(String.valueOf(outFields).toLowerCase(Locale.ROOT).split(","));
        String[] names = upper ? new String[] {"ID", "LOCALIZZAZ", "RIFERIMENT"} : new String[] {"Id", "Localizz", "Presso"};
        StringBuilder json = new StringBuilder("{\"geometryType\":\"esriGeometryPoint\",\"spatialReference\":{\"wkid\":4326},\"features\":[");
        for (String line : GATES) {
            String[] f = line.split(";", -1);
            if (f[0].equals(service) && Integer.parseInt(f[1]) > minFid) {
                json.append(json.charAt(json.length() - 1) == '[' ? "" : ",").append("{\"attributes\":{\"FID\":").append(f[1]);
                for (int i = 0; i < 3; i++) {
                    if (asked.contains("*") || asked.contains(names[i].toLowerCase(Locale.ROOT))) {
                        json.append(",\"").append(names[i]).append("\":").append(i == 0 ? f[2] : "\"" + f[2 + i] + "\"");
                    }
                }
                json.append("},\"geometry\":{\"x\":").append(Double.parseDouble(f[5]))
                        .append(",\"y\":").append(Double.parseDouble(f[6])).append("}}");
            }
        }
        return json.append("]}").toString();
    }

    private static String error(int code, String message) {
        return "{\"error\":{\"code\":" + code + ",\"message\":\"" + message + "\",\"details\":[]}}";
    }

    static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> map = new HashMap<>();
        for (String pair : String.valueOf(raw).split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return map;
    }
}
