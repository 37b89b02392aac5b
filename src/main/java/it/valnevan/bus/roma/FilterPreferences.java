/*
 * Keeps named filter sets in the "filters_pref" preferences, each set saved as one string whose
 * values are joined by ";". The instance registers itself for changes to those preferences and
 * re-fetches the SharedPreferences object whenever one occurs.
 */
package it.valnevan.bus.roma;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class FilterPreferences implements SharedPreferences.OnSharedPreferenceChangeListener {
    private Context context;
    private SharedPreferences preferences;

    public FilterPreferences(Context context) {
        this.context = context;
        reloadPreferences();
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    private void reloadPreferences() {
        preferences = context.getSharedPreferences("filters_pref", Context.MODE_PRIVATE);
    }

    public Set<String> getFilterSet(String key) {
        return readFilterSet(key);
    }

    /**
     * commit() writes synchronously and returns whether the write succeeded.
     */
    public boolean putFilterSet(String key, Set<String> values) {
        return preferences.edit().putString(key, joinFilterValues(values)).commit();
    }

    /**
     * Splitting on ";" means a value containing ";" reads back as several values. Example: a
     * stored "64;70" becomes {"64", "70"}; a missing or empty string gives an empty set.
     */
    private Set<String> readFilterSet(String key) {
        String serialized = preferences.getString(key, null);
        Set<String> result;
        if (TextUtils.isEmpty(serialized)) {
            result = new HashSet<>();
        }
        else {
            result = new HashSet<>(Arrays.asList(serialized.split(";")));
        }
        return result;
    }

    /**
     * A null or empty set yields null, and putting a null string removes the key, so hasFilter is
     * false afterwards. Values are joined in the set's own iteration order.
     */
    private String joinFilterValues(Set<String> values) {
        String value = null;
        if (values != null && !values.isEmpty()) {
            value = TextUtils.join(";", values);
        }
        return value;
    }

    public boolean hasFilter(String key) {
        return !TextUtils.isEmpty(preferences.getString(key, null));
    }

    public boolean containsFilter(String filterName, String value) {
        return readFilterSet(filterName).contains(value);
    }

    public boolean removeFilter(String key) {
        return preferences.edit().remove(key).commit();
    }

    public boolean clearFilters() {
        return preferences.edit().clear().commit();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        reloadPreferences();
    }
}
