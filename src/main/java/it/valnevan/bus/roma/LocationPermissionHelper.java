package it.valnevan.bus.roma;

import android.os.Build;
import android.support.v4.a.a_2;

import g.a.b_2;

final class LocationPermissionHelper {

    private static final String[] LOCATION_PERMISSIONS =
            new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Starts updates at once when the check passes; otherwise asks with request code 0, which
     * handlePermissionResult must match.
     */
    static void requestLocationPermission(LocationActivity activity) {
        if (b_2.a(activity, LOCATION_PERMISSIONS)) {
            activity.startLocationUpdates();
        } else {
            a_2.a(activity, LOCATION_PERMISSIONS,
                    0);
        }
    }

    static void handlePermissionResult(LocationActivity activity, int requestCode,
                                       int[] grantResults) {
        switch (requestCode) {
            case 0:
                // grantResults are acted on only when one of these checks holds and the results
                // themselves pass.
                if (b_2.a(activity) >= Build.VERSION_CODES.M ||
                        b_2.a(activity, LOCATION_PERMISSIONS)) {
                    if (b_2.a(grantResults)) {
                        activity.startLocationUpdates();
                    }
                }
                break;
        }
    }
}
