/*
 * Calls the bus-stop XML-RPC web service and turns its responses into the app's model objects.
 * Every call goes through one shared AuthRetryClient, with the session token passed first so that
 * a rejected token can be replaced and the call repeated. Server errors are converted by
 * handleError into RouteServiceException subtypes; other client errors are printed and make the
 * method return null. Each response is a map whose "risposta" entry holds the payload, and a
 * private parse method unpacks it into stops, lines, vehicles, routes, timetables or a departure
 * time. getInstance builds the client before the first call can happen.
 */
package it.valnevan.bus.roma.service;

import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import de.timroes.axmlrpc.XMLRPCClient;
import de.timroes.axmlrpc.XMLRPCException;
import de.timroes.axmlrpc.XMLRPCServerException;

import it.valnevan.bus.roma.model.Announcement;
import it.valnevan.bus.roma.model.Bus;
import it.valnevan.bus.roma.model.BusLine;
import it.valnevan.bus.roma.model.Contact;
import it.valnevan.bus.roma.model.DistantStop;
import it.valnevan.bus.roma.model.GeoStop;
import it.valnevan.bus.roma.model.TrafficStop;
import it.valnevan.bus.roma.model.location.LabeledLocation;
import it.valnevan.bus.roma.model.location.NamedLocation;
import it.valnevan.bus.roma.f.errors.RouteServiceException;
import it.valnevan.bus.roma.route.RouteProvider;
import it.valnevan.bus.roma.f.stops.StopSearchResult;

import java.io.IOException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

public class BusStopService extends BaseWebService {

    /**
     * Created together with client on the first getInstance call and reused on every later call.
     */
    private static BusStopService instance = null;
    /**
     * Shared by all calls. It stays null if its construction throws, because initClient only
     * prints the error.
     */
    private static AuthRetryClient client;

    /**
     * Read by parseTimetable. It is declared as Object, which Map.get accepts.
     */
    static final Object DEPARTURE_DAY_KEY = "giorno_partenza";

    private BusStopService() {}

    /**
     * The client is built before the instance, so the first returned instance already has its
     * connection object; later calls skip both steps.
     */
    public static BusStopService getInstance() {
        if (instance == null) {
            initClient();
            instance = new BusStopService();
        }
        return instance;
    }

