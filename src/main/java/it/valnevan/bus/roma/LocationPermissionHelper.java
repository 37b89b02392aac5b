/*
 * Starts location updates for a LocationActivity only once the fine location permission is held.
 * When the permission is missing, it requests it with code 0, and handlePermissionResult resumes
 * the updates once every requested permission is granted.
 */
package it.valnevan.bus.roma;

import android.os.Build;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class LocationPermissionHelper {

    private static final String[] LOCATION_PERMISSIONS =
            new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION};

    static void requestLocationPermission(LocationActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, LOCATION_PERMISSIONS)) {
            activity.startLocationUpdates();
        } else {
            ActivityCompat.requestPermissions(activity, LOCATION_PERMISSIONS,
                    0);
        }
    }

    /**
     * Below target SDK M the permission must also be held right now; from M on, a fully granted
     * grantResults is enough. Other request codes are ignored.
     */
    static void handlePermissionResult(LocationActivity activity, int requestCode,
                                       int[] grantResults) {
        switch (requestCode) {
            case 0:
                if (PermissionUtils.getTargetSdkVersion(activity) >= Build.VERSION_CODES.M ||
                        PermissionUtils.hasSelfPermissions(activity, LOCATION_PERMISSIONS)) {
                    if (PermissionUtils.verifyPermissions(grantResults)) {
                        activity.startLocationUpdates();
                    }
                }
                break;
        }
    }
}
