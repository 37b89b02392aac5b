/*
 * Holds an immutable snapshot of one bus approaching a stop: identity, route, equipment flags,
 * stops and minutes left, arriving and terminus state, and the stop it refers to. Instances move
 * between Android components as a Parcelable. writeToParcel and the Parcel constructor must
 * therefore keep the same field order, and the platform uses the public CREATOR to rebuild them.
 * equals and hashCode cover all fifteen fields, and getSortKey gives each bus a rank for ordering.
 */
package it.valnevan.bus.roma.model;

import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Entity class to store Bus identifiers
 */
public final class Bus implements Parcelable {

    private final String id;
    /**
     * Has no getter, yet it still counts in equality, hashing, parceling and toString.
     */
    private final String statusDescription;
    private final String pathId;
    private final String terminusName;
    private final String vehicleId;
    private final boolean ticketMachine;
    private final boolean platform;
    private final boolean infoScreen;
    private final boolean airConditioning;
    private final int stopsLeft;
    /**
     * getSortKey maps a minutesLeft of 0 or below to -1.
     */
    private final int minutesLeft;
    private final boolean arriving;
    private final boolean atTerminus;
    private final String stopName;
    private final String stopId;

    public Bus(final String id, final String statusDescription, final String pathId, final String terminusName,
               final String vehicleId, final boolean ticketMachine, final boolean platform,
               final boolean infoScreen, final boolean airConditioning, final int stopsLeft,
               final int minutesLeft, final boolean arriving, final boolean atTerminus, final String stopName,
               final String stopId) {
        this.id = id;
        this.statusDescription = statusDescription;
        this.pathId = pathId;
        this.terminusName = terminusName;
        this.vehicleId = vehicleId;
        this.ticketMachine = ticketMachine;
        this.platform = platform;
        this.infoScreen = infoScreen;
        this.airConditioning = airConditioning;
        this.stopsLeft = stopsLeft;
        this.minutesLeft = minutesLeft;
        this.arriving = arriving;
        this.atTerminus = atTerminus;
        this.stopName = stopName;
        this.stopId = stopId;
    }

    public final String getId() {
        return id;
    }

    public final String getPathId() {
        return pathId;
    }

    public final String getTerminusName() {
        return terminusName;
    }

    public final String getVehicleId() {
        return vehicleId;
    }

    public final boolean hasTicketMachine() {
        return ticketMachine;
    }

    public final boolean hasPlatform() {
        return platform;
    }

    public final boolean hasInfoScreen() {
        return infoScreen;
    }

    public final boolean hasAirConditioning() {
        return airConditioning;
    }

    public final int getStopsLeft() {
        return stopsLeft;
    }

    public final int getMinutesLeft() {
        return minutesLeft;
    }

    public final boolean isArriving() {
        return arriving;
    }

    public final boolean isAtTerminus() {
        return atTerminus;
    }

    public final String getStopName() {
        return stopName;
    }

    public final String getStopId() {
        return stopId;
    }

    public final int getSortKey() {
        // arriving buses get the lowest key, buses at the terminus the highest
        final int sortKey;
        // Arriving is checked first, so a bus flagged both arriving and at the terminus gets
        // MIN_VALUE.
        if (arriving) {
            sortKey = Integer.MIN_VALUE;
        } else if (atTerminus) {
            sortKey = Integer.MAX_VALUE;
        } else {
            // For a bus neither arriving nor at the terminus, 8 minutes gives 8, while 0 minutes
            // gives -1. That -1 sorts after arriving buses but before any bus with a real
            // estimate.
            sortKey = minutesLeft > 0 ? minutesLeft : -1;

        }
        return sortKey;
    }

