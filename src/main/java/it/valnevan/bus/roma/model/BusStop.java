/*
 * Mutable record for one stop: an int id, name and code strings, float coordinates, street address
 * and neighborhood, and a sort position that stays at -1 until setSortOrder is called. Every
 * member is a plain get/set pair with no checks, and the nested Companion holds nothing.
 */
package it.valnevan.bus.roma.model;

public final class BusStop {

    public static final Companion Companion = new Companion();
    private String name;
    private String code;
    private int id;
    private int sortOrder;
    /**
     * A float keeps about seven significant digits, so near 41.9 degrees the gap between storable
     * values is 2^-18, about 0.0000038 degrees.
     */
    private float latitude;
    private float longitude;
    private String streetAddress;
    private String neighborhood;

    /**
     * Both constructors pass through here, so every instance starts with sortOrder -1.
     */
    public BusStop() {
        this.sortOrder = -1;
    }

    public final String getName() {
        return this.name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final String getCode() {
        return this.code;
    }

    public final void setCode(String code) {
        this.code = code;
    }

    public final void setId(int id) {
        this.id = id;
    }

    public final int getId() {
        return this.id;
    }

    public final void setSortOrder(int i) {
        this.sortOrder = i;
    }

    public final int getSortOrder() {
        return this.sortOrder;
    }

    public final void setLatitude(float lt) {
        this.latitude = lt;
    }

    public final float getLatitude() {
        return this.latitude;
    }

    public final void setLongitude(float lg) {
        this.longitude = lg;
    }

    public final float getLongitude() {
        return this.longitude;
    }

    /**
     * @return address name
     */
    public final String getStreetAddress() {
        return this.streetAddress;
    }

    /**
     * @param streetAddress address name
     */
    public final void setStreetAddress(String streetAddress) {
        this.streetAddress = streetAddress;
    }

    public final void setNeighborhood(String neighborhood) {
        this.neighborhood = neighborhood;
    }

    public final String getNeighborhood() {
        return neighborhood;
    }

    public BusStop(int id) {
        // Calling this() first gives this instance the same -1 sortOrder before the id is stored.
        this();
        this.id = id;
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
