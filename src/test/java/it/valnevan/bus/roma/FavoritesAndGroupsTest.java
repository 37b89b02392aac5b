/*
 * Exercises favourite stops, stop groups, launcher shortcuts, group sorting and backup, both
 * through the app's screens and directly through FavoriteStopsStore and StopsGroupsManager. The
 * screen tests start at the launcher and move with followController, which builds the next
 * activity from the intent the previous one started. They call settle after each action so that
 * posted work and layout run before rows are read. Stores opened directly are closed before an
 * activity reads the same database. NativeFileBackup stands in for the native file copy of the
 * backup helpers, so the backup test sees real entities.
 */
package it.valnevan.bus.roma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.backup.BackupDataInputStream;
import android.app.backup.BackupDataOutput;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import it.valnevan.bus.roma.adapters.BusListAdapter;
import it.valnevan.bus.roma.backup.AutobusRomaBackupAgent;
import it.valnevan.bus.roma.model.BusUtils;
import it.valnevan.bus.roma.model.LabeledStop;
import it.valnevan.bus.roma.model.NamedItem;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.BackupAgentController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Favourite stops, stop groups, launcher shortcuts and backup, from the app's start. */
public class FavoritesAndGroupsTest extends AppTest {
    /**
     * The stores, databases and preference files that tests open directly use this context, so
     * they see the same data as the activities.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void favouriteStopsFromTheDrawer() throws Exception {
        SearchActivity search = launcher();
        ((NavigationView) search.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_fav_stops, 0);
        settle();
        ListFragment favourites = (ListFragment) search.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        ListView list = favourites.getListView();
        assertEquals(0, list.getCount());

        // A row appears only after the stop is looked up in the background, so the count is polled
        // after each add.
        addByCode(search, "70009");
        waitFor(() -> list.getCount() == 1);
        addByCode(search, "70004");
        waitFor(() -> list.getCount() == 2);
        // a number that is no stop is reported, and the list stays open
        addByCode(search, "70099");
        String notFound = search.getString(R.string.error_alert_wrong_stop);
        // String.valueOf turns a missing message into the text "null", so the comparison never
        // throws.
        waitFor(() -> notFound.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(search.isFinishing());
        // Rows are not in adding order. Colosseo (70009) comes before Piazza Venezia (70004),
        // although 70009 was added first.
        assertEquals(Arrays.asList("Colosseo", "Piazza Venezia"), names(list));
        assertEquals("70004", ((TextView) row(list, 1).findViewById(R.id.favoriteStopsActivityRowId)).getText().toString());

        // Rename: the description shows in the row.
        popupAction(row(list, 1), R.id.addDescriptionMenuItem);
        // The description dialog is a DialogFragment tagged description. Its text field is the
        // first child of the custom view area.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) search.getSupportFragmentManager().findFragmentByTag("description")).getDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setText("Casa");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(Arrays.asList("Colosseo", "Piazza Venezia"), names(list));
        assertEquals("Casa", ((TextView) row(list, 1).findViewById(R.id.favoriteStopsActivityRowDescription)).getText().toString());

        // Import of the backup file; a file of another version is refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File file = new File(BusUtils.STOPS_FILE_PATH);
        file.getParentFile().mkdirs();
        // A file with version 2 is refused with the failure alert and nothing is imported, so the
        // count stays at 2.
        Files.write(file.toPath(), "{\"version\": 2, \"stops\": []}".getBytes("UTF-8"));
        shadowOf(search).clickMenuItem(R.id.import_from_probus);
        String failure = search.getString(R.string.error_alert_failure);
        waitFor(() -> failure.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(search.isFinishing());
        assertEquals(2, list.getCount());
        // Version 1 is accepted. Each entry gives a stop number, a name and a note, and both new
        // stops join the list in sorted order.
        Files.write(file.toPath(), ("{\"version\": 1, \"stops\": [{\"id\": 70001, \"orig_name\": \"Termini\", \"note\": \"Lavoro\"},"
                + "\n{\"id\": 70013, \"orig_name\": \"Flaminio\", \"note\": \"\"}]}").getBytes("UTF-8"));
        shadowOf(search).clickMenuItem(R.id.import_from_probus);
        waitFor(() -> list.getCount() == 4);
        assertEquals(Arrays.asList("Colosseo", "Flaminio", "Piazza Venezia", "Termini"), names(list));

        // A tap opens the stop's arrivals.
        list.performItemClick(row(list, 0), 0, 0);
        Intent arrivals = shadowOf(search).getNextStartedActivity();
        assertEquals(BusesActivity.class.getName(), arrivals.getComponent().getClassName());
        assertEquals("70009", ((NamedItem) arrivals.getParcelableExtra("it.valnevan.bus.roma.extra.STOP")).getItemId());

        // Removal through the overflow menu leaves the other three rows in their order.
        popupAction(row(list, 0), R.id.removeFromFavoritesMenuItem);
        settle();
        assertEquals(Arrays.asList("Flaminio", "Piazza Venezia", "Termini"), names(list));
    }

    @Test
    public void launcherShortcutPickerAndStopShortcutOpenArrivals() {
        // The store is closed before the picker opens, so the picker reads the stop from the
        // database.
        FavoriteStopsStore store = new FavoriteStopsStore(context);
        store.insertStop("70009", "Colosseo");
        store.close();
        // The CREATE_SHORTCUT action turns the list into a picker. Rows hide their overflow
        // button, and a tap returns a shortcut instead of opening arrivals.
        Intent pick = new Intent("android.intent.action.CREATE_SHORTCUT").setClass(context, FavoriteStopsActivity.class);
        FavoriteStopsActivity picker = Robolectric.buildActivity(FavoriteStopsActivity.class, pick).setup().get();
        settle();
        ListView list = picker.findViewById(android.R.id.list);
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.favoriteStopOverflow).getVisibility());
        list.performItemClick(row(list, 0), 0, 0);

        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The result holds the shortcut's name and intent. Building BusesActivity from that intent
        // checks that it opens the stop's arrivals with the stop name as title.
        Intent install = shadowOf(picker).getResultIntent();
        assertEquals("Colosseo", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        BusesActivity buses = Robolectric.buildActivity(BusesActivity.class, shortcut).setup().get();
        waitFor(() -> arrivalStops(buses).contains("70009"));
        assertEquals("Colosseo", buses.getTitle().toString());
    }

    @Test
    public void stopGroupsFromTheDrawerWithCombinedArrivalsAndShortcuts() {
        SearchActivity search = launcher();
        ((NavigationView) search.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_fav_groups, 0);
        // The controller is kept so that the list can be paused and resumed to reload it.
        ActivityController<StopsGroupsListActivity> groups = followController(search, StopsGroupsListActivity.class);
        ListView groupList = groups.get().findViewById(android.R.id.list);
        assertEquals(0, groupList.getCount());

        groups.get().findViewById(R.id.add_group_fab).performClick();
        StopsGroupEditor editor = followController(groups.get(), StopsGroupEditor.class).get();
        assertEquals("", stopField(editor, 0).getText().toString());
        // Confirming with an empty name leaves the editor open.
        shadowOf(editor).clickMenuItem(R.id.stops_group_confirm_edit);
        assertFalse("a group needs a name", editor.isFinishing());
        ((EditText) editor.findViewById(R.id.stops_group_name)).setText("Centro");
        stopField(editor, 0).setText("70004");
        stopField(editor, 1).setText("70009");
        ((View) stopField(editor, 1).getParent()).findViewById(R.id.btn_stop_up).performClick();
        shadowOf(editor).clickMenuItem(R.id.stops_group_confirm_edit);
        assertTrue(editor.isFinishing());

        // The list reloads on resume, which brings in the new group.
        groups.pause().resume();
        assertEquals(1, groupList.getCount());
        groupList.performItemClick(null, 0, 0);
        StopsGroupsItemListActivity items = followController(groups.get(), StopsGroupsItemListActivity.class).get();
        assertEquals("Centro", items.getTitle().toString());
        assertEquals(Arrays.asList("70009", "70004"), names(items.findViewById(android.R.id.list), R.id.stops_groups_group_id));

        // Combined arrivals merge the buses of all stops in the group, so both stop numbers must
        // appear.
        shadowOf(items).clickMenuItem(R.id.view_combined_arrivals);
        BusesActivity combined = followController(items, BusesActivity.class).get();
        waitFor(() -> arrivalStops(combined).equals(new HashSet<>(Arrays.asList("70004", "70009"))));

        shadowOf(items).clickMenuItem(R.id.add_group_shortcut);
        // The group shortcut goes out as the last broadcast sent, an INSTALL_SHORTCUT for the
        // launcher, named with the Gruppo prefix.
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent install = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
        assertEquals("Gruppo Centro", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        // Built from the shortcut intent alone, the screen shows both stops, so that intent must
        // carry what identifies the group.
        StopsGroupsItemListActivity fromShortcut = Robolectric.buildActivity(StopsGroupsItemListActivity.class, shortcut).setup().get();
        assertEquals(2, ((ListView) fromShortcut.findViewById(android.R.id.list)).getCount());
    }

    @Test
    public void sortingGroupsKeepsOneRowEachAcrossResumes() {
        StopsGroupsManager database = new StopsGroupsManager(context);
        database.addGroup("Casa", new String[] {"70001"});
        database.addGroup("Lavoro", new String[] {"70002"});
        database.addGroup("Scuola", new String[] {"70003"});
        database.close();
        ActivityController<StopsGroupsListActivity> groups = Robolectric.buildActivity(StopsGroupsListActivity.class,
                new Intent(context, StopsGroupsListActivity.class)).setup();
        shadowOf(groups.get()).clickMenuItem(R.id.sort_group_menu_item);
        ActivityController<StopsGroupsSortingActivity> sorting = followController(groups.get(), StopsGroupsSortingActivity.class);
        // Pausing and resuming checks that a reload does not add the rows a second time.
        sorting.pause().resume();
        ViewGroup rows = sorting.get().findViewById(R.id.stops_groups_sorting_container);
        assertEquals(3, rows.getChildCount());

        // Moving row 0 down turns Casa, Lavoro, Scuola into Lavoro, Casa, Scuola. Moving the last
        // row up then gives Lavoro, Scuola, Casa, which done saves.
        rows.getChildAt(0).findViewById(R.id.btn_group_down).performClick();
        rows.getChildAt(2).findViewById(R.id.btn_group_up).performClick();
        sorting.get().findViewById(R.id.btn_done).performClick();
        assertTrue(sorting.get().isFinishing());

        groups.pause().resume();
        ListView list = groups.get().findViewById(android.R.id.list);
        assertEquals(Arrays.asList("Lavoro", "Scuola", "Casa"), names(list, R.id.stops_groups_group_name));
    }

    @Test
    public void addingAStopFromArrivalsFillsTheFifthRowOfAGroup() {
        StopsGroupsManager database = new StopsGroupsManager(context);
        // The group already has four stops, so the stop taken from arrivals must go into the fifth
        // row, index 4. The manager stays open while the activities use the same database.
        database.addGroup("Centro", new String[] {"70001", "70002", "70003", "70004"});
        BusesActivity buses = Robolectric.buildActivity(BusesActivity.class,
                new Intent(context, BusesActivity.class).putExtra("it.valnevan.bus.roma.extra.STOP_ID", "70005")).setup().get();
        waitFor(() -> arrivalStops(buses).contains("70005"));
        // addToGroup opens the group list as a chooser that carries stop 70005.
        shadowOf(buses).clickMenuItem(R.id.addToGroup);
        ActivityController<StopsGroupsListActivity> groups = followController(buses, StopsGroupsListActivity.class);
        // a new group made from this chooser starts with the stop
        groups.get().findViewById(R.id.add_group_fab).performClick();
        assertEquals("70005", stopField(followController(groups.get(), StopsGroupEditor.class).get(), 0).getText().toString());
        ((ListView) groups.get().findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        StopsGroupEditor editor = followController(groups.get(), StopsGroupEditor.class).get();
        assertEquals("70005", stopField(editor, 4).getText().toString());
        shadowOf(editor).clickMenuItem(R.id.stops_group_confirm_edit);

        // The only group is the first key of the descriptions map.
        String groupId = database.getGroupDescriptions().keySet().iterator().next();
        assertEquals(Arrays.asList("70001", "70002", "70003", "70004", "70005"), database.getStopIds(groupId));
        database.close();
    }

    @Test
    @Config(shadows = NativeFileBackup.class)
    public void backupAgentBacksUpAndRestoresPreferencesAndTheStopsDatabase() throws IOException {
        FavoriteStopsStore store = new FavoriteStopsStore(context);
        store.insertStop("70009", "Colosseo");
        store.close();
        // commit writes synchronously, so the value is stored before the agent backs it up.
        context.getSharedPreferences("prefs_bus", Context.MODE_PRIVATE).edit().putInt("sort_order", 1).commit();
        AutobusRomaBackupAgent agent = BackupAgentController.of(new AutobusRomaBackupAgent()).create().get();
        // One descriptor serves as the state for both backup and restore; its contents are never
        // checked.
        ParcelFileDescriptor state = ParcelFileDescriptor.open(new File(context.getCacheDir(), "state"),
                ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE);

        BackupDataOutput output = BackupDataOutputFactory.newInstance();
        // With the native copy shadowed, each existing file becomes one entity keyed by its
        // helper's prefix and its name.
        agent.onBackup(null, output, state);
        List<BackupDataEntity> entities = shadowOf(output).getEntities();
        Set<String> keys = new HashSet<>();
        entities.forEach(e -> keys.add(e.key()));
        // The database key climbs out of one folder into databases, and both preference files
        // appear under the prefs prefix.
        assertTrue(keys.toString(), keys.containsAll(Arrays.asList("favorite_stops:../databases/stops_groups.db",
                "prefs:prefs_bus", "prefs:app_prefs")));

        // A new device: no database and no preferences until the restore.
        context.deleteDatabase("stops_groups.db");
        context.deleteSharedPreferences("prefs_bus");
        context.deleteSharedPreferences("app_prefs");
        BackupDataInputBuilder input = BackupDataInputBuilder.newBuilder();
        entities.forEach(input::addEntity);
        // The entities restored are exactly those just backed up, with 1 passed as the app version
        // code.
        agent.onRestore(input.build(), 1, state);

        assertEquals(1, context.getSharedPreferences("prefs_bus", Context.MODE_PRIVATE).getInt("sort_order", 2));
        assertTrue(context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).contains("old_version_imported"));
        store = new FavoriteStopsStore(context);
        assertEquals("Colosseo", store.getFavorites().get(0).getLabel());
        store.close();
    }

    @Test
    public void favouritesSortByDescriptionThenNameWithEmptyDescriptionsLast() {
        // A favourite of the old preferences file comes over on the first use of the store.
        context.getSharedPreferences("FavoriteStopsPrefFile", Context.MODE_PRIVATE).edit().putString("70009", "Colosseo").commit();
        StopsGroupsManager database = new StopsGroupsManager(context);
        // Flaminio is saved as a stop name through the manager before the store is opened.
        database.saveStopName("70013", "Flaminio");
        FavoriteStopsStore store = new FavoriteStopsStore(context);
        store.insertStop("70013", "Flaminio");
        store.insertStop("70001", "Termini");
        store.insertStop("70004", "Piazza Venezia");
        store.setDescription("70004", "Casa");
        // Stop number 42 is stored padded to five digits, as the isFavorite("00042") check below
        // shows.
        store.insertStop("42", "Altro");

        List<String> names = new ArrayList<>();
        for (LabeledStop stop : store.getFavorites()) {
            names.add(stop.getLabel());
        }
        assertEquals(Arrays.asList("Altro", "Colosseo", "Termini", "Piazza Venezia", "Flaminio"), names);
        assertTrue(database.isFavorite("00042"));
        store.close();
        database.close();
    }

    @Test
    public void groupOrderAndGroupStopsRules() {
        StopsGroupsManager database = new StopsGroupsManager(context);
        database.addGroup("A", new String[] {"70001", "70002", "70003"});
        // Groups with no stops are allowed.
        database.addGroup("B", new String[0]);
        database.addGroup("C", new String[0]);
        List<String> ids = new ArrayList<>(database.getGroupDescriptions().keySet());
        // The ids are in adding order A, B, C, and the new order is C, A, B.
        database.setGroupOrder(new String[] {ids.get(2), ids.get(0), ids.get(1)});
        // Deleting B and adding D gives C, A, D. The new group goes after the reordered ones.
        database.deleteGroup(ids.get(1));
        database.addGroup("D", new String[0]);
        assertEquals(Arrays.asList("C", "A", "D"), new ArrayList<>(database.getGroupDescriptions().values()));

        // An update replaces both the stops and their order. A longer list of five stops is also
        // kept whole.
        database.updateGroupStops(ids.get(0), new String[] {"70003", "70001"});
        assertEquals(Arrays.asList("70003", "70001"), database.getStopIds(ids.get(0)));
        database.updateGroupStops(ids.get(0), new String[] {"70003", "70001", "70005", "70006", "70007"});
        assertEquals(Arrays.asList("70003", "70001", "70005", "70006", "70007"), database.getStopIds(ids.get(0)));
        database.close();
    }

    @Test
    public void databaseUpgradeFromVersionOneNumbersTheGroups() {
        // Builds a version 1 database by hand, whose groups table has no position column, before
        // the manager first opens it.
        File path = context.getDatabasePath("stops_groups.db");
        path.getParentFile().mkdirs();
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(path, null);
        v1.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY,description TEXT);");
        v1.execSQL("CREATE TABLE stops (_id INTEGER PRIMARY KEY,group_id INTEGER,stop_id TEXT,position INTEGER);");
        v1.execSQL("CREATE TABLE stops_details (id TEXT PRIMARY KEY,name TEXT,is_favorite INTEGER,description TEXT);");
        for (String name : new String[] {"Casa", "Lavoro"}) {
            ContentValues values = new ContentValues();
            values.put("description", name);
            v1.insert("groups", null, values);
        }
        // User version 1 marks the file as the old schema.
        v1.setVersion(1);
        v1.close();

        StopsGroupsManager database = new StopsGroupsManager(context);
        database.addGroup("Scuola", new String[] {"70001"});
        List<String> positions = new ArrayList<>();
        try (Cursor groups = database.getGroups()) {
            while (groups.moveToNext()) {
                positions.add(groups.getString(groups.getColumnIndex("description")) + "@" + groups.getString(groups.getColumnIndex("position")));
            }
        }
        // The existing groups are numbered 0 and 1 in id order, and a group added afterwards gets
        // 2.
        assertEquals(Arrays.asList("Casa@0", "Lavoro@1", "Scuola@2"), positions);
        database.close();
    }

    /**
     * The file copy that the platform's backup helpers do in native code (a no-op under
     * Robolectric): each named file that exists becomes one entity, and a restored entity is
     * written back to its file.
     */
    @Implements(className = "android.app.backup.FileBackupHelperBase", isInAndroidSdk = false)
    public static class NativeFileBackup {
        /**
         * files and keys are parallel arrays. A file missing on disk writes no entity, so its key
         * is absent from the backup.
         */
        @Implementation
        protected static void performBackup_checked(ParcelFileDescriptor oldState, BackupDataOutput data,
                ParcelFileDescriptor newState, String[] files, String[] keys) {
            try {
                for (int i = 0; i < files.length; i++) {
                    if (new File(files[i]).exists()) {
                        byte[] bytes = Files.readAllBytes(new File(files[i]).toPath());
                        // The header carries the full length, and all the data is then written in
                        // one call.
                        data.writeEntityHeader(keys[i], bytes.length);
                        data.writeEntityData(bytes, bytes.length);
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Implementation
        protected boolean writeFile(File f, BackupDataInputStream in) {
            try {
                // The buffer takes the entity's declared size. read may return fewer bytes, so it
                // loops until the buffer is full.
                byte[] bytes = new byte[in.size()];
                int read = 0;
                while (read < bytes.length) {
                    read += in.read(bytes, read, bytes.length - read);
                }
                // The parent folder is created because the restore runs after the database was
                // deleted.
                f.getParentFile().mkdirs();
                Files.write(f.toPath(), bytes);
                return true;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /**
     * Starts the app the same way as openApp, but settles for 500 ms of looper time instead of
     * polling.
     */
    private SearchActivity launcher() {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, launch).setup().get();
        settle();
        return activity;
    }

    /** The activity the given one started, as the system would start it. */
    private static <T extends Activity> ActivityController<T> followController(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The controller is returned rather than the activity, so tests can pause and resume it to
        // make it reload.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        settle();
        return controller;
    }

    /** Runs posted work, layout passes included. */
    private static void settle() {
        // Advances the looper clock by 500 ms, which also fires messages delayed within that span.
        // Background threads are not waited for; waitFor covers them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static void addByCode(SearchActivity search, String code) {
        shadowOf(search).clickMenuItem(R.id.addFavoriteStopMenuItem);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Opens a row's overflow menu and picks an item of it. */
    private static void popupAction(View row, int itemId) {
        row.findViewById(R.id.favoriteStopOverflow).performClick();
        settle();
        // The overflow opens a popup window whose content holds the menu list somewhere below its
        // root. findList finds it depth-first.
        ListView menu = findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < menu.getCount(); i++) {
            // Items are matched by menu id rather than position, so reordering the menu does not
            // break this helper.
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId) {
                menu.performItemClick(null, i, 0);
                settle();
                return;
            }
        }
        throw new AssertionError("no menu item " + itemId);
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        // Any view that is not a list is cast to a ViewGroup. Children that are plain views are
        // skipped.
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof ViewGroup) {
                ListView list = findList(group.getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    private static View row(ListView list, int position) {
        settle();
        // getChildAt counts only laid-out rows, so the position is shifted by the first visible
        // one. A row outside the visible area gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static List<String> names(ListView list) {
        return names(list, R.id.favoriteStopsActivityRowName);
    }

    private static List<String> names(ListView list, int textId) {
        settle();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Each row is built fresh from the adapter, so rows outside the visible area are read
            // too.
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText().toString());
        }
        return names;
    }

    private static EditText stopField(StopsGroupEditor editor, int row) {
        // Each child of stops_container is one stop row with a stop_id field, counted from 0.
        return ((ViewGroup) editor.findViewById(R.id.stops_container)).getChildAt(row).findViewById(R.id.stop_id);
    }

    /** The stops the arrivals listed by a BusesActivity come from. */
    private static Set<String> arrivalStops(BusesActivity buses) {
        ListView list = buses.findViewById(R.id.busesListView);
        Set<String> stops = new HashSet<>();
        // When the list has a header, it wraps its adapter in a HeaderViewListAdapter, so the
        // BusListAdapter is unwrapped first.
        BusListAdapter adapter = (BusListAdapter) (list.getAdapter() instanceof BusListAdapter ? list.getAdapter()
                : ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter());
        for (int i = 0; i < adapter.getCount(); i++) {
            stops.add(adapter.getBus(i).getStopId());
        }
        return stops;
    }
}
