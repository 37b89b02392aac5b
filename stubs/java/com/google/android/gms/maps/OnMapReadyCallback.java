/*
 * Stand-in for Google Play services' maps OnMapReadyCallback (a host library this machine lacks).
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
