/*
 * Gets write access to external storage before RouteActivity exports a PDF. requestStorageAccess
 * exports at once when the permission is held. Otherwise it keeps the export, with its share flag,
 * in the static pendingRequest and asks with code 1. The activity forwards the result to
 * onStoragePermissionResult, which runs the pending export on a full grant and then clears it.
 */
package it.valnevan.bus.roma;

import android.Manifest;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import app.callback.Callback;
import permissions.dispatcher.PermissionUtils;

import java.lang.ref.WeakReference;

final class StoragePermission {
	/**
	 * Holds at most one waiting export; a second request before the result replaces the first.
	 */
	private static Callback pendingRequest;
	private static final String[] storagePermissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};

	/**
	 * If the check fails, the request is stored so that export can run once a result for request
	 * code 1 arrives.
	 */
	static void requestStorageAccess(final RouteActivity activity, final boolean share) {
		if (PermissionUtils.hasSelfPermissions(activity, storagePermissions)) {
			activity.exportPdf(share);
		} else {
			pendingRequest = new ExportRequest(activity, share);
			ActivityCompat.requestPermissions(activity, storagePermissions, 1);
		}
	}

	static void onStoragePermissionResult(final RouteActivity activity, final int requestCode, final int[] grantResults) {
		if (requestCode != 1) {
			return;
		}
		// Below target M, a result that arrives while the permission is still missing returns here
		// without touching pendingRequest.
		if (PermissionUtils.getTargetSdkVersion(activity) < Build.VERSION_CODES.M
				&& !PermissionUtils.hasSelfPermissions(activity, storagePermissions)) {
			return;
		}
		if (PermissionUtils.verifyPermissions(grantResults) && pendingRequest != null) {
			pendingRequest.invoke();
		}
		// Cleared after a grant or a denial, so a later result cannot replay an old export.
		pendingRequest = null;
	}

	private static final class ExportRequest implements Callback {
		/**
		 * Weak, so the static pendingRequest does not keep the activity reachable; if the activity
		 * is gone, the export is skipped.
		 */
		private final WeakReference<RouteActivity> activityRef;
		private final boolean share;

		private ExportRequest(final RouteActivity activity, final boolean share) {
			this.activityRef = new WeakReference<>(activity);
			this.share = share;
		}

		@Override
		public void invoke() {
			final RouteActivity activity = activityRef.get();
			if (activity != null) {
				activity.exportPdf(share);
			}
		}
	}
}
