/*
 * Stands in for the platform Geocoder under Robolectric so that tests choose its answers. Reverse
 * lookups return whatever list a test has put in the static fromLocation field. Name searches look
 * the exact name up in the static places table. Both fields are static, so every Geocoder the app
 * creates shares them, and what one test stores stays in place until some test changes it.
 */
package it.valnevan.bus.roma;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The platform's geocoder answering what a test gives it: Robolectric's own keeps its answers per
 * instance and doesn't serve the blocking name search at this SDK, and the app makes a new one
 * each time.
 */
@Implements(Geocoder.class)
public class TestGeocoder {
    /**
     * The same list object is returned for any coordinates and any maxResults, so a caller that
     * changes it also changes later answers.
     */
    static List<Address> fromLocation = new ArrayList<>();
    /**
     * Keyed by the exact name passed to the search; the array holds the latitude at index 0 and
     * the longitude at index 1.
     */
    static final Map<String, double[]> places = new HashMap<>();

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        return fromLocation;
    }

    @Implementation
    protected void getFromLocationName(String name, int max, double lowerLeftLatitude, double lowerLeftLongitude,
            double upperRightLatitude, double upperRightLongitude, Geocoder.GeocodeListener listener) {
        List<Address> found = new ArrayList<>();
        // An unknown name still reaches the listener, with an empty list; max and the bounding box
        // are ignored.
        if (places.containsKey(name)) {
            Address address = new Address(Locale.ITALY);
            address.setLatitude(places.get(name)[0]);
            address.setLongitude(places.get(name)[1]);
            found.add(address);
        }
        // The listener runs on the calling thread before this method returns.
        listener.onGeocode(found);
    }
}
