/*
 * Read-only place record: the five-argument constructor sets type, phone, address and double
 * coordinates, and with no setters these never change; the no-argument constructor leaves the
 * strings null and the coordinates 0.0.
 */
package it.valnevan.bus.roma.model;

public final class Place {
    private String type;
    private String phone;
    private String address;
    private double latitude;
    private double longitude;

    public Place() {
    }

    public final String getType() {
        return type;
    }

    public final String getPhone() {
        return phone;
    }

    public final String getAddress() {
        return address;
    }

    public final double getLatitude() {
        return latitude;
    }

    public final double getLongitude() {
        return longitude;
    }

    /**
     * The tel argument is stored as phone.
     */
    public Place(String type, String tel, String address, double latitude, double longitude) {
        this();
        this.type = type;
        this.phone = tel;
        this.address = address;
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
