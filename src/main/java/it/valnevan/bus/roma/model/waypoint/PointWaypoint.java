/*
 * Stores a map point as two doubles and builds a new LatLng from them on each getLatLng call. The
 * display form "punto:(lat,lon)" is the one WaypointFactory parses back, while the serialized form
 * is the bare "lat,lon".
 */
package it.valnevan.bus.roma.model.waypoint;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

public class PointWaypoint implements Waypoint, Serializable {
    private double latitude;
    private double longitude;

    public PointWaypoint(LatLng point) {
        latitude = point.latitude;
        longitude = point.longitude;
    }

    public LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }

    @Override
    public String getDisplayName() {
        return String.format("punto:(%s,%s)", latitude, longitude);
    }

    @Override
    public void setSerializedValue(String serialized) {

    }

    @Override
    public String getSerializedValue() {
        return latitude + "," + longitude;
    }
}
