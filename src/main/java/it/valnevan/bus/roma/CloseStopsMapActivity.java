/*
 * Shows the stops received in the STOPS extra as markers on a MapView and fits the camera around
 * them once. The map arrives asynchronously in onMapReady, which builds the markers and their
 * click handling; until then map is null, which is why the pause and resume paths check it. A tap
 * on a marker's info window looks up the stop id recorded for that marker and opens BusesActivity
 * with it. The my-location layer is switched off on pause and back on at resume through
 * LocationPermissions.
 */
package it.valnevan.bus.roma;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import it.valnevan.bus.roma.model.DistantStop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * map with stop in close area
 */
public class CloseStopsMapActivity extends LocationActivity implements OnMapReadyCallback {

    private static final String TAG = "CloseStopsMapActivity";

    /**
     * Maps each marker id, assigned by the map, to the stop's item id; filled in addStopMarkers
     * and read by the info window listener.
     */
    private Map<String, String> stopIdsByMarker;
    private GoogleMap map;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_map_layout);

        setupToolbar();
        setTitle(R.string.close_stops);

        mapView = (MapView) findViewById(R.id.base_map_view);
        // MapView needs the saved state and lifecycle calls forwarded to it.
        mapView.onCreate(savedInstanceState);

        stopIdsByMarker = new HashMap<>();

        MapsInitializer.initialize(this);

        mapView.getMapAsync(this);
    }

    /**
     * Dereferences map directly, so it must run only after onMapReady has assigned it.
     */
    void enableMyLocation() {
        map.setMyLocationEnabled(true);
    }

    void disableMyLocation() {
        // The map field stays null until onMapReady(GoogleMap) has run.
        if (map != null)
            map.setMyLocationEnabled(false);
    }

    void enableMyLocationOnly() {
        // onResume can come before the map is ready.
        if (map == null) return;
        map.setMyLocationEnabled(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocationPermissions.disableMyLocationWithPermissionCheck(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocationPermissions.enableMyLocationOnlyWithPermissionCheck(this);
    }

    private void setupMap() {
        // Removes any markers already drawn before the stops are added.
        map.clear();

        List<DistantStop> stopsList = getIntent().getParcelableArrayListExtra("it.valnevan.bus.roma.extra.STOPS");

        addStopMarkers(stopsList);

        map.setOnInfoWindowClickListener(marker -> {
            String stopId = stopIdsByMarker.get(marker.getId());
            Intent allStopsIntent = new Intent();
            allStopsIntent.setClass(getApplicationContext(), BusesActivity.class);
            allStopsIntent.putExtra(
                    "it.valnevan.bus.roma.extra.STOP_ID", stopId);
            startActivity(allStopsIntent);
        });

        // zoom to the stops once, then stop listening
        map.setOnCameraChangeListener(cameraPosition -> {
            // Run from the first camera change rather than right away, since newLatLngBounds with
            // padding needs the map view to have been laid out.
            addStopsToMap(stopsList);
            map.setOnCameraChangeListener(null);
        });
    }

    private void addStopsToMap(List<DistantStop> stopsList) {
        List<LatLng> points = new ArrayList<>();
        for (DistantStop stop: stopsList) {
            points.add(stop.getLatLng());
        }
        zoomToPoints(points);
    }

    public void zoomToPoints(List<LatLng> points) {
        // Padding is 10 dp converted to pixels around the bounds of all points.
        map.moveCamera(CameraUpdateFactory.newLatLngBounds(computeBounds(points), AutobusRomaApplication.dpToPx(10)));
    }

    private void addStopMarkers(List<DistantStop> stopsList) {
        // One default icon descriptor is shared by all markers.
        BitmapDescriptor defaultMarker = BitmapDescriptorFactory.defaultMarker();

        for (DistantStop stop: stopsList) {
            LatLng location = new LatLng(stop.getLatitude(), stop.getLongitude());
            String label = stop.getLabel();
            String description = stop.getLines();

            Marker marker = map.addMarker(new MarkerOptions()
                    .position(location)
                    .title(label)
                    .snippet(description)
                    .icon(defaultMarker));

            stopIdsByMarker.put(marker.getId(), stop.getItemId());
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        setupMap();
        // Runs after setupMap, so the markers exist before the location layer is requested.
        LocationPermissions.enableMyLocationWithPermissionCheck(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        LocationPermissions.onPermissionResult(this, requestCode, grantResults);
    }
}
