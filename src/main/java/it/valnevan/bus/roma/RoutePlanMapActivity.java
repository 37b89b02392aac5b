/*
 * Shows a planned route on a map from three lists passed in the launching intent: marker options,
 * a drawable id for each marker, and polyline options. onCreate reads the lists and asks the
 * MapView for its map; onMapReady keeps the first map it gets, installs this activity as the
 * info-window adapter and draws every marker and polyline once. When the map finishes loading, the
 * camera fits all markers once. Later location fixes from the parent activity pan the camera to
 * the user's position.
 */
package it.valnevan.bus.roma;

import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class RoutePlanMapActivity extends LocationActivity  implements OnMapReadyCallback, GoogleMap.InfoWindowAdapter {

    private GoogleMap map;
    /**
     * Parallel to icons: marker j is drawn with icons.get(j), so icons needs at least as many
     * entries as markers.
     */
    private ArrayList<MarkerOptions> markers;
    private ArrayList<PolylineOptions> polylines;
    private ArrayList<Integer> icons;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.route_plan_map_layout);
        setupToolbar();

        setTitle(getString(R.string.route_header));

        String route_edges = getIntent().getStringExtra("route_edges");
        // The intent's route text becomes the toolbar subtitle under the fixed route header.
        setActionBarSubtitle(route_edges);

        // Keep the soft keyboard hidden on this screen
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        mapView = (MapView) findViewById(R.id.map_view);
        // The MapView must receive the saved state through its own onCreate before getMapAsync is
        // called on it.
        mapView.onCreate(savedInstanceState);

        markers = getIntent().getParcelableArrayListExtra("markers");
        icons = getIntent().getIntegerArrayListExtra("icons");
        polylines = getIntent().getParcelableArrayListExtra("polylines");

        // Initialising the Maps library here lets addMarkers call BitmapDescriptorFactory later.
        MapsInitializer.initialize(this);
        loadMap();
    }

    /**
     * Asks for the map only while none is stored. Both onCreate and onResume call this, so more
     * than one request can be pending; onMapReady ignores all but the first.
     */
    private void loadMap() {
        if (map == null) {
            mapView.getMapAsync(this);
        }
    }

    /**
     * The zoom waits for the loaded callback because newLatLngBounds needs a map that already has
     * its size. The callback removes itself, so a later reload of the map tiles does not throw
     * away the user's pan or zoom.
     */
    private void setupMap() {

        // Zoom to the markers once, then drop the callback
        map.setOnMapLoadedCallback(() -> {
            zoomToMarkers(markers);
            map.setOnMapLoadedCallback(null);
        });
        map.setInfoWindowAdapter(RoutePlanMapActivity.this);

        addOverlays();
    }

    /**
     * Fits the camera to every marker position with 10 dp of padding, converted to pixels. The
     * bounds come from computeBounds over the marker positions.
     */
    public void zoomToMarkers(List<MarkerOptions> markers) {
        final List<LatLng> points = new ArrayList<>();
        for (MarkerOptions m : markers) {
            points.add(m.getPosition());
        }

        map.moveCamera(CameraUpdateFactory.newLatLngBounds(computeBounds(points), AutobusRomaApplication.dpToPx(10)));
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadMap();
    }

    private void addOverlays() {
        addMarkers(markers, icons);
        addPolylines(polylines);
    }

    private void addMarkers(ArrayList<MarkerOptions> markerList, ArrayList<Integer> icons) {
        for (int j = 0; j < markerList.size(); j++) {
            MarkerOptions markerOptions = markerList.get(j);
            // Sets the icon on the caller's MarkerOptions object itself, then adds the marker. An
            // icons list shorter than the marker list throws IndexOutOfBoundsException here.
            markerOptions.icon(BitmapDescriptorFactory.fromResource(icons.get(j)));
            map.addMarker(markerOptions);
        }
    }

    private void addPolylines(ArrayList<PolylineOptions> polylineList) {
        for (PolylineOptions polylineOptions : polylineList) {
            map.addPolyline(polylineOptions);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        super.onLocationChanged(location);
        // This recentres on every location fix once the map is there. newLatLng keeps the current
        // zoom level.
        if (map != null) map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
    }

    @Override
    public View getInfoContents(Marker marker) {
        TextView view = (TextView) getLayoutInflater().inflate(R.layout.route_plan_map_infowindow, null);
        view.setText(marker.getTitle());
        return view;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // onCreate and onResume both ask before the map comes; the overlays are drawn once.
        if (this.map != null) return;
        this.map = googleMap;
        setupMap();
    }
}
