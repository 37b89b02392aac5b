/*
 * Sets up process-wide state when the app starts. It fetches a session id and API token on a
 * background thread, reads the screen density that dpToPx uses, and schedules or cancels a
 * four-hourly alarm that starts CheckTopNewsService. It also applies the analytics switch. A
 * private preferences file, reached through static methods, records which news ranks have been
 * read so the notification service can skip them. The static members depend on onCreate having run
 * first: until then prefs is null and screenDensityDpi keeps its default.
 */
package it.valnevan.bus.roma;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.multidex.MultiDex;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import it.valnevan.bus.roma.service.ApiSession;

import java.util.Locale;

public class AutobusRomaApplication extends Application {

    /**
     * Holds the news read-state file; it is null until onCreate assigns it, so markNewsAsRead and
     * isNewsRead must not be called earlier.
     */
    private static SharedPreferences prefs;
    /**
     * Starts at the platform default density, so dpToPx returns dp unchanged until onCreate reads
     * the real display.
     */
    public static int screenDensityDpi = DisplayMetrics.DENSITY_DEFAULT;
    public static final Uri TWITTER_POST_URI = Uri.parse("twitter://post");
    public static final Uri TWITTER_TWEET_URI = Uri.parse("https://twitter.com/intent/tweet");
    public static final Class searchActivityClass = SearchActivity.class;
    private int themeResId;
    /**
     * Built once in onCreate and shared by scheduleNewsAlarm and cancelNewsAlarm, so a cancel
     * matches the alarm that was set.
     */
    private PendingIntent newsAlarmIntent;

    @Override
    public void onCreate() {
        super.onCreate();

        prefs = getSharedPreferences("top_news", Context.MODE_PRIVATE);

        // The session id and token are fetched off the main thread; a token failure is only
        // printed and does not stop startup.
        new Thread(() -> {
            final String id = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            if (id != null) {
                ApiSession.setSessionId(id);
            }
            try {
                ApiSession.getToken();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        screenDensityDpi = displayMetrics.densityDpi;

        // This action string has to equal the one CheckTopNewsService compares in onHandleIntent,
        // or the service does nothing when the alarm fires.
        Intent i = new Intent("it.example.bus.roma.action.CHECK_TOP_NEWS");
        i.setClass(getApplicationContext(), CheckTopNewsService.class);
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every start, so
        // rescheduling replaces the earlier alarm instead of adding a second one.
        newsAlarmIntent = PendingIntent.getService(getApplicationContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // News notifications count as enabled when the preference was never saved.
        boolean newsEnabled = preferences.getBoolean("newsNotificationToggle", true);
        if (newsEnabled) {
            scheduleNewsAlarm();
        } else {
            cancelNewsAlarm();
        }

        // StopPositionManager is only constructed on a worker thread; the instance is not kept.
        new Thread(() -> {
            new StopPositionManager(getApplicationContext());
        }).start();

        this.themeResId = getThemeResId();

        this.initAnalytics();
    }

    private void initAnalytics() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Analytics collection stays on unless the user has turned the toggle off.
        boolean enabled = preferences.getBoolean("analyticsToggle", true);

        Log.d("AutobusRomaApplication", "Enable analytics " + enabled);

        FirebaseAnalytics.getInstance(this)
                .setAnalyticsCollectionEnabled(enabled);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex has to be installed here, before onCreate, so classes in secondary dex files
        // can load.
        MultiDex.install(this);
    }

    public int getThemeResId() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The high contrast preference is read, but the base theme is always used
        boolean hc = preferences.getBoolean("pref_high_contrast_theme", false);

        return R.style.AppTheme_Base;
    }

    private void cancelNewsAlarm() {
        AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmMgr.cancel(newsAlarmIntent);
    }

    private void scheduleNewsAlarm() {
        AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
        final long interval = AlarmManager.INTERVAL_HOUR * 4;
        // The first alarm fires at a random point within the next fifteen minutes (a random value
        // of 0.4 gives 360000 ms) and then repeats about every four hours.
        final long initialDelay = randomOffset(AlarmManager.INTERVAL_FIFTEEN_MINUTES);
        Log.d("AutobusRomaApplication", "Starting repeating alarm in " + initialDelay + " milliseconds");
        // ELAPSED_REALTIME does not wake the device, and the inexact variant lets the system shift
        // the firing time.
        alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + initialDelay, interval, newsAlarmIntent);
    }

    private static long randomOffset(long interval) {
        // Math.random lies in [0, 1), so the result runs from 0 to interval minus one after the
        // cast truncates.
        return (long) (Math.random() * interval);
    }

    public final boolean isTwitterInstalled() {
        try {
            // The lookup throws NameNotFoundException when the package is absent; that case is
            // logged and turned into false.
            getApplicationContext().getPackageManager().getPackageInfo("com.twitter.android", PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("AutobusRomaApplication", e.getMessage(), e);
        }
        return false;
    }

    public static int dpToPx(int dp) {
        // Scales by densityDpi over 160 and truncates: at 480 dpi, 10 dp gives 30 px; at 240 dpi,
        // 3 dp gives 4 px (4.5 cut down).
        return (int) (dp * (AutobusRomaApplication.screenDensityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
    }

    public static boolean markNewsAsRead(final int rank) {
        SharedPreferences.Editor editor = prefs.edit();
        // Only the key's presence matters to isNewsRead, so the stored 1 is arbitrary; commit
        // writes synchronously and reports success.
        return editor.putInt(Integer.toString(rank), 1).commit();
    }

    public static boolean isNewsRead(final int rank) {
        // A rank counts as read once any value is stored under its decimal string key.
        return prefs.contains(Integer.toString(rank));
    }

    public static String getDeviceLanguage() {
        return Locale.getDefault().getLanguage();
    }
}
