/*
 * Drives the location screens through Robolectric the way a user reaches them. Each test builds
 * the launching activity, presses its menu item or clicks a row or marker, takes the next started
 * intent, passes it through a Parcel with delivered() and builds the target activity from that
 * copy. The @Before grants fine location, turns the close-stops preference on and sets the
 * geocoder's reply, so every test starts with a located user unless it overrides one of these.
 * moveTo feeds GPS fixes a minute apart through the shadow LocationManager. waitFor holds
 * assertions until lists and map markers have been filled.
 */
package it.valnevan.bus.roma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapAccess;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import it.valnevan.bus.roma.f.route.RoutePlanner;
import it.valnevan.bus.roma.model.Contact;
import it.valnevan.bus.roma.model.NamedItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The location screens as the app opens them, against the stub server: stops near me (list and
 * map), Wikipedia places near a point, a path on the map, picking a point, and the permission
 * outcomes they rest on. The user stands in Via Nazionale; Robolectric's LocationManager and
 * Geocoder give the fix and its address.
 */
@Config(shadows = TestGeocoder.class)
public class LocationScreensTest extends AppTest {
    /**
     * Prefix of every intent extra key the screens exchange; STOP, PATH_ID, VEHICLE_ID and the
     * others are appended to it to form the full key.
     */
    private static final String EXTRA = "it.valnevan.bus.roma.extra.";
    /**
     * One array serves three uses: granting and denying on the shadow application, and as the
     * permissions argument of the simulated permission results.
     */
    private static final String[] FINE = {Manifest.permission.ACCESS_FINE_LOCATION};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Time of the last simulated fix, in milliseconds; moveTo adds 60000 before each fix, so the
     * fixes carry 1060000, 1120000 and so on, each newer than the last.
     */
    private long fixTime = 1000000;

    @Before
    public void userWithLocation() {
        // Granted before any activity is built, so screens that check the permission at creation
        // find it; tests that need a denial revoke it afterwards.
        shadowOf(app).grantPermissions(FINE);
        // commit() writes synchronously, so the screens built later in the test already read the
        // toggle as on.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("showCloseStopsToggle", true).commit();
        // A single address whose only line becomes the close-stops subtitle; tests that need an
        // empty, null or distant reply overwrite this static before building the screen.
        TestGeocoder.fromLocation = Collections.singletonList(address("Via Nazionale, 10, 00184 Roma RM"));
    }

    @Test
    public void stopsNearMeListedByDistanceAndOnTheMap() {
        CloseStopsActivity list = closeStops();
        ListView rows = list.findViewById(R.id.closeStopsListView);
        // The subtitle is the geocoded address line with its commas dropped.
        assertEquals("Via Nazionale 10 00184 Roma RM", list.getSupportActionBar().getSubtitle());
        // Rows read id|name|distance|lines as joined by rowTexts and come in rising distance from
        // the fix set by searchAt, 268 m first and 996 m last.
        assertEquals(Arrays.asList("70003|Nazionale/Palazzo delle Esposizioni|268 m|64 ",
                "70002|Repubblica|379 m|85 A ", "70014|Barberini|527 m|85 A ", "70012|Tritone/Fontana di Trevi|685 m|85 119 ",
                "70001|Termini|708 m|64 A ", "70004|Piazza Venezia|996 m|64 85 119 "), rowTexts(rows));

        // Position 1 is the Repubblica row, so the arrivals intent must carry stop 70002.
        rows.performItemClick(null, 1, 0);
        Intent arrivals = shadowOf(list).getNextStartedActivity();
        assertEquals(BusesActivity.class.getName(), arrivals.getComponent().getClassName());
        // The STOP extra is a Parcelable NamedItem, read after the Parcel round trip so that it
        // unmarshals with the class loader set in delivered.
        assertEquals("70002", ((NamedItem) delivered(arrivals).getParcelableExtra(EXTRA + "STOP")).getItemId());

        CloseStopsMapActivity mapScreen = closeStopsMap(list);
        GoogleMap map = MapAccess.of(mapScreen.mapView);
        List<Marker> markers = MapAccess.markers(map);
        // The map shows the same six stops as the list, in the same order: marker 0 is the
        // nearest, and marker 5 is Piazza Venezia with all three lines in its snippet.
        assertEquals(6, markers.size());
        assertEquals("Nazionale/Palazzo delle Esposizioni", markers.get(0).getTitle());
        assertEquals("64 ", markers.get(0).getSnippet());
        assertEquals("64 85 119 ", markers.get(5).getSnippet());
        assertTrue(MapAccess.myLocationEnabled(map));
        // The camera is fitted to the box of the stops: Piazza Venezia SW, Barberini and Termini NE.
        waitFor(() -> map.getCameraPosition().target.equals(new LatLng((41.8962 + 41.9038) / 2, (12.4823 + 12.5015) / 2)));

        // Marker 3 is Tritone/Fontana di Trevi, the fourth row, so the buses screen gets 70012,
        // here as a plain STOP_ID string instead of the NamedItem the list sends.
        MapAccess.clickInfoWindow(map, markers.get(3));
        Intent fromMarker = shadowOf(mapScreen).getNextStartedActivity();
        assertEquals(BusesActivity.class.getName(), fromMarker.getComponent().getClassName());
        assertEquals("70012", fromMarker.getStringExtra(EXTRA + "STOP_ID"));
    }

