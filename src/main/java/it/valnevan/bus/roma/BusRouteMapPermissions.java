/*
 * Gates two location actions of the map activity behind the fine location permission. Each entry
 * point runs its action at once when the permission is held, or else asks for it with its own
 * request code: 4 for disabling, 5 for enabling. handlePermissionResult must receive the results
 * of those requests, and it uses the code to decide which action to resume once every requested
 * permission is granted.
 */
package it.valnevan.bus.roma;

import android.os.Build;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class BusRouteMapPermissions {


    /**
     * Checked and requested together with request code 4, so the result routes back to
     * disableMyLocation.
     */
    private static final String[] MAP_PERMISSIONS =
            new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION};

    private static final String[] NEARBY_PERMISSIONS =
            new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION};

    static void disableMyLocationWithPermissionCheck(BusRouteMapActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, MAP_PERMISSIONS)) {
            activity.disableMyLocation();
        } else {
            ActivityCompat.requestPermissions(activity, MAP_PERMISSIONS,
                    4);
        }
    }

    static void enableMyLocationWithPermissionCheck(BusRouteMapActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, NEARBY_PERMISSIONS)) {
            activity.enableMyLocation();
        } else {
            ActivityCompat.requestPermissions(activity, NEARBY_PERMISSIONS,
                    5);
        }
    }

    /**
     * Below target SDK M the permission must also be held right now; from M on, a fully granted
     * grantResults is enough. Codes other than 4 and 5 are ignored.
     */
    static void handlePermissionResult(BusRouteMapActivity activity, int requestCode,
                                       int[] grantResults) {
        switch (requestCode) {
            case 4:
                if (PermissionUtils.getTargetSdkVersion(activity) >= Build.VERSION_CODES.M ||
                        PermissionUtils.hasSelfPermissions(activity, MAP_PERMISSIONS)) {
                    if (PermissionUtils.verifyPermissions(grantResults)) {
                        activity.disableMyLocation();
                    }
                }
                break;
            case 5:
                if (PermissionUtils.getTargetSdkVersion(activity) >= Build.VERSION_CODES.M ||
                        PermissionUtils.hasSelfPermissions(activity, NEARBY_PERMISSIONS)) {
                    if (PermissionUtils.verifyPermissions(grantResults)) {
                        activity.enableMyLocation();
                    }
                }
                break;
        }
    }
}
