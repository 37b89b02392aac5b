/*
 * Base activity that connects to Google Play services location while started, forwards lifecycle
 * callbacks to an optional map view and shows error alerts. Location updates come through a chain
 * of calls. onStart connects the client only when Play services are available. onConnected then
 * asks LocationPermissionHelper for the permission when requestingLocationUpdates is set, and
 * startLocationUpdates runs either at once or after the result comes back through
 * onRequestPermissionsResult. onStop removes those updates and disconnects, and helpers bound a
 * list of points and run AsyncTasks in parallel.
 */
package it.valnevan.bus.roma;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import it.valnevan.bus.roma.f.errors.ResponseParseException;
import it.valnevan.bus.roma.f.errors.ServerException;
import it.valnevan.bus.roma.f.errors.TimeoutException;

import java.util.List;

/**
 * Activity for location support.
 */
public class LocationActivity extends ToolbarActivity
        implements android.support.v4.app.ActivityCompat.OnRequestPermissionsResultCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    /**
     * The desired interval for location updates. Inexact. Updates may be more or less frequent.
     */
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 5000;

    /**
     * The fastest rate for active location updates. Updates will never be more frequent
     * than this value, but they may be less frequent.
     */
    public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS =
            UPDATE_INTERVAL_IN_MILLISECONDS / 5;

    /**
     * Optional. Each lifecycle method below forwards to it only when it is non-null, so it may
     * stay unset.
     */
    protected MapView mapView;
    /**
     * Built once in onCreate and passed to every requestLocationUpdates call in
     * startLocationUpdates.
     */
    protected LocationRequest locationRequest;
    /**
     * Read by onConnected, which starts the permission check only when this is true, and by
     * onStop, which removes updates only when this is true.
     */
    protected boolean requestingLocationUpdates = false;
    // Entry point to Google Play services
    protected GoogleApiClient apiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built here but connected only in onStart; this activity receives both the connection
        // callbacks and the location events.
        apiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        locationRequest = LocationRequest.create();

        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        locationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);

        // The fastest interval is a fifth of the desired one: 5000 / 5 = 1000 ms, so updates
        // arrive at most once per second.
        locationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // When Play services are unavailable the client is never connected, so onConnected never
        // runs and no location updates start.
        if (checkPlayServices()) {
            apiClient.connect();
        }
        if (mapView != null) {
            mapView.onStart();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    protected void onStop() {
        // Updates are removed only when they were requested and the client passes this check, and
        // before apiClient.disconnect() runs on the next line.
        if (apiClient.isConnected() && requestingLocationUpdates) {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
        }
        apiClient.disconnect();
        if (mapView != null) {
            mapView.onStop();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    public void setActionBarSubtitle(final CharSequence subtitle) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(subtitle);
        }
    }

    /**
     * Every branch passes true, so dismissing the alert also finishes the activity. Timeouts and
     * unrecognised exceptions share the same generic failure message.
     */
    protected void showError(final Exception exception) {
        if (exception instanceof ResponseParseException) {
            showAlert(R.string.error_alert_wrong_stop, true);
        } else if (exception instanceof TimeoutException) {
            showAlert(R.string.error_alert_failure, true);
        } else if (exception instanceof ServerException) {
            showAlert(R.string.error_service_not_available, true);
        } else {
            showAlert(R.string.error_alert_failure, true);
        }
    }

    protected void showAlert(int id, boolean showButton) {
        final String message = getString(id);
        showAlertDialog(message, showButton);
    }

    protected void showAlertDialog(String message, final boolean finishOnDismiss) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so the OK button is the only way to close it and the only place where
        // finish can run.
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                    if (finishOnDismiss) {
                        finish();
                    }
                });
        final AlertDialog dialog = builder.create();
        dialog.setOwnerActivity(this);
        // A finishing activity gets no dialog, so nothing is shown over a window that is going
        // away.
        if (!isFinishing()) {
            dialog.show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation restarts the task with the search activity as its root, instead of
                // returning to the previous screen.
                final Intent intent = new Intent(this, AutobusRomaApplication.searchActivityClass);
                startActivity(Intent.makeRestartActivityTask(intent.getComponent()));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /*
     * Location methods
     */

    /**
     * Check if the device supports Google Play Services
     */
    protected boolean checkPlayServices() {
        // Any result other than SUCCESS goes to getErrorDialog with request code 9000. That call
        // can return null, hence the check before show.
        final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode == ConnectionResult.SUCCESS) {
            Log.d("Location Updates",
                    "Google Play services is available.");
            return true;
        } else {
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this, 9000);
            if (dialog != null) {
                dialog.show();
            }
            return false;
        }
    }

    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // The resolution activity is started with request code 9000; if sending its intent fails,
        // the exception is only printed.
        if (connectionResult.hasResolution()) {
            try {
                // Start an Activity that tries to resolve the error
                connectionResult.startResolutionForResult(this, 9000);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        } else {
            GooglePlayServicesUtil.getErrorDialog(connectionResult.getErrorCode(), this, 9000);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // This is where location updates begin after a connection: the helper either calls
        // startLocationUpdates directly or requests the permission first.
        if (requestingLocationUpdates) {
            LocationPermissionHelper.requestLocationPermission(this);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    /**
     * Needs apiClient to be connected. It is reached only through LocationPermissionHelper, either
     * from onConnected or after the permission is granted.
     */
    void startLocationUpdates() {
        LocationServices.FusedLocationApi.requestLocationUpdates(
                apiClient, locationRequest, this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every permission result is passed to LocationPermissionHelper, which acts only on its
        // own request code 0.
        LocationPermissionHelper.handlePermissionResult(this, requestCode, grantResults);
    }


    /**
     * Builds the smallest box holding every point, with latitude feeding the latitude extremes and
     * longitude the longitude ones. E.g. (41.9, 12.4) and (41.8, 12.5) give corners (41.8, 12.4) and
     * (41.9, 12.5).
     */
    protected LatLngBounds computeBounds(final List<LatLng> latLngList) {

        double maxLat, minLat, maxLng, minLng;
        maxLat = Double.MIN_VALUE;
        maxLng = Double.MIN_VALUE;
        minLat = Double.MAX_VALUE;
        minLng = Double.MAX_VALUE;

        for (final LatLng latLng : latLngList) {
            minLat = Math.min(latLng.latitude, minLat);
            minLng = Math.min(latLng.longitude, minLng);

            maxLat = Math.max(latLng.latitude, maxLat);
            maxLng = Math.max(latLng.longitude, maxLng);
        }

        return new LatLngBounds(new LatLng(minLat, minLng), new LatLng(maxLat, maxLng));
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected <T> void executeTask(final AsyncTask task, final T... params) {
        // Runs on the shared thread pool, so several tasks can run at once instead of queuing one
        // after another.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
