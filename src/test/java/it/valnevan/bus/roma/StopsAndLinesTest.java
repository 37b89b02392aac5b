/*
 * Drives the stop and line screens against the stub server, starting from the search box and
 * following intents screen by screen. Each target activity is built with Robolectric from the
 * intent the previous screen started. The helpers type searches, open screens, press toolbar and
 * dialog items, and wait for the background results. The tests then assert on titles, list rows,
 * stored preferences and the extras that travel between screens. The last tests exercise
 * RecentSearchStore, RouteComparator and StopPositionManager directly, including a check that the
 * shipped stop positions match the stub server's stop file.
 */
package it.valnevan.bus.roma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import it.valnevan.bus.roma.model.Bus;
import it.valnevan.bus.roma.model.Contact;
import it.valnevan.bus.roma.model.NamedItem;
import it.valnevan.bus.roma.model.location.LabeledLocation;

/**
 * Search, arrivals at a stop, a line's paths, a path's stops, a vehicle and a timetable, each
 * reached from the app's start as its user would, against the stub server; then the rules they
 * rest on: recent searches, line filters and the order of arrivals.
 */
public class StopsAndLinesTest extends AppTest {

    /**
     * Prefix shared by every intent extra key the screens pass to each other. extra() and the
     * getParcelableExtra calls append only the last part, such as "STOP" or "BUS_ID".
     */
    private static final String EXTRA = "it.valnevan.bus.roma.extra.";
    /** Types the query, presses the search button and returns the intent it starts. */
    private static Intent search(Activity app, String query) {
        ((EditText) app.findViewById(R.id.editTextSearch)).setText(query);
        // Clicking the button makes the activity start the next screen. The returned intent is
        // taken off the shadow's queue of started intents, so a later call sees only newer
        // intents.
        app.findViewById(R.id.btnSearch).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // Fails at once if the intent names a different activity than the one about to be built,
        // so a wrong navigation is reported where it happens. The activity is then built from that
        // intent and taken through setup().
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static Menu menu(Activity activity) {
        waitFor(() -> true);
        // The menu is read from the activity's Toolbar, so it holds the items currently inflated
        // there.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private static Intent clickMenu(Activity activity, int id) {
        // The next started intent is returned, or null if the menu item only changed the screen or
        // opened a dialog.
        menu(activity).performIdentifierAction(id, 0);
        waitFor(() -> true);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static AlertDialog latestAlert() {
        // Robolectric keeps the most recently created framework AlertDialog. Dialogs from the
        // support library are not seen here, which is why pathsOfALine reads those through
        // ShadowDialog instead.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(int button) {
        // Taps a button of whatever alert was created last, so callers must make sure the intended
        // dialog is the latest before calling.
        latestAlert().getButton(button).performClick();
        waitFor(() -> true);
    }

    /** Waits for a new list dialog (not a progress dialog) and taps its item with that text. */
    private static void choose(AlertDialog before, String item) {
        // A ProgressDialog is itself an AlertDialog, so it would otherwise be taken for the list
        // dialog while data loads. Passing null as before accepts any alert that exists.
        waitFor(() -> latestAlert() != before && !(latestAlert() instanceof ProgressDialog));
        // The item is located by its text among the dialog's items. The index indexOf returns is
        // then clicked, so a missing text yields -1.
        shadowOf(latestAlert()).clickOnItem(Arrays.asList(shadowOf(latestAlert()).getItems()).indexOf(item));
    }
    private static int image(View parent, int id) {
        // getCreatedFromResId gives the drawable resource the ImageView was loaded from, so icons
        // can be compared with R.drawable ids.
        return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String extra(Intent intent, String key) {
        return intent.getStringExtra(EXTRA + key);
    }

    private static boolean isFavorite(String stopId) {
        // Opens a fresh StopsGroupsManager to read the stored favourites, and closes it again
        // before returning the answer.
        StopsGroupsManager stops = new StopsGroupsManager(RuntimeEnvironment.getApplication());
        boolean favorite = stops.isFavorite(stopId);
        stops.close();
        return favorite;
    }

    private static BusesActivity arrivals(Intent intent) {
        BusesActivity buses = open(BusesActivity.class, intent);
        ListView list = buses.findViewById(R.id.busesListView);
        // Rows alone are not enough: the test also waits for busLines to be filled, since later
        // steps use the lines at the stop (the header, the filter dialog).
        waitFor(() -> list.getAdapter().getCount() > 0 && buses.busLines != null);
        return buses;
    }

    /** The arrivals listed, as line/vehicle. */
    private static String listed(BusesActivity buses) {
        // Builds a string such as "[85/3202, 64/3104]" from the adapter's Bus items, in their
        // displayed order. The tests compare whole lists in one assertion this way.
        ListView list = buses.findViewById(R.id.busesListView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Bus bus = (Bus) list.getAdapter().getItem(i);
            rows.add(bus.getId() + "/" + bus.getVehicleId());
        }
        return rows.toString();
    }

    /** Opens the line filter, toggles those lines and confirms. */
    private static void filter(BusesActivity buses, int... lines) {
        // The line filter dialog opens from the filterBusLines view. Each number is a row index in
        // that dialog, and clicking a row toggles that line's tick.
        buses.findViewById(R.id.filterBusLines).performClick();
        waitFor(() -> true);
        for (int line : lines) {
            shadowOf(latestAlert()).clickOnItem(line);
        }
        press(AlertDialog.BUTTON_POSITIVE);
    }

    private static StopsActivity pathStops(String line, int path) {
        // A line number typed into the search opens PathsActivity. The test waits until the
        // requested row has a view, then clicks it to start StopsActivity.
        PathsActivity paths = open(PathsActivity.class, search(openApp(), line));
        ListView list = paths.findViewById(R.id.pathslistView);
        waitFor(() -> list.getChildCount() > path);
        // The row view, its position and an id of 0 are passed as a real tap would pass them, so
        // the item click listener receives the position it reads.
        list.performItemClick(list.getChildAt(path), path, 0);
        StopsActivity stops = open(StopsActivity.class, shadowOf(paths).getNextStartedActivity());
        RecyclerView rows = stops.findViewById(R.id.stopslistView);
        waitFor(() -> rows.getChildCount() > 0);
        return stops;
    }

    /** Opens a stop row's overflow menu and picks the item with that id. */
    private static void rowMenu(RecyclerView rows, int row, int id) {
        rows.getChildAt(row).findViewById(R.id.stopOverflow).performClick();
        // The overflow menu shows as a popup whose content view is a ListView of MenuItem entries.
        // Items are matched by id, not position, so their order does not matter.
        ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == id) {
                items.performItemClick(null, i, 0);
            }
        }
        waitFor(() -> true);
    }

    private static ListView vehicleStops(Intent intent) {
        // Opens the vehicle screen from the given intent and waits until its stop list has rows.
        ListView list = open(VehicleActivity.class, intent).findViewById(R.id.vehicleStopsListView);
        waitFor(() -> list.getChildCount() > 0);
        return list;
    }

    @Test
    public void searchOpensArrivalsOrPathsAndKeepsRecentSearches() throws Exception {
        SearchActivity app = openApp();
        // The search button stays disabled while the box is empty.
        assertFalse(app.findViewById(R.id.btnSearch).isEnabled());
        // A stop number opens arrivals with the stop as a NamedItem extra. A line query opens its
        // paths, and " a " comes out as BUS_ID "A", so the query is trimmed and upper-cased first.
        Intent stop = search(app, "70004");
        assertEquals(BusesActivity.class.getName(), stop.getComponent().getClassName());
        assertEquals("70004", ((NamedItem) stop.getParcelableExtra(EXTRA + "STOP")).getItemId());
        Intent line = search(app, " a ");
        assertEquals(PathsActivity.class.getName(), line.getComponent().getClassName());
        assertEquals("A", extra(line, "BUS_ID"));
        assertEquals("64", extra(search(app, "64"), "BUS_ID"));

        // newest first; a tap repeats the search
        ListView recent = app.findViewById(R.id.lastSearchesListView);
        // Three searches were made, so the list must show three rows. Row 0 is the newest ("64"),
        // and row 2, the oldest, is the stop 70004 that a tap searches again.
        waitFor(() -> recent.getChildCount() == 3);
        assertEquals("64", text(recent.getChildAt(0), R.id.recentSearchFirstRow));
        recent.performItemClick(recent.getChildAt(2), 2, 0);
        assertEquals("70004", ((NamedItem) shadowOf(app).getNextStartedActivity().getParcelableExtra(EXTRA + "STOP")).getItemId());

        // the context action removes the long-pressed search only
        recent.getOnItemLongClickListener().onItemLongClick(recent, recent.getChildAt(1), 1, 0);
        // actionMode is a private field of SearchFragment, read by reflection to reach the action
        // mode that the long press started. Its title shows the long-pressed search, "A".
        Field field = SearchFragment.class.getDeclaredField("actionMode");
        field.setAccessible(true);
        ActionMode mode = (ActionMode) field.get(app.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container));
        assertEquals("A", mode.getTitle().toString());
        mode.getMenu().performIdentifierAction(R.id.removeFromRecentSearchesMenuItem, 0);
        // Only "A" is removed. The list keeps "64" and "70004", so row 1 is now the stop.
        waitFor(() -> recent.getChildCount() == 2);
        recent.performItemClick(recent.getChildAt(1), 1, 0);
        assertEquals("70004", ((NamedItem) shadowOf(app).getNextStartedActivity().getParcelableExtra(EXTRA + "STOP")).getItemId());

        // the menu clears them all once confirmed, and resets the line filters
        clickMenu(app, R.id.removeAllMenuItem);
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> recent.getChildCount() == 0);
        // Confirming the clear-all dialog empties both the list and the recent_searches_pref
        // store.
        assertTrue(app.getSharedPreferences("recent_searches_pref", 0).getAll().isEmpty());
        // A filter for 70004 is stored directly, so that resetting the filters from this screen
        // can be checked to remove it.
        new FilterPreferences(app).putFilterSet("70004", Collections.singleton("64"));
        clickMenu(app, R.id.resetFilters);
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(new FilterPreferences(app).hasFilter("70004"));
    }

    @Test
    public void arrivalsAtAStopAndItsMenu() {
        BusesActivity buses = arrivals(search(openApp(), "70004"));
        assertEquals("Piazza Venezia", buses.getTitle().toString());
        assertEquals("70004", buses.getSupportActionBar().getSubtitle().toString());
        // soonest first: line 85 in 4 minutes, line 64 in 5, then the 64 waiting at its terminus
        assertEquals("[85/3202, 64/3104, 64/3101]", listed(buses));
        View screen = buses.getWindow().getDecorView();
        // The header lists the lines serving the stop, with 119 starred. The not-monitored notice
        // is visible, which matches the star marking a line without real-time data.
        assertEquals("64 85 119*", text(screen, R.id.busLinesAtStop));
        assertEquals(View.VISIBLE, buses.findViewById(R.id.busLinesAtStopNotMonitored).getVisibility());
        assertEquals(View.VISIBLE, buses.findViewById(R.id.optionsContainer).getVisibility());
        ListView list = buses.findViewById(R.id.busesListView);
        // Row 0 is the 85 vehicle: three stops away, four minutes, heading to Repubblica. Row 2
        // shows the terminus text instead of a stop count.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(buses.getResources().getQuantityString(R.plurals.distance_stops_bus_row, 3, 3), text(row, R.id.bus_stops_text_view));
        assertEquals(buses.getString(R.string.minutes_left_bus_row, 4), text(row, R.id.bus_minutes_text_view));
        assertEquals(buses.getString(R.string.destination_template, "Repubblica"), text(row, R.id.bus_direction_text_view));
        assertEquals("Al capolinea", text(list.getAdapter().getView(2, null, list), R.id.bus_stops_text_view));

        // showOnMap is absent when arrivals are opened from a search. It appears when they are
        // opened from a path's stop, as stopsOfAPathWithTrafficAndVehicles shows.
        assertNull(menu(buses).findItem(R.id.showOnMap));
        // Each menu action is checked through the intent it starts: share text, a geo URI built
        // from the stop's coordinates, an edit intent adding the stop to a group, and the route
        // planner.
        assertEquals(buses.getString(R.string.shareStopText, "Piazza Venezia (70004)"), clickMenu(buses, R.id.share).getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.parse("geo:41.8962,12.4823?q=41.8962,12.4823"), clickMenu(buses, R.id.directions).getData());
        Intent group = clickMenu(buses, R.id.addToGroup);
        assertEquals(Intent.ACTION_EDIT, group.getAction());
        assertEquals("70004", extra(group, "STOP"));
        assertEquals(RoutePlannerActivity.class.getName(), clickMenu(buses, R.id.routePlan).getComponent().getClassName());
        // The shortcut is sent as a broadcast. Its EXTRA_SHORTCUT_INTENT carries the stop id under
        // STOP_ID, and only the last broadcast is inspected.
        clickMenu(buses, R.id.addShortcut);
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals("70004", extra(broadcasts.get(broadcasts.size() - 1).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT), "STOP_ID"));
        clickMenu(buses, R.id.showLegendMenuItem);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // the star adds the stop to the favourites; the menu then offers to remove it
        assertEquals(R.drawable.ic_empty_star, image(screen, R.id.favorited));
        // Tapping the empty star stores the stop as a favourite and switches the icon to the
        // filled star. The toolbar then shows the remove item and hides the add item.
        buses.findViewById(R.id.favorited).performClick();
        assertTrue(isFavorite("70004"));
        assertEquals(R.drawable.ic_filled_star, image(screen, R.id.favorited));
        assertTrue(menu(buses).findItem(R.id.removeFromFavoritesMenuItem).isVisible());
        assertFalse(menu(buses).findItem(R.id.addToFavoritesMenuItem).isVisible());
    }

    @Test
    public void lineFilterAndSortOrder() {
        BusesActivity buses = arrivals(search(openApp(), "70004"));
        // Toggling rows 0 and 2 leaves only 85 shown. The stored filter set holds the lines that
        // stay listed, not the ones removed.
        filter(buses, 0, 2);
        assertEquals(Collections.singleton("85"), new FilterPreferences(buses).getFilterSet("70004"));
        waitFor(() -> listed(buses).equals("[85/3202]"));
        // the filtered line is red in the header
        TextView header = buses.findViewById(R.id.busLinesAtStop);
        // getSpans over the first ten characters, the length of "64 85 119*", waits until exactly
        // one coloured span marks a line. That span must cover "85", ignoring spaces.
        waitFor(() -> ((Spanned) header.getText()).getSpans(0, 10, ForegroundColorSpan.class).length == 1);
        Spanned lines = (Spanned) header.getText();
        ForegroundColorSpan red = lines.getSpans(0, lines.length(), ForegroundColorSpan.class)[0];
        assertEquals("85", lines.subSequence(lines.getSpanStart(red), lines.getSpanEnd(red)).toString().trim());
        clickMenu(buses, R.id.resetFilters);
        // Resetting lists all three vehicles again and hides the reset item, which is only visible
        // while a filter exists.
        waitFor(() -> listed(buses).equals("[85/3202, 64/3104, 64/3101]"));
        assertFalse(menu(buses).findItem(R.id.resetFilters).isVisible());

        // unticking one line and ticking it again leaves every line ticked: no filter at all
        filter(buses, 0);
        filter(buses, 0);
        assertFalse(new FilterPreferences(buses).hasFilter("70004"));

        clickMenu(buses, R.id.sortOderMenuItem);
        // Item 3 of the sort dialog reverses the arrival order. The stored sort_order is read with
        // 2 as its default, so reading 3 proves the choice was written.
        shadowOf(latestAlert()).clickOnItem(3);
        waitFor(() -> listed(buses).equals("[64/3101, 64/3104, 85/3202]"));
        assertEquals(3, buses.getSharedPreferences("prefs_bus", 0).getInt("sort_order", 2));
    }

    @Test
    public void nextDepartureOfALine() {
        BusesActivity buses = arrivals(search(openApp(), "70004"));
        AlertDialog before = latestAlert();
        // Tapping the lines header opens a list of lines, then a list of that line's paths, then
        // an alert with the next departure time. Each choose call waits for the dialog after the
        // one captured before it.
        buses.findViewById(R.id.busLinesHeader).performClick();
        choose(before, "64");
        AlertDialog lines = latestAlert();
        choose(lines, "Da Termini a Porta Cavalleggeri/San Pietro");
        AlertDialog paths = latestAlert();
        waitFor(() -> latestAlert() != paths);
        // The expected message is the next_departure_time string with a two-digit hh:mm pattern in
        // place of the time, and it is used as a regular expression.
        assertTrue(shadowOf(latestAlert()).getMessage().toString().matches(buses.getString(R.string.next_departure_time, "\\d\\d:\\d\\d")));
    }

    @Test
    public void arrivalRowActionsAndTheVehicle() {
        BusesActivity buses = arrivals(search(openApp(), "70004"));
        ListView list = buses.findViewById(R.id.busesListView);
        // The row actions come from a string array, so they are chosen by their text: index 5
        // shares, 0 opens the path's stops and 4 opens the vehicle.
        String[] actions = buses.getResources().getStringArray(R.array.bus_context_menu_values);
        list.performItemClick(list.getChildAt(0), 0, 0);
        choose(null, actions[5]);
        // The share text names the line, the vehicle and the stop with its id.
        assertEquals(buses.getString(R.string.shareBusText, "85", "3202", "Piazza Venezia (70004)"),
                shadowOf(buses).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        list.performItemClick(list.getChildAt(0), 0, 0);
        choose(null, actions[0]);
        Intent stops = shadowOf(buses).getNextStartedActivity();
        assertEquals(StopsActivity.class.getName(), stops.getComponent().getClassName());
        // The path reaches StopsActivity as a Contact whose first name holds the path id, "8502"
        // here.
        assertEquals("8502", ((Contact) stops.getParcelableExtra(EXTRA + "PATH")).getFirstName());
        assertEquals("85", extra(stops, "BUS_ID"));

        // the vehicle: its path's stops, where it is and when it comes; a tap opens that stop
        list.performItemClick(list.getChildAt(0), 0, 0);
        choose(null, actions[4]);
        ListView route = vehicleStops(shadowOf(buses).getNextStartedActivity());
        VehicleActivity vehicle = (VehicleActivity) route.getContext();
        assertEquals(vehicle.getString(R.string.vehicle_title_map, "3202"), vehicle.getTitle().toString());
        // The vehicle's path has seven stops. Row 0, Piramide, shows the bus icon and no time,
        // while a stop still ahead, row 3, shows an hh:mm time.
        assertEquals(7, route.getAdapter().getCount());
        assertEquals("Piramide", text(route.getChildAt(0), R.id.vehicleRowName));
        assertEquals(R.drawable.ic_bus_medium_no_padding, image(route.getChildAt(0), R.id.vehicleRowIcon));
        assertEquals("", text(route.getChildAt(0), R.id.vehicleRowTime));
        assertTrue(text(route.getChildAt(3), R.id.vehicleRowTime).matches("\\d\\d:\\d\\d"));
        // Tapping a stop of the vehicle's path opens that stop's arrivals, here Piazza Venezia.
        route.performItemClick(route.getChildAt(3), 3, 0);
        assertEquals("Piazza Venezia", arrivals(shadowOf(vehicle).getNextStartedActivity()).getTitle().toString());
    }

    @Test
    public void savePromptKeepsOrDropsItselfAsTicked() {
        // With promptSaveStop on, opening arrivals asks whether to save the stop. Accepting stores
        // it as a favourite and leaves the preference on.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("promptSaveStop", true).commit();
        BusesActivity buses = arrivals(search(openApp(), "70004"));
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(isFavorite("70004"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(buses).getBoolean("promptSaveStop", false));

        arrivals(search(openApp(), "70012"));
        // Ticking the don't-ask-again box and declining stores nothing and turns promptSaveStop
        // off. The preference is read with true as its default, so false proves it was written.
        latestAlert().findViewById(R.id.dontAskAgain).performClick();
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(isFavorite("70012"));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(buses).getBoolean("promptSaveStop", true));
    }

    @Test
    public void arrivalsOfAStopsGroup() {
        Context context = RuntimeEnvironment.getApplication();
        StopsGroupsManager groups = new StopsGroupsManager(context);
        // A group of two stops is created directly. Its generated _id is then read back through
        // the cursor, because the group screen is opened by id.
        groups.addGroup("Centro", new String[] {"70004", "70012"});
        Cursor cursor = groups.getGroups();
        cursor.moveToFirst();
        Intent group = new Intent(context, StopsGroupsItemListActivity.class)
                .putExtra(EXTRA + "STOPS_GROUP_ID", cursor.getString(cursor.getColumnIndex("_id")))
                .putExtra(EXTRA + "STOPS_GROUP_NAME", "Centro");
        cursor.close();
        groups.close();
        Activity items = Robolectric.buildActivity(StopsGroupsItemListActivity.class, group).setup().get();
        BusesActivity buses = open(BusesActivity.class, clickMenu(items, R.id.view_combined_arrivals));
        ListView list = buses.findViewById(R.id.busesListView);
        // Combined arrivals list both stops' vehicles, so four rows. The 85/3202 vehicle appears
        // twice, once per stop, and each row names its stop with the id.
        waitFor(() -> list.getAdapter().getCount() == 4);
        assertEquals("Centro", buses.getTitle().toString());
        assertEquals("[85/3202, 64/3104, 85/3202, 64/3101]", listed(buses));
        assertEquals("Tritone/Fontana di Trevi (70012)", text(list.getAdapter().getView(2, null, list), R.id.bus_stop_name_text_view));
        // Sharing and directions refer to a single stop, so they are absent from a group's
        // arrivals.
        assertNull(menu(buses).findItem(R.id.share));
        assertNull(menu(buses).findItem(R.id.directions));
    }

    @Test
    public void stopWithoutVehiclesOrUnknownStop() {
        // Stop 70013 exists but has no vehicles, so the error alert leaves the screen open. The
        // unknown stop 99999 gets a different message, and confirming it finishes the activity.
        BusesActivity empty = open(BusesActivity.class, search(openApp(), "70013"));
        // Waits until the loading ProgressDialog has been replaced by a shown alert before reading
        // its message.
        waitFor(() -> !(latestAlert() instanceof ProgressDialog) && latestAlert().isShowing());
        assertEquals(empty.getString(R.string.error_alert_no_bus), shadowOf(latestAlert()).getMessage().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(empty.isFinishing());

        BusesActivity unknown = open(BusesActivity.class, search(openApp(), "99999"));
        waitFor(() -> !(latestAlert() instanceof ProgressDialog) && latestAlert().isShowing());
        assertEquals(unknown.getString(R.string.error_alert_wrong_stop), shadowOf(latestAlert()).getMessage().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(unknown.isFinishing());
    }

    @Test
    public void pathsOfALine() {
        PathsActivity paths = open(PathsActivity.class, search(openApp(), "64"));
        ListView list = paths.findViewById(R.id.pathslistView);
        waitFor(() -> list.getChildCount() == 2);
        assertEquals(paths.getString(R.string.directions, "64"), paths.getTitle().toString());
        assertEquals("Da Termini a Porta Cavalleggeri/San Pietro", text(list.getChildAt(0), R.id.pathsActivityRowName));
        list.performItemClick(list.getChildAt(1), 1, 0);
        Intent stops = shadowOf(paths).getNextStartedActivity();
        assertEquals("6402", ((Contact) stops.getParcelableExtra(EXTRA + "PATH")).getFirstName());
        assertEquals("64", extra(stops, "BUS_ID"));

        // a line without real-time data still lists its paths, under a notice
        PathsActivity unmonitored = open(PathsActivity.class, search(openApp(), "119"));
        // This notice is a support-library AlertDialog, which latestAlert() does not see. It is
        // read through ShadowDialog, with its text taken from android.R.id.message in its window.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        assertEquals(unmonitored.getString(R.string.error_path_not_monitored, "119"),
                text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message));
        assertEquals(2, ((ListView) unmonitored.findViewById(R.id.pathslistView)).getAdapter().getCount());

        PathsActivity unknown = open(PathsActivity.class, search(openApp(), "999"));
        // String.valueOf turns a missing message into the text "null", so the comparison simply
        // fails until the wrong-line message is shown.
        waitFor(() -> latestAlert() != null && unknown.getString(R.string.error_alert_wrong_bus).equals(String.valueOf(shadowOf(latestAlert()).getMessage())));
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(unknown.isFinishing());
    }

    @Test
    public void stopsOfAPathWithTrafficAndVehicles() {
        StopsActivity stops = pathStops("64", 0);
        RecyclerView rows = stops.findViewById(R.id.stopslistView);
        assertEquals(stops.getString(R.string.bus_route_header, "64"), stops.getSupportActionBar().getTitle().toString());
        assertEquals("Via Nazionale, Corso Vittorio Emanuele II", stops.getSupportActionBar().getSubtitle().toString());
        assertEquals(7, rows.getAdapter().getItemCount());
        View first = rows.getChildAt(0);
        assertEquals("Termini", text(first, R.id.stopsActivityRowName));
        // traffic is medium at 70001 and none at the next stop, 70003; vehicle 3101 waits at Termini
        assertEquals(stops.getResources().getColor(R.color.traffic_status_medium),
                ((ColorDrawable) first.findViewById(R.id.stopsActivityRowIconStart).getBackground()).getColor());
        assertEquals(stops.getResources().getColor(R.color.traffic_status_none),
                ((ColorDrawable) first.findViewById(R.id.stopsActivityRowIconStop).getBackground()).getColor());
        assertEquals(R.drawable.ic_bus_medium_no_padding, image(first, R.id.stopsActivityRowIcon));
        // A manual refresh reloads the path. The test waits for the swipe indicator to stop, so
        // the row menus below act on settled rows.
        stops.onRefresh();
        waitFor(() -> !((SwipeRefreshLayout) stops.findViewById(R.id.stops_swipe_layout)).isRefreshing());

        // Row 2 is stop 70004. Its overflow menu adds it to the favourites, and its map item opens
        // the path map centred on that stop, carrying the three vehicles on the path.
        rowMenu(rows, 2, R.id.addToFavoritesMenuItem);
        assertTrue(isFavorite("70004"));
        rowMenu(rows, 2, R.id.show_stop_on_map);
        Intent map = shadowOf(stops).getNextStartedActivity();
        assertEquals(BusRouteMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("70004", extra(map, "STOP_ID"));
        assertEquals(3, map.getParcelableArrayListExtra(EXTRA + "VEHICLES").size());

        // a stop opens its arrivals, which can then show that stop on the path's map
        rows.getChildAt(2).performClick();
        Intent stopOnMap = clickMenu(arrivals(shadowOf(stops).getNextStartedActivity()), R.id.showOnMap);
        assertEquals("6401", ((Contact) stopOnMap.getParcelableExtra(EXTRA + "PATH")).getFirstName());
        assertTrue(stopOnMap.getBooleanExtra(EXTRA + "SHOW_STOP_ONLY_ON_MAP", false));
    }

    @Test
    public void vehiclesOfAPath() {
        StopsActivity stops = pathStops("64", 0);
        // The path map opened from the toolbar carries the line but no STOP_ID, so no single stop
        // is singled out.
        Intent map = clickMenu(stops, R.id.show_on_map_menu_item);
        assertEquals("64", extra(map, "BUS_ID"));
        assertNull(extra(map, "STOP_ID"));
        clickMenu(stops, R.id.vehicles_menu_item);
        choose(null, "3102");
        ListView route = vehicleStops(shadowOf(stops).getNextStartedActivity());
        // 3102 has left the third stop: the list scrolls there
        assertEquals(2, route.getSelectedItemPosition());
        assertTrue(((LabeledLocation) route.getAdapter().getItem(2)).isSelectedVehicleHere());
        assertFalse(((LabeledLocation) route.getAdapter().getItem(4)).isSelectedVehicleHere());
    }

    @Test
    public void timetableOfAPathWithDateAndPdf() throws Exception {
        TimetableActivity timetable = open(TimetableActivity.class, clickMenu(pathStops("64", 0), R.id.terminusLeavesMenuItem));
        ListView list = timetable.findViewById(R.id.departureslistView);
        View screen = timetable.getWindow().getDecorView();
        waitFor(() -> list.getChildCount() > 0);
        assertEquals(timetable.getString(R.string.header_terminus_departures, "64"), timetable.getTitle().toString());
        assertEquals("Porta Cavalleggeri/San Pietro", timetable.getSupportActionBar().getSubtitle().toString());
        // The timetable has nineteen hour rows, the first for hour 05. So the row for an hour h
        // sits at h - 5, and the colour check is skipped before five in the morning, when no row
        // matches.
        assertEquals(19, list.getAdapter().getCount());
        assertEquals("05", text(list.getAdapter().getView(0, null, list), R.id.departuresActivityHour));
        // With no date picked, the timetable shows today's date.
        assertEquals(DateFormat.getDateInstance().format(new Date()), text(screen, R.id.departuresDate));
        // the list scrolls to the current hour, shown in orange
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (hour >= 5) {
            // Waits until the current hour's row is on screen. Its child index is the row position
            // minus the first visible position.
            waitFor(() -> list.getFirstVisiblePosition() <= hour - 5 && hour - 5 <= list.getLastVisiblePosition());
            assertEquals(timetable.getResources().getColor(R.color.orange), ((TextView) list.getChildAt(hour - 5
                    - list.getFirstVisiblePosition()).findViewById(R.id.departuresActivityHour)).getCurrentTextColor());
        }

        // a Sunday has fewer departures
        clickMenu(timetable, R.id.pickDate);
        waitFor(() -> latestAlert() instanceof DatePickerDialog);
        ((DatePickerDialog) latestAlert()).updateDate(2030, 0, 6);
        press(AlertDialog.BUTTON_POSITIVE);
        String sunday = DateFormat.getDateInstance().format(new GregorianCalendar(2030, 0, 6).getTime());
        waitFor(() -> text(screen, R.id.departuresDate).equals(sunday));
        // The first hour row lists its departure minutes, each with a leading space.
        assertEquals(" 30 42 54", text(list.getAdapter().getView(0, null, list), R.id.departuresActivityMinutes));

        // the PDF asks for the storage permission first, then is written and can be sent
        clickMenu(timetable, R.id.export_pdf);
        // Exporting first asks for external-storage write access. The test grants it in the shadow
        // and passes the result back as the framework would, after which a toast confirms the
        // export.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(timetable).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(timetable.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        timetable.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        waitFor(() -> timetable.getString(R.string.timetable_exported_to_pdf).equals(ShadowToast.getTextOfLatestToast()));
        // The file name pattern is filled with the line, the terminus with hyphens for spaces and
        // slashes, and an empty third part. Stripping ".pdf" leaves a prefix that matches whatever
        // is written in that place.
        String prefix = timetable.getString(R.string.timetable_exporter_filename, "64", "Porta-Cavalleggeri-San-Pietro", "").replace(".pdf", "");
        File[] pdfs = Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.startsWith(prefix));
        assertEquals(1, pdfs.length);
        // Decoding as ISO-8859-1 maps each byte to one character, so the file's first bytes can be
        // compared with the "%PDF" header.
        assertTrue(new String(Files.readAllBytes(pdfs[0].toPath()), "ISO-8859-1").startsWith("%PDF"));
        menu(timetable).performIdentifierAction(R.id.send_pdf, 0);
        waitFor(() -> shadowOf(timetable).peekNextStartedActivity() != null);
        // Sending starts a chooser, whose EXTRA_INTENT carries the real send intent. The PDF is
        // shared as a content URI from the app's FileProvider authority.
        Intent send = shadowOf(timetable).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", send.getType());
        assertEquals("it.valnevan.bus.roma.fileprovider", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
    }

    @Test
    public void aRouteSearchWithOneSideIsListedAndSelected() {
        // A type-2 entry with nothing after the separator is stored directly. Its row must still
        // be listed, and the long press must report it handled.
        new RecentSearchStore(RuntimeEnvironment.getApplication()).addSearch(2, "Via del Corso 300, Roma|");
        SearchActivity app = openApp();
        ListView recent = app.findViewById(R.id.lastSearchesListView);
        waitFor(() -> recent.getChildCount() == 1);
        assertTrue(recent.getOnItemLongClickListener().onItemLongClick(recent, recent.getChildAt(0), 0, 0));
    }

    @Test
    public void recentSearchesAreOneListNewestFirst() {
        Context context = RuntimeEnvironment.getApplication();
        // Two stores open the same data. Additions through one are seen by the other, the list
        // runs newest first, and removal by timestamp key shifts the older entry up.
        RecentSearchStore shown = new RecentSearchStore(context), edited = new RecentSearchStore(context);
        edited.addSearch(0, "70004");
        edited.addSearch(2, "fermata:70004|fermata:70012");
        edited.addSearch(1, "64");
        assertEquals(3, shown.count());
        assertEquals("64", shown.getSearch(0).getQuery());
        assertEquals(2, shown.getSearch(1).getType());
        edited.removeKey(String.valueOf(shown.getSearch(1).getTimestamp()));
        assertEquals("70004", shown.getSearch(1).getQuery());
        // A third store, created after the removal, sees the same order, so the change is
        // persisted and not only held in memory.
        assertEquals("70004", new RecentSearchStore(context).getSearch(1).getQuery());
    }

    private static Bus bus(String line, int stops, int minutes, boolean arriving, boolean atTerminus) {
        // The vehicle id is line and minutes joined by a hyphen, such as "85-12", so sorted
        // results read as line and time. The remaining constructor arguments are left empty or
        // false.
        return new Bus(line, "", "", "", line + "-" + minutes, false, false, false, false, stops, minutes,
                arriving, atTerminus, "", "");
    }

    private static String sorted(List<Bus> buses, int order) {
        // Sorts the given list in place, so each later call starts from the order the previous
        // call left.
        Collections.sort(buses, new RouteComparator(order));
        List<String> ids = new ArrayList<>();
        for (Bus bus : buses) {
            ids.add(bus.getVehicleId());
        }
        return ids.toString();
    }

    @Test
    public void arrivalsOrderByArrivalOrLine() {
        List<Bus> buses = new ArrayList<>(Arrays.asList(bus("85", 3, 12, false, false), bus("64", 0, 0, false, true),
                bus("119", 1, 1, true, false), bus("64", 2, 3, false, false)));
        // arriving first, at the terminus last
        assertEquals("[119-1, 64-3, 85-12, 64-0]", sorted(buses, 2));
        assertEquals("[64-0, 85-12, 64-3, 119-1]", sorted(buses, 3));
        // by line: shorter numbers first
        assertEquals("[64-0, 64-3, 85-12, 119-1]", sorted(buses, 0));
        assertEquals("[119-1, 85-12, 64-0, 64-3]", sorted(buses, 1));
        // no minutes known: after the arriving ones, ahead of those with minutes, nearest first
        buses.add(bus("70", 5, 0, false, false));
        buses.add(bus("75", 4, 0, false, false));
        assertEquals("[119-1, 75-0, 70-0, 64-3, 85-12, 64-0]", sorted(buses, 2));
    }

    @Test
    public void stopPositionsShippedAgreeWithTheServer() throws Exception {
        StopPositionManager positions = new StopPositionManager(RuntimeEnvironment.getApplication());
        // The stub server's stop file is read from the working directory. Each line is
        // id;name;latitude;longitude, and lines starting with # are skipped.
        for (String line : Files.readAllLines(new File("stubs/server/stubs/server/stops.txt").toPath())) {
            String[] stop = line.split(";");
            if (!line.startsWith("#")) {
                assertEquals(stop[1], positions.getStopPosition(stop[0]).getLabel());
                // Coordinates must match the file exactly, so the tolerance is 0.
                assertEquals(Double.parseDouble(stop[2]), positions.getStopPosition(stop[0]).getLatitude(), 0);
                assertEquals(Double.parseDouble(stop[3]), positions.getStopPosition(stop[0]).getLongitude(), 0);
            }
        }
        // 99999, the stop the server treats as unknown, is also absent from the shipped positions.
        assertFalse(positions.hasStop("99999"));
    }
}
