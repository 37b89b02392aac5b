/*
 * Static helpers for the UI layer: a status label for a Bus, a text file read into one string, a
 * geo: view intent for a point, a drawable id from ResourceIds chosen by an icon file name, and
 * null turned into an empty string. The helpers share no state besides the fixed file path.
 */
package it.valnevan.bus.roma.model;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import it.valnevan.bus.roma.model.ResourceIds.DrawableRes;
import it.valnevan.bus.roma.model.ResourceIds.StringRes;

public class BusUtils {
    /**
     * Computed once, when the class is first initialized, from the external storage root plus a
     * fixed relative path.
     */
    public static final String STOPS_FILE_PATH = Environment.getExternalStorageDirectory()
            + "/org.example/backup/example.stops";

    public static String getStatusText(Context context, Bus bus) {
        // Arriving is tested first, so a bus that is both arriving and at the terminus gets the
        // arriving text; one that is neither gets an empty string.
        if (bus.isArriving()) {
            return context.getString(StringRes.bus_arriving);
        }
        if (bus.isAtTerminus()) {
            return context.getString(StringRes.bus_at_terminus);
        }
        return "";
    }

    /**
     * Reads a whole file; lines are joined without separators.
     */
    public static String readFileToString(String filePath) throws IOException {
        // Try-with-resources closes the reader on return and on any IOException, including the
        // FileNotFoundException thrown for a missing file.
        try (BufferedReader reader = new BufferedReader(new FileReader(filePath))) {
            String line = "";
            StringBuilder str = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                str.append(line);
            }
            return str.toString();
        }
    }

    public static Intent createMapsIntent(double lat, double lng) {
        StringBuilder str = new StringBuilder();
        str.append(lat);
        str.append(",");
        str.append(lng);
        // For lat 41.9 and lng 12.5 the URI is geo:41.9,12.5?q=41.9,12.5, the same pair used as
        // both position and query.
        return new Intent("android.intent.action.VIEW", Uri.parse("geo:" + str + "?q=" + str));
    }

    public static int getMarkerIconRes(String icon) {
        // Matching is by suffix, so any prefix such as a folder passes: icons/treno.png gives
        // ic_train_medium, an unmatched name keeps this default, and a null icon throws
        // NullPointerException.
        int mapIcon = DrawableRes.ic_bus_route_map_stop_marker;

        if (icon.endsWith("metro.png")) {
            mapIcon = DrawableRes.ic_metro_medium;
        } else if (icon.endsWith("metro_fermata.png")) {
            mapIcon = DrawableRes.ic_metro;
        } else if (icon.endsWith("treno.png")) {
            mapIcon = DrawableRes.ic_train_medium;
        } else if (icon.endsWith("partenza.png")) {
            mapIcon = DrawableRes.ic_bus_route_map_starting_stop_marker;
        } else if (icon.endsWith("arrivo.png")) {
            mapIcon = DrawableRes.ic_bus_route_map_ending_stop_marker;
        } else if (icon.endsWith("partenza_percorso.png")) {
            mapIcon = DrawableRes.ic_start_no_padding;
        } else if (icon.endsWith("arrivo_percorso.png")) {
            mapIcon = DrawableRes.ic_stop_no_padding;
        }

        return mapIcon;
    }

    public static String orEmpty(String string) {
        return string == null ? "" : string;
    }
}