    @Test
    public void stopsNearMeWithoutAnAddressOrStopsEndWithAnAlert() {
        // An empty address list and a null one both end in the generic failure alert, so the
        // screen has to cope with either geocoder reply.
        TestGeocoder.fromLocation = new ArrayList<>();
        assertAlert(closeStopsAlert(), R.string.error_alert_failure);
        TestGeocoder.fromLocation = null;
        assertAlert(closeStopsAlert(), R.string.error_alert_failure);
        TestGeocoder.fromLocation = Collections.singletonList(address("Via Appia Nuova, 1000, Roma"));
        // With this address the alert carries the connection-problem message instead of the
        // generic failure; each call rebuilds the screen from a fresh search.
        assertAlert(closeStopsAlert(), R.string.error_alert_connection_problem);
    }

    @Test
    public void placesNearMeFromWikipediaAndAroundAPointPressedOnTheMap() {
        // Places are searched around the same fix that the stops tests use.
        Activity search = searchAt(41.9003, 12.4930);
        shadowOf(search).clickMenuItem(R.id.closePoints);
        NearbyPlacesMapActivity places = Robolectric.buildActivity(NearbyPlacesMapActivity.class,
                delivered(shadowOf(search).getNextStartedActivity())).setup().get();
        GoogleMap map = MapAccess.of(places.mapView);
        waitFor(() -> !MapAccess.markers(map).isEmpty());
        List<Marker> markers = MapAccess.markers(map);
        // Ten places arrive; the snippets show the two distance formats, 484.7 m below a kilometre
        // and 1.04 km above it.
        assertEquals(10, markers.size());
        assertEquals("Terme di Diocleziano", markers.get(0).getTitle());
        assertEquals("484.7 m", markers.get(0).getSnippet());
        assertEquals("Vittoriano", markers.get(2).getTitle());
        assertEquals("1.04 km", markers.get(2).getSnippet());
        // Counts ProgressDialogs among all dialogs shown so far, so a second search started during
        // the map's setup would fail this.
        long progress = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).count();
        assertEquals("one search for one map", 1, progress);

        // A long press searches around the pressed point instead of the user; one place comes
        // back, and the camera centres on it.
        MapAccess.longClick(map, new LatLng(41.7600, 12.3000));
        waitFor(() -> MapAccess.markers(map).size() == 1);
        Marker ostia = MapAccess.markers(map).get(0);
        assertEquals("Ostia Antica", ostia.getTitle());
        assertEquals(ostia.getPosition(), map.getCameraPosition().target);

        MapAccess.clickInfoWindow(map, ostia);
        // Item 1 of the dialog that the info window opens starts a VIEW intent on the place's
        // Wikipedia curid page.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent article = shadowOf(places).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, article.getAction());
        assertEquals("http://en.wikipedia.org/wiki/?curid=1011", article.getDataString());

