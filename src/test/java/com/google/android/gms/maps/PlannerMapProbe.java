package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.List;

import org.robolectric.shadows.ShadowLooper;

/** Test-side view of what a map screen put on the stand-in GoogleMap of a MapView. */
public final class PlannerMapProbe {
    private final GoogleMap map;

    public PlannerMapProbe(MapView view) {
        GoogleMap[] found = new GoogleMap[1];
        view.getMapAsync(map -> found[0] = map);
        ShadowLooper.idleMainLooper();
        map = found[0];
    }

    public List<Marker> markers() {
        return map.markers;
    }

    public int polylineCount() {
        return map.polylines.size();
    }

    public GoogleMap.InfoWindowAdapter infoWindowAdapter() {
        return map.infoWindowAdapter;
    }

    public void tap(LatLng point) {
        map.onMapClickListener.onMapClick(point);
    }
}
