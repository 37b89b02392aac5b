/*
 * Extends NamedItem with a traffic level, an active flag and a list of arrivals; the level starts
 * as UNKNOWN and can be set directly or built from a numeric code through
 * TrafficLevel.Companion.fromCode. toString adds the level's name to the NamedItem text.
 */
package it.valnevan.bus.roma.model;

import java.util.List;

import it.valnevan.bus.roma.model.location.NamedLocation;

public class TrafficStop extends NamedItem {

    private TrafficLevel traffic;
    private boolean active;
    private List<? extends NamedLocation> arrivals;

    public TrafficStop(String id, String name) {
        super(id, name);
        // Starting at UNKNOWN gives toString a level name to print; after setTraffic(null),
        // toString throws NullPointerException.
        traffic = TrafficLevel.UNKNOWN;
    }

    /**
     * @return update info of traffic
     */
    public final TrafficLevel getTraffic() {
        return traffic;
    }

    /**
     * @param traff update value of traffic
     */
    public final void setTraffic(TrafficLevel traff) {
        this.traffic = traff;
    }

    public final void setActive(boolean act) {
        this.active = act;
    }

    public final boolean isActive() {
        return active;
    }

    public final void setArrivals(List<? extends NamedLocation> Arrivals) {
        this.arrivals = Arrivals;
    }

    public final List<NamedLocation> getArrivals() {
        // The wildcard list is cast unchecked and returned as stored, so it is null until
        // setArrivals is called.
        return (List<NamedLocation>) arrivals;
    }

    @Override
    public String toString() {
        // For label "A", id "1" and LIGHT_TRAFFIC this gives "A (1) LIGHT_TRAFFIC".
        return super.toString() + " " + traffic.name();
    }

    /**
     * Declaration order sets the ordinals from NO_TRAFFIC at 0 up to UNKNOWN at 4, which do not
     * follow the codes fromCode reads: code 1 gives HIGH_TRAFFIC, ordinal 3.
     */
    public enum TrafficLevel {
        NO_TRAFFIC,
        LIGHT_TRAFFIC,
        MEDIUM_TRAFFIC,
        HIGH_TRAFFIC,
        UNKNOWN;
        public static final Companion Companion = new Companion();

        public static final class Companion {
            private Companion() {
            }

            /**
             * Maps a numeric traffic code to a level: 1 is the heaviest, 4 means no traffic.
             */
            public final TrafficLevel fromCode(int code) {
                TrafficLevel level;
                // Any code outside 1 to 4, such as 0 or 5, takes the default and gives UNKNOWN,
                // the same as -1.
                switch (code) {
                    case -1:
                        level = TrafficLevel.UNKNOWN;
                        return level;
                    case 1:
                        level = TrafficLevel.HIGH_TRAFFIC;
                        return level;
                    case 2:
                        level = TrafficLevel.MEDIUM_TRAFFIC;
                        return level;
                    case 3:
                        level = TrafficLevel.LIGHT_TRAFFIC;
                        return level;
                    case 4:
                        level = TrafficLevel.NO_TRAFFIC;
                        return level;
                    default:
                        level = TrafficLevel.UNKNOWN;
                        return level;
                }
            }
        }
    }
}
