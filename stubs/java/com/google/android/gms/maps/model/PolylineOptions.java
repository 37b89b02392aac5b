/*
 * Stand-in for Google Play services' maps PolylineOptions (a host library this machine lacks).
 */
package com.google.android.gms.maps.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions implements Parcelable {
    public static final Creator<PolylineOptions> CREATOR = new Creator<PolylineOptions>() {
        public PolylineOptions createFromParcel(Parcel in) {
            return new PolylineOptions().addAll(in.createTypedArrayList(LatLng.CREATOR))
                    .color(in.readInt()).width(in.readFloat()).zIndex(in.readFloat());
        }

        public PolylineOptions[] newArray(int size) {
            return new PolylineOptions[size];
        }
    };

    final List<LatLng> points = new ArrayList<>();
    int color = 0xff000000;
    float width = 10f;
    float zIndex;

    public PolylineOptions add(LatLng point) {
        points.add(point);
        return this;
    }

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            add(point);
        }
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Writes only points, colour, width and z-index; a real PolylineOptions also carries
     * visibility, geodesic, clickable and its other settings.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeTypedList(points);
        out.writeInt(color);
        out.writeFloat(width);
        out.writeFloat(zIndex);
    }
}
