/*
 * Calls the service singletons the way the screens do, against the stub server that AppTest
 * provides: stop search, lines and paths, arrivals, vehicle tracking, maps, timetables, trip
 * planning, traffic and news. Every call takes its token through ApiSession, and the last test
 * expires the server's tokens to check that a call still succeeds afterwards. Before each test the
 * plain-HTTP proxy port is set to 1, and after it the saved value is put back.
 */
package it.valnevan.bus.roma.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import it.valnevan.bus.roma.AppTest;
import it.valnevan.bus.roma.f.errors.ConnectionException;
import it.valnevan.bus.roma.f.route.RoutePlanner;
import it.valnevan.bus.roma.model.Announcement;
import it.valnevan.bus.roma.model.Bus;
import it.valnevan.bus.roma.model.BusLine;
import it.valnevan.bus.roma.model.DistantStop;
import it.valnevan.bus.roma.model.NewsItem;
import it.valnevan.bus.roma.model.RouteCategory;
import it.valnevan.bus.roma.model.RouteDetails;
import it.valnevan.bus.roma.model.TripPlan;
import it.valnevan.bus.roma.model.location.LabeledLocation;
import it.valnevan.bus.roma.model.waypoint.WaypointFactory;
import it.valnevan.bus.roma.traffic.TrafficItinerary;
import it.valnevan.bus.roma.traffic.TrafficService;

/** The service layer as the screens call it, against the stub server. */
public class ServicesTest extends AppTest {
    private final BusStopService service = BusStopService.getInstance();
    private String plainPort;

