/*
 * Shows a bus route, or a single stop, on a Google map. onCreate reads the stop id, path, vehicle
 * list and stop-only flag from the intent and requests the map. onMapReady installs the
 * info-window click handler and starts RouteLoadTask, which fetches the data in the background and
 * then draws the line, stop markers and vehicle markers before fitting the camera. Stop markers
 * carry their stop id in the snippet, while vehicle markers are recorded in vehicleIdByMarkerId; a
 * tap uses that map to choose between the vehicle screen and the stop's buses screen. The map
 * field stays null until onMapReady, so the location callbacks check it.
 */
package it.valnevan.bus.roma;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import it.valnevan.bus.roma.model.Contact;
import it.valnevan.bus.roma.model.GeoStop;
import it.valnevan.bus.roma.model.location.NamedLocation;
import it.valnevan.bus.roma.service.ApiSession;
import it.valnevan.bus.roma.service.BusStopService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BusRouteMapActivity extends LocationActivity implements OnMapReadyCallback {

    private static final String LOG_TAG = "BusRouteMapActivity";
    /**
     * Kept so the info-window listener and the load task can use this activity as their Context.
     */
    private Context activityContext;
    private Contact path;
    private List<GeoStop> routeStops;
    private GoogleMap map;
    private String stopId;
    /**
     * Starts true, so the camera follows each location fix until the menu item switches it off.
     */
    private boolean followPosition = true;
    /**
     * Vehicle positions from the intent; when null, no vehicle markers are drawn.
     */
    private ArrayList<NamedLocation> vehicles;
    /**
     * Keys are map marker ids and values are vehicle names; only vehicle markers are entered,
     * which is how a click tells vehicles from stops.
     */
    private Map<String, String> vehicleIdByMarkerId;
    /**
     * When true, only the stop named by stopId is fetched and no route line is drawn.
     */
    private boolean showStopOnly;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bus_route_map_layout);

        this.setupToolbar();

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        activityContext = this;

        routeStops = new ArrayList<>();

        stopId = getIntent().getStringExtra("it.valnevan.bus.roma.extra.STOP_ID");
        path = getIntent().getParcelableExtra("it.valnevan.bus.roma.extra.PATH");
        vehicles = getIntent().getParcelableArrayListExtra("it.valnevan.bus.roma.extra.VEHICLES");
        vehicleIdByMarkerId = new HashMap<>();
        showStopOnly = getIntent().getBooleanExtra("it.valnevan.bus.roma.extra.SHOW_STOP_ONLY_ON_MAP", false);

        final String busName = getIntent().getStringExtra("it.valnevan.bus.roma.extra.BUS_ID");
        setTitle(showStopOnly ? getString(R.string.bus_route_header_only_stop) : getString(R.string.bus_route_header, busName));

        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_fragment)).getMapAsync(this);

        requestingLocationUpdates = true;
    }

    @Override
    public void onLocationChanged(Location location) {
        super.onLocationChanged(location);
        // Before onMapReady the map is null, and the fix only reaches the base class.
        if (map != null && followPosition) {
            map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        BusRouteMapPermissions.enableMyLocationWithPermissionCheck(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        BusRouteMapPermissions.disableMyLocationWithPermissionCheck(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.route_map_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.follow_position) {
            // Each tap flips the flag and the checked state mirrors it; the event still goes on to
            // the superclass.
            followPosition = !followPosition;
            item.setChecked(followPosition);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Both switches ignore calls made before the map exists, since onResume can run before
     * onMapReady.
     */
    void disableMyLocation() {
        if (map != null) {
            map.setMyLocationEnabled(false);
        }
    }

    void enableMyLocation() {
        if (map != null) {
            map.setMyLocationEnabled(true);
        }
    }

    /**
     * The index i tells the icon chooser which stop comes first and which comes last in list
     * order.
     */
    private void addStopMarkers(List<GeoStop> stops, boolean showStopOnly) {
        int i = 0;
        for (GeoStop stop : stops) {
            final String title = stop.getLabel();
            final String stopId = stop.getItemId();
            final int stopMarkerIcon = this.getStopMarkerIcon(stop, i, stops.size(), showStopOnly);
            final LatLng latLng = new LatLng(stop.getLatitude(), stop.getLongitude());
            BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(stopMarkerIcon);
            // The snippet stores the stop id, which the info-window listener reads back to open
            // that stop.
            final Marker marker = this.map.addMarker(new MarkerOptions()
                    .position(latLng)
                    .title(title)
                    .snippet(stopId)
                    .icon(icon));
            if (isSelectedStop(stop)) {
                marker.showInfoWindow();
            }
            ++i;
        }
    }

    private boolean isSelectedStop(GeoStop stop) {
        return stopId != null && stopId.equals(stop.getItemId());
    }

    /**
     * Selection is tested first, then start before end. In a single-stop list (i 0, count 1) the
     * start icon wins although both flags are true. For 5 stops, an unselected i 4 gets the ending
     * icon and a selected i 2 gets the selected-stop icon.
     */
    private int getStopMarkerIcon(GeoStop stop, int i, int stopsCount, boolean showStopOnly) {
        boolean start = i == 0;
        boolean end = i == stopsCount - 1;

        return isSelectedStop(stop)
                ? start
                ? R.drawable.ic_bus_route_map_starting_stop_marker_selected
                : end
                ? R.drawable.ic_bus_route_map_ending_stop_marker_selected
                : R.drawable.ic_bus_route_map_selected_stop_marker
                : start
                ? R.drawable.ic_bus_route_map_starting_stop_marker
                : end
                ? R.drawable.ic_bus_route_map_ending_stop_marker
                : R.drawable.ic_bus_route_map_stop_marker;

    }

    public void fitMapToStops(List<GeoStop> geoStops) {
        List<LatLng> points = new ArrayList<>();
        for (GeoStop stop : geoStops) {
            points.add(new LatLng(stop.getLatitude(), stop.getLongitude()));
        }

        // The padding is 10 dp in pixels, for example 30 px at 480 dpi.
        this.map.moveCamera(CameraUpdateFactory.newLatLngBounds(computeBounds(points), AutobusRomaApplication.dpToPx(10)));
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;
        // Vehicle markers also have a snippet, so the vehicle lookup must be checked before the
        // snippet is treated as a stop id.
        this.map.setOnInfoWindowClickListener(marker -> {
            final String markerId = marker.getId();
            if (vehicleIdByMarkerId.containsKey(markerId)) {
                Intent intent = new Intent(activityContext, VehicleActivity.class);
                intent.putExtra("it.valnevan.bus.roma.extra.PATH_ID", path.getFirstName());
                intent.putExtra("it.valnevan.bus.roma.extra.VEHICLE_ID", vehicleIdByMarkerId.get(markerId));

                startActivity(intent);
            } else {
                final String stopId = marker.getSnippet();
                // A marker without snippet text leads nowhere, so the click is ignored.
                if (TextUtils.isEmpty(stopId)) return;

                final Intent intent = new Intent();
                intent.setClass(activityContext, BusesActivity.class);
                intent.putExtra("it.valnevan.bus.roma.extra.STOP_ID", stopId);
                startActivity(intent);
            }
        });


        BusRouteMapPermissions.enableMyLocationWithPermissionCheck(this);

        // Same extra as stopId; it becomes the task's second parameter, which only the stop-only
        // query uses.
        String selectedStopId = getIntent().getStringExtra("it.valnevan.bus.roma.extra.STOP_ID");
        // Loading starts only here, once the map exists, because showRoute draws on it directly.
        this.executeTask(new RouteLoadTask(activityContext, this), new String[]{path.getFirstName(), selectedStopId});
    }

    private void addVehicleMarkers(ArrayList<NamedLocation> vehicles) {
        if (vehicles == null) {
            return;
        }

        // Clearing first keeps marker ids from an earlier call out of the lookup.
        vehicleIdByMarkerId.clear();

        final BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_bus_medium_no_padding);

        for (NamedLocation nl : vehicles) {
            final Marker marker = this.map.addMarker(new MarkerOptions()
                    .position(new LatLng(nl.getLatitude(), nl.getLongitude()))
                    .icon(icon)
                    .title(getString(R.string.vehicle_title_map, nl.getName()))
                    .snippet(getString(R.string.vehicle_snippet_map)));

            vehicleIdByMarkerId.put(marker.getId(), nl.getName());
        }
    }

    public void drawRoutePolyline(List<LatLng> polyline) {
        // The line is null when the route result has no polyline entry, and nothing is drawn.
        if (polyline == null) {
            return;
        }

        PolylineOptions polylineOptions = new PolylineOptions();
        polylineOptions.color(ContextCompat.getColor(this, R.color.bus_route_map_color));
        polylineOptions.width(AutobusRomaApplication.dpToPx(3));

        polylineOptions.addAll(polyline);
        this.map.addPolyline(polylineOptions);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        BusRouteMapPermissions.handlePermissionResult(this, requestCode, grantResults);
    }

    /**
     * Runs loadRouteData in the background and showRoute on completion; params holds the route id
     * and then the selected stop id.
     */
    private class RouteLoadTask extends LocationProgressTask {

        /**
         * Set in the background only in the full-route case, then read by showRoute.
         */
        private List<LatLng> polyline;

        @Override
        protected Object doInBackground(Object[] params) {
            return loadRouteData((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            showRoute((List<GeoStop>) o);
        }

        RouteLoadTask(Context context, LocationActivity activity) {
            super(context, activity, null, null, true);
        }

        /**
         * Returns an empty list if a call throws before assignment, a one-stop list in stop-only
         * mode, or else the route result's stop list, which is null when that key is absent.
         */
        protected List<GeoStop> loadRouteData(String... params) {
            List<GeoStop> stops = new ArrayList<GeoStop>();
            final BusStopService service = BusStopService.getInstance();
            try {
                if (showStopOnly) {
                    String routeId = params[0];
                    String stopId = params[1];
                    stops.add(service.getStopMap(ApiSession.getToken(), routeId, stopId));
                } else {
                    final Map<String, Object> result = service.getRouteMap(ApiSession.getToken(), params[0]);
                    // The result map carries the stops and the line under two string keys; the
                    // unchecked casts assume those element types.
                    stops = (List<GeoStop>) result.get("bus_route_map_stops");
                    polyline = (List<LatLng>) result.get("bus_route_polyline");
                }
            } catch (Exception e) {
                // The error is kept on the task so showRoute can skip drawing.
                this.exception = e;
                Log.e(LOG_TAG, e.getMessage(), e);
            }
            return stops;
        }

        protected void showRoute(List<GeoStop> stops) {
            // The base completion handling runs first, even when loading failed.
            super.onPostExecute(stops);
            if (this.exception != null) {
                return;
            }

            // A null list, from a route result without stops, shows a connection alert instead of
            // drawing.
            if (stops == null) {
                showAlert(R.string.error_alert_connection_problem, true);
                return;
            }

            routeStops = stops;

            if (!showStopOnly) {
                drawRoutePolyline(polyline);
            }

            addStopMarkers(routeStops, showStopOnly);

            if (vehicles != null) {
                addVehicleMarkers(vehicles);
            }

            // Fitting comes before the selection, so the later animateCamera centers the chosen
            // stop while keeping the zoom the bounds picked.
            fitMapToStops(routeStops);

            if (stopId != null) {
                for (GeoStop stop : routeStops) {
                    if (stopId.equals(stop.getItemId())) {
                        map.animateCamera(CameraUpdateFactory.newLatLng(stop.getLatLng()));
                        break;
                    }
                }
            }
        }
    }
}
