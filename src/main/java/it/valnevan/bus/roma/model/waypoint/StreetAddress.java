/*
 * Holds a street and a town as a Waypoint. The display and serialized forms are the same "street,
 * town" string, and setSerializedValue splits such a string back into the two parts.
 */
package it.valnevan.bus.roma.model.waypoint;

import android.text.TextUtils;

import java.io.Serializable;

public class StreetAddress implements Waypoint, Serializable {
    private String street, town;

    public StreetAddress(String address, String town) {
        this.street = address;
        this.town = town;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setTown(String town) {
        this.town = town;
    }

    @Override
    public String getDisplayName() {
        // An empty or null town prints as "Roma", so new StreetAddress("Via X", null) shows as
        // "Via X, Roma".
        return street + ", " + (TextUtils.isEmpty(town) ? "Roma" : town);
    }

    @Override
    public void setSerializedValue(String serialized) {
        if(TextUtils.isEmpty(serialized))
            throw new IllegalArgumentException("Trying to set an empty or null ambiguous value");
        // Needs at least one comma or fragments[1] throws ArrayIndexOutOfBoundsException; the last
        // comma and the spaces after it part the street from the town.
        String[] fragments = serialized.split(",\\s*(?=[^,]*$)");
        // Example: "Via X, 10, Roma" splits into "Via X, 10" and "Roma", so commas inside the
        // street survive.
        setStreet(fragments[0]);
        setTown(fragments[1]);
    }

    @Override
    public String getSerializedValue() {
        return street + ", " + (TextUtils.isEmpty(town) ? "Roma" : town);
    }
}
