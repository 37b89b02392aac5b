/*
 * Stores an immutable line id with monitored and enabled flags; the id may not be null. Equality
 * and hashing cover all three fields. For example, an id with hash h, monitored true and enabled
 * false hashes to (h*31 + 1)*31 + 0.
 */
package it.valnevan.bus.roma.model;

import kotlin.jvm.internal.Intrinsics;

/**
 * Entity class to store Lines
 */
public final class BusLine {
    private final String lineId;
    private final boolean monitored;
    private final boolean enabled;
    
    public BusLine(String id, boolean isMonitored, boolean isEnabled) {
        // A null id throws here, so getLineId never returns null.
        Intrinsics.checkParameterIsNotNull(id, "id");
        lineId = id;
        monitored = isMonitored;
        enabled = isEnabled;
    }

    public final String getLineId() {
        return lineId;
    }

    public final boolean isMonitored() {
        return monitored;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    /**
     * The same id with different flags counts as a different line; all three values must match.
     */
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof BusLine) {
                BusLine line = (BusLine) other;
                if (Intrinsics.areEqual(lineId, line.lineId)
                        && monitored == line.monitored
                        && enabled == line.enabled) {
                      return true;
                }
            }
            return false;
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        String lineId = this.lineId;
        int result = (lineId != null ? lineId.hashCode() : 0) * 31;
        boolean monitored = this.monitored;
        int flag;
        flag = monitored ? 1 : 0;
        result = (result + flag) * 31;
        boolean enabled = this.enabled;
        flag = enabled ? 1 : 0;
        result = (result + flag);
        return result;
    }

    @Override
    public String toString() {
        return "BusLine(id=" + lineId + ", isMonitored=" + monitored + ", isEnabled=" + enabled + ")";
    }
}
