/*
 * Draws the metro lines described in the R.xml.metro resource on a map. The map comes from a
 * SupportMapFragment asynchronously, and onMapReady sets the info window handler and only then
 * starts LoadMetroRoutesTask, so map is assigned before the task draws. The task parses the XML
 * into MetroRoute objects in the background, then adds each route's polyline and stop markers with
 * an icon chosen from its marker attribute, and fits the camera to all stops. Tapping a stop's
 * info window opens RoutePlannerActivity with that stop's position as a waypoint.
 */
package it.valnevan.bus.roma;

import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import it.valnevan.bus.roma.model.GeoStop;
import it.valnevan.bus.roma.model.waypoint.PointWaypoint;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MetroMapActivity extends LocationActivity implements OnMapReadyCallback {

    private final static String TAG = MetroMapActivity.class.getSimpleName();

    private GoogleMap map;
    /**
     * This activity itself, used as the context for the planner intent and the loading task.
     */
    private LocationActivity self;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.metro_map_layout);

        setupToolbar();

        setTitle(getString(R.string.metro_map_header));

        final Window window = getWindow();
        // Keeps the soft keyboard hidden while this screen is shown.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        self = this;
        requestingLocationUpdates = true;

        SupportMapFragment fragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map_fragment);
        // The map is delivered to onMapReady.
        fragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        map.setOnInfoWindowClickListener(marker -> {
            LatLng latLng = marker.getPosition();
            // A marker without a position has nothing to plan from, so the tap is ignored.
            if (latLng == null) {
                return;
            }

            Intent intent = new Intent();
            intent.setClass(self, RoutePlannerActivity.class);
            intent.putExtra("it.valnevan.bus.roma.extra.STOP_ADDRESS",
                    new PointWaypoint(latLng));

            startActivity(intent);
        });

        // Started here rather than in onCreate because the drawing in showRoutes needs map.
        executeTask(new LoadMetroRoutesTask(self, this), null);
    }

    /**
     * Fits the camera to stop positions only, not shape points, with 10 dp of padding converted to
     * pixels.
     */
    private void zoomToRoutes(List<MetroRoute> routes) {
        List<LatLng> points = new ArrayList<>();

        for (MetroRoute route: routes) {
            for (GeoStop stop: route.getStops()) {
                points.add(new LatLng(stop.getLatitude(), stop.getLongitude()));
            }
        }

        map.moveCamera(CameraUpdateFactory.newLatLngBounds(computeBounds(points), AutobusRomaApplication.dpToPx(10)));
    }

    private void addRoutesToMap(List<MetroRoute> routes) {

        for (MetroRoute route: routes) {

            BitmapDescriptor bitmapDescriptor;
            String markerImageName = route.getIconName();
            // Known icon names map to their drawables; an unknown, empty or absent name falls back
            // to ic_metro, e.g. "ic_metro_b1" uses ic_metro_b1 while "ic_metro_x" uses ic_metro.
            if (!TextUtils.isEmpty(markerImageName)) {
                int marker;
                switch (markerImageName) {
                    case "ic_metro_a":
                        marker = R.drawable.ic_metro_a;
                        break;
                    case "ic_metro_b":
                        marker = R.drawable.ic_metro_b;
                        break;
                    case "ic_metro_b1":
                        marker = R.drawable.ic_metro_b1;
                        break;
                    case "ic_metro_c":
                        marker = R.drawable.ic_metro_c;
                        break;
                    default:
                        marker = R.drawable.ic_metro;
                }
                bitmapDescriptor = BitmapDescriptorFactory.fromResource(marker);
            } else {
                bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.ic_metro);
            }

            // Each route draws its line first, then one marker per stop, all with the same route
            // icon.
            map.addPolyline(route.toPolylineOptions());

            for (MarkerOptions markerOptions: route.toMarkerOptions()) {
                markerOptions.icon(bitmapDescriptor);
                map.addMarker(markerOptions);
            }
        }
    }

    /**
     * One metro line read from XML. Here iconName holds the marker attribute (an icon name), and
     * color holds the parsed colour attribute, where 0 means no colour.
     */
    private static final class MetroRoute {
        String id;
        String iconName;
        int color = 0;

        List<LatLng> shape = new ArrayList<>();

        List<GeoStop> stops = new ArrayList<>();

        /**
         * Filled from the XML width and zIndex attributes, which default to 5 and -1.
         */
        private int zIndex;
        private float width;

        MetroRoute() {
        }

        public String getIconName() {
            return iconName;
        }

        public void setIconName(String iconName) {
            this.iconName = iconName;
        }

        public int getColor() {
            return color;
        }

        public void setColor(int color) {
            this.color = color;
        }

        public void setId(String id) {
            this.id = id;
        }

        public List<LatLng> getShape() {
            return shape;
        }

        public List<GeoStop> getStops() {
            return stops;
        }

        public PolylineOptions toPolylineOptions() {
            PolylineOptions polylineOptions = new PolylineOptions();

            // A colour that parses to 0, such as "#00000000", is treated the same as no colour and
            // keeps the default line colour.
            if (getColor() != 0)
                polylineOptions.color(getColor());
            polylineOptions.width(width).zIndex(zIndex);

            for (LatLng point: shape) {
                polylineOptions.add(point);
            }

            return polylineOptions;
        }

        /**
         * Markers carry only the position and stop label; addRoutesToMap sets the icon afterwards.
         */
        public List<MarkerOptions> toMarkerOptions() {
            List<MarkerOptions> markers = new ArrayList<>();

            for (GeoStop stop: stops) {
                markers.add(new MarkerOptions().position(stop.toLatLng()).title(stop.getLabel()));
            }

            return markers;
        }

        public void setWidth(float width) {
            this.width = width;
        }

        public void setZIndex(int zIndex) {
            this.zIndex = zIndex;
        }
    }

    /**
     * Loads routes from XML off the main thread and draws them in onPostExecute; built with no
     * handler or callback and with progress shown.
     */
    private class LoadMetroRoutesTask extends LocationProgressTask<Void, Void, List<MetroRoute>> {

        public LoadMetroRoutesTask(Context context, LocationActivity activity) {
            this(context, activity, null, null, true);
        }

        public LoadMetroRoutesTask(Context context, LocationActivity activity, Handler handler,
                                   TaskCallback callback, boolean showProgress) {
            super(context, activity, handler, callback, showProgress);
        }

        @Override
        protected List<MetroRoute> doInBackground(Void... params) {
            return loadRoutesFromXml(params);
        }

        @Override
        protected void onPostExecute(List<MetroRoute> result) {
            showRoutes(result);
        }

        /**
         * Calls the parent's onPostExecute first; if the load stored an exception nothing is
         * drawn, and a null list gives the connection alert.
         */
        protected void showRoutes(List<MetroRoute> routes) {
            super.onPostExecute(routes);

            if (exception != null)
                return;

            if (routes == null) {
                showAlert(R.string.error_alert_connection_problem, true);
            } else {
                addRoutesToMap(routes);
                zoomToRoutes(routes);
            }
        }

        /**
         * Walks the pull parser event by event; each route start tag has its attributes read, then
         * readRoute consumes everything up to the matching end tag. A parse or read error is
         * logged and the routes parsed so far are returned, and the parser is closed in all cases.
         */
        protected List<MetroRoute> loadRoutesFromXml(Void... params) {
            XmlResourceParser xml = context.getResources().getXml(R.xml.metro);
            List<MetroRoute> routes = new ArrayList<>();

            try {
                try {
                    int eventType = xml.getEventType();
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        if (eventType == XmlResourceParser.START_TAG) {
                            if (xml.getName().equals("route")) {
                                MetroRoute route = new MetroRoute();

                                String id = xml.getAttributeValue(null, "id");
                                String color = xml.getAttributeValue(null, "color");
                                String marker = xml.getAttributeValue(null, "marker");
                                // The width is read as an int and widened to float, e.g. width="8"
                                // gives 8.0, and a missing attribute gives 5.
                                float width = xml.getAttributeIntValue(null, "width", 5);
                                int zIndex = xml.getAttributeIntValue(null, "zIndex", -1);

                                // parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB"; a
                                // missing or empty colour leaves 0.
                                if (!TextUtils.isEmpty(color))
                                    route.setColor(Color.parseColor(color));

                                route.setId(id);
                                route.setIconName(marker);
                                route.setWidth(width);
                                route.setZIndex(zIndex);

                                // On return the parser sits on the route end tag, and the outer
                                // next() moves past it.
                                readRoute(xml, route);

                                routes.add(route);
                            }
                        }
                        eventType = xml.next();
                    }
                } catch (XmlPullParserException | IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            } finally {
                if (xml != null)
                    xml.close();
            }

            return routes;
        }

        /**
         * Starts on the route start tag, which passes the loop test because it is not an end tag.
         * Nested shape and stops blocks go to their own readers, which return on their own end
         * tags.
         */
        private void readRoute(XmlResourceParser xml, MetroRoute route) throws IOException, XmlPullParserException {
            int eventType = xml.getEventType();
            while (eventType != XmlResourceParser.END_TAG || !xml.getName().equals("route")) {
                if (eventType == XmlResourceParser.START_TAG && xml.getName().equals("shape")) {
                    readShape(xml, route);
                } else if (eventType == XmlResourceParser.START_TAG && xml.getName().equals("stops")) {
                    readStops(xml, route);
                }
                eventType = xml.next();
            }
        }

        /**
         * Adds one GeoStop per stop tag, with an empty id, its name, and its lat and lng parsed as
         * doubles, until the stops end tag.
         */
        private void readStops(XmlResourceParser xml, MetroRoute route) throws IOException, XmlPullParserException {
            int eventType = xml.getEventType();
            while (eventType != XmlResourceParser.END_TAG || !xml.getName().equals("stops")) {
                if (eventType == XmlResourceParser.START_TAG && xml.getName().equals("stop")) {
                    String name = xml.getAttributeValue(null, "name");
                    double latitude = Double.parseDouble(xml.getAttributeValue(null, "lat"));
                    double longitude = Double.parseDouble(xml.getAttributeValue(null, "lng"));

                    GeoStop stop = new GeoStop("", name, latitude, longitude);
                    route.getStops().add(stop);
                }
                eventType = xml.next();
            }
        }

        /**
         * Collects point tags in document order into the route shape until the shape end tag, so
         * the polyline follows the file's order.
         */
        private void readShape(XmlResourceParser xml, MetroRoute route) throws IOException, XmlPullParserException {
            int eventType = xml.getEventType();
            while (eventType != XmlResourceParser.END_TAG || !xml.getName().equals("shape")) {
                if (eventType == XmlResourceParser.START_TAG && xml.getName().equals("point")) {
                    double latitude = Double.parseDouble(xml.getAttributeValue(null, "lat"));
                    double longitude = Double.parseDouble(xml.getAttributeValue(null, "lng"));

                    LatLng coordinate = new LatLng(latitude, longitude);
                    route.getShape().add(coordinate);
                }
                eventType = xml.next();
            }
        }
    }
}
