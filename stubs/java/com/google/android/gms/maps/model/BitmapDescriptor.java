/*
 * Stand-in for Google Play services' maps BitmapDescriptor (a host library this machine lacks):
 * it holds no image, as nothing is drawn.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
