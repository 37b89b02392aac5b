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
     * Maps marker ids to stop ids so the marker click handler can open the matching stop.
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
        mapView.a(savedInstanceState);

        stopIdsByMarker = new HashMap<>();

        MapsInitializer.initialize(this);

        mapView.a(this);
    }

    void enableMyLocation() {
        map.a(true);
        // Each call adds another full set of markers and listeners.
        setupMap();
    }

    void disableMyLocation() {
        // The map field stays null until a(GoogleMap) has run.
        if (map != null)
            map.a(false);
    }

    void enableMyLocationOnly() {
        if (map == null) return;
        map.a(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MapPermissions.requestNearbyAccess(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MapPermissions.requestStopsAccess(this);
    }

    private void setupMap() {
        map.a();

        // This list is the STOPS extra put by CloseStopsActivity's map menu item.
        List<DistantStop> stopsList = getIntent().getParcelableArrayListExtra("it.valnevan.bus.roma.extra.STOPS");

        addStopMarkers(stopsList);

        map.a((GoogleMap.d_2) marker -> {
            // The result is null for any key that addStopMarkers did not store.
            String stopId = stopIdsByMarker.get(marker.b());
            Intent allStopsIntent = new Intent();
            allStopsIntent.setClass(getApplicationContext(), BusesActivity.class);
            allStopsIntent.putExtra(
                    "it.valnevan.bus.roma.extra.STOP_ID", stopId);
            startActivity(allStopsIntent);
        });

        // zoom to the stops once, then stop listening
        map.a((GoogleMap.b_2) cameraPosition -> {
            addStopsToMap(stopsList);
            map.a((GoogleMap.b_2) null);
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
        // A 10 dp padding, converted to pixels, keeps the edge markers off the map border.
        map.a(CameraUpdateFactory.newLatLngBounds(computeBounds(points), AutobusRomaApplication.dpToPx(10)));
    }

    private void addStopMarkers(List<DistantStop> stopsList) {
        BitmapDescriptor defaultMarker = BitmapDescriptorFactory.defaultMarker();

        for (DistantStop stop: stopsList) {
            LatLng location = new LatLng(stop.getLatitude(), stop.getLongitude());
            String label = stop.getName();
            String description = stop.getLabel3();

            Marker marker = map.a(new MarkerOptions()
                    .position(location)
                    .title(label)
                    .snippet(description)
                    .icon(defaultMarker));

            // Keyed by marker id, the same key the click handler looks up.
            stopIdsByMarker.put(marker.getId(), stop.getId());
        }
    }

    @Override
    public void a(GoogleMap googleMap) {
        // The map is stored before the permission request, because the permission callbacks use
        // it.
        map = googleMap;
        MapPermissions.requestMapAccess(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The result is forwarded only after the superclass has handled it.
        MapPermissions.onPermissionResult(this, requestCode, grantResults);
    }
}
