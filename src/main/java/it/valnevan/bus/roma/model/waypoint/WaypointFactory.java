/*
 * Rebuilds a Waypoint from its display string and picks the type by prefix. Anything without a
 * known prefix becomes a street address.
 */
package it.valnevan.bus.roma.model.waypoint;

import com.google.android.gms.maps.model.LatLng;

public class WaypointFactory {

    public static Waypoint parseWaypoint(String displayed) {
        if (displayed.startsWith("fermata:")) {
            return new StopWaypoint(displayed.substring("fermata:".length()));
        }
        if (displayed.startsWith("punto:(")) {
            // Drops the prefix and the last character, the closing parenthesis, so
            // "punto:(41.9,12.5)" yields 41.9 and 12.5.
            String point = displayed.substring("punto:(".length(), displayed.length() - 1);
            String[] coords = point.split(",");
            return new PointWaypoint(new LatLng(Double.parseDouble(coords[0]), Double.parseDouble(coords[1])));

        }
        //DEFAULT is StreetAddress
        String[] fragments = displayed.split(",");
        StringBuilder addressBuilder = new StringBuilder();
        String townValue = "Roma";
        //Street address
        if (fragments.length > 1) {
            for (int i = 0; i < fragments.length - 1; i++) {
                addressBuilder.append(fragments[i].trim());
                if (i < fragments.length - 2)
                    addressBuilder.append(", ");
            }
            townValue = fragments[fragments.length - 1].trim();
        } else if (fragments.length == 1) {
            addressBuilder.append(fragments[0].trim());
        }
        return new StreetAddress(addressBuilder.toString(), townValue);
    }
}
