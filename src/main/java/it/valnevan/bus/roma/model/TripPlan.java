package it.valnevan.bus.roma.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import it.valnevan.bus.roma.model.waypoint.Waypoint;

/**
 * Trip query passed between Android components as a Parcelable. Fields travel in one fixed order:
 * origin, destination, flags, timeOffset, departureTime, favorite.
 */
public class TripPlan implements Parcelable {

    public static final Parcelable.Creator<TripPlan> CREATOR =
            new Parcelable.Creator<TripPlan>() {
                @Override
                public TripPlan createFromParcel(Parcel in) {
                    return parseParcel(in);
                }

                @Override
                public TripPlan[] newArray(int size) {
                    return createArray(size);
                }

                public TripPlan parseParcel(Parcel in) {
                    return new TripPlan(in);
                }

                public TripPlan[] createArray(int size) {
                    return new TripPlan[size];
                }
            };
    private Waypoint origin;
    private Waypoint destination;
    private int flags;
    private int timeOffset;
    private Date departureTime;
    private boolean favorite;

    /**
     * Reads must follow exactly the order writeToParcel writes. Any mismatch shifts every later
     * field and makes the casts fail.
     */
    public TripPlan(Parcel in) {
        this();
        this.origin = (Waypoint) in.readSerializable();
        this.destination = (Waypoint) in.readSerializable();
        this.flags = in.readInt();
        this.timeOffset = in.readInt();
        this.departureTime = (Date) in.readSerializable();
        this.favorite = (Boolean) in.readSerializable();
    }

    public TripPlan() {
    }

    public Waypoint getOrigin() {
        return this.origin;
    }

    public void setOrigin(Waypoint fromLocation) {
        this.origin = fromLocation;
    }

    public Waypoint getDestination() {
        return this.destination;
    }

    public void setDestination(Waypoint toLocation) {
        this.destination = toLocation;
    }

    /**
     * Each accessor tests one bit on its own. For example, flags = 5 makes isFlagOne and
     * isFlagFour true and isFlagTwo false.
     */
    public boolean isFlagOne() {
        return (flags & 0x1) == 0x1;
    }

    public boolean isFlagTwo() {
        return (flags & 0x2) == 0x2;
    }

    public boolean isFlagFour() {
        return (flags & 0x4) == 0x4;
    }

    public int getTimeOffset() {
        return timeOffset;
    }

    public void setTimeOffset(int timeOffset) {
        this.timeOffset = timeOffset;
    }

    public Date getDepartureTime() {
        return departureTime;
    }

    public void setDepartureTime(Date date) {
        this.departureTime = date;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(this.origin);
        dest.writeSerializable(this.destination);
        dest.writeInt(this.flags);
        dest.writeInt(this.timeOffset);
        dest.writeSerializable(this.departureTime);
        // The boolean is boxed to Boolean for writeSerializable; the constructor casts it back and
        // unboxes it.
        dest.writeSerializable(this.favorite);
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }
}
