package stubs.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stubs.server.Network.Path;
import stubs.server.Network.Stop;

import static stubs.server.OperatorService.format;
import static stubs.server.OperatorService.map;

/**
 * percorso.Cerca: a trip between two places ("fermata:<stop>", "punto:(<lat>,<lon>)" or an address
 * "<street>, <town>" of the data set), worked out from the data set: a walk to a stop, one line of
 * an allowed means, a walk on; or a walk alone when that is quicker. An address matching several
 * known ones answers "Ambiguous" with them, one matching none "Error".
 */
final class TripPlanner {

    private final Network net;
    private final Map<String, Object> answer = map();
    private final List<Object> steps = new ArrayList<>(), markers = new ArrayList<>(), polylines = new ArrayList<>();

    TripPlanner(Network net) {
        this.net = net;
    }

    /** A place of the trip: a stop (id set) or a point. */
    private static final class Place {
        String name, id;
        double lat, lon;
    }

    private static Place place(Stop s) {
        Place p = new Place();
        p.name = s.name;
        p.id = s.id;
        p.lat = s.lat;
        p.lon = s.lon;
        return p;
    }

    private Place find(String text, String errorKey) {
        if (text.startsWith("fermata:")) {
            for (Stop s : net.stops.values()) {
                if (s.id.equals(text.substring(8)) || s.name.equalsIgnoreCase(text.substring(8))) {
                    return place(s);
                }
            }
        } else if (text.startsWith("punto:(") && text.endsWith(")")) {
            String[] latLon = text.substring(7, text.length() - 1).split(",");
            Place p = new Place();
            p.name = text.substring(6);
            try {
                p.lat = Double.parseDouble(latLon[0]);
                p.lon = Double.parseDouble(latLon[1]);
                return p;
            } catch (RuntimeException ex) {
                // answered as an invalid place below
            }
        } else {
            String street = text.split(",")[0].trim().toLowerCase(Locale.ITALY);
            List<String> found = new ArrayList<>();
            for (String address : net.addresses.keySet()) {
                if (address.equalsIgnoreCase(text.trim())) {
                    found = Arrays.asList(address);
                    break;
                } else if (!street.isEmpty() && address.toLowerCase(Locale.ITALY).startsWith(street)) {
                    found.add(address);
                }
            }
            if (found.size() == 1) {
                Place p = new Place();
                p.name = found.get(0);
                p.lat = net.addresses.get(p.name)[0];
                p.lon = net.addresses.get(p.name)[1];
                return p;
            } else if (found.size() > 1) {
                answer.put(errorKey, map("stato", "Ambiguous", "indirizzi", found));
                return null;
            }
        }
        answer.put(errorKey, map("stato", "Error"));
        return null;
    }

    private static double distance(Place a, Place b) {
        return Network.distance(a.lat, a.lon, b.lat, b.lon);
    }

    Map<String, Object> plan(String from, String to, Map<?, ?> options, Date when) {
        Place a = find(from, "errore-partenza"), b = find(to, "errore-arrivo");
        if (a == null || b == null) {
            return answer;
        }
        String means = (Boolean.FALSE.equals(options.get("bus")) ? "" : "B") + (Boolean.FALSE.equals(options.get("metro")) ? "" : "M")
                + (Boolean.FALSE.equals(options.get("ferro")) ? "" : "T");
        Path best = null;
        int first = 0, last = 0;
        double bestTime = distance(a, b) / Network.WALK;
        for (Path p : net.paths.values()) {
            for (int i = 0; means.contains(p.line.means) && i < p.stops.size(); i++) {
                for (int j = i + 1; j < p.stops.size(); j++) {
                    double time = (distance(a, place(p.stops.get(i))) + distance(place(p.stops.get(j)), b)) / Network.WALK
                            + (j - i) * Network.HOP;
                    if (time < bestTime) {
                        best = p;
                        first = i;
                        last = j;
                        bestTime = time;
                    }
                }
            }
        }
        boolean arriveBy = Integer.valueOf(3).equals(options.get("quando"));
        Place board = best == null ? null : place(best.stops.get(first)), alight = best == null ? null : place(best.stops.get(last));
        long walk1 = best == null ? 0 : millis(a, board), ride = (last - first) * Network.HOP * 1000L;
        long walk2 = best == null ? millis(a, b) : millis(alight, b);
        long start = arriveBy ? when.getTime() - walk1 - ride - walk2 : when.getTime(), wait = 0;
        double walked = best == null ? distance(a, b) : distance(a, board) + distance(alight, b), total = walked;
        node(a, start, "partenza.png");
        if (best == null) {
            walk(a, b);
        } else {
            String icon = best.line.means.equals("M") ? "metro_fermata.png" : "palina.png";
            if (!arriveBy) {
                wait = Network.nextDeparture(best, first, new Date(start + walk1)).getTime() - start - walk1;
            }
            if (!board.id.equals(a.id)) {
                walk(a, board);
                node(board, start + walk1, icon);
            }
            List<Object> points = new ArrayList<>();
            for (int i = first; i <= last; i++) {
                Stop s = best.stops.get(i);
                points.add(Arrays.asList(s.lon, s.lat));
                total += i > first ? distance(place(best.stops.get(i - 1)), place(s)) : 0;
            }
            polylines.add(map("points", points, "color", icon.startsWith("metro") ? "#FF6F00" : "#E53935", "zIndex", 2, "thickness", 4.0));
            steps.add(map("tratto", map("mezzo", best.line.means, "linea", best.line.id, "dest", best.terminus().name,
                    "info_tratto", (last - first) + " fermate, " + ride / 60000 + " min", "tempo_attesa", wait / 60000 + " min")));
            if (!alight.id.equals(b.id)) {
                node(alight, start + walk1 + wait + ride, icon);
                walk(alight, b);
            }
        }
        long end = start + walk1 + wait + ride + walk2;
        node(b, end, "arrivo.png");
        answer.put("indicazioni", steps);
        answer.put("stat", map("distanza_totale_format", length(total), "tempo_totale_format", Math.round((end - start) / 60000.0) + " min",
                "distanza_piedi_format", walked < 1 ? "" : length(walked)));
        answer.put("mappa", map("markers", markers, "polylines", polylines));
        return answer;
    }

    private static long millis(Place a, Place b) {
        return Math.round(distance(a, b) / Network.WALK * 1000);
    }

    private void node(Place p, long time, String icon) {
        Map<String, Object> node = map("nome", p.name, "numero", steps.size(),
                "punto", map("x", String.valueOf(p.lon), "y", String.valueOf(p.lat)), "t", format("HH:mm", new Date(time)));
        if (p.id != null) {
            node.put("id", p.id);
            node.put("url", "/paline/palina/" + p.id);
        }
        steps.add(map("nodo", node));
        markers.add(map("infobox", p.name, "icon", "http://muovi.roma.it/img/" + icon, "point", Arrays.asList(p.lon, p.lat)));
    }

    private void walk(Place a, Place b) {
        steps.add(map("tratto", map("mezzo", "P", "info_tratto", "A piedi per " + length(distance(a, b)) + ", " + millis(a, b) / 60000 + " min")));
        polylines.add(map("points", Arrays.asList(Arrays.asList(a.lon, a.lat), Arrays.asList(b.lon, b.lat)),
                "color", "#3F51B5", "zIndex", 1, "thickness", 2.0));
    }

    private static String length(double metres) {
        return metres < 1000 ? Math.round(metres) + " m" : String.format(Locale.ITALY, "%.1f km", metres / 1000);
    }
}
