/*
 * Drives the app under Robolectric: each test builds the planner from the intent the drawer
 * starts, fills its fields, presses calculate, and builds the RouteActivity from the intent the
 * planner starts. Every screen is therefore created from an intent the screen before it emitted.
 * The helpers at the end share that path: openPlanner goes through SearchActivity's navigation
 * menu, planToStop fills a street and stop 70008, and plan returns once no progress dialog is
 * showing. Assertions read views, dialogs and started intents through shadows, and
 * RecentSearchStore shows what the planner saved. The main looper runs posted work only when
 * settle or waitFor drives it, so clicks that post work are followed by one of them.
 */
package it.valnevan.bus.roma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapAccess;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import it.valnevan.bus.roma.model.AddressUtils;
import it.valnevan.bus.roma.model.BusStop;
import it.valnevan.bus.roma.model.NamedItem;
import it.valnevan.bus.roma.model.waypoint.PointWaypoint;
import it.valnevan.bus.roma.model.waypoint.StopWaypoint;
import it.valnevan.bus.roma.model.waypoint.StreetAddress;
import it.valnevan.bus.roma.model.waypoint.WaypointFactory;
import it.valnevan.bus.roma.service.ApiSession;
import it.valnevan.bus.roma.view.FlowLayout;

/** The route planner, its trip, the trip's map and its PDF, from the drawer against the stub server. */
public class RoutePlannerTest extends AppTest {

    @Test
    public void plansATripFromTheDrawerAndRemembersIt() {
        RouteActivity route = planToStop("Via del Corso 300");
        // The stored query joins the start's display name and the stop waypoint with "|": "Via del
        // Corso 300, Roma" and "fermata:70008".
        assertEquals("Via del Corso 300, Roma|fermata:70008", new RecentSearchStore(app()).getSearch(0).getQuery());
        assertEquals(2, new RecentSearchStore(app()).getSearch(0).getType());

        // start, walk, the stop where the bus is taken, bus 64, arrival; the summary: walk, then 64
        assertEquals(Arrays.asList(1, 16, 4, 128, 2), stepTypes(route));
        assertEquals("Via del Corso 300, Roma", text(route, R.id.routePlanStart));
        assertEquals("Porta Cavalleggeri/San Pietro", text(route, R.id.routePlanStop));
        FlowLayout summary = route.findViewById(R.id.routeSummary);
        assertEquals(2, summary.getChildCount());
        assertEquals("64", ((TextView) summary.getChildAt(1)).getText().toString());
        // Checks that the "64" chip is laid out to the right of the walk chip and does not overlap
        // it.
        assertTrue(summary.getChildAt(1).getLeft() >= summary.getChildAt(0).getRight());
        BusStop bus = (BusStop) steps(route).getAdapter().getItem(3);
        // Only the first line of the bus step's code is checked; whatever follows the newline is
        // left free.
        assertTrue(bus.getCode().startsWith("64 (Porta Cavalleggeri/San Pietro)\n"));

        // a tap on the stop step offers its arrivals
        ListView steps = steps(route);
        steps.setSelection(2);
        settle();
        // performItemClick needs the child view that is on screen, so the list position is offset
        // by the first visible position. For example, with position 0 at the top the child index
        // is 2 - 0 = 2.
        steps.performItemClick(steps.getChildAt(2 - steps.getFirstVisiblePosition()), 2, 2);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // The second entry of the step's menu starts BusesActivity.
        shadowOf(menu).clickOnItem(1);
        Intent arrivals = shadowOf(route).getNextStartedActivity();
        assertEquals(BusesActivity.class.getName(), arrivals.getComponent().getClassName());
        // The arrivals are for stop 70004, where the bus is taken, not for the destination stop
        // 70008.
        assertEquals("70004", ((NamedItem) arrivals.getParcelableExtra("it.valnevan.bus.roma.extra.STOP")).getItemId());

        // the recent search opens the planner filled in
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ListView recent = search.findViewById(R.id.lastSearchesListView);
        // Tapping the recent entry starts the planner, and the planner is then built from that
        // started intent.
        shadowOf(recent).performItemClick(0);
        RoutePlannerActivity planner = Robolectric.buildActivity(RoutePlannerActivity.class,
                shadowOf(search).getNextStartedActivity()).setup().get();
        assertEquals("Via del Corso 300", text(planner, R.id.route_planner_startaddress_edittext));
        assertEquals("70008", text(planner, R.id.route_planner_stopaddress_edittext));
        assertEquals(2, ((Spinner) planner.findViewById(R.id.routePlannerStopPositionSpinner)).getSelectedItemPosition());
    }

