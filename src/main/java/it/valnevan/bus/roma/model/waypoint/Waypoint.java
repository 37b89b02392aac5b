/*
 * Common contract for stop, point and street-address waypoints: a display string and a serialized
 * string.
 */
package it.valnevan.bus.roma.model.waypoint;

import java.io.Serializable;

public interface Waypoint extends Serializable {

    public String getDisplayName();

    public void setSerializedValue(String serialized);

    public String getSerializedValue();
}
