/*
 * Stand-in for Google Play services' maps Polyline (a host library this machine lacks); the map
 * keeps the PolylineOptions it was added with.
 */
package com.google.android.gms.maps.model;

public final class Polyline {
}
