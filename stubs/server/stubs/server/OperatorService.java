/*
 * Answers XML-RPC calls. Each request body is parsed by XmlRpc, and the method must begin with the
 * service name taken from the third path segment; call then dispatches by method name, and faults
 * and runtime errors become fault replies that still go out with status 200. Accedi issues a
 * random token into the server's shared token set. Every other method needs such a token as its
 * first parameter, reads its string arguments by position, and looks codes up in Network's maps;
 * most results are wrapped under "risposta". Answers are worked out from the network data and the
 * current clock. SmartSearch finds stops within a kilometre of a matched address or stop name.
 * Veicoli and Percorso turn a vehicle's fractional position into stops left and waiting seconds,
 * at HOP seconds a stop. Orari groups a day's departures by hour, and ListaItinerari sums segment
 * times, giving -1 once any segment is unknown. Trip planning is passed to TripPlanner.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import stubs.server.Network.Line;
import stubs.server.Network.Path;
import stubs.server.Network.Stop;
import stubs.server.Network.Vehicle;
import stubs.server.XmlRpc.Fault;

/**
 * The operator's XML-RPC services at https://muovi.roma.it/ws/xml/{service}/{version}: autenticazione,
 * paline, percorso, tempi and news. Every call but autenticazione.Accedi takes an issued token first
 * (else fault 824); unknown lines, paths and vehicles get fault 804, unknown stops and malformed
 * arguments 803.
 */
final class OperatorService implements HttpHandler {

    private final StubServer server;
    private final Network net;

