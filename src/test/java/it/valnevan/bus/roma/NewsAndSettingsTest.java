/*
 * Exercises the screens reached from the search screen's drawer with Robolectric. open() builds
 * the search screen, fires a navigation item and builds the activity it started. Each test then
 * reads views, adapters and shadows after waitFor lets the loads finish. The alarm and
 * notification shadows are fields taken when the test is constructed, so the news-check tests see
 * the alarm that the application scheduled at start. They count the notifications that
 * CheckTopNewsService posts, with the service run synchronously through handleIntent. Tests that
 * change process-wide state, the default locale or the https proxy port, set it back in finally.
 */
package it.valnevan.bus.roma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import it.valnevan.bus.roma.model.NewsItem;
import it.valnevan.bus.roma.news.BlogActivity;
import it.valnevan.bus.roma.news.NewsActivity;
import it.valnevan.bus.roma.news.NewsItemActivity;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * News, top-news notifications, the blog, traffic times, settings and the info screens, each
 * reached from the drawer of the search screen, against the stub server.
 */
public class NewsAndSettingsTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Taken before any screen is built, yet the check scheduled at application start is already
     * listed here.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    /** Starts the app, picks a drawer entry and opens the screen it starts. */
    private <T extends Activity> T open(int navItem, Class<T> screen) {
        // The component check fails early if the drawer item starts a screen other than the one to
        // be built.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ((NavigationView) search.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(navItem, 0);
        Intent intent = shadowOf(search).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }
    @Test
    public void newsHasATabPerCategoryAndATapOpensTheItem() {
        NewsActivity news = open(R.id.nav_info_news, NewsActivity.class);
        ViewPager pager = news.findViewById(R.id.pager);
        // Three pages, one per category; the adapter fills only after the news load, hence the
        // wait.
        waitFor(() -> pager.getAdapter().getCount() == 3);
        TabLayout tabs = news.findViewById(R.id.tabs);
        assertEquals("Metro", tabs.getTabAt(0).getText().toString());
        assertEquals("Eventi", tabs.getTabAt(2).getText().toString());

        // Fragment 0 holds the list of the first tab, Metro, which has two items.
        ListView metro = ((ListFragment) news.getSupportFragmentManager().getFragments().get(0)).getListView();
        assertEquals(2, metro.getAdapter().getCount());
        View row = metro.getAdapter().getView(0, null, metro);
        assertEquals("Linea A, chiusura anticipata", text(row, R.id.news_item_title));
        // The click must start NewsItemActivity, which is then built and checked against the row
        // it came from.
        metro.performItemClick(row, 0, metro.getItemIdAtPosition(0));

        NewsItemActivity item = follow(news, NewsItemActivity.class);
        assertFalse(item.isFinishing());
        assertEquals("Linea A, chiusura anticipata", text(item.getWindow().getDecorView(), R.id.news_item_title));
        // The item's description lines come out joined by a newline.
        assertEquals("Dal 20 gennaio la linea A chiude alle 21.30.\nDopo le 21.30 viaggiano bus sostitutivi.",
                text(item.getWindow().getDecorView(), R.id.news_item_description));
        // The item screen formats the date exactly as the row did.
        assertEquals(text(row, R.id.news_item_date), text(item.getWindow().getDecorView(), R.id.news_item_date));

        shadowOf(item).clickMenuItem(R.id.shareNewsMenuItem);
        Intent share = shadowOf(item).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Linea A, chiusura anticipata", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("http://muovi.roma.it/news/dettaglio/1/501", share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(item).clickMenuItem(R.id.translateMenuItem);
        // The translate link wraps the same page URL, percent-encoded, with Italian as the source
        // and English as the target.
        assertEquals("http://translate.google.com/translate?sl=it&tl=en&u=http%3A%2F%2Fmuovi.roma.it%2Fnews%2Fdettaglio%2F1%2F501",
                shadowOf(item).getNextStartedActivity().getDataString());
    }

    @Test
    public void anItalianDeviceGetsNoTranslateItem() {
        Locale device = Locale.getDefault();
        // Forces an Italian default locale; finally restores the previous one so other tests keep
        // their own.
        Locale.setDefault(Locale.ITALY);
        try {
            Intent intent = new Intent(app, NewsItemActivity.class).putExtra("it.valnevan.bus.roma.extra.NEWS_ITEM",
                    new NewsItem("Titolo", "Testo", new Date(), 1, 501));
            NewsItemActivity item = Robolectric.buildActivity(NewsItemActivity.class, intent).setup().get();
            Toolbar toolbar = item.findViewById(R.id.toolbar);
            // Waits until the share item exists, so the missing translate item is checked on a
            // built menu.
            waitFor(() -> toolbar.getMenu().findItem(R.id.shareNewsMenuItem) != null);
            assertNull(toolbar.getMenu().findItem(R.id.translateMenuItem));
        } finally {
            Locale.setDefault(device);
        }
    }

    @Test
    public void theAlarmNotifiesUnreadFrontPageNewsOnceAndATapOpensTheItem() {
        // 501 is marked read before the check runs, so its read state alone keeps it out.
        AutobusRomaApplication.markNewsAsRead(501);
        // The application scheduled the check at start; the alarm starts the service.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        Intent check = shadowOf(app).getNextStartedService();
        // handleIntent runs the service on the test thread with the intent the alarm started.
        Robolectric.buildIntentService(CheckTopNewsService.class, check).create().handleIntent();
        waitFor(() -> notifications.size() == 1);

        // 501 was read already and 502 is not on the front page: only 503 is notified, now read.
        Notification notification = notifications.getNotification(503);
        assertEquals("Linea 64, deviazione", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(AutobusRomaApplication.isNewsRead(503));
        assertFalse(AutobusRomaApplication.isNewsRead(502));

        // The notification's PendingIntent targets the same service; replaying its saved intent
        // clears notification 503 and starts the item screen.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        Robolectric.buildIntentService(CheckTopNewsService.class, tap).create().handleIntent();
        assertNull(notifications.getNotification(503));
        Intent open = shadowOf(app).getNextStartedActivity();
        NewsItemActivity item = Robolectric.buildActivity(NewsItemActivity.class, open).setup().get();
        assertFalse(item.isFinishing());
        assertEquals("Linea 64, deviazione", text(item.getWindow().getDecorView(), R.id.news_item_title));
    }

    @Test
    public void blogListsTheFeedsPostsNewestFirstAndReloads() {
        BlogActivity blog = open(R.id.nav_info_messages, BlogActivity.class);
        ListView list = blog.findViewById(R.id.blog_posts_list);
        waitFor(() -> list.getAdapter().getCount() == 3);

        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Nuova versione dell'app", text(first, R.id.text1));
        assertEquals("Arrivano i gruppi di fermate e le notizie in evidenza.", text(first, R.id.text2).trim());
        // The expected timestamp is the post time parsed as UTC, then shown in the device's locale
        // format, as the row shows it.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals(utc.parse("2024-01-15 10:00", new ParsePosition(0)).toLocaleString(), text(first, R.id.timestamp));
        // The second post's body keeps its link as a URLSpan.
        Spanned body = (Spanned) ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.text2)).getText();
        assertEquals("http://muovi.roma.it", body.getSpans(0, body.length(), URLSpan.class)[0].getURL());
        // An untitled post hides its title.
        View untitled = list.getAdapter().getView(2, null, list);
        assertEquals(View.GONE, untitled.findViewById(R.id.text1).getVisibility());
        assertEquals(View.VISIBLE, untitled.findViewById(R.id.text2).getVisibility());

        ((BlogActivity.BlogPostAdapter) list.getAdapter()).setPosts(new ArrayList<>());
        shadowOf(blog).clickMenuItem(R.id.update);
        waitFor(() -> list.getAdapter().getCount() == 3);
    }

    @Test
    public void trafficShowsItinerariesWithTheirSegmentsAndReloads() {
        TrafficItinerariesActivity traffic = open(R.id.nav_service_times, TrafficItinerariesActivity.class);
        ExpandableListView list = traffic.findViewById(R.id.list);
        waitFor(() -> list.getExpandableListAdapter() != null);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Three itineraries: Muro Torto at index 0 and, at index 2, the one with a segment of
        // unknown time.
        assertEquals(3, adapter.getGroupCount());

        View muroTorto = adapter.getGroupView(0, false, null, list);
        assertEquals("Muro Torto", text(muroTorto, R.id.name));
        assertEquals("7 minuti", text(muroTorto, R.id.group_travel_time));
        // the text starts after the list's arrow
        assertTrue(muroTorto.getPaddingLeft() > muroTorto.getPaddingRight());
        ViewGroup bars = muroTorto.findViewById(R.id.traffic_bars);
        // One bar per segment, each coloured by that segment's status: none, then light.
        assertEquals(2, bars.getChildCount());
        assertEquals(color(traffic, R.color.traffic_status_none), colorOf(bars.getChildAt(0)));
        assertEquals(color(traffic, R.color.traffic_status_light), colorOf(bars.getChildAt(1)));

        // One segment's time is unknown: the itinerary's time is hidden, the segment is grey.
        View colombo = adapter.getGroupView(2, false, null, list);
        assertEquals(View.GONE, colombo.findViewById(R.id.group_travel_time).getVisibility());
        View unknown = adapter.getChildView(2, 1, true, null, list);
        assertEquals("Navigatori - EUR", text(unknown, R.id.traffic_segment_name));
        assertEquals(View.GONE, unknown.findViewById(R.id.traffic_segment_travel_time).getVisibility());
        assertEquals(color(traffic, R.color.traffic_status_unknown), colorOf(unknown.findViewById(R.id.traffic_status_indicator)));
        // Segment 0 of itinerary 1 is jammed and still shows its time.
        View jam = adapter.getChildView(1, 0, false, null, list);
        assertEquals("7 minuti", text(jam, R.id.traffic_segment_travel_time));
        assertEquals(color(traffic, R.color.traffic_status_jam), colorOf(jam.findViewById(R.id.traffic_status_indicator)));

        TextView lastUpdate = traffic.findViewById(R.id.last_update_time);
        // Two-digit day and month fields, a four-digit year, then hours and minutes.
        assertTrue(lastUpdate.getText().toString().matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d"));
        // The text is cleared and the old adapter kept, so the wait below sees that the update
        // refreshed both.
        lastUpdate.setText("");
        shadowOf(traffic).clickMenuItem(R.id.update);
        waitFor(() -> lastUpdate.length() > 0 && list.getExpandableListAdapter() != adapter);
    }

    private static int color(Context context, int id) {
        return context.getResources().getColor(id);
    }

    private static int colorOf(View view) {
        // Holds only for views whose background is a ColorDrawable; any other background throws
        // ClassCastException.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void anUnreachableServerGivesAnAlertThatClosesTheScreen() {
        String port = System.getProperty("https.proxyPort");
        // For the test's length the https proxy port points elsewhere, so the news load cannot
        // reach the server; finally puts the old value back.
        System.setProperty("https.proxyPort", "9");
        try {
            NewsActivity news = open(R.id.nav_info_news, NewsActivity.class);
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(news.getString(R.string.error_service_not_available), shadowOf(alert).getMessage().toString());
            alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Pressing the positive button closes the screen.
            waitFor(news::isFinishing);
        } finally {
            System.setProperty("https.proxyPort", port);
        }
    }

    @Test
    public void settingsKeepTheCodesDefaultsShowAddressesAndAskForAdsConsent() {
        SettingsActivity settings = open(R.id.nav_settings, SettingsActivity.class);
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                settings.getSupportFragmentManager().findFragmentById(R.id.settings_container);
        // Defaults: news notifications and analytics on, the close-stops toggle and the save-stop
        // prompt off.
        assertTrue(((SwitchPreferenceCompat) fragment.findPreference("newsNotificationToggle")).isChecked());
        assertTrue(((SwitchPreferenceCompat) fragment.findPreference("analyticsToggle")).isChecked());
        assertFalse(((SwitchPreferenceCompat) fragment.findPreference("showCloseStopsToggle")).isChecked());
        assertFalse(((SwitchPreferenceCompat) fragment.findPreference("promptSaveStop")).isChecked());

        EditTextPreference home = (EditTextPreference) fragment.findPreference("home_address");
        String unset = settings.getString(R.string.pref_home_address_summary);
        // The summary shows the stored address and falls back to the placeholder text when the
        // address is empty.
        assertEquals(unset, home.getSummary().toString());
        home.setText("Via Nazionale 10, Roma");
        assertEquals("Via Nazionale 10, Roma", home.getSummary().toString());
        home.setText("");
        assertEquals(unset, home.getSummary().toString());

        // The current dialog is remembered, so the wait detects the consent dialog as a new one.
        Dialog before = ShadowDialog.getLatestDialog();
        fragment.findPreference("pref_key_ads").performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != before);
        // Item 1 sets the ads consent to non-personalized.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(settings).getConsentStatus());
    }

    @Test
    public void theNewsSwitchCancelsTheCheckAndSchedulesOneTheServiceRuns() {
        SettingsActivity settings = open(R.id.nav_settings, SettingsActivity.class);
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                settings.getSupportFragmentManager().findFragmentById(R.id.settings_container);
        SwitchPreferenceCompat toggle = (SwitchPreferenceCompat) fragment.findPreference("newsNotificationToggle");
        // Exactly one check is scheduled from application start.
        assertEquals(1, alarms.getScheduledAlarms().size());

        // Switching notifications off cancels it.
        toggle.performClick();
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        long now = System.currentTimeMillis();
        toggle.performClick();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.type);
        // Switched back on, an RTC alarm fires from now onwards and repeats every four hours.
        assertTrue(alarm.triggerAtTime >= now);
        assertEquals(4 * AlarmManager.INTERVAL_HOUR, alarm.interval);
        alarms.fireAlarm(alarm);
        Robolectric.buildIntentService(CheckTopNewsService.class, shadowOf(app).getNextStartedService())
                .create().handleIntent();
        // The rescheduled alarm starts a check that posts two notifications.
        waitFor(() -> notifications.size() == 2);
    }

    @Test
    public void infoScreensShowTheirPagesAndActions() {
        ContactsActivity contacts = open(R.id.nav_info_contacts, ContactsActivity.class);
        assertEquals("file:///android_asset/contacts.html",
                shadowOf((WebView) contacts.findViewById(R.id.infoWebView)).getLastLoadedUrl());

        InfoActivity info = open(R.id.nav_about, InfoActivity.class);
        assertEquals("file:///android_asset/info.html",
                shadowOf((WebView) info.findViewById(R.id.infoWebView)).getLastLoadedUrl());
        ViewGroup buttons = info.findViewById(R.id.infoButtons);
        // Button 0 starts a mailto intent; button 1 opens the licences screen.
        buttons.getChildAt(0).performClick();
        assertEquals("mailto", shadowOf(info).getNextStartedActivity().getData().getScheme());
        buttons.getChildAt(1).performClick();
        LicenseActivity license = follow(info, LicenseActivity.class);
        assertEquals(license.getString(R.string.open_source_licenses), license.getTitle().toString());
        assertEquals("file:///android_asset/open_source_license.html",
                shadowOf((WebView) license.findViewById(R.id.infoWebView)).getLastLoadedUrl());
    }

    @Test
    public void aTwitterMessageGoesToTheAppWhenInstalledElseToTheWeb() {
        TwitterMessagesActivity twitter = open(R.id.nav_info_twitter, TwitterMessagesActivity.class);
        EditText message = twitter.findViewById(R.id.twitterMessage);
        message.append("Bus 64 in ritardo");
        // The send button is the third child of the message field's parent.
        View send = ((ViewGroup) message.getParent()).getChildAt(2);
        send.performClick();
        // Without the app, the tap opens the web intent, with the account handle prepended and the
        // text percent-encoded.
        assertEquals("https://twitter.com/intent/tweet?text=%40InfoAtac%20Bus%2064%20in%20ritardo",
                shadowOf(twitter).getNextStartedActivity().getDataString());

        PackageInfo twitterApp = new PackageInfo();
        twitterApp.packageName = "com.twitter.android";
        // Once the app's package is installed, the same tap uses the twitter scheme, and the
        // message query parameter reads back as the plain text.
        shadowOf(app.getPackageManager()).installPackage(twitterApp);
        send.performClick();
        Intent post = shadowOf(twitter).getNextStartedActivity();
        assertEquals("twitter", post.getData().getScheme());
        assertEquals("@InfoAtac Bus 64 in ritardo", post.getData().getQueryParameter("message"));
    }
}