    @Test
    public void takesTheHomeAddressAndAPointPickedOnTheMap() {
        // commit writes synchronously, so the planner reads the home address when it is created.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("home_address", "Piazza del Popolo").commit();
        RoutePlannerActivity planner = openPlanner();
        planner.findViewById(R.id.route_planner_startaddress_options).performClick();
        settle();
        // Item 0 of the start field's options fills in the home address.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("Piazza del Popolo", text(planner, R.id.route_planner_startaddress_edittext));
        // no work address yet: its row opens the settings
        planner.findViewById(R.id.route_planner_stopaddress_options).performClick();
        settle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(SettingsActivity.class.getName(), shadowOf(planner).getNextStartedActivity().getComponent().getClassName());

        ((EditText) planner.findViewById(R.id.route_planner_stopaddress_edittext)).setText("Via Milano");
        select(planner, R.id.routePlannerStopPositionSpinner, 1);
        // a street left in a map point field is no point: the planner asks for the data
        planner.findViewById(R.id.routePlanner_calculate_btn).performClick();
        assertEquals(app().getString(R.string.error_alert_missing_data),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Nothing is saved to the recent searches when the data check fails.
        assertEquals(0, new RecentSearchStore(app()).count());
        planner.findViewById(R.id.route_planner_stopaddress_options).performClick();
        // Once the stop position is set to the map (spinner position 1), the options button starts
        // the picker for a result instead of showing a menu.
        ShadowActivity.IntentForResult pick = shadowOf(planner).getNextStartedActivityForResult();
        assertEquals(200, pick.requestCode);
        PickPositionMapActivity picker = Robolectric.buildActivity(PickPositionMapActivity.class, pick.intent).setup().get();
        GoogleMap map = MapAccess.of((MapView) picker.findViewById(R.id.pick_position_map_view));
        MapAccess.click(map, new LatLng(41.90102, 12.45897));
        assertEquals(1, MapAccess.markers(map).size());
        shadowOf(picker).clickMenuItem(R.id.confirm);
        assertTrue(picker.isFinishing());
        // Robolectric does not deliver results between activities by itself, so the picker's
        // result code and intent are handed to the planner by hand.
        shadowOf(planner).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The field shows four decimals: 41.90102 rounds to 41.9010 and 12.45897 rounds to
        // 12.4590.
        assertEquals("41.9010,12.4590", text(planner, R.id.route_planner_stopaddress_edittext));

        RouteActivity route = plan(planner);
        // The stored query and the trip screen use the shorter "(41.901,12.459)" form, not the
        // field's text.
        assertEquals("Piazza del Popolo, Roma|punto:(41.901,12.459)", new RecentSearchStore(app()).getSearch(0).getQuery());
        assertEquals("Piazza del Popolo, Roma", text(route, R.id.routePlanStart));
        assertEquals("(41.901,12.459)", text(route, R.id.routePlanStop));
    }

    @Test
    @Config(shadows = TestGeocoder.class)
    public void startsFromMyLocationAndArrivesByTheChosenTimeWalking() {
        // Permission and a current last-known GPS fix must both exist before the planner asks for
        // the location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(41.8992);
        here.setLongitude(12.4815);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        Address street = new Address(Locale.ITALY);
        // The leading and doubled spaces are expected to be collapsed to "Via del Corso" in the
        // start field.
        street.setThoroughfare(" Via  del Corso");
        TestGeocoder.fromLocation = Collections.singletonList(street);

        RoutePlannerActivity planner = openPlanner();
        settle();
        shadowOf(planner).clickMenuItem(R.id.useMyLocation);
        // The address lookup finishes asynchronously, so the test polls until the start field is
        // filled.
        waitFor(() -> "Via del Corso".equals(text(planner, R.id.route_planner_startaddress_edittext)));

        planner.findViewById(R.id.routePlanner_date_button).performClick();
        settle();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based: month 0 with day 15 is shown as "15/1/2030" on the
        // button.
        date.updateDate(2030, 0, 15);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        planner.findViewById(R.id.routePlanner_time_button).performClick();
        settle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(8, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("15/1/2030", text(planner, R.id.routePlanner_date_button));
        assertEquals("8:30", text(planner, R.id.routePlanner_time_button));
        // Switches to arrival time, then clicks each of the three mode toggles.
        planner.findViewById(R.id.routePlanArrivalDate).performClick();
        planner.findViewById(R.id.busToggle).performClick();
        planner.findViewById(R.id.metroToggle).performClick();
        planner.findViewById(R.id.trainToggle).performClick();
        select(planner, R.id.routePlannerStopPositionSpinner, 2);
        ((EditText) planner.findViewById(R.id.route_planner_stopaddress_edittext)).setText("70008");

        // no means allowed: a walk that ends at the chosen arrival time
        RouteActivity route = plan(planner);
        assertEquals(Arrays.asList(1, 16, 2), stepTypes(route));
        // The arrival step carries the chosen time, zero-padded as "08:30", in its street address
        // field, unlike the button's "8:30".
        assertEquals("08:30", ((BusStop) steps(route).getAdapter().getItem(2)).getStreetAddress());
        assertTrue(text(route, R.id.routePlanDate).contains("2030"));
    }

    @Test
    public void anAmbiguousAddressIsChosenAndAnUnknownOneReported() {
        RouteActivity route = planToStop("Via Nazionale");
        // The stub server gives two candidates for "Via Nazionale", so plan returns with the
        // source-address choice open.
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.source_address), shadowOf(choice).getTitle().toString());
        assertEquals(2, shadowOf(choice).getItems().length);
        shadowOf(choice).clickOnItem(0);
        // Choosing a candidate restarts the planning; the steps adapter is set only when it is
        // done.
        waitFor(() -> steps(route).getAdapter() != null);
        assertEquals("Via Nazionale 10, Roma", text(route, R.id.routePlanStart));
        // nothing else is left on screen and the trip stays open
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
        assertFalse(route.isFinishing());

        RouteActivity unknown = planToStop("Via Inesistente");
        assertEquals(app().getString(R.string.invalid_source_address),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Only the error alert is still showing; the progress dialog has closed.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
        assertFalse(unknown.isFinishing());
        // Back on it closes the trip, back to the planner
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        settle();
        assertTrue(unknown.isFinishing());
    }

    @Test
    public void anUnreachableServiceIsReportedAndClosesTheTrip() {
        ApiSession.setToken("issued-before");
        // The proxy port is pointed at 1 only while planning, and the finally block restores the
        // old value so later tests reach the stub server again.
        String port = System.getProperty("https.proxyPort");
        System.setProperty("https.proxyPort", "1");
        RouteActivity route;
        try {
            route = planToStop("Via del Corso 300");
        } finally {
            System.setProperty("https.proxyPort", port);
        }
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.error_service_not_available), shadowOf(alert).getMessage().toString());
        // Acknowledging the alert finishes the trip screen.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(route.isFinishing());
    }

    @Test
    public void showsTheTripOnAMap() {
        RouteActivity route = planToStop("Via del Corso 300");
        shadowOf(route).clickMenuItem(R.id.routeMapMenuItem);
        RoutePlanMapActivity screen = Robolectric.buildActivity(RoutePlanMapActivity.class,
                shadowOf(route).getNextStartedActivity()).setup().get();
        GoogleMap map = MapAccess.of((MapView) screen.findViewById(R.id.map_view));
        settle();
        List<String> titles = new ArrayList<>();
        for (Marker marker : MapAccess.markers(map)) {
            titles.add(marker.getTitle());
        }
        // The markers come in order: start, the stop where the bus is taken, then the destination.
        assertEquals(Arrays.asList("Via del Corso 300, Roma", "Piazza Venezia", "Porta Cavalleggeri/San Pietro"), titles);
        assertEquals(2, MapAccess.polylines(map));
        assertEquals("Via del Corso 300, Roma - Porta Cavalleggeri/San Pietro",
                screen.getSupportActionBar().getSubtitle().toString());
        // The info window of the middle marker shows that stop's name.
        TextView info = (TextView) MapAccess.infoWindowAdapter(map).getInfoContents(MapAccess.markers(map).get(1));
        assertEquals("Piazza Venezia", info.getText().toString());
    }

    @Test
    public void exportsTheTripAsPdfAndSharesIt() throws Exception {
        RouteActivity route = planToStop("Via del Corso 300");
        // the export waits for the storage permission
        shadowOf(route).clickMenuItem(R.id.exportToPdf);
        ShadowActivity.PermissionsRequest request = shadowOf(route).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric only records the permission request, so the grant is applied and the result
        // callback is called by hand.
        route.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        waitFor(() -> ShadowToast.showedToast(app().getString(R.string.route_plan_exported_to_pdf)));
        File[] pdfs = Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.endsWith(".pdf"));
        assertEquals(1, pdfs.length);
        // ISO-8859-1 maps every byte to one char, so the binary PDF can be searched as text.
        String pdf = new String(Files.readAllBytes(pdfs[0].toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF-1.4"));
        assertTrue(pdf.contains("Via del Corso 300, Roma"));
        // Inside a PDF string literal, parentheses are escaped with a backslash, so the bus line
        // appears as "64 \(...\)".
        assertTrue(pdf.contains("64 \\(Porta Cavalleggeri/San Pietro\\)"));

        // Drains every intent started so far, so the next one read is the share chooser.
        while (shadowOf(route).getNextStartedActivity() != null) {
            // the permission requests made so far
        }
        shadowOf(route).clickMenuItem(R.id.shareRoutePdfMenuItem);
        waitFor(() -> shadowOf(route).peekNextStartedActivity() != null);
        // The started intent is a chooser; the send intent itself is in its EXTRA_INTENT.
        Intent send = shadowOf(route).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", send.getType());
        Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The PDF is shared through a content URI under the app's file provider authority.
        assertEquals("it.valnevan.bus.roma.fileprovider", file.getAuthority());
        assertTrue(file.getPath().endsWith(".pdf"));
    }

    @Test
    public void waypointsComeBackFromWhatIsStoredAndSent() {
        // Parsing a waypoint's display name gives back an equal waypoint, so stored queries can be
        // turned back into waypoints.
        StreetAddress street = (StreetAddress) WaypointFactory.parseWaypoint(
                new StreetAddress("Via Appia, 12", "Roma").getDisplayName());
        assertEquals("Via Appia, 12", street.getStreet());
        assertEquals("Via Appia, 12, Roma", street.getDisplayName());
        PointWaypoint point = (PointWaypoint) WaypointFactory.parseWaypoint(
                new PointWaypoint(new LatLng(41.901, 12.459)).getDisplayName());
        assertEquals(new LatLng(41.901, 12.459), point.getLatLng());
        // The "fermata:" prefix yields a stop waypoint with the code after the colon.
        assertEquals("70008", ((StopWaypoint) WaypointFactory.parseWaypoint("fermata:70008")).getStopName());
        // a candidate chosen for an ambiguous address replaces street and town
        street.setSerializedValue("Via Nazionale 10, Roma");
        assertEquals("Via Nazionale 10, Roma", street.getDisplayName());
        // Setting the serialized value again splits street and town back apart.
        street.setSerializedValue("Via Appia, 12, Roma");
        assertEquals("Via Appia, 12", street.getStreet());
        // A null street is formatted as an empty string.
        assertEquals("", AddressUtils.formatStreet(null));
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static void settle() {
        // Runs main-looper work posted within the next 200 ms of virtual time; this short advance
        // is what delayed dialogs and list layouts need.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void select(Activity activity, int spinner, int position) {
        ((Spinner) activity.findViewById(spinner)).setSelection(position);
        // Spinner selection reaches its listener through the looper, so settling makes the change
        // take effect before the next step.
        settle();
    }

    private static ListView steps(RouteActivity route) {
        return route.findViewById(R.id.stepslistView);
    }

    private static List<Integer> stepTypes(RouteActivity route) {
        ListAdapter adapter = steps(route).getAdapter();
        List<Integer> types = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each step is a BusStop whose id is the step type compared by the tests.
            types.add(((BusStop) adapter.getItem(i)).getId());
        }
        return types;
    }

    /** The planner as the drawer opens it. */
    private static RoutePlannerActivity openPlanner() {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        NavigationView navigation = search.findViewById(R.id.nav_view);
        // The drawer's route entry starts the planner from the search screen; the planner is then
        // built from that intent.
        navigation.getMenu().performIdentifierAction(R.id.nav_route, 0);
        return Robolectric.buildActivity(RoutePlannerActivity.class, shadowOf(search).getNextStartedActivity())
                .setup().get();
    }

    /** A trip from the given street to stop 70008, planned from the drawer. */
    private static RouteActivity planToStop(String street) {
        RoutePlannerActivity planner = openPlanner();
        ((EditText) planner.findViewById(R.id.route_planner_startaddress_edittext)).setText(street);
        // Spinner position 2 makes the stop field take a stop code, here 70008.
        select(planner, R.id.routePlannerStopPositionSpinner, 2);
        ((EditText) planner.findViewById(R.id.route_planner_stopaddress_edittext)).setText("70008");
        return plan(planner);
    }

    /** Presses the planner's button and opens the trip screen it asks for, until its progress ends. */
    private static RouteActivity plan(RoutePlannerActivity planner) {
        planner.findViewById(R.id.routePlanner_calculate_btn).performClick();
        RouteActivity route = Robolectric.buildActivity(RouteActivity.class,
                shadowOf(planner).getNextStartedActivity()).setup().get();
        // The trip screen shows a progress dialog while it plans; the helper returns only when
        // none is showing, so a choice or error dialog may already be open.
        waitFor(() -> ShadowDialog.getShownDialogs().stream()
                .noneMatch(dialog -> dialog instanceof ProgressDialog && dialog.isShowing()));
        settle();
        return route;
    }
}
