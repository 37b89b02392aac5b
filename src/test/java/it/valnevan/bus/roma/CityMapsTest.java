/*
 * Opens each city map screen from the launcher's drawer and checks what it draws and where its
 * taps lead. Every screen test goes through fromDrawer, then reads the map through MapAccess and
 * polls with waitFor until the expected marker count or the list adapter appears, because the data
 * arrives from background work. Station markers lead through assertPlannerOpensAt into the route
 * planner. The ticket shop tests fill TestGeocoder with givePlaces before searching, so that shop
 * addresses resolve to fixed coordinates.
 */
package it.valnevan.bus.roma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapAccess;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PolygonOptions;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import it.valnevan.bus.roma.model.waypoint.PointWaypoint;
import it.valnevan.bus.roma.ztl.ZtlArea;
import it.valnevan.bus.roma.ztl.ZtlGisServer;
import it.valnevan.bus.roma.ztl.ZtlInfo;

/**
 * The city maps reached from the drawer: metro and railways from the app's XML, the restricted
 * traffic zones from ArcGIS and the ticket shops from the operator's pages, against the stub server.
 */
@Config(shadows = TestGeocoder.class)
public class CityMapsTest extends AppTest {

    /** Opens the app, picks the drawer item and opens the screen it starts. */
    private static <T extends Activity> T fromDrawer(int item, Class<T> type) {
        SearchActivity app = openApp();
        // performIdentifierAction returns true only when the item was handled, so a drawer entry
        // with no handler fails here rather than later in follow.
        assertTrue(((NavigationView) app.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0));
        T screen = follow(app, type);
        // One idle pass lets the new screen's posted work run before its started activities are
        // cleared.
        waitFor(() -> true);
        // the location permission requests made on connecting are not what the tests follow
        shadowOf(screen).clearNextStartedActivities();
        return screen;
    }

    private static GoogleMap fragmentMap(FragmentActivity activity) {
        // The metro and railway screens hold their map in a SupportMapFragment under map_fragment.
        // The zone and shop screens use a MapView, which their tests read directly.
        return MapAccess.of((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map_fragment));
    }

    private static Marker marker(GoogleMap map, String title) {
        // Returns the first marker whose title matches, so with duplicate titles the one added
        // first wins.
        for (Marker m : MapAccess.markers(map)) {
            if (title.equals(m.getTitle())) {
                return m;
            }
        }
        throw new AssertionError("no marker " + title);
    }

    /** The info window of the station opens the route planner with the station as destination. */
    private static void assertPlannerOpensAt(Activity map, LatLng station) {
        Intent planner = shadowOf(map).getNextStartedActivity();
        assertEquals(RoutePlannerActivity.class.getName(), planner.getComponent().getClassName());
        // The extra carries the station as a PointWaypoint, and its coordinates must equal the
        // marker's position exactly.
        PointWaypoint point = (PointWaypoint) planner.getSerializableExtra("it.valnevan.bus.roma.extra.STOP_ADDRESS");
        assertEquals(station, point.getLatLng());
        RoutePlannerActivity planning = Robolectric.buildActivity(RoutePlannerActivity.class, planner).setup().get();
        // The planner shows the destination as latitude and longitude joined by a comma. For
        // Termini, 41.901 and 12.5015 give 41.901,12.5015.
        assertEquals(station.latitude + "," + station.longitude,
                ((EditText) planning.findViewById(R.id.route_planner_stopaddress_edittext)).getText().toString());
    }

    @Test
    public void metroMapDrawsTheLinesAndAStationOpensThePlanner() {
        MetroMapActivity metro = fromDrawer(R.id.nav_service_metro, MetroMapActivity.class);
        GoogleMap map = fragmentMap(metro);
        // Markers appear only after background loading, so their count is polled. 33 station
        // markers and four line polylines are expected.
        waitFor(() -> MapAccess.markers(map).size() == 33);
        assertEquals("Mappa metro", metro.getTitle().toString());
        assertEquals(4, MapAccess.polylines(map));
        Marker termini = marker(map, "Termini");
        assertEquals(new LatLng(41.901, 12.5015), termini.getPosition());
        MapAccess.clickInfoWindow(map, termini);
        assertPlannerOpensAt(metro, termini.getPosition());
    }

    @Test
    public void railwaysMapDrawsTheLinesWithTheirRouteAndAStationOpensThePlanner() {
        RailwaysMapActivity rail = fromDrawer(R.id.nav_service_rail, RailwaysMapActivity.class);
        GoogleMap map = fragmentMap(rail);
        waitFor(() -> MapAccess.markers(map).size() == 16);
        assertEquals(3, MapAccess.polylines(map));
        // The snippet names the line that the station belongs to, such as FL1 or Roma-Lido.
        assertEquals("FL1", marker(map, "Roma Tiburtina").getSnippet());
        assertEquals("Roma-Lido", marker(map, "Acilia").getSnippet());
        // getIdentifier returns 0 for a name that does not exist, so this only checks that the
        // train icon is packaged.
        assertTrue(rail.getResources().getIdentifier("ic_train", "drawable", rail.getPackageName()) != 0);
        Marker station = marker(map, "Saxa Rubra");
        MapAccess.clickInfoWindow(map, station);
        // The expected position is written out rather than read from the marker, so this also
        // checks where Saxa Rubra was placed.
        assertPlannerOpensAt(rail, new LatLng(41.9745, 12.4835));
    }

