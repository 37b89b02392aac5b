/*
 * Extends GeoStop with a precomputed distance, which toString shows in meters, and an optional
 * lines string set after construction. Parceling appends the distance and lines after the GeoStop
 * fields. The Parcel constructor reads two strings, three doubles and then one string, and the
 * public CREATOR exposes it to the platform.
 */
package it.valnevan.bus.roma.model;

import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class DistantStop extends GeoStop implements Parcelable {

    /**
     * Fixed at construction; toString labels it as meters.
     */
    private final double distance;

    /**
     * Not a constructor argument, so it stays null until setLines is called. A parceled copy keeps
     * whatever it held, null included.
     */
    private String lines;

    public final double getDistance() {
        return distance;
    }

    public final String getLines() {
        return lines;
    }

    public final void setLines(String string) {
        lines = string;
    }

    /**
     * Hands the id, name and coordinates to GeoStop and keeps only the distance here.
     */
    public DistantStop(String id, String name, double latitude, double longitude, double distance) {
        super(id,name, latitude,longitude);
        this.distance = distance;
    }

    @Override
    public String toString() {
        // For example, a distance of 120.0 appends " (120.0 m)" to the GeoStop text.
        return super.toString() + " (" + distance + " m)";
    }

    /**
     * The superclass part goes first, then the distance and lines; DistantStop(Parcel) must read
     * them in that order.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        Intrinsics.checkParameterIsNotNull(parcel, "parcel");
        super.writeToParcel(parcel, i);
        parcel.writeDouble(distance);
        parcel.writeString(lines);
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Reads the id and name, then latitude and longitude, then distance and lines, in the order
     * they were written.
     */
    public DistantStop(Parcel parcel) {
       // The five reads are constructor arguments evaluated left to right. lines is read only
       // afterwards, because it was written last.
       this(
           parcel.readString(),
           parcel.readString(),
           parcel.readDouble(),
           parcel.readDouble(),
           parcel.readDouble()
       );
       lines = parcel.readString();
    }

    public static final DistantStopCreator CREATOR = new DistantStopCreator(null);

    /**
     * Follows the same raw-Creator pattern: the Object-typed overrides forward to the typed
     * factory methods.
     */
    public static final class DistantStopCreator implements Parcelable.Creator {

        public DistantStop[] newDistantStopArray(int size) {
            return new DistantStop[size];
        }

        public DistantStop createDistantStop(Parcel parcel) {
            Intrinsics.checkParameterIsNotNull(parcel, "parcel");
            return new DistantStop(parcel);
        }

        @Override
        public Object createFromParcel(Parcel parcel) {
    return createDistantStop(parcel);
}

        @Override
        public Object[] newArray(int i) {
    return newDistantStopArray(i);
}

        private DistantStopCreator() {
        }

        public DistantStopCreator(DefaultConstructorMarker b) {
    this();
}
    }
}
