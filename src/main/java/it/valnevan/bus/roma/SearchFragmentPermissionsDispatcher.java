/*
 * Gets fine location on behalf of SearchFragment and starts its location updates when the
 * permission is already held or once a request for it is granted. The fragment must forward its
 * result to onLocationPermissionResult, which reacts only to code 1.
 */
package it.valnevan.bus.roma;

import permissions.dispatcher.PermissionUtils;

final class SearchFragmentPermissionsDispatcher {

    /**
     * Identifies this request in the fragment's result; LocationPermission uses 0 for its
     * activity.
     */
    private static final int REQUEST_STARTLOCATIONUPDATES = 1;

    private static final String[] PERMISSION_STARTLOCATIONUPDATES =
            new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION};

    private SearchFragmentPermissionsDispatcher() {
    }

    /**
     * Asks through the fragment, so that the result reaches its onRequestPermissionsResult.
     */
    static void requestLocationAccess(SearchFragment target) {
        if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_STARTLOCATIONUPDATES)) {
            target.startLocationUpdates();
        } else {
            target.requestPermissions(PERMISSION_STARTLOCATIONUPDATES, REQUEST_STARTLOCATIONUPDATES);
        }
    }

    static void onLocationPermissionResult(SearchFragment target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_STARTLOCATIONUPDATES:
                // Other codes fall out of the switch; a denied or empty grant leaves updates off.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.startLocationUpdates();
                }
                break;
        }
    }
}
