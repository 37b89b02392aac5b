/*
 * Wraps StopsGroupsManager to read and change the favourite stops, adding stop-id padding and
 * toast messages for add and remove. Constructing it opens the database helper and, on the first
 * run only, copies the old "FavoriteStopsPrefFile" preferences into the database, recording that
 * with an "old_version_imported" flag in "app_prefs". The owner must call close() when done, which
 * closes the database helper.
 */
package it.valnevan.bus.roma;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;
import android.widget.Toast;

import it.valnevan.bus.roma.model.LabeledStop;
import it.valnevan.bus.roma.model.NamedItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FavoriteStopsStore {

    private Context context;
    private StopsGroupsManager database;

    public FavoriteStopsStore(Context c) {
        context = c;
        database = new StopsGroupsManager(context);
        if (!isMigrated())
            migrateOldPreferences();
    }

    /**
     * Each old key is taken as a stop id and its value as its label. A non-String value throws
     * ClassCastException before the flag is written, so the migration is tried again at the next
     * construction.
     */
    private void migrateOldPreferences() {
        SharedPreferences p = context.getSharedPreferences("FavoriteStopsPrefFile", Context.MODE_PRIVATE);
        Map<String, ?> oldPrefs = p.getAll();
        for (String key : oldPrefs.keySet()) {
            database.setFavorite(key, (String) oldPrefs.get(key));
        }
        p = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        // Only the presence of this key is checked later, not its value; apply() writes it
        // asynchronously.
        p.edit().putInt("old_version_imported", 1).apply();
    }

    private boolean isMigrated() {
        SharedPreferences p = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        return p.contains("old_version_imported");
    }

    /**
     * Column indexes are looked up once, on the first row, and the while loop continues from the
     * second row. An empty cursor gives an empty list, and the cursor is closed even if reading
     * throws.
     */
    public List<LabeledStop> getFavorites() {
        List<LabeledStop> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = database.getFavoriteStops();
            int _id = 0;
            int name = 0;
            int description = 0;
            if (cursor.moveToFirst()) {
                _id = cursor.getColumnIndex("id");
                name = cursor.getColumnIndex("name");
                description = cursor.getColumnIndex("description");
                result.add(new LabeledStop(cursor.getString(_id), cursor.getString(name), cursor.getString(description)));
            }
            while (cursor.moveToNext()) {
                result.add(new LabeledStop(cursor.getString(_id), cursor.getString(name), cursor.getString(description)));
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return result;
    }

    /**
     * Shows a success or failure toast and returns the same result as addStop.
     */
    public boolean addStopWithFeedback(NamedItem stop) {
        boolean res = addStop(stop);
        String message = res ?
                context.getString(R.string.stop_added_to_favorites) : context.getString(R.string.impossible_to_add_stop_to_favorites);
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        return res;
    }

    public boolean addStop(NamedItem stop) {
        if (stop != null)
            return insertStop(stop.getItemId(), stop.getLabel());
        return false;
    }

    /**
     * Ids are padded before storage, so "702" and "00702" refer to the same favourite.
     */
    public boolean insertStop(String stopNumber, String label) {
        stopNumber = padStopId(stopNumber);
        return database.setFavorite(stopNumber, label);
    }

    /**
     * Only all-digit ids are padded, with leading zeros up to five characters: "702" becomes
     * "00702". Ids of five or more digits, and ids with any other character, come back unchanged
     * because the loop then runs zero times or is never reached.
     */
    public String padStopId(String stopNumber) {
        if (!TextUtils.isDigitsOnly(stopNumber)) {
            return stopNumber;
        }
        int padding = 5 - stopNumber.length();
        StringBuilder paddedValue = new StringBuilder();
        for (int i = 0; i < padding; i++) {
            paddedValue.append("0");
        }
        paddedValue.append(stopNumber);
        return paddedValue.toString();
    }

    public boolean isFavorite(NamedItem stop) {
        return stop != null && isFavoriteId(stop.getItemId());
    }

    /**
     * The id is passed as given, without padding, so callers must supply it in stored form to get
     * a match.
     */
    public boolean isFavoriteId(String itemId) {
        return database.isFavorite(itemId);
    }

    public boolean removeStopWithFeedback(NamedItem stop) {
        // A null stop counts as a failed removal and still shows the failure toast.
        boolean res = stop != null && removeStopById(stop.getItemId());
        String message = res ?
                context.getString(R.string.stop_removed_from_favorites) : context.getString(R.string.impossible_to_add_stop_to_favorites);
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        return res;
    }

    public boolean setDescription(String stopNumber, String description) {
        return database.setStopDescription(stopNumber, description);
    }

    public boolean removeStopById(String stopNumber) {
        return database.clearFavorite(stopNumber);
    }

    public void close() {
        database.close();
    }
}
