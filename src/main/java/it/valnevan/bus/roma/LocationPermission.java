/*
 * Gets fine location for RoutePlannerActivity and starts its location updates once the permission
 * is held. requestLocationAccess either starts the updates directly or raises the system request.
 * The activity must pass its permission result to onLocationPermissionResult, which acts only on
 * request code 0 and starts the updates only on a full grant.
 */
package it.valnevan.bus.roma;

import android.Manifest;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class LocationPermission {

    private static final String[] LOCATION_PERMISSIONS =
            new String[]{Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Starts updates at once when the check passes; otherwise asks with request code 0, which
     * onLocationPermissionResult must match.
     */
    static void requestLocationAccess(RoutePlannerActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, LOCATION_PERMISSIONS)) {
            activity.startLocationUpdates();
        } else {
            ActivityCompat.requestPermissions(activity, LOCATION_PERMISSIONS, 0);
        }
    }

    static void onLocationPermissionResult(RoutePlannerActivity activity, int requestCode,
                                           int[] grantResults) {
        if (requestCode != 0) {
            return;
        }
        // Below target M permissions are granted at install, so the grant array is not trusted; if
        // the permission is still missing, nothing starts.
        if (PermissionUtils.getTargetSdkVersion(activity) < Build.VERSION_CODES.M
                && !PermissionUtils.hasSelfPermissions(activity, LOCATION_PERMISSIONS)) {
            return;
        }
        // Every entry must be granted; an empty array, as from a cancelled request, fails the
        // check and updates stay off.
        if (PermissionUtils.verifyPermissions(grantResults)) {
            activity.startLocationUpdates();
        }
    }
}