    OperatorService(StubServer server, Network net) {
        this.server = server;
        this.net = net;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String answer;
        try {
            XmlRpc call = new XmlRpc(exchange.getRequestBody());
            String service = exchange.getRequestURI().getPath().split("/")[3];
            if (!call.method.startsWith(service + ".")) {
                throw new Fault(799, "Metodo sconosciuto: " + call.method);
            }
            answer = XmlRpc.response(call(call.method, call.params));
        } catch (Fault fault) {
            answer = XmlRpc.fault(fault);
        } catch (RuntimeException ex) {
            ex.printStackTrace();
            answer = XmlRpc.fault(new Fault(799, ex.toString()));
        }
        StubServer.reply(exchange, 200, "text/xml; charset=utf-8", answer);
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    static String text(List<Object> params, int i) throws Fault {
        if (i >= params.size() || !(params.get(i) instanceof String)) {
            throw new Fault(803, "Parametro " + (i + 1) + " mancante o non stringa");
        }
        return (String) params.get(i);
    }

    static String format(String pattern, Date date) {
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    static Date parse(String pattern, String text) throws Fault {
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(text);
        } catch (ParseException ex) {
            throw new Fault(803, "Data non valida: " + text);
        }
    }

    private Object call(String method, List<Object> p) throws Fault {
        if (method.equals("autenticazione.Accedi")) {
            String token = UUID.randomUUID().toString();
            server.tokens.add(token);
            return token;
        }
        if (p.isEmpty() || !server.tokens.contains(p.get(0))) {
            throw new Fault(824, "Token non valido");
        }
        switch (method) {
            case "paline.SmartSearch": return risposta(smartSearch(text(p, 1).toLowerCase(Locale.ITALY)));
            case "paline.Percorsi": return risposta(percorsi(find(net.lines, text(p, 1), 804)));
            case "paline.Percorso": return risposta(percorso(find(net.paths, text(p, 1), 804), text(p, 2)));
            case "paline.Veicoli": return risposta(veicoli(find(net.stops, text(p, 1), 803)));
            case "paline.Mappa":
                if (!text(p, 1).equals("percorso")) {
                    throw new Fault(803, "Tipo di mappa sconosciuto: " + p.get(1));
                }
                return risposta(mappa(find(net.paths, text(p, 2), 804)));
            case "paline.Trovalinea.Orari": return risposta(orari(find(net.paths, text(p, 1), 804), text(p, 2)));
            case "paline.PalinaLinee": return risposta(palinaLinee(find(net.stops, text(p, 1), 803)));
            case "paline.ProssimaPartenza":
                return risposta(format("yyyy-MM-dd HH:mm:ss", Network.nextDeparture(find(net.paths, text(p, 1), 804), 0, new Date())));
            case "percorso.Cerca":
                if (p.size() < 5 || !(p.get(3) instanceof Map)) {
                    throw new Fault(803, "Opzioni mancanti");
                }
                return new TripPlanner(net).plan(text(p, 1), text(p, 2), (Map<?, ?>) p.get(3),
                        parse("yyyy-MM-dd HH:mm:ss", text(p, 4)));
            case "tempi.ListaItinerari": return risposta(itinerari());
            case "news.Categorie":
                List<Object> categories = new ArrayList<>();
                for (String[] c : net.categories) {
                    categories.add(map("id_categoria", Integer.valueOf(c[0]), "nome", c[1]));
                }
                return risposta(categories);
            case "news.Tutte": return risposta(news(false));
            case "news.PrimaPagina": return risposta(news(true));
            default: throw new Fault(799, "Metodo sconosciuto: " + method);
        }
    }

    private static Map<String, Object> risposta(Object answer) {
        return map("risposta", answer);
    }

    private static <T> T find(Map<String, T> map, String id, int fault) throws Fault {
        T found = map.get(id);
        if (found == null) {
            throw new Fault(fault, "Codice sconosciuto: " + id);
        }
        return found;
    }

    /** Stops within a kilometre of the first address or stop named in the query, nearest first. */
    private Map<String, Object> smartSearch(String query) {
        double[] at = null;
        for (int pass = 0; pass < 2 && at == null; pass++) {
            for (Map.Entry<String, double[]> a : net.addresses.entrySet()) {
                String street = a.getKey().split(",")[0].toLowerCase(Locale.ITALY);
                if (query.contains(pass == 0 ? street : street.replaceAll("[\\d\\s]+$", ""))) {
                    at = a.getValue();
                    break;
                }
            }
        }
        for (Stop s : net.stops.values()) {
            if (at == null && query.contains(s.name.toLowerCase(Locale.ITALY))) {
                at = new double[] {s.lat, s.lon};
            }
        }
        if (at == null) {
            return map("tipo", "Indirizzo", "errore", true);
        }
        List<Map<String, Object>> found = new ArrayList<>();
        for (Stop s : net.stops.values()) {
            double d = Math.rint(Network.distance(at[0], at[1], s.lat, s.lon));
            if (d <= 1000) {
                List<Object> monitored = new ArrayList<>(), others = new ArrayList<>();
                for (Line l : linesAt(s)) {
                    if (l.monitored) {
                        monitored.add(map("id_linea", l.id));
                    } else {
                        others.add(l.id);
                    }
                }
                found.add(map("id_palina", s.id, "nome", s.name, "lat", s.lat, "lng", s.lon, "distanza", d,
                        "linee_info", monitored, "linee_extra", others));
            }
        }
        found.sort((a, b) -> Double.compare((Double) a.get("distanza"), (Double) b.get("distanza")));
        return map("tipo", "Ambiguo", "errore", false, "paline_extra", found);
    }

    private Set<Line> linesAt(Stop s) {
        Set<Line> lines = new LinkedHashSet<>();
        for (Path p : net.paths.values()) {
            if (p.stops.contains(s)) {
                lines.add(p.line);
            }
        }
        return lines;
    }

    private static Map<String, Object> percorsi(Line line) {
        List<Object> paths = new ArrayList<>();
        for (Path p : line.paths) {
            paths.add(map("id_percorso", p.id, "capolinea", p.terminus().name, "descrizione", "Da " + p.stops.get(0).name + " a"));
        }
        return map("monitorata", line.monitored ? 1 : 0, "percorsi", paths);
    }

    /** The path's stops with the vehicles on it; given a vehicle, also its arrival time at each stop ahead. */
    private Map<String, Object> percorso(Path path, String vehicleId) throws Fault {
        Vehicle chosen = null;
        for (Vehicle v : net.vehicles) {
            if (v.path == path && v.id.equals(vehicleId)) {
                chosen = v;
            }
        }
        if (chosen == null && !vehicleId.isEmpty()) {
            throw new Fault(804, "Veicolo sconosciuto: " + vehicleId);
        }
        long now = System.currentTimeMillis();
        List<Object> stops = new ArrayList<>();
        for (int i = 0; i < path.stops.size(); i++) {
            Stop s = path.stops.get(i);
            // traffic near the stop: a fixed level (1 heavy ... 4 none) per stop
            Map<String, Object> stop = map("id_palina", s.id, "nome_ricapitalizzato", s.name,
                    "stato_traffico", 1 + Integer.parseInt(s.id) % 4);
            for (Vehicle v : net.vehicles) {
                if (v.path == path && (int) v.pos == i) {
                    double[] at = Network.position(path, v.pos);
                    stop.put("veicolo", map("id_veicolo", v.id, "lat", at[0], "lon", at[1]));
                }
            }
            if (chosen != null && i > chosen.pos) {
                stop.put("orario_arrivo", format("HH:mm", new Date(now + Math.round((i - chosen.pos) * Network.HOP) * 1000)));
            }
            stops.add(stop);
        }
        List<Object> related = new ArrayList<>();
        for (Path p : path.line.paths) {
            related.add(route(p));
        }
        return map("fermate", stops, "percorso", route(path), "percorsi", related);
    }

    private static Map<String, Object> route(Path p) {
        return map("id_linea", p.line.id, "id_percorso", p.id, "carteggio_dec", p.streets, "arrivo", p.terminus().name, "id_news", 0);
    }

    /** The vehicles coming to the stop, from where they are on their paths, soonest first. */
    private Map<String, Object> veicoli(Stop stop) {
        List<Map<String, Object>> arrivals = new ArrayList<>();
        for (Vehicle v : net.vehicles) {
            int index = v.path.stops.indexOf(stop);
            if (index < v.pos) {
                continue;
            }
            double left = index - v.pos;
            int seconds = (int) Math.round(left * Network.HOP), stopsLeft = (int) Math.ceil(left);
            boolean atTerminus = v.pos == 0, arriving = !atTerminus && left < 1;
            arrivals.add(map("linea", v.path.line.id,
                    "annuncio", atTerminus ? "A capolinea" : arriving ? "In arrivo" : stopsLeft + " Fermate (" + seconds / 60 + "')",
                    "id_percorso", v.path.id, "capolinea", v.path.terminus().name, "id_veicolo", v.id,
                    "meb", v.flags.charAt(0) - '0', "pedana", v.flags.charAt(1) - '0',
                    "moby", v.flags.charAt(2) - '0', "aria", v.flags.charAt(3) - '0',
                    "distanza_fermate", String.valueOf(stopsLeft), "tempo_attesa", String.valueOf(seconds),
                    "in_arrivo", arriving ? 1 : 0, "a_capolinea", atTerminus ? 1 : 0));
        }
        arrivals.sort((a, b) -> Integer.parseInt((String) a.get("tempo_attesa")) - Integer.parseInt((String) b.get("tempo_attesa")));
        return map("nome", stop.name, "veicoli", arrivals);
    }

    private static Map<String, Object> mappa(Path path) {
        List<Object> markers = new ArrayList<>(), points = new ArrayList<>();
        for (Stop s : path.stops) {
            List<Double> point = Arrays.asList(s.lon, s.lat);
            markers.add(map("id_palina", s.id, "label", s.name, "point", point));
            points.add(point);
        }
        List<Object> polylines = new ArrayList<>();
        polylines.add(map("points", points));
        return map("markers", markers, "polylines", polylines);
    }

    private static Map<String, Object> orari(Path path, String day) throws Fault {
        Calendar date = Calendar.getInstance();
        if (!day.isEmpty()) {
            date.setTime(parse("yyyy-MM-dd", day));
        }
        Map<Integer, List<Object>> byHour = new LinkedHashMap<>();
        for (int m : Network.departures(path, date)) {
            byHour.computeIfAbsent(m / 60, h -> new ArrayList<>()).add(String.format("%02d", m % 60));
        }
        List<Object> hours = new ArrayList<>();
        for (Map.Entry<Integer, List<Object>> h : byHour.entrySet()) {
            hours.add(map("ora", String.valueOf(h.getKey()), "minuti", h.getValue()));
        }
        return map("giorno_partenza", format("yyyy-MM-dd", date.getTime()), "orari_partenza", hours);
    }

    private List<Object> palinaLinee(Stop stop) {
        List<Object> lines = new ArrayList<>();
        for (Line l : linesAt(stop)) {
            lines.add(map("linea", l.id, "monitorata", l.monitored ? 1 : 0, "abilitata", true));
        }
        return lines;
    }

    /** Traffic itineraries; an itinerary's time is its segments' sum, -1 when one is unknown. */
    private List<Object> itinerari() {
        Date now = new Date();
        List<Object> itineraries = new ArrayList<>();
        for (String[] t : net.traffic) {
            List<Object> segments = new ArrayList<>();
            int total = 0;
            for (String segment : t[2].split("\\|")) {
                String[] f = segment.split(":", 4);
                int seconds = Integer.parseInt(f[2]);
                total = total < 0 || seconds < 0 ? -1 : total + seconds;
                segments.add(map("id_tratta", f[0], "descrizione", f[3], "stato", f[1], "orario", now, "tempo_percorrenza", seconds));
            }
            itineraries.add(map("id_itinerario", t[0], "descrizione", t[1], "tempo_percorrenza", total, "tratte", segments));
        }
        return itineraries;
    }

    private List<Object> news(boolean frontPageOnly) throws Fault {
        List<Object> items = new ArrayList<>();
        for (String[] n : net.news) {
            if (!frontPageOnly || n[3].equals("1")) {
                items.add(map("titolo", n[4], "contenuto", n[5], "data_pubblicazione", parse("yyyyMMdd'T'HH:mm:ss", n[2]),
                        "id_categoria", Integer.valueOf(n[1]), "id_news", Integer.valueOf(n[0])));
            }
        }
        return items;
    }
}
