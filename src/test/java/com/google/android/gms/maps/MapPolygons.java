package com.google.android.gms.maps;

import com.google.android.gms.maps.model.PolygonOptions;

import java.util.List;

/** Lets a test see the polygons a screen added to the maps stand-in. */
public final class MapPolygons {
    private MapPolygons() {
    }

    public static List<PolygonOptions> of(GoogleMap map) {
        return map.polygons;
    }
}
