/*
 * Runs TimetableActivity.exportPdf only once external storage write permission is held. If the
 * permission is missing, the request is kept in a static pending slot and the system prompt is
 * shown. The activity must forward its permission result here, which replays the stored export
 * when granted and then clears the slot.
 */
package it.valnevan.bus.roma;

import android.Manifest;
import android.os.Build;

import permissions.dispatcher.PermissionUtils;

import java.lang.ref.WeakReference;

final class PermissionHelper {
	/**
	 * Holds at most one request, so a second call before the result arrives replaces the first.
	 */
	private static app.callback.Callback pendingRequest;
	private static final String[] storagePermissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};

	static void withStoragePermission(final TimetableActivity activity, final boolean reload) {
		if (PermissionUtils.hasSelfPermissions(activity, storagePermissions)) {
			activity.exportPdf(reload);
		} else {
			// Remember the request so it can resume once the permission is granted
			pendingRequest = new PermissionRequest(activity, reload);
			android.support.v4.app.ActivityCompat.requestPermissions(activity, storagePermissions, 3);
		}
	}

	static void onRequestPermissionsResult(final TimetableActivity activity, final int requestCode, final int[] grantResults) {
		// Must match the request code passed in withStoragePermission, otherwise the result is
		// ignored.
		if (requestCode != 3) {
			return;
		}

		// For apps targeting below Android M the actual permission state is re-checked, and the
		// pending request is kept if it is still missing.
		final boolean preMarshmallow = PermissionUtils.getTargetSdkVersion(activity) < Build.VERSION_CODES.M;
		if (preMarshmallow && !PermissionUtils.hasSelfPermissions(activity, storagePermissions)) {
			return;
		}

		if (PermissionUtils.verifyPermissions(grantResults) && pendingRequest != null) {
			pendingRequest.invoke();
		}
		pendingRequest = null;
	}

	private static final class PermissionRequest implements app.callback.Callback {
		/**
		 * Weak so the static slot does not keep a destroyed activity alive; if it has been
		 * collected, invoke does nothing.
		 */
		private final WeakReference<TimetableActivity> activityRef;
		private final boolean reload;

		private PermissionRequest(final TimetableActivity activity, final boolean reload) {
			this.activityRef = new WeakReference<>(activity);
			this.reload = reload;
		}

		@Override
		public void invoke() {
			final TimetableActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}

			activity.exportPdf(reload);
		}
	}
}
