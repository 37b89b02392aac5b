/*
 * Loads the stop coordinates bundled as an asset into a static map keyed by stop id, once per
 * process, and answers lookups from it. Every constructor call enters the synchronized load, which
 * returns at once when the map already exists. Concurrent first instances therefore read the file
 * once, and later callers wait for it.
 */
package it.valnevan.bus.roma;

import android.content.Context;
import android.util.Log;

import it.valnevan.bus.roma.model.GeoStop;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Stop positions shipped with the app in the asset stop_positions.txt, one stop a line:
 * "id;name;latitude;longitude" ('#' starts a comment line). They are read once, by the first
 * instance (the application makes one at start on a background thread), and kept for the process.
 */
public class StopPositionManager {
    private static Map<String, GeoStop> positions;

    public StopPositionManager(Context context) {
        // The application context keeps the load from depending on the calling screen.
        load(context.getApplicationContext());
    }

    private static synchronized void load(Context context) {
        if (positions != null) {
            return;
        }
        Map<String, GeoStop> stops = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getAssets().open("stop_positions.txt"), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split(";");
                // Lines with other than four fields, like a blank line or a name containing ';',
                // are skipped; "12;A;41.9;12.5" yields stop 12, and a non-numeric coordinate
                // throws NumberFormatException, which is not caught here.
                if (!line.startsWith("#") && fields.length == 4) {
                    // A later line with the same id replaces the earlier one.
                    stops.put(fields[0], new GeoStop(fields[0], fields[1],
                            Double.parseDouble(fields[2]), Double.parseDouble(fields[3])));
                }
            }
        } catch (IOException e) {
            // After a read error the stops read so far are kept, and the file is not read again,
            // since positions becomes non-null below.
            Log.e("StopPositionManager", e.getMessage(), e);
        }
        // Assigned once, after reading ends, so later constructor calls return at the null check.
        positions = stops;
    }

    public boolean hasStop(String stopId) {
        return positions.containsKey(stopId);
    }

    /**
     * Returns null for a stop without a known position.
     */
    public GeoStop getStopPosition(String stopId) {
        return positions.get(stopId);
    }

    /**
     * Nothing is held open: the positions stay cached for the other screens.
     */
    public void close() {
    }
}
