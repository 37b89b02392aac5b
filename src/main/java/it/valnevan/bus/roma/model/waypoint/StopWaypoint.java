/*
 * Wraps a stop name as a Waypoint. The display form adds the "fermata:" prefix, which
 * WaypointFactory strips to rebuild the waypoint. The serialized form is the bare name, and
 * setSerializedValue stores its input unchanged.
 */
package it.valnevan.bus.roma.model.waypoint;

import java.io.Serializable;

public class StopWaypoint implements Waypoint, Serializable {
    private String stopName;

    public StopWaypoint(String stopName) {
        this.stopName = stopName;
    }

    public String getStopName() {
        return stopName;
    }

    public void setStopName(String stopName) {
        this.stopName = stopName;
    }

    @Override
    public String getDisplayName() {
        return String.format("fermata:%s", stopName);
    }

    @Override
    public void setSerializedValue(String serialized) {
        this.setStopName(serialized);
    }

    @Override
    public String getSerializedValue() {
        return this.stopName;
    }
}
