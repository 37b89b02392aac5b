package it.valnevan.bus.roma;

import android.os.Build;
import android.support.v4.a.a_2;

import g.a.b_2;

/**
 * Both permission sets ask for fine location only. The map uses request code 4 and nearby uses
 * code 5.
 */
final class BusRouteMapPermissions {


    private static final String[] MAP_PERMISSIONS =
            new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION};

    private static final String[] NEARBY_PERMISSIONS =
            new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Calls the granted callback at once when the check passes; otherwise requests with code 4,
     * which handlePermissionResult must match.
     */
    static void requestMapPermission(BusRouteMapActivity activity) {
        if (b_2.a(activity, MAP_PERMISSIONS)) {
            activity.onMapPermissionGranted();
        } else {
            a_2.a(activity, MAP_PERMISSIONS,
                    4);
        }
    }

    static void requestNearbyPermission(BusRouteMapActivity activity) {
        if (b_2.a(activity, NEARBY_PERMISSIONS)) {
            activity.onNearbyPermissionGranted();
        } else {
            a_2.a(activity, NEARBY_PERMISSIONS,
                    5);
        }
    }

    static void handlePermissionResult(BusRouteMapActivity activity, int requestCode,
                                       int[] grantResults) {
        // Each case checks again before trusting grantResults; an unknown request code is ignored.
        switch (requestCode) {
            case 4:
                if (b_2.a(activity) >= Build.VERSION_CODES.M ||
                        b_2.a(activity, MAP_PERMISSIONS)) {
                    if (b_2.a(grantResults)) {
                        activity.onMapPermissionGranted();
                    }
                }
                break;
            case 5:
                if (b_2.a(activity) >= Build.VERSION_CODES.M ||
                        b_2.a(activity, NEARBY_PERMISSIONS)) {
                    if (b_2.a(grantResults)) {
                        activity.onNearbyPermissionGranted();
                    }
                }
                break;
        }
    }
}
