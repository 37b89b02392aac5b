/*
 * Puts three location actions on CloseStopsMapActivity behind the fine-location permission. Each
 * WithPermissionCheck method runs its action at once when the permission is held; otherwise it
 * asks for the permission with its own request code (7, 8 or 9). The activity must pass its
 * permission result to onPermissionResult, which uses that code to choose the action to run once
 * the grant is verified.
 */
package it.valnevan.bus.roma;

import android.Manifest;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class LocationPermissions {
    /**
     * All three arrays hold the same single permission, ACCESS_FINE_LOCATION.
     */
    private final static String[] mapPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION
    };
    private final static String[] nearbyPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION
    };
    private final static String[] stopsPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    static void enableMyLocationWithPermissionCheck(CloseStopsMapActivity context) {
        if (PermissionUtils.hasSelfPermissions(context, mapPermissions)) {
            context.enableMyLocation();
        } else {
            // This request code must match a case in onPermissionResult, or the action is dropped
            // after the user answers.
            ActivityCompat.requestPermissions(context, mapPermissions, 7);

        }
    }

    static void disableMyLocationWithPermissionCheck(CloseStopsMapActivity context) {
        if (PermissionUtils.hasSelfPermissions(context, nearbyPermissions)) {
            context.disableMyLocation();
        } else {
            ActivityCompat.requestPermissions(context, nearbyPermissions, 8);
        }
    }

    static void enableMyLocationOnlyWithPermissionCheck(CloseStopsMapActivity context) {
        if (PermissionUtils.hasSelfPermissions(context, stopsPermissions)) {
            context.enableMyLocationOnly();
        } else {
            ActivityCompat.requestPermissions(context, stopsPermissions, 9);
        }
    }

    static void onPermissionResult(CloseStopsMapActivity activity, int requestCode, int[] grantResults) {
        // An unknown request code matches no case and is ignored.
        switch (requestCode) {
            case 7:
                // When the app targets API 23 or later, the grant array decides. For older targets
                // the grant array is checked only if the permission already shows as held;
                // otherwise the result is ignored.
                if (PermissionUtils.getTargetSdkVersion(activity) >= Build.VERSION_CODES.M || PermissionUtils.hasSelfPermissions(activity, mapPermissions)) {
                    if (PermissionUtils.verifyPermissions(grantResults)) {
                        activity.enableMyLocation();
                    }
                } else {
                    return;
                }
                break;

            case 8:
                if (PermissionUtils.getTargetSdkVersion(activity) >= Build.VERSION_CODES.M || PermissionUtils.hasSelfPermissions(activity, nearbyPermissions)) {
                    if (PermissionUtils.verifyPermissions(grantResults)) {
                        activity.disableMyLocation();
                    }
                } else {
                    return;
                }
                break;

            case 9:
                if (PermissionUtils.getTargetSdkVersion(activity) >= Build.VERSION_CODES.M || PermissionUtils.hasSelfPermissions(activity, stopsPermissions)) {
                    if (PermissionUtils.verifyPermissions(grantResults)) {
                        activity.enableMyLocationOnly();
                    }
                } else {
                    return;
                }
                break;
        }
    }
}
