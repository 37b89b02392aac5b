/*
 * Stand-in for Google Play services' maps CameraUpdate (a host library this machine lacks):
 * the target to move to and the zoom (NaN keeps the current one).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