        // Out at sea nothing is within 10 km: the markers go and the screen stays.
        MapAccess.longClick(map, new LatLng(41.70, 12.10));
        waitFor(() -> MapAccess.markers(map).isEmpty());
        assertFalse(places.isFinishing());
    }

    @Test
    public void aPathOnTheMapWithItsVehiclesFollowingMe() {
        BusRouteMapActivity routeMap = routeMapOfPath();
        assertEquals(app.getString(R.string.bus_route_header, "64"), routeMap.getTitle().toString());
        GoogleMap map = mapOf(routeMap);
        // Waits for at least eight markers, so that index 7 exists: the path's stops come first,
        // from Termini at 0 to Porta Cavalleggeri at 6, then the vehicle.
        waitFor(() -> MapAccess.markers(map).size() >= 8);
        assertEquals(1, MapAccess.polylines(map));
        List<Marker> markers = MapAccess.markers(map);
        assertEquals("Termini", markers.get(0).getTitle());
        assertEquals("Porta Cavalleggeri/San Pietro", markers.get(6).getTitle());
        Marker vehicle = markers.get(7);
        // The title need only begin with the vehicle_title_map text for vehicle 31; the message
        // argument prints the actual title if it fails.
        assertTrue(vehicle.getTitle(), vehicle.getTitle().startsWith(routeMap.getString(R.string.vehicle_title_map, "31")));

        MapAccess.clickInfoWindow(map, vehicle);
        Intent vehicleScreen = shadowOf(routeMap).getNextStartedActivity();
        assertEquals(VehicleActivity.class.getName(), vehicleScreen.getComponent().getClassName());
        assertEquals("6401", vehicleScreen.getStringExtra(EXTRA + "PATH_ID"));
        // Ties the marker's title to the VEHICLE_ID extra that the vehicle screen receives.
        assertEquals(vehicle.getTitle(), routeMap.getString(R.string.vehicle_title_map, vehicleScreen.getStringExtra(EXTRA + "VEHICLE_ID")));
        MapAccess.clickInfoWindow(map, markers.get(3));
        // Marker 3 is a stop, so its info window opens arrivals for 70005 instead of a vehicle.
        assertEquals("70005", shadowOf(routeMap).getNextStartedActivity().getStringExtra(EXTRA + "STOP_ID"));

        assertTrue(MapAccess.myLocationEnabled(map));
        // Before following is toggled, a new fix moves the camera onto it.
        moveTo(41.8990, 12.4700);
        assertEquals(new LatLng(41.8990, 12.4700), map.getCameraPosition().target);
        // After follow_position is toggled, the next fix leaves the camera at the previous point.
        shadowOf(routeMap).clickMenuItem(R.id.follow_position);
        moveTo(41.9100, 12.4600);
        assertEquals(new LatLng(41.8990, 12.4700), map.getCameraPosition().target);
    }

    @Test
    public void aStopAloneOnTheMapFromItsArrivals() {
        // Arrivals opened with both a stop and a path; showOnMap still yields a map of that stop
        // alone, with the only-stop title, one marker and no polyline.
        Intent arrivals = new Intent(app, BusesActivity.class)
                .putExtra(EXTRA + "STOP", new NamedItem("70004", "Piazza Venezia")).putExtra(EXTRA + "PATH_ID", "6401");
        BusesActivity buses = Robolectric.buildActivity(BusesActivity.class, delivered(arrivals)).setup().get();
        shadowOf(buses).clickMenuItem(R.id.showOnMap);
        Intent intent = delivered(shadowOf(buses).getNextStartedActivity());
        BusRouteMapActivity stopMap = Robolectric.buildActivity(BusRouteMapActivity.class, intent).setup().get();
        assertEquals(app.getString(R.string.bus_route_header_only_stop), stopMap.getTitle().toString());
        GoogleMap map = mapOf(stopMap);
        waitFor(() -> !MapAccess.markers(map).isEmpty());
        assertEquals(1, MapAccess.markers(map).size());
        assertEquals("Piazza Venezia", MapAccess.markers(map).get(0).getTitle());
        assertEquals(0, MapAccess.polylines(map));
    }

    @Test
    public void pickingAPointFromThePlanner() {
        // The planner starts with a waypoint at 41.9009, 12.4833 as its stop address, which the
        // picker then shows as its single marker.
        Intent toHere = new Intent(app, RoutePlannerActivity.class)
                .putExtra(EXTRA + "STOP_ADDRESS", RoutePlanner.createWaypoint(41.9009, 12.4833));
        RoutePlannerActivity planner = Robolectric.buildActivity(RoutePlannerActivity.class, toHere).setup().get();
        planner.findViewById(R.id.route_planner_stopaddress_options).performClick();
        // Started for result; the same intent is replayed to receiveResult below, so the planner
        // matches the result to its request.
        Intent pick = shadowOf(planner).getNextStartedActivityForResult().intent;
        PickPositionMapActivity picker = Robolectric.buildActivity(PickPositionMapActivity.class, delivered(pick)).setup().get();
        GoogleMap map = MapAccess.of(picker.mapView);
        assertEquals(1, MapAccess.markers(map).size());
        assertEquals(new LatLng(41.9009, 12.4833), MapAccess.markers(map).get(0).getPosition());

        // A tap moves the single marker instead of adding a second one.
        MapAccess.click(map, new LatLng(41.898612, 12.476934));
        assertEquals(1, MapAccess.markers(map).size());
        shadowOf(picker).clickMenuItem(R.id.confirm);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        shadowOf(planner).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // The planner shows the picked point at four decimals: 41.898612 becomes 41.8986 and
        // 12.476934 becomes 12.4769.
        assertEquals("41.8986,12.4769",
                ((TextView) planner.findViewById(R.id.route_planner_stopaddress_edittext)).getText().toString());
    }

    @Test
    public void deniedLocationLeavesTheStopsMapWorkingUntilGranted() {
        CloseStopsActivity list = closeStops();
        // Denied after the list was built but before the map, so only the map screen meets the
        // denial.
        shadowOf(app).denyPermissions(FINE);
        CloseStopsMapActivity mapScreen = closeStopsMap(list);
        GoogleMap map = MapAccess.of(mapScreen.mapView);
        assertEquals(6, MapAccess.markers(map).size());
        assertFalse(MapAccess.myLocationEnabled(map));
        // The map asks for the permission under request code 7, and the results below answer with
        // that code.
        assertEquals(7, shadowOf(mapScreen).getLastRequestedPermission().requestCode);

        // A denial keeps my-location off while the markers stay; it turns on only after both the
        // shadow grant and a granted result.
        mapScreen.onRequestPermissionsResult(7, FINE, new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(MapAccess.myLocationEnabled(map));
        shadowOf(app).grantPermissions(FINE);
        mapScreen.onRequestPermissionsResult(7, FINE, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(MapAccess.myLocationEnabled(map));
    }

    @Test
    public void deniedLocationLeavesThePathMapWithoutUpdatesUntilGranted() {
        // Denied before any screen is built, so the path map registers no location listener at
        // all.
        shadowOf(app).denyPermissions(FINE);
        BusRouteMapActivity routeMap = routeMapOfPath();
        GoogleMap map = mapOf(routeMap);
        waitFor(() -> MapAccess.markers(map).size() >= 8);
        assertFalse(MapAccess.myLocationEnabled(map));
        assertTrue(shadowOf(locationManager()).getRequestLocationUpdateListeners().isEmpty());

        routeMap.onRequestPermissionsResult(0, FINE, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(shadowOf(locationManager()).getRequestLocationUpdateListeners().isEmpty());
        shadowOf(app).grantPermissions(FINE);
        routeMap.onRequestPermissionsResult(0, FINE, new int[] {PackageManager.PERMISSION_GRANTED});
        // Grants arrive under code 0 and again under code 5, yet exactly one listener ends up
        // registered, so a repeated grant must not add a second.
        routeMap.onRequestPermissionsResult(5, FINE, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(1, shadowOf(locationManager()).getRequestLocationUpdateListeners().size());
        assertTrue(MapAccess.myLocationEnabled(map));
        // With updates now on, a fix moves the camera as it does in the path test.
        moveTo(41.8990, 12.4700);
        assertEquals(new LatLng(41.8990, 12.4700), map.getCameraPosition().target);
    }

    /** The search screen, launched as the app starts, once the user's fix has arrived. */
    private Activity searchAt(double lat, double lng) {
        // setup() takes the search screen through create, start and resume before the fix arrives.
        Activity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        moveTo(lat, lng);
        return search;
    }

    private Intent closeStopsIntent() {
        // Opens close stops from the use-my-location item, with the user at 41.9003, 12.4930; the
        // component check fails early if the item starts another screen.
        Activity search = searchAt(41.9003, 12.4930);
        shadowOf(search).clickMenuItem(R.id.useMyLocation);
        Intent intent = shadowOf(search).getNextStartedActivity();
        assertEquals(CloseStopsActivity.class.getName(), intent.getComponent().getClassName());
        return delivered(intent);
    }

    private CloseStopsActivity closeStops() {
        CloseStopsActivity list = Robolectric.buildActivity(CloseStopsActivity.class, closeStopsIntent()).setup().get();
        ListView rows = list.findViewById(R.id.closeStopsListView);
        // The stops load after setup returns, so callers get the screen only once its list has
        // rows.
        waitFor(() -> rows.getAdapter().getCount() > 0);
        return list;
    }

    private CloseStopsMapActivity closeStopsMap(CloseStopsActivity list) {
        shadowOf(list).clickMenuItem(R.id.close_stops_map_menu_item);
        Intent intent = delivered(shadowOf(list).getNextStartedActivity());
        return Robolectric.buildActivity(CloseStopsMapActivity.class, intent).setup().get();
    }

    /** Line 64's path from Termini, as the lines screen opens it, then its map from the menu. */
    private BusRouteMapActivity routeMapOfPath() {
        // PATH is a Contact holding the path id 6401 and its last stop; BUS_ID 64 ends up in the
        // map's title.
        Intent path = new Intent(app, StopsActivity.class)
                .putExtra(EXTRA + "PATH", new Contact("6401", "Porta Cavalleggeri/San Pietro"))
                .putExtra(EXTRA + "BUS_ID", "64");
        StopsActivity stops = Robolectric.buildActivity(StopsActivity.class, delivered(path)).setup().get();
        RecyclerView stopList = stops.findViewById(R.id.stopslistView);
        // The map menu item is pressed only after the stop list has loaded.
        waitFor(() -> stopList.getAdapter().getItemCount() > 0);
        shadowOf(stops).clickMenuItem(R.id.show_on_map_menu_item);
        Intent intent = delivered(shadowOf(stops).getNextStartedActivity());
        return Robolectric.buildActivity(BusRouteMapActivity.class, intent).setup().get();
    }

    private static GoogleMap mapOf(BusRouteMapActivity routeMap) {
        // The path map keeps its map in a fragment, unlike the screens whose mapView field the
        // tests read directly.
        return MapAccess.of((SupportMapFragment) routeMap.getSupportFragmentManager().findFragmentById(R.id.map_fragment));
    }

    private LocationManager locationManager() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    private void moveTo(double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        // Advancing the shared fixTime first keeps each fix newer than the previous one across the
        // whole test.
        fix.setTime(fixTime += 60000);
        shadowOf(locationManager()).simulateLocation(fix);
        waitFor(() -> true);
    }

    /** The intent as another activity receives it: through a Parcel. */
    private static Intent delivered(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Rewinds to the start so that createFromParcel reads what writeToParcel just wrote.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        // The copy no longer refers to the parcel, so the parcel goes back to the pool.
        parcel.recycle();
        // Parcelable extras such as NamedItem and Contact are unmarshalled with this class loader
        // when they are first read.
        copy.setExtrasClassLoader(LocationScreensTest.class.getClassLoader());
        return copy;
    }

    private static List<String> rowTexts(ListView rows) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Each row is bound with a null convertView, so the adapter inflates a fresh view for
            // every position.
            View row = rows.getAdapter().getView(i, null, rows);
            texts.add(text(row, R.id.closeStopId) + "|" + text(row, R.id.closeStopName) + "|"
                    + text(row, R.id.closeStopDistance) + "|" + text(row, R.id.closeStopLines));
        }
        return texts;
    }
    private CloseStopsActivity closeStopsAlert() {
        Intent intent = closeStopsIntent();
        // Clears dialogs left by earlier screens, so the wait below sees only this screen's alert.
        ShadowAlertDialog.reset();
        CloseStopsActivity list = Robolectric.buildActivity(CloseStopsActivity.class, intent).setup().get();
        // A ProgressDialog is also an AlertDialog, so it is excluded; the wait passes only once
        // the loading dialog has given way to the real alert.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return list;
    }

    private static Address address(String line) {
        Address address = new Address(Locale.ITALY);
        address.setAddressLine(0, line);
        return address;
    }

    private void assertAlert(Activity screen, int message) {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Checks the message, presses the positive button and then requires the screen to finish.
        assertEquals(app.getString(message), shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(screen::isFinishing);
    }
}
