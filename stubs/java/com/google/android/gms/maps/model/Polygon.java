/*
 * Stand-in for Google Play services' maps Polygon (a host library this machine lacks); the map
 * keeps the PolygonOptions it was added with.
 */
package com.google.android.gms.maps.model;

public final class Polygon {
    boolean visible = true;

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
