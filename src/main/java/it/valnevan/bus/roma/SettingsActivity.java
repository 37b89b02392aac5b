/*
 * Shows the app's settings screen and applies some preference changes as they happen. The activity
 * adds a SettingsFragment, which loads the preference list from R.xml.settings and fills in the
 * two address summaries. While the fragment is resumed, it listens for shared preference changes.
 * The news toggle schedules or cancels a repeating alarm for CheckTopNewsService, an edited
 * address updates its summary, and the analytics toggle turns Firebase collection on or off.
 * Tapping the ads preference opens the consent form through BaseActivity.
 */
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

public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_layout);

        setupToolbar();

        setTitle(R.string.settings);

        // This runs only on a fresh start. After recreation the fragment manager restores the
        // fragment by itself, so adding it again would stack a second copy in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.settings_container, SettingsFragment.newInstance())
                    .commit();
        }
    }

    public static final class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

        public static SettingsFragment newInstance() { return new SettingsFragment(); }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.settings);

            // The summary shows the stored address, or a placeholder hint when none is stored;
            // TextUtils.isEmpty counts null as empty.
            EditTextPreference homePref = (EditTextPreference) findPreference("home_address");

            if (TextUtils.isEmpty(homePref.getText())) {
                homePref.setSummary(getString(R.string.pref_home_address_summary));
            } else {
                homePref.setSummary(homePref.getText());
            }

            EditTextPreference workPref = (EditTextPreference) findPreference("work_address");

            if (TextUtils.isEmpty(workPref.getText())) {
                workPref.setSummary(getString(R.string.pref_work_address_summary));
            } else {
                workPref.setSummary(workPref.getText());
            }

            Preference mAdsPreference = findPreference("pref_key_ads");
            // Returning true marks the click as handled, so the preference does nothing further
            // with it.
            mAdsPreference.setOnPreferenceClickListener(preference -> {
                ((BaseActivity) getActivity()).showConsentForm();
                return true;
            });
        }

        @Override
        public void onResume() {
            super.onResume();
            // Registration here is paired with the unregistration in onPause(). Keep both sides so the
            // listener is never added twice or left registered.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            super.onPause();
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key){
            // Each branch checks a different key, so at most one branch acts for a given change.
            if("newsNotificationToggle".equals(key)) {
                // The default true is used when the key has no stored value yet.
                boolean isEnabled = sharedPreferences.getBoolean(key, true);
                setNewsAlarm(isEnabled);
            }

            // This repeats the summary rule from onCreatePreferences, so the summary follows later
            // edits while the screen is open.
            if(key.equals("home_address") || key.equals("work_address")) {
                EditTextPreference editPref = (EditTextPreference) findPreference(key);

                if (!TextUtils.isEmpty(editPref.getText())) {
                    editPref.setSummary(editPref.getText());
                } else {
                    editPref.setSummary(getString(key.equals("home_address") ? R.string.pref_home_address_summary : R.string.pref_work_address_summary));
                }
            }

            if("analyticsToggle".equals(key)) {
                // FirebaseAnalytics.getInstance is given the application context rather than the
                // fragment's own context.
                Context context = getContext().getApplicationContext();
                boolean isEnabled = sharedPreferences.getBoolean(key, true);

                Log.d("SettingsActivity", "Enable analytics " + isEnabled);
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
                firebaseAnalytics.setAnalyticsCollectionEnabled(isEnabled);
            }

        }

        /**
         * The PendingIntent is built the same way on both paths, with the same action, service
         * class and request code 0. AlarmManager.cancel removes only alarms whose intent matches,
         * so this is what lets disabling find the alarm set earlier. FLAG_UPDATE_CURRENT reuses
         * the existing PendingIntent rather than creating a second one.
         */
        public void setNewsAlarm(boolean enable) {
            Intent alarmIntent = new Intent("it.example.bus.roma.action.CHECK_TOP_NEWS");
            alarmIntent.setClass(getActivity().getApplicationContext(), CheckTopNewsService.class);
            PendingIntent pendingIntent = PendingIntent.getService(getActivity().getApplicationContext(), 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);

            if (enable) {
                // The first trigger is the current time, so the first run is due immediately.
                // The interval is 60*60*4*1000 = 14,400,000 ms, four hours. RTC does not wake a
                // sleeping device.
                alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), 60 * 60 * 4 * 1000, pendingIntent);
            } else {
                // This cancels the repeating alarm that was set with an equal intent.
                alarmManager.cancel(pendingIntent);
            }
        }

    }

}
