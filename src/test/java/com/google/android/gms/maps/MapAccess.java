/*
 * Test helper placed in the maps package so it can read GoogleMap's package-level fields: markers,
 * polylines, polygons, the info window adapter and the my-location flag. It gets the map from a
 * MapView or SupportMapFragment by draining the Robolectric main looper. It also fires the map's
 * click, long-click and info-window listeners as a user would.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.List;

import org.robolectric.shadows.ShadowLooper;

/** Lets a test see what the maps stand-in keeps and act as the user on the map. */
public final class MapAccess {
    private MapAccess() {
    }

    /** The map the view hands to the app. */
    public static GoogleMap of(MapView view) {
        // A one-slot array, because a lambda cannot assign a local variable.
        GoogleMap[] map = new GoogleMap[1];
        view.getMapAsync(m -> map[0] = m);
        // Runs queued main-thread work so the callback has fired; if it has not, null is returned.
        ShadowLooper.idleMainLooper();
        return map[0];
    }

    public static GoogleMap of(SupportMapFragment fragment) {
        GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(m -> map[0] = m);
        ShadowLooper.idleMainLooper();
        return map[0];
    }

    public static List<Marker> markers(GoogleMap map) {
        return map.markers;
    }

    public static int polylines(GoogleMap map) {
        return map.polylines.size();
    }

    public static List<PolygonOptions> polygons(GoogleMap map) {
        return map.polygons;
    }

    public static GoogleMap.InfoWindowAdapter infoWindowAdapter(GoogleMap map) {
        return map.infoWindowAdapter;
    }

    public static boolean myLocationEnabled(GoogleMap map) {
        return map.myLocationEnabled;
    }

    public static void clickInfoWindow(GoogleMap map, Marker marker) {
        map.onInfoWindowClickListener.onInfoWindowClick(marker);
    }

    public static void click(GoogleMap map, LatLng point) {
        map.onMapClickListener.onMapClick(point);
    }

    public static void longClick(GoogleMap map, LatLng point) {
        map.onMapLongClickListener.onMapLongClick(point);
    }
}
