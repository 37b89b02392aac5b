package it.valnevan.bus.roma;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Settings screen; the preference fragment is added into settings_container on every onCreate.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_layout);

        setupToolbar();

        setTitle(R.string.settings);

        getSupportFragmentManager()
                .beginTransaction()
                .a(R.id.settings_container, SettingsFragment.newInstance())
                .c();
    }

    public static final class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

        public static SettingsFragment newInstance() { return new SettingsFragment(); }

        @Override
        public void a(Bundle savedInstanceState) {
            super.a(savedInstanceState);
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            e(R.xml.settings);

            EditTextPreference homePref = (EditTextPreference) findPreference("home_address");

            // When TextUtils.isEmpty is true (null or zero length), the summary falls back to the
            // pref_home_address_summary resource; otherwise it mirrors the stored value.
            // onSharedPreferenceChanged applies the same rule after edits.
            if (TextUtils.isEmpty(homePref.a())) {
                homePref.a((CharSequence) a(R.string.pref_home_address_summary));
            } else {
                homePref.a((CharSequence) homePref.a());
            }

            EditTextPreference workPref = (EditTextPreference) findPreference("work_address");

            if (TextUtils.isEmpty(workPref.a())) {
                workPref.a((CharSequence) a(R.string.pref_work_address_summary));
            } else {
                workPref.a((CharSequence) workPref.a());
            }

            Preference mAdsPreference = findPreference("pref_key_ads");
            // Returning true marks the click as handled. The cast requires the hosting activity to
            // be a BaseActivity.
            mAdsPreference.setOnPreferenceClickListener(preference -> {
                ((BaseActivity) m()).showConsentForm();
                return true;
            });
        }

        @Override
        public void v() {
            super.v();
            // Registration here is paired with the unregistration in w(). Keep both sides so the
            // listener is never added twice or left registered.
            b().I().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void w() {
            super.w();
            b().I().unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key){
            if("newsNotificationToggle".equals(key)) {
                // A missing value counts as enabled, the same default the analytics toggle uses.
                boolean isEnabled = sharedPreferences.getBoolean(key, true);
                setNewsAlarm(isEnabled);
            }

            if(key.equals("home_address") || key.equals("work_address")) {
                EditTextPreference editPref = (EditTextPreference) findPreference(key);

                if (!TextUtils.isEmpty(editPref.a())) {
                    editPref.a((CharSequence) editPref.a());
                } else {
                    editPref.a((CharSequence) a(key.equals("home_address") ? R.string.pref_home_address_summary : R.string.pref_work_address_summary));
                }
            }

            if("analyticsToggle".equals(key)) {
                // The application context is used so the analytics instance holds no reference to
                // the fragment's host.
                Context context = l().getApplicationContext();
                boolean isEnabled = sharedPreferences.getBoolean(key, true);

                Log.d("SettingsActivity", "Enable analytics " + isEnabled);
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
                firebaseAnalytics.setAnalyticsCollectionEnabled(isEnabled);
            }

        }

        /**
         * Schedule and cancel must build the same PendingIntent (same action, target class and
         * request code 0), or cancel will not match the earlier alarm. FLAG_UPDATE_CURRENT keeps
         * one PendingIntent that is updated in place.
         */
        public void setNewsAlarm(boolean enable) {
            String alarm = Context.ALARM_SERVICE;
            Intent alarmIntent = new Intent("it.valnevan.bus.roma.action.CHECK_TOP_NEWS");
            alarmIntent.setClass(m().getApplicationContext(), CheckTopNewsService.class);
            PendingIntent pendingIntent = PendingIntent.getService(m().getApplicationContext(), 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) m().getSystemService(alarm);

            if (enable) {
                // A trigger time of 0 is already in the past, so the first run is due immediately.
                // The interval is 60*60*4*1000 = 14,400,000 ms, four hours. RTC does not wake a
                // sleeping device.
                alarmManager.setRepeating(AlarmManager.RTC, 0, 60 * 60 * 4 * 1000, pendingIntent);
            } else {
                alarmManager.cancel(pendingIntent);
            }
        }

    }

}
