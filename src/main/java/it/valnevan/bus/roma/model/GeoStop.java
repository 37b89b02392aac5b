/*
 * Adds fixed latitude and longitude to a NamedItem and turns them into a Maps LatLng. Parceling
 * writes the NamedItem part first, then latitude and longitude. The Parcel constructor reads two
 * strings and two doubles in that order, and CREATOR exposes it to the platform.
 */
package it.valnevan.bus.roma.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public class GeoStop extends NamedItem {

    private final double latitude;
    private final double longitude;

    public final double getLatitude() {
        return latitude;
    }

    public final double getLongitude() {
        return longitude;
    }

    /**
     * getLatLng and toLatLng each build a new LatLng from the stored coordinates on every call.
     */
    public final LatLng getLatLng() {
        return new LatLng(this.latitude, this.longitude);
    }

    public final LatLng toLatLng() {
        return new LatLng(this.latitude, this.longitude);
    }

    public GeoStop(String id, String name, double latitude, double longitude) {
        super(id,name);
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return super.toString() + " lat: " + latitude + " lng: " + longitude;
    }

    /**
     * Subclasses extend this by calling super first and then appending their own fields, as
     * DistantStop does.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        Intrinsics.checkParameterIsNotNull(parcel, "parcel");
        super.writeToParcel(parcel, i);
        parcel.writeDouble(latitude);
        parcel.writeDouble(longitude);
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The two strings read here must be the first values that the NamedItem part wrote, followed
     * by latitude and longitude.
     */
    public GeoStop(Parcel parcel) {
        this(parcel.readString(),
                parcel.readString(),
                parcel.readDouble(),
                parcel.readDouble()
        );
    }

    /**
     * Unparceling through this CREATOR always yields a plain GeoStop, so a subclass needs its own
     * CREATOR to come back as itself.
     */
    public static final GeoStopCreator CREATOR = new GeoStopCreator(null);
    public static final class GeoStopCreator implements Parcelable.Creator {
        public GeoStop[] newGeoStopArray(int size) {
            return new GeoStop[size];
        }

        public GeoStop createGeoStop(Parcel parcel) {
            Intrinsics.checkParameterIsNotNull(parcel, "parcel");
            return new GeoStop(parcel);
        }

        @Override
        public Object createFromParcel(Parcel parcel) {
    return createGeoStop(parcel);
}

        @Override
        public Object[] newArray(int i) {
    return newGeoStopArray(i);
}

        private GeoStopCreator() {
        }

        public GeoStopCreator(DefaultConstructorMarker b) {
    this();
}
    }
}
