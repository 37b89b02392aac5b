/*
 * Checks what the user sees when the app starts: the navigation drawer and where each entry leads,
 * how Back treats an open drawer, the rate prompt driven by a stored run count, screens that keep
 * a single fragment after being recreated, and the repeating news alarm set when the application
 * is created. Each test starts the main search screen through launch() or openApp() from AppTest,
 * or builds screens directly with Robolectric. Started screens are read from the shadow's queue of
 * started intents rather than actually shown.
 */
package it.valnevan.bus.roma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.ViewGroup;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import it.valnevan.bus.roma.news.BlogActivity;
import it.valnevan.bus.roma.news.NewsActivity;

/** Start-up, the drawer, the rate prompt and screens recreated. */
public class StartUpTest extends AppTest {

    /**
     * Grants fine location before opening the app, so every test here starts with the location
     * permission already held.
     */
    private static SearchActivity launch() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return openApp();
    }

    @Test
    public void drawerEntriesOpenTheirScreens() {
        // A LinkedHashMap keeps the entries in insertion order, so the drawer items are exercised
        // in a fixed sequence. Each drawer item id maps to the activity class its intent must
        // name.
        Map<Integer, Class<?>> screens = new LinkedHashMap<>();
        screens.put(R.id.nav_fav_groups, StopsGroupsListActivity.class);
        screens.put(R.id.nav_route, RoutePlannerActivity.class);
        screens.put(R.id.nav_service_metro, MetroMapActivity.class);
        screens.put(R.id.nav_service_rail, RailwaysMapActivity.class);
        screens.put(R.id.nav_service_times, TrafficItinerariesActivity.class);
        screens.put(R.id.nav_service_ztl, ZtlMapActivity.class);
        screens.put(R.id.nav_service_shops, TicketShopsMapActivity.class);
        screens.put(R.id.nav_info_contacts, ContactsActivity.class);
        screens.put(R.id.nav_info_twitter, TwitterMessagesActivity.class);
        screens.put(R.id.nav_info_messages, BlogActivity.class);
        screens.put(R.id.nav_info_news, NewsActivity.class);
        screens.put(R.id.nav_about, InfoActivity.class);
        screens.put(R.id.nav_settings, SettingsActivity.class);
        SearchActivity activity = launch();
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        for (Map.Entry<Integer, Class<?>> screen : screens.entrySet()) {
            // Each entry must be checkable, must start an intent naming the expected class, and
            // that intent must resolve through the package manager. The last check shows the
            // activity is declared, not just named.
            assertTrue(menu.findItem(screen.getKey()).isCheckable());
            menu.performIdentifierAction(screen.getKey(), 0);
            // getNextStartedActivity removes the intent from the shadow's queue, so each loop pass
            // reads only the intent its own item started.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(screen.getValue().getName(), started.getComponent().getClassName());
            assertNotNull(activity.getPackageManager().resolveActivity(started, 0));
        }

        // These two entries swap the fragment inside SearchActivity instead of starting a screen,
        // so the test waits for the container to hold the expected fragment type.
        menu.performIdentifierAction(R.id.nav_fav_stops, 0);
        waitFor(() -> activity.getSupportFragmentManager()
                .findFragmentById(R.id.main_fragment_container) instanceof FavoriteStopsFragment);
        menu.performIdentifierAction(R.id.nav_search, 0);
        waitFor(() -> activity.getSupportFragmentManager()
                .findFragmentById(R.id.main_fragment_container) instanceof SearchFragment);
        // The queue was emptied in the loop, so null here proves the two fragment entries started
        // no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backClosesTheOpenDrawerFirst() {
        SearchActivity activity = launch();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Passing false opens the drawer without animation, so its state changes at once and the
        // next Back press sees it open.
        drawer.openDrawer(Gravity.START, false);
        // With the drawer open, Back must only close it and leave the activity running. A second
        // Back, with the drawer closed, finishes the activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        drawer.closeDrawer(Gravity.START, false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ratePromptComesEveryFiftyRunsUntilDeclined() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        // The run count is stored under app_prefs. Starting from 48, the test expects no prompt on
        // the next launch and a prompt on the launch after that.
        prefs.edit().putInt("num_runs", 48).commit();
        assertNull(launch().getSupportFragmentManager().findFragmentByTag("rateDialog"));

        SearchActivity activity = launch();
        final DialogFragment prompt = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("rateDialog");
        assertNotNull(prompt);
        ((android.app.AlertDialog) prompt.getDialog()).getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> !prompt.isAdded());
        assertTrue(prefs.getBoolean("enable_rate_dialog", true));

        // A stored value of 99 brings the prompt on the next launch. Its positive button clears
        // enable_rate_dialog and starts a market link for the app's own package.
        prefs.edit().putInt("num_runs", 99).commit();
        activity = launch();
        DialogFragment second = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("rateDialog");
        ((android.app.AlertDialog) second.getDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !prefs.getBoolean("enable_rate_dialog", true));
        assertEquals("market://details?id=it.valnevan.bus.roma",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // Once enable_rate_dialog is false, even the launch that finds 149 shows no prompt.
        prefs.edit().putInt("num_runs", 149).commit();
        assertNull(launch().getSupportFragmentManager().findFragmentByTag("rateDialog"));

        // a device with no store to open the link keeps the app open
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // The prompt is turned back on and 199 stored, so the next launch shows it again.
        prefs.edit().putBoolean("enable_rate_dialog", true).putInt("num_runs", 199).commit();
        activity = launch();
        DialogFragment third = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("rateDialog");
        ((android.app.AlertDialog) third.getDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !prefs.getBoolean("enable_rate_dialog", true));
        // After the positive button fails to open the store link, the preference is still cleared
        // and the activity must not finish.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void recreatedScreensKeepOneFragment() {
        // Maps each screen to the container its fragment is placed in. After setup() and
        // recreate(), that container must hold exactly one child, so recreation restores the
        // fragment rather than adding a second one.
        Map<Class<? extends Activity>, Integer> containers = new LinkedHashMap<>();
        containers.put(SearchActivity.class, R.id.main_fragment_container);
        containers.put(SettingsActivity.class, R.id.settings_container);
        containers.put(StopsGroupsListActivity.class, R.id.stops_groups_container);
        containers.put(StopsGroupsItemListActivity.class, R.id.stops_groups_item_container);
        for (Map.Entry<Class<? extends Activity>, Integer> screen : containers.entrySet()) {
            // Every screen gets the same intent carrying a stops-group id of "1"; screens that
            // read no such extra are unaffected by it.
            Activity activity = Robolectric.buildActivity(screen.getKey(),
                    new Intent().putExtra("it.valnevan.bus.roma.extra.STOPS_GROUP_ID", "1")).setup().recreate().get();
            ViewGroup container = activity.findViewById(screen.getValue());
            // The simple class name is the assertion message, so a failure names the screen whose
            // container held the wrong count.
            assertEquals(screen.getKey().getSimpleName(), 1, container.getChildCount());
        }
    }

    @Test
    public void startUpSetsTheNewsAlarmFromThePreference() {
        // No activity is launched: the alarm is expected to be set already by the application's
        // own creation during the test setup.
        Application application = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) application.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The alarm must use elapsed real time, fire within fifteen minutes from now and repeat
        // every four hours.
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
        assertTrue(alarm.getTriggerAtMs() >= SystemClock.elapsedRealtime());
        assertTrue(alarm.getTriggerAtMs() <= SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES);
        assertEquals(AlarmManager.INTERVAL_HOUR * 4, alarm.getIntervalMs());

        // With newsNotificationToggle off, calling onCreate again must leave no scheduled alarm.
        // So start-up also removes an alarm set earlier, not only declines to add one.
        PreferenceManager.getDefaultSharedPreferences(application).edit()
                .putBoolean("newsNotificationToggle", false).commit();
        application.onCreate();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
