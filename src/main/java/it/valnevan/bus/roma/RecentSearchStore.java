/*
 * Stores recent searches in a private preferences file and mirrors them in a static list kept
 * newest first. The constructor and reload rebuild the list from every stored entry and sort it by
 * timestamp, newest first. addSearch writes an entry and puts it at the head. removeKey and
 * clearAll delete from both the file and the list. Because the list is static, building a new
 * store reloads it for every holder of an earlier instance too.
 */
package it.valnevan.bus.roma;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Keeps recent searches in "recent_searches_pref": the key is the search's timestamp as text and
 * the value is the type code, ";" and the query. The list is newest first and shared by every
 * instance, so a list shown by one instance and edited through another stays the same data.
 */
public class RecentSearchStore {
    /**
     * Changed only by this class; callers read it through count and getSearch.
     */
    private static final List<RecentSearch> searches = new ArrayList<>();
    private SharedPreferences preferences;

    public RecentSearchStore(Context context) {
        preferences = context.getSharedPreferences("recent_searches_pref", Context.MODE_PRIVATE);
        reload();
    }

    public void reload() {
        searches.clear();
        // Each key must parse as a long and each value must hold ';' after an int, or parsing
        // throws and the reload stops; only the first ';' splits, so "2;a;b" gives type 2 and
        // query "a;b".
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            String value = String.valueOf(entry.getValue());
            int separator = value.indexOf(';');
            searches.add(new RecentSearch(Long.parseLong(entry.getKey()),
                    Integer.parseInt(value.substring(0, separator)), value.substring(separator + 1)));
        }
        // Newest first: keys 1000 and 1002 give 1002 before 1000.
        Collections.sort(searches, (a, b) -> Long.valueOf(b.timestamp).compareTo(a.timestamp));
    }

    public int count() {
        return searches.size();
    }

    public RecentSearch getSearch(int position) {
        return searches.get(position);
    }

    public void addSearch(int type, String query) {
        long timestamp = System.currentTimeMillis();
        // Keeps keys unique and the head strictly newest: if the clock reads 1000 while the head
        // is 1000 or later, the new search takes head+1 instead of overwriting the head's entry.
        if (!searches.isEmpty() && timestamp <= searches.get(0).timestamp) {
            timestamp = searches.get(0).timestamp + 1;
        }
        // apply writes in the background, but the list changes at once, so readers see the search
        // immediately.
        preferences.edit().putString(String.valueOf(timestamp), type + ";" + query).apply();
        searches.add(0, new RecentSearch(timestamp, type, query));
    }

    /**
     * The key is the timestamp as text, as getTimestamp gives it; keys are unique, so stopping at
     * the first match is enough.
     */
    public void removeKey(String key) {
        preferences.edit().remove(key).apply();
        for (int i = 0; i < searches.size(); i++) {
            if (String.valueOf(searches.get(i).timestamp).equals(key)) {
                searches.remove(i);
                break;
            }
        }
    }

    public void clearAll() {
        preferences.edit().clear().apply();
        searches.clear();
    }

    public static class RecentSearch {
        private final long timestamp;
        private final int type;
        private final String query;

        RecentSearch(long timestamp, int type, String query) {
            this.timestamp = timestamp;
            this.type = type;
            this.query = query;
        }

        /**
         * The type code: 0 a stop id, 1 a line query, 2 a route "start|stop".
         */
        public int getType() {
            return type;
        }

        public String getQuery() {
            return query;
        }

        public long getTimestamp() {
            return timestamp;
        }
    }
}