    /**
     * AuthRetryClient adds the forwarding and nil flags on top of the two passed here.
     */
    private static void initClient() {
        try {
            client = new AuthRetryClient(new URL("https://muovi.roma.it/ws/xml/paline/7"),
                    XMLRPCClient.FLAGS_IGNORE_STATUSCODE | XMLRPCClient.FLAGS_NIL);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /*
     * Web service methods
     */
    /**
     * Search for bus stops
     * @param searchTerms the terms to search on
     * @return the search result
     * @throws RouteServiceException if anything fails
     */
    public List<DistantStop> searchStops(String searchTerms,
                                         String localCode) throws RouteServiceException {
        // Stays null when a non-server client error is caught, which makes the method return null.
        // handleError never returns normally, and the same pattern repeats in every call below.
        Object result = null;
        try {
            result = client.callWithRetry("paline.SmartSearch", searchTerms, localCode);
        } catch (XMLRPCServerException ex) {
            handleError(ex);
        } catch (XMLRPCException ex) {
            ex.printStackTrace();
        }
        if (result == null) {
            return null;
        }
        // The search payload is handed to StopSearchResult. Only a usable result yields its extra
        // stops; anything else yields null.
        Map<String, Object> data = getMap(result, "risposta");
        StopSearchResult sr = new StopSearchResult(data);
        return sr.isUsable() ? sr.getExtraStops() : null;
    }

    /**
     * Retrieve the routes of a line
     * @param key the key for the session
     * @param lineId the line
     * @param localCode the local code
     * @return the line's routes
     * @throws RouteServiceException if anything else fails
     */
    public StopRoutes getLineRoutes(String key, String lineId,
                                  String localCode) throws RouteServiceException {
        // fetchRoutes returns the whole response map, and parseRoutes and isMonitored each read
        // its "risposta" entry separately.
        Map<String, Object> response = fetchRoutes(key, lineId, localCode);
        List<Contact> routes = parseRoutes(response);
        boolean monitored = isMonitored(response);
        return new StopRoutes(monitored, routes);
    }

    private boolean isMonitored(Map<String, Object> map) {
        Map<String, Object> rest = getMap(map, "risposta");
        // The service marks monitoring with the integer 1, and any other number means unmonitored.
        // A missing field throws on unboxing.
        return ((int) rest.get("monitorata")) == 1;
    }

    private Map<String, Object> fetchRoutes(String token, String lineId, String language) throws RouteServiceException {
        Object result = null;
        try {
            // Arguments go out as token, line, then the value named language, which getLineRoutes
            // fills with its local code.
            result = client.callWithRetry("paline.Percorsi", token, lineId, language);
        } catch (XMLRPCServerException ex) {
            handleError(ex);
        } catch (XMLRPCException ex) {
            ex.printStackTrace();
        }
        if (result == null) {
            return null;
        }
        return (Map<String, Object>) result;
    }

    public Announcement getRouteDetail(String token, String routeId,
                                       String localCode) throws RouteServiceException {
        // paline.Percorso takes the route, two further values and the local code. Here both middle
        // values are empty strings, whereas getRouteStops sends the stop id in the first of them.
        String tram = "";
        String stop = "";
        Object result = null;
        try {
            result = client.callWithRetry("paline.Percorso", token, routeId, tram, stop,
                    localCode);
        } catch (XMLRPCServerException ex) {
            handleError(ex);
        } catch (XMLRPCException ex) {
            ex.printStackTrace();
        }
        if (result == null) {
            return null;
        }
        Map<String, Object> map = (Map<String, Object>) result;
        return parseRouteDetail(map);
    }

    public Map<String, Object> getVehicles(String routeCode, Set<String> lines) throws RouteServiceException {
        // Fills in the session token and the device language from ApiSession.
        return fetchVehicles(ApiSession.getToken(), routeCode, ApiSession.getLanguage(), lines);
    }

    public Map<String, Object> fetchVehicles(String token, String stopId,
                                       String language, Set<String> onlyLines) throws RouteServiceException {
        Object result = null;
        try {
            // onlyLines is not sent to the service; filtering by line happens afterwards in
            // parseVehicles.
            result = client.callWithRetry("paline.Veicoli", token, stopId, language);
        } catch (XMLRPCServerException ex) {
            handleError(ex);
        } catch (XMLRPCException ex) {
            ex.printStackTrace();
        }
        if (result == null) {
            return null;
        }
        return parseVehicles(stopId, (Map<String, Object>) result, onlyLines);
    }

    public Map<String, Object> getRouteMap(String token, String routeId) throws RouteServiceException {
        Object response = null;
        try {
            // The map request names the kind "percorso" and the route id. getStopMap sends the
            // identical request and only uses its stop id while parsing.
            response = client.callWithRetry("paline.Mappa", token, "percorso", routeId);
        } catch (XMLRPCServerException ex) {
            handleError(ex);
        } catch (XMLRPCException ex) {
            ex.printStackTrace();
        }
        if (response == null) {
            return null;
        }
        Map<String, Object> map = (Map<String, Object>) response;
        return parseRouteMap(map);
    }

    public GeoStop getStopMap(String token, String routeId, String stopId) throws RouteServiceException {
        Object response = null;
        try {
            response = client.callWithRetry("paline.Mappa", token, "percorso", routeId);
        } catch (XMLRPCServerException ex) {
            handleError(ex);
        } catch (XMLRPCException ex) {
            ex.printStackTrace();
        }
        if (response == null) {
            return null;
        }
        Map<String, Object> map = (Map<String, Object>) response;
        return parseStopMap(map, stopId);
    }

    /**
     * RouteProvider reads the route payload. Any exception while looking up the stop is printed
     * and replaced by a plain RouteServiceException.
     */
    private GeoStop parseStopMap(Map<String, Object> map, String stop) throws RouteServiceException {
        Map<String, Object> result = (Map<String, Object>) map.get("risposta");
        RouteProvider provider = new RouteProvider(result);
        GeoStop newStop = null;
        try {
            newStop = provider.findStop(stop);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RouteServiceException();
        }
        return newStop;
    }

    /**
     * Returns a new map with the route's stops under "bus_route_map_stops" and its polyline points
     * under "bus_route_polyline". A failure in either RouteProvider call discards both and throws
     * RouteServiceException.
     */
    private Map<String, Object> parseRouteMap(Map<String, Object> map) throws RouteServiceException {
        Map<String, Object> result = (Map<String, Object>) map.get("risposta");
        RouteProvider provider = new RouteProvider(result);
        List<GeoStop> routeStops;
        List<LatLng> routePolyline;
        Map<String, Object> newMap = new HashMap<>();
        try {
            routeStops = provider.getStops();
            routePolyline = provider.getRoutePoints();
            newMap.put("bus_route_map_stops", routeStops);
            newMap.put("bus_route_polyline", routePolyline);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RouteServiceException();
        }
        return newMap;
    }

    /**
     * Each entry becomes one HTML line with the hour in bold followed by its minutes separated by
     * spaces. For example, hour "7" with minutes "05" and "35" gives "<b>7</b>: 05 35". Lines keep
     * the map's iteration order, which parseTimetable preserves by using a LinkedHashMap.
     */
    private List<Spanned> toSpannedList(Map<String, String[]> timetable) {
        List<Spanned> formatted = new ArrayList<>();
        Iterator<Map.Entry<String, String[]>> iter = timetable.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String[]> entry = iter.next();
            String hour = entry.getKey();
            String[] minutes = entry.getValue();
            StringBuilder buffer = new StringBuilder();
            buffer.append("<b>" + hour + "</b>:");
            for (String minute : minutes) {
                buffer.append(" ");
                buffer.append(minute);
            }
            String line = buffer.toString();
            formatted.add(Html.fromHtml(line));
        }
        return formatted;
    }

    public List<Spanned> formatTimetable(Timetable timetable) {
        Map<String, String[]> schedule = timetable.getSchedule();
        return toSpannedList(schedule);
    }

    public Timetable getTimetable(String token, String lineCode,
                                  Date day) throws RouteServiceException {
        // Locale.US keeps the yyyy-MM-dd text independent of the device locale. A null day is sent
        // as an empty string.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String sday = day == null ? "" : sdf.format(day);
        Log.d("getOrari", sday);
        Object response = null;
        try {
            response = client.callWithRetry("paline.Trovalinea.Orari", token, lineCode, sday);
        } catch (XMLRPCServerException ex) {
            handleError(ex);
        } catch (XMLRPCException ex) {
            ex.printStackTrace();
        }
        if (response == null) {
            return null;
        }
        return parseTimetable((Map<String, Object>) response);
    }

    public Timetable parseTimetable(Map<String, Object> map) {
        Map<String, Object> result = getMap(map, "risposta"); // NOI18N
        // Each departure entry holds an hour string under "ora" and an array of minute strings
        // under "minuti".
        List<Map<String, Object>> data =
                getList(result, "orari_partenza"); // NOI18N
        Map<String, String[]> timetable = new LinkedHashMap<>();
        Iterator<Map<String, Object>> iter = data.iterator();
        while (iter.hasNext()) {
            Map<String, Object> item = iter.next();
            String hour = (String) item.get("ora"); // NOI18N
            List<String> minutes = getList(item, "minuti"); // NOI18N
            String[] iminutes = minutes.toArray(new String[0]);
            // Hours with no minutes are dropped, so the schedule lists only hours that have
            // departures. A repeated hour replaces the earlier minutes but keeps its original
            // position.
            if (iminutes.length > 0) {
                timetable.put(hour, iminutes);
            }
        }
        // Kept as the text the service sent; it is not parsed into a Date.
        String departureDay = (String) result.get(DEPARTURE_DAY_KEY);
        return new Timetable(departureDay, timetable);
    }

    public List<LabeledLocation> getRouteStops(String token, String stopId,
                                               String routeId, String localCode) throws RouteServiceException {
        Object response = null;
        try {
            // Here the stop id fills the slot that getRouteDetail leaves empty.
            response = client.callWithRetry("paline.Percorso", token, routeId, stopId, "",
                    localCode);
        } catch (XMLRPCServerException ex) {
            handleError(ex);
        } catch (XMLRPCException ex) {
            ex.printStackTrace();
        }
        if (response == null) {
            return null;
        }
        Map<String, Object> map = (Map<String, Object>) response;
        // The stop id is also compared with each stop's vehicle id to flag where that vehicle is.
        return parseStops(map, stopId);
    }

    public List<BusLine> getLinesAtStop(String stopCode) throws RouteServiceException {
        return fetchLinesAtStop(ApiSession.getToken(), stopCode, ApiSession.getLanguage());
    }

    public List<BusLine> fetchLinesAtStop(String token, String stopCode, String language) throws RouteServiceException {
        Object response = null;
        try {
            response = client.callWithRetry("paline.PalinaLinee", token, stopCode, language);
        } catch (XMLRPCServerException ex) {
            handleError(ex);
        } catch (XMLRPCException ex) {
            ex.printStackTrace();
        }
        if (response == null) {
            return null;
        }
        Map<String, Object> map = (Map<String, Object>) response;
        return parseLines(map);
    }

    private List<BusLine> parseLines(Map<String, Object> map) {
        // Unlike the other responses, "risposta" here is itself the array of lines, one map per
        // line.
        List<Map<String, Object>> data = getList(map, "risposta");
        List<BusLine> lines = new ArrayList<>();
        boolean realTime, active;
        for (Map<String, Object> item: data) {
            String code = (String) item.get("linea");
            // Real-time monitoring is signalled by the integer 1.
            realTime = ((int) item.get("monitorata")) == 1;
            try { // "abilitata" may arrive as a boolean or as an integer
                active = (boolean) item.get("abilitata");
            } catch (Exception ex) {
                active = ((int) item.get("abilitata")) == 1;
            }
            lines.add(new BusLine(code, realTime, active));
        }
        return lines;
    }

    public Date getNextDeparture(String token, String stopCode,
                                 String lineCode) throws RouteServiceException {
        Object response = null;
        try {
            response = client.callWithRetry("paline.ProssimaPartenza", token, stopCode, lineCode);
        } catch (XMLRPCServerException ex) {
            handleError(ex);
        } catch (XMLRPCException ex) {
            ex.printStackTrace();
        }
        if (response == null) {
            return null;
        }
        Map<String, Object> map = (Map<String, Object>) response;
        return parseDeparture(map);
    }

    private Date parseDeparture(Map<String, Object> map) {
        Date nextDeparture = null;
        // The payload is a single date-time text in yyyy-MM-dd HH:mm:ss form, parsed with
        // Locale.US.
        String sday = (String) map.get("risposta");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        try {
            nextDeparture = sdf.parse(sday);
        } catch (ParseException ex) {
            // an unparseable date yields null
        }
        return nextDeparture;
    }
    
    /**
     * Each route map becomes a Contact built from its id_percorso, capolinea and descrizione
     * fields, in that order.
     */
    private List<Contact> parseRoutes(Object response) {
        Map<String, Object> data = getMap(response, "risposta"); //NOI18N
        List<Map<String, Object>> messages = getList(data, "percorsi"); //NOI18N
        List<Contact> nMsg = new ArrayList<>();
        for (Map<String, Object> message : messages) {
            nMsg.add(new Contact(
                    (String) message.get("id_percorso"),
                    (String) message.get("capolinea"),
                    (String) message.get("descrizione")));
        }
        return nMsg;
    }
    
    /**
     * Each stop gets its id, display name, traffic level and arrival text. selectedVehicleHere is
     * set only on stops that carry a "veicolo" map; elsewhere it keeps LabeledLocation's default.
     */
    private List<LabeledLocation> parseStops(Map<String, Object> map,
                                             String vehicle) {
        Map<String, Object> data = getMap(map, "risposta"); //NOI18N
        List<Map<String, Object>> stops = getList(data, "fermate"); //NOI18N
        List<LabeledLocation> nStops = new ArrayList<>();
        for (Map<String, Object> stop : stops) {
            LabeledLocation nStop = new LabeledLocation(
                    (String) stop.get("id_palina"),
                    (String) stop.get("nome_ricapitalizzato"));
            // stato_traffico must be an integer, which TrafficLevel.fromCode turns into a level.
            nStop.setTraffic(TrafficStop.TrafficLevel.Companion.fromCode((int) stop.get("stato_traffico")));
            String arrivalTime = getString(stop, "orario_arrivo");
            nStop.setArrivalTime(arrivalTime);
            Map<String, Object> vdata = getMap(stop, "veicolo"); //NOI18N
            if (vdata != null) {
                String routeVehicle = getString(vdata, "id_veicolo"); // NOI18N
                nStop.setSelectedVehicleHere(vehicle.equals(routeVehicle));
            }
            nStops.add(nStop);
        }
        return nStops;
    }
    
    /**
     * Builds the announcement in three steps. First comes the stop list with traffic and any
     * attached vehicle. Then the main route fields are read from "percorso". Finally, each entry
     * in "percorsi" becomes one related announcement, and both route steps use fillRouteDetail.
     */
    private Announcement parseRouteDetail(Map<String, Object> map) {
        Map<String, Object> data = getMap(map, "risposta");
        Announcement ann = new Announcement();
        List<Map<String, Object>> stops = getList(data, "fermate");
        List<TrafficStop> nStops = new ArrayList<>();
        for (Map<String, Object> stop : stops) {
            TrafficStop nStop = new TrafficStop(
                    (String) stop.get("id_palina"),
                    (String) stop.get("nome_ricapitalizzato"));
            nStop.setTraffic(TrafficStop.TrafficLevel.Companion.fromCode((int) stop.get("stato_traffico")));
            Map<String, Object> vdata = getMap(stop, "veicolo");
            // A stop counts as active exactly when the service attached a vehicle to it. That
            // vehicle becomes a one-element arrivals list holding its id and coordinates.
            nStop.setActive(vdata != null);
            if (vdata != null) {
                List<NamedLocation> vehicles = new ArrayList<>();
                String vehicleId = getString(vdata, "id_veicolo");
                double lat = getDouble(vdata, "lat");
                double lon = getDouble(vdata, "lon");
                vehicles.add(new NamedLocation(vehicleId, lat, lon));
                nStop.setArrivals(vehicles);
            }
            nStops.add(nStop);
        }
        ann.setStops(nStops);
        Map<String, Object> routeData = getMap(data, "percorso");
        fillRouteDetail(routeData, ann);
        List<Map<String, Object>> moreRoutes = getList(data, "percorsi");
        List<Announcement> related = new ArrayList<>();
        for (Map<String, Object> routeMap : moreRoutes) {
            Announcement relatedRoute = new Announcement();
            fillRouteDetail(routeMap, relatedRoute);
            related.add(relatedRoute);
        }
        ann.setRelated(related);
        return ann;
    }
    
    /**
     * Text fields become null when absent, but id_news must be present as an integer or getInt
     * throws.
     */
    private void fillRouteDetail(Map<String, Object> map, Announcement ann) {
        ann.setLabel(getString(map, "id_linea"));
        ann.setCode(getString(map, "id_percorso"));
        ann.setDescription(getString(map, "carteggio_dec"));
        ann.setDestination(getString(map, "arrivo"));
        ann.setNewsId(getInt(map, "id_news"));
    }
    
    /**
     * The parameter named vehicle receives the stop id from fetchVehicles. It is stored on each
     * Bus and shown in parentheses after the stop name, as in "name (id)".
     */
    private Map<String, Object> parseVehicles(String vehicle,
            Map<String, Object> response, Set<String> onlyLines) {
        Map<String, Object> data = getMap(response, "risposta"); //NOI18N
        List<Map<String, Object>> vehicles = getList(data, "veicoli"); //NOI18N
        Map<String, Object> map = new HashMap<>();
        List<Bus> buses = new ArrayList<>();
        String stopName = (String) data.get("nome"); // NOI18N
        for (Map<String, Object> v : vehicles) {
            String line = v.get("linea").toString();
            // A null or empty onlyLines keeps every vehicle; otherwise only vehicles whose line
            // text is in the set are kept.
            if (onlyLines != null && !onlyLines.isEmpty() && !onlyLines.contains(line)) {
                continue;
            }
            // The four feature flags and the two arrival flags arrive as integers, where 1 means
            // true. distanza_fermate and tempo_attesa arrive as text and are parsed. tempo_attesa
            // is divided by 60 with integer division, so "150" becomes 2. A missing field throws
            // and aborts the whole parse.
            Bus bus  = new Bus(
                    line,
                    v.get("annuncio").toString(),
                    v.get("id_percorso").toString(),
                    v.get("capolinea").toString(),
                    v.get("id_veicolo").toString(),
                    (int) v.get("meb") == 1,
                    (int) v.get("pedana") == 1,
                    (int) v.get("moby") == 1,
                    (int) v.get("aria") == 1,
                    Integer.parseInt((String) v.get("distanza_fermate")),
                    Integer.parseInt((String) v.get("tempo_attesa")) / 60,
                    (int) v.get("in_arrivo") == 1,
                    (int) v.get("a_capolinea") == 1,
                    String.format("%s (%s)", stopName, vehicle),
                    vehicle);
            buses.add(bus);
        }
        // Callers read the results back by these two keys.
        map.put("buses_map_bus_list", buses);
        map.put("buses_map_stop_name", stopName);
        return map;
    }
    
    /**
     * Time table
     */
    public class Timetable {
        
        /**
         * The departure day text as sent under giorno_partenza.
         */
        private String departureDay;
        /**
         * Maps each hour text to its minute strings in the order parseTimetable inserted them. The
         * map is held as given, not copied.
         */
        private Map<String, String[]> schedule;
        
        /**
         * As an inner class, each Timetable belongs to a BusStopService instance, which
         * parseTimetable supplies implicitly.
         */
        public Timetable(String day, Map<String, String[]> schedule) {
            this.departureDay = day;
            this.schedule = schedule;
        }
        
        public String getDepartureDay() {
            return departureDay;
        }
        
        public Map<String, String[]> getSchedule() {
            return schedule;
        }
    }
    
}
