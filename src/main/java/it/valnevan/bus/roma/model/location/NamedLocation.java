/*
 * Holds a name with a latitude and longitude, and lets Android pass it between components as a
 * Parcelable. writeToParcel writes the three values, and the Parcel constructor, reached through
 * CREATOR, reads them back in the same order.
 */
package it.valnevan.bus.roma.model.location;

import android.os.Parcel;
import android.os.Parcelable;

public class NamedLocation implements Parcelable {
    String name;
    double latitude, longitude;

    /**
     * Leaves name null and both coordinates at 0.0.
     */
    public NamedLocation() {
    }

    public NamedLocation(String name, double latitude, double longitude) {
        super();
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Reads must stay in the order writeToParcel writes them: name, latitude, longitude. Any other
     * order would mix up the fields.
     */
    public NamedLocation(Parcel in) {
        this.name = in.readString();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
    }

    public String getName() {
        return name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        out.writeString(name);
        out.writeDouble(latitude);
        out.writeDouble(longitude);
    }

    public static final Parcelable.Creator<NamedLocation> CREATOR
        = new Parcelable.Creator<NamedLocation>() {
        @Override
        public NamedLocation createFromParcel(Parcel parcel) {
            return new NamedLocation(parcel);
        }

        @Override
        public NamedLocation[] newArray(int size) {
            return new NamedLocation[size];
        }
    };
}