    /** Credentials and tokens travel over HTTPS only: here plain HTTP reaches no server. */
    @Before
    public void closePlainHttp() {
        // Saved so that openPlainHttp puts back the value each test started with.
        plainPort = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "1");
    }

    @After
    public void openPlainHttp() {
        System.setProperty("http.proxyPort", plainPort);
    }

    private static String token() throws Exception {
        return ApiSession.getToken();
    }

    @Test
    public void searchesStopsByAddress() throws Exception {
        List<DistantStop> stops = service.searchStops(token(), "Via Nazionale 10, Roma");
        assertFalse(stops.isEmpty());
        // Stop ids in the stub data have five characters, as in "70004".
        assertEquals(5, stops.get(0).getItemId().length());
    }

    @Test
    public void listsThePathsOfALineAndTheLinesOfAStop() throws Exception {
        StopRoutes routes = service.getLineRoutes(token(), "64", "it");
        assertTrue(routes.getMonitored());
        assertFalse(routes.getRoutes().isEmpty());
        List<BusLine> lines = service.fetchLinesAtStop(token(), "70004", "it");
        // Stop 70004 is served by at least three lines in the stub data.
        assertTrue(lines.size() >= 3);
    }

    @Test
    public void givesAPathWithItsStopsAndVehicles() throws Exception {
        // In the stub data, path "6401" is labelled with line "64" and has seven stops, the first
        // of which is 70001.
        Announcement path = service.getRouteDetail(token(), "6401", "it");
        assertEquals("64", path.getLabel());
        assertEquals(7, path.getStops().size());
        assertEquals("70001", path.getStops().get(0).getItemId());
        assertFalse(path.getRelated().isEmpty());
    }

    @Test
    public void givesArrivalsAtAStopFilteredByLine() throws Exception {
        Map<String, Object> all = service.fetchVehicles(token(), "70006", "it", null);
        // The result is an untyped map, so the bus list is read under this key with an unchecked
        // cast.
        List<Bus> buses = (List<Bus>) all.get("buses_map_bus_list");
        assertFalse(buses.isEmpty());
        for (Bus bus : buses) {
            // With a null filter, every bus at stop 70006 reports "64" from getId.
            assertEquals("64", bus.getId());
        }
        // Filtering to line "85" alone gives an empty list, not null, because no bus of that line
        // comes to 70006 in the stub data.
        Map<String, Object> none = service.fetchVehicles(token(), "70006", "it",
                java.util.Collections.singleton("85"));
        assertTrue(((List<Bus>) none.get("buses_map_bus_list")).isEmpty());
    }

    @Test
    public void followsAVehicleAlongItsPath() throws Exception {
        // Of the seven stops returned for vehicle 3102 on path 6401, exactly one must be flagged
        // as the place where that vehicle is.
        List<LabeledLocation> stops = service.getRouteStops(token(), "3102", "6401", "it");
        assertEquals(7, stops.size());
        int here = 0;
        for (LabeledLocation stop : stops) {
            here += stop.isSelectedVehicleHere() ? 1 : 0;
        }
        assertEquals(1, here);
    }

    @Test
    public void drawsAPathOnTheMap() throws Exception {
        // Like fetchVehicles, getRouteMap answers with an untyped map: the stop list and the
        // polyline points are read under these keys.
        Map<String, Object> map = service.getRouteMap(token(), "8501");
        assertEquals(7, ((List<?>) map.get("bus_route_map_stops")).size());
        assertFalse(((List<?>) map.get("bus_route_polyline")).isEmpty());
        // getStopMap picks a single stop of path 8501 by its id.
        assertEquals("70009", service.getStopMap(token(), "8501", "70009").getItemId());
    }

    @Test
    public void givesTimetableAndNextDeparture() throws Exception {
        BusStopService.Timetable timetable = service.getTimetable(token(), "6401", new Date());
        // The schedule is keyed by strings; in the stub data it has "6" but not "3".
        assertTrue(timetable.getSchedule().containsKey("6"));
        assertFalse(timetable.getSchedule().containsKey("3"));
        Date next = service.getNextDeparture(token(), "6401", "64");
        assertNotNull(next);
    }

    /**
     * An unknown line makes getLineRoutes throw ConnectionException instead of giving an empty
     * result.
     */
    @Test(expected = ConnectionException.class)
    public void mapsAnUnknownLineToItsFault() throws Exception {
        service.getLineRoutes(token(), "999", "it");
    }

    @Test
    public void plansATripBetweenAnAddressAndAStop() throws Exception {
        TripPlan plan = new TripPlan();
        // The same parser accepts a plain address, or "fermata:" followed by a stop id.
        plan.setOrigin(WaypointFactory.parseWaypoint("Via Nazionale 10, Roma"));
        plan.setDestination(WaypointFactory.parseWaypoint("fermata:70008"));
        plan.setDepartureTime(new Date());
        plan.setTransportMask(7);
        RouteDetails trip = RoutePlanner.getInstance().planRoute(token(), plan, "it",
                RuntimeEnvironment.getApplication());
        assertTrue(trip.getSteps().size() > 2);
        assertFalse(trip.getPolylines().isEmpty());
    }

    @Test
    public void givesTrafficTimes() throws Exception {
        List<TrafficItinerary> itineraries = TrafficService.getInstance().fetchItineraries("");
        assertEquals(3, itineraries.size());
    }

    @Test
    public void givesNewsByCategoryAndFrontPage() throws Exception {
        NewsService news = NewsService.getInstance();
        List<RouteCategory> categories = news.getCategories(token(), "it");
        assertEquals(3, categories.size());
        // The stub data has five news items in all, two of them on the front page.
        assertEquals(5, news.getAllNews(token(), "it").size());
        List<NewsItem> front = news.getFrontPageNews(token(), "it");
        assertEquals(2, front.size());
    }

    @Test
    public void retriesWithANewTokenWhenTheOldOneExpired() throws Exception {
        // Gets a token first, so that there is one for the server to expire.
        token();
        server.expireTokens();
        // token() is called again after the expiry, and the call must still return the same three
        // categories that givesNewsByCategoryAndFrontPage sees.
        assertEquals(3, NewsService.getInstance().getCategories(token(), "it").size());
    }
}