    @Test
    public void ztlMapDrawsTheZonesOnceListsThemAndFollowsTheList() {
        ZtlMapActivity ztl = fromDrawer(R.id.nav_service_ztl, ZtlMapActivity.class);
        GoogleMap map = MapAccess.of((MapView) ztl.findViewById(R.id.ztl_map_view));
        ExpandableListView list = ztl.findViewById(R.id.ztlInfo);
        // A set adapter is taken as the sign that loading has ended.
        waitFor(() -> list.getExpandableListAdapter() != null);
        // loaded and drawn once: one progress, ten outlines (Centro storico has two) and nine gates
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).count());
        List<PolygonOptions> outlines = MapAccess.polygons(map);
        assertEquals(10, outlines.size());
        assertEquals(9, MapAccess.markers(map).size());
        assertEquals(Color.parseColor("#33B5E5"), outlines.get(2).getStrokeColor());
        assertEquals(Color.parseColor("#8833B5E5"), outlines.get(2).getFillColor());

        ExpandableListAdapter zones = list.getExpandableListAdapter();
        assertEquals(9, zones.getGroupCount());
        // Group 0, whose outline has a null stroke colour in the next test, shows black text.
        // Group 2 shows its zone's colour.
        TextView centre = zones.getGroupView(2, false, null, list).findViewById(R.id.text);
        assertEquals("Centro storico (diurna)", centre.getText().toString());
        assertEquals(Color.parseColor("#33B5E5"), centre.getCurrentTextColor());
        assertEquals(Color.BLACK, ((TextView) zones.getGroupView(0, false, null, list).findViewById(R.id.text)).getCurrentTextColor());
        // Zone 0 has no gates and therefore no children; zone 2 has three.
        assertEquals(0, zones.getChildrenCount(0));
        assertEquals(3, zones.getChildrenCount(2));
        // only the adapter's own arrow: the list draws no indicator of its own
        assertNull(ReflectionHelpers.getField(list, "mGroupIndicator"));

        // the check box hides the zone's gates and shows them again
        CheckBox shown = zones.getGroupView(2, false, null, list).findViewById(R.id.checkbox);
        // The click toggles only that zone's gate markers. Via Nazionale belongs to group 2 and
        // hides, while Via Marmorata stays shown.
        shown.performClick();
        assertFalse(marker(map, "Via Nazionale").isVisible());
        assertTrue(marker(map, "Via Marmorata").isVisible());
        shown.performClick();
        assertTrue(marker(map, "Via Nazionale").isVisible());

        // a gate in the list centres the map on it
        list.expandGroup(2);
        // Child 1 of group 2 is packed and then turned into a flat list position, which counts the
        // rows above it. This works only once the group is expanded.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(2, 1));
        assertTrue(list.performItemClick(null, flat, list.getItemIdAtPosition(flat)));
        Marker gate = marker(map, "Via Nazionale");
        assertTrue(gate.isInfoWindowShown());
        assertEquals(gate.getPosition(), map.getCameraPosition().target);
        assertEquals(18f, map.getCameraPosition().zoom, 0);
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED,
                ((SlidingUpPanelLayout) ztl.findViewById(R.id.sliding_layout)).getPanelState());
    }

    @Test
    public void ztlZonesAreReadFromTheirOutlineAndGateQueries() {
        // Reads the zones straight from the server class, with no activity, so only parsing is
        // checked.
        List<ZtlInfo> zones = new ZtlGisServer().getZones();
        assertEquals(9, zones.size());
        // no gate layer: its query fails and leaves the gates unset, the outline is read
        assertEquals("Anello Ferroviario", zones.get(0).getName());
        assertNull(zones.get(0).getAreas());
        assertEquals(1, zones.get(0).getPolygons().size());
        // rings are [lng, lat]
        assertEquals(new LatLng(41.932, 12.46), zones.get(0).getPolygons().get(0).getPoints().get(0));
        assertNull(zones.get(0).getPolygons().get(0).getStrokeColor());
        // Zone 2 has gates. The first gate's name, location and position come from the gate
        // query's fields.
        ZtlArea corso = zones.get(2).getAreas().get(0);
        assertEquals("Via del Corso", corso.getName());
        assertEquals("angolo Piazza del Popolo", corso.getLocation());
        assertEquals(new LatLng(41.9105, 12.4765), corso.getPosition());
        // a blank reference gives an empty location; other services spell the fields Localizz/Presso
        assertEquals("", zones.get(4).getAreas().get(0).getLocation());
        assertEquals("Viale di Trastevere", zones.get(7).getAreas().get(0).getName());
        assertEquals("Piazza Sonnino", zones.get(7).getAreas().get(0).getLocation());
    }

    private static SearchView searchView(Activity activity) {
        // One idle pass first, so that the toolbar menu already holds the search item.
        waitFor(() -> true);
        return (SearchView) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search).getActionView();
    }

    private static AlertDialog latestAlert() {
        // The most recent alert shown in this test, or null if none has been shown. It stays the
        // same object until another alert appears.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void givePlaces() {
        // Each entry maps an address text to a latitude and longitude. The shop at Via Nazionale 5
        // is therefore expected exactly at 41.9006, 12.4935.
        TestGeocoder.places.put("Via Nazionale 5, Roma", new double[] {41.9006, 12.4935});
        TestGeocoder.places.put("Via Milano 12, Roma", new double[] {41.8994, 12.4915});
        TestGeocoder.places.put("Piazza della Repubblica 1, Roma", new double[] {41.9025, 12.4965});
        TestGeocoder.places.put("Via del Corso 250, Roma", new double[] {41.8999, 12.4811});
    }

    @Test
    public void ticketShopsFromTheDrawerAreFoundMarkedAndCalled() {
        givePlaces();
        TicketShopsMapActivity shops = fromDrawer(R.id.nav_service_shops, TicketShopsMapActivity.class);
        GoogleMap map = MapAccess.of((MapView) shops.findViewById(R.id.map_view));
        searchView(shops).setQuery("Via Nazionale 10, Roma", true);
        // Four shops are counted within 800 m, but only three markers are expected, because one
        // shop has no address to mark.
        waitFor(() -> MapAccess.markers(map).size() == 3);
        // the nearest one has no address to mark
        assertEquals("Rivendite entro 800 m da Via Nazionale 10, Roma: 4",
                ((TextView) shops.findViewById(R.id.mapTitle)).getText().toString());
        // Index 0 is the nearest shop. The camera ends on index 2, the last marker added.
        Marker nearest = MapAccess.markers(map).get(0);
        assertEquals("Tabaccheria", nearest.getTitle());
        assertEquals("Indirizzo: Via Nazionale 5, Roma", nearest.getSnippet());
        assertEquals(new LatLng(41.9006, 12.4935), nearest.getPosition());
        assertEquals("Edicola", MapAccess.markers(map).get(2).getTitle());
        assertEquals(MapAccess.markers(map).get(2).getPosition(), map.getCameraPosition().target);

        MapAccess.clickInfoWindow(map, nearest);
        AlertDialog dialog = latestAlert();
        // The message is the snippet followed by the phone number on a new line. The positive
        // button dials that number, and the neutral one opens a geo URI that uses the coordinates
        // as both position and query.
        assertEquals("Indirizzo: Via Nazionale 5, Roma\n064881234", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        Intent call = shadowOf(shops).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:064881234", call.getDataString());
        // A button press closes the dialog, so the info window is clicked again to get a fresh
        // one.
        MapAccess.clickInfoWindow(map, nearest);
        latestAlert().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitFor(() -> true);
        assertEquals("geo:41.9006,12.4935?q=41.9006,12.4935", shadowOf(shops).getNextStartedActivity().getDataString());
    }

    @Test
    public void ticketShopSearchAsksAmongAmbiguousAddressesOrTellsNoneFound() {
        givePlaces();
        TicketShopsMapActivity shops = fromDrawer(R.id.nav_service_shops, TicketShopsMapActivity.class);
        GoogleMap map = MapAccess.of((MapView) shops.findViewById(R.id.map_view));
        SearchView search = searchView(shops);
        search.setQuery("via nazionale", true);
        // Two matching addresses bring up a list dialog, and the poll waits until its list view
        // exists.
        waitFor(() -> latestAlert() != null && latestAlert().getListView() != null);
        AlertDialog choices = latestAlert();
        assertEquals("Scegli l'indirizzo", shadowOf(choices).getTitle().toString());
        assertEquals("[Via Nazionale 10, Roma, Via Nazionale 200, Roma]", Arrays.toString(shadowOf(choices).getItems()));
        // Picking item 1 writes that address into the search field and searches from it, so the
        // map fills with its four shops.
        shadowOf(choices).clickOnItem(1);
        assertEquals("Via Nazionale 200, Roma", search.getQuery().toString());
        // four shops lie within reach of the chosen address
        waitFor(() -> MapAccess.markers(map).size() == 4);
        assertEquals("Bar", MapAccess.markers(map).get(0).getTitle());

        search.setQuery("Piazza Navona", true);
        // An address that cannot be found clears the query and leaves the markers of the last
        // search in place.
        waitFor(() -> "Indirizzo non trovato".equals(String.valueOf(shadowOf(latestAlert()).getMessage())));
        assertEquals("", search.getQuery().toString());
        assertEquals(4, MapAccess.markers(map).size());
    }
}
