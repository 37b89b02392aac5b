/*
 * Carries one trip search: origin and destination waypoints, a transport bitmask, a walking
 * option, a departure time and a departure flag. Bits 0, 1 and 2 of transportMask select bus,
 * metro and train, read one at a time through the includes methods, while setTransportMask
 * replaces all bits at once. writeToParcel and the Parcel constructor form a pair: a change to one
 * must be made to the other in the same position, or values land in the wrong fields.
 */
package it.valnevan.bus.roma.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import it.valnevan.bus.roma.model.waypoint.Waypoint;

/**
 * Trip query passed between Android components as a Parcelable. Fields travel in one fixed order:
 * origin, destination, transportMask, walkingOption, departureTime, departure.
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
    /**
     * Only bits 0 to 2 are read; a mask of 0 or of 8 makes all three includes methods return
     * false.
     */
    private int transportMask;
    private int walkingOption;
    private Date departureTime;
    private boolean departure;

    public TripPlan(Parcel in) {
        this();
        // Each readSerializable deserializes a new object, so the receiver gets copies of the
        // waypoints and the Date, not the sender's instances.
        this.origin = (Waypoint) in.readSerializable();
        this.destination = (Waypoint) in.readSerializable();
        this.transportMask = in.readInt();
        this.walkingOption = in.readInt();
        this.departureTime = (Date) in.readSerializable();
        // The boolean was written boxed as a Boolean, so it comes back as one and is unboxed here.
        this.departure = (Boolean) in.readSerializable();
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
     * Each accessor tests one bit on its own. For example, transportMask = 5 makes includesBus and
     * includesTrain true and includesMetro false.
     */
    public boolean includesBus() {
        return (transportMask & 0x1) == 0x1;
    }

    public boolean includesMetro() {
        return (transportMask & 0x2) == 0x2;
    }

    public boolean includesTrain() {
        return (transportMask & 0x4) == 0x4;
    }

    public int getWalkingOption() {
        return walkingOption;
    }

    /**
     * Stored as given, with no range check.
     */
    public void setWalkingOption(int walkingOption) {
        this.walkingOption = walkingOption;
    }

    public Date getDepartureTime() {
        return departureTime;
    }

    public void setDepartureTime(Date date) {
        this.departureTime = date;
    }

    public boolean isDeparture() {
        return departure;
    }

    public void setDeparture(boolean departure) {
        this.departure = departure;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeSerializable takes a Serializable, so Waypoint must implement it for this line to
        // compile.
        dest.writeSerializable(this.origin);
        dest.writeSerializable(this.destination);
        dest.writeInt(this.transportMask);
        dest.writeInt(this.walkingOption);
        dest.writeSerializable(this.departureTime);
        dest.writeSerializable(this.departure);
    }

    public void setTransportMask(int transportMask) {
        this.transportMask = transportMask;
    }
}