    /**
     * Booleans are written as single bytes, 1 or 0, and the Parcel constructor reads them back as
     * non-zero tests. The fifteen writes must match its reads one for one.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // A null parcel is rejected with an exception before anything is written.
        Intrinsics.checkParameterIsNotNull(parcel, "parcel");
        parcel.writeString(id);
        parcel.writeString(statusDescription);
        parcel.writeString(pathId);
        parcel.writeString(terminusName);
        parcel.writeString(vehicleId);
        parcel.writeByte((byte) (ticketMachine ? 1 : 0));
        parcel.writeByte((byte) (platform ? 1 : 0));
        parcel.writeByte((byte) (infoScreen ? 1 : 0));
        parcel.writeByte((byte) (airConditioning ? 1 : 0));
        parcel.writeInt(stopsLeft);
        parcel.writeInt(minutesLeft);
        parcel.writeByte((byte) (arriving ? 1 : 0));
        parcel.writeByte((byte) (atTerminus ? 1 : 0));
        parcel.writeString(stopName);
        parcel.writeString(stopId);
    }

    /**
     * Delegates to the main constructor. Java evaluates arguments left to right, which makes the
     * reads follow the written order.
     */
    public Bus(Parcel parcel) {
        this(parcel.readString(), // id
            parcel.readString(), // statusDescription
            parcel.readString(), // pathId
            parcel.readString(), // terminusName
             parcel.readString(), // vehicleId
            parcel.readByte() != 0, // ticketMachine
            parcel.readByte() != 0, // platform
            parcel.readByte() != 0, // infoScreen
            parcel.readByte() != 0, // airConditioning
            parcel.readInt(), // stopsLeft
            parcel.readInt(), // minutesLeft
        parcel.readByte() != 0, // arriving
            parcel.readByte() != 0, // atTerminus,
                parcel.readString(), // stopName
                    parcel.readString() // stopId
            );
    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object other) {
        // The same instance is equal at once. Otherwise a non-Bus or any differing field gives
        // false, and Intrinsics.areEqual compares nullable strings so that two nulls match.
        if (this != other) {
            if (other instanceof Bus) {
                Bus bus = (Bus) other;
                if (Intrinsics.areEqual(id, bus.id)
                        && Intrinsics.areEqual(statusDescription, bus.statusDescription)
                        && Intrinsics.areEqual(pathId, bus.pathId)
                        && Intrinsics.areEqual(terminusName, bus.terminusName)
                        && Intrinsics.areEqual(vehicleId, bus.vehicleId)
                        && ticketMachine == bus.ticketMachine
                        && platform == bus.platform
                        && infoScreen == bus.infoScreen
                        && airConditioning == bus.airConditioning
                        && stopsLeft == bus.stopsLeft
                        && minutesLeft == bus.minutesLeft
                        && arriving == bus.arriving
                        && atTerminus == bus.atTerminus
                        && Intrinsics.areEqual(stopName, bus.stopName)
                        && Intrinsics.areEqual(stopId, bus.stopId)
                    ) {
                    return true;
                }
            }
            return false;
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        // Folds the fields in declaration order with the usual 31 multiplier. A null or false
        // counts as 0, there is no multiply after the last field, and int overflow simply wraps.
        String id = this.id;
        int result = (id != null ? id.hashCode() : 0) * 31;
        String statusDescription = this.statusDescription;
        result = (result + (statusDescription != null ? statusDescription.hashCode() : 0)) * 31;
        String pathId = this.pathId;
        result = (result + (pathId != null ? pathId.hashCode() : 0)) * 31;
        String terminusName = this.terminusName;
        result = (result + (terminusName != null ? terminusName.hashCode() : 0)) * 31;
        String vehicleId = this.vehicleId;
        result = (result + (vehicleId != null ? vehicleId.hashCode() : 0)) * 31;
        boolean ticketMachine = this.ticketMachine;
        int flag;
        flag = ticketMachine ? 1 : 0;
        result = (result + flag) * 31;
        boolean platform = this.platform;
        flag = platform ? 1 : 0;
        result = (result + flag) * 31;
        boolean infoScreen = this.infoScreen;
        flag = infoScreen ? 1 : 0;
        result = (result + flag) * 31;
        boolean airConditioning = this.airConditioning;
        flag = airConditioning ? 1 : 0;
        result = (result + flag) * 31;
        // The counts are added as their plain int values, so buses that equals calls equal always
        // get the same hash.
        result = (result + stopsLeft) * 31;
        result = (result + minutesLeft) * 31;
        boolean arriving = this.arriving;
        flag = arriving ? 1 : 0;
        result = (result + flag) * 31;
        boolean atTerminus = this.atTerminus;
        flag = atTerminus ? 1 : 0;
        result = (result + flag) * 31;
        String stopName = this.stopName;
        result = (result + (stopName != null ? stopName.hashCode() : 0)) * 31;
        String stopId = this.stopId;
        result = (result + (stopId != null ? stopId.hashCode() : 0));
        return result;
    }

    @Override
    public String toString() {
        return "Bus(id=" + id + ", statusDescription=" + statusDescription + ", pathId=" + pathId
            + ", terminusName=" + terminusName + ", vehicleId=" + vehicleId + ", hasTicketMachine=" + ticketMachine
            + ", hasPlatform=" + platform + ", hasInfoScreen=" + infoScreen + ", hasAirConditioning=" + airConditioning
            + ", stopsLeft=" + stopsLeft + ", minutesLeft=" + minutesLeft + ", isArriving=" + arriving
            + ", isAtTerminus=" + atTerminus + ", stopName=" + stopName + ", stopId=" + stopId + ")";
    }

    /**
     * The platform finds this static field by name when it unparcels a Bus.
     */
    public static final BusCreator CREATOR = new BusCreator(null);

    /**
     * Implements the raw Creator, so the Object-typed overrides only forward to the typed
     * createBus and newBusArray.
     */
    public static final class BusCreator implements Creator {

        public Bus[] newBusArray(int size) {
            return new Bus[size];
        }

        public Bus createBus(Parcel parcel) {
            Intrinsics.checkParameterIsNotNull(parcel, "parcel");
            return new Bus(parcel);
        }

        @Override
        public Object createFromParcel(Parcel parcel) {
    return createBus(parcel);
}

        @Override
        public Object[] newArray(int i) {
    return newBusArray(i);
}

        private BusCreator() {
        }

        /**
         * Only forwards to the private constructor; CREATOR passes null as the marker.
         */
        public BusCreator(DefaultConstructorMarker b) {
    this();
}
    }
}
