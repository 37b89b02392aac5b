/*
 * Draws rail lines read from a bundled XML resource as polylines, with one marker per stop, and
 * sends a tapped info window's position to the route planner. When the support map fragment
 * delivers the map, RailwaysParserTask parses R.xml.railways in the background into Route objects.
 * Each Route holds style attributes, shape points and stops. On the UI thread the routes are drawn
 * and the camera is fitted to all the stops. Each Route turns itself into one PolylineOptions and
 * one MarkerOptions per stop.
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
import android.view.WindowManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import it.valnevan.bus.roma.model.GeoStop;
import it.valnevan.bus.roma.model.waypoint.PointWaypoint;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RailwaysMapActivity extends LocationActivity implements OnMapReadyCallback {

    private static final String TAG = RailwaysMapActivity.class.getSimpleName();
	/**
	 * Holds this activity for use inside the lambda and the task, where "this" refers to other
	 * objects.
	 */
	private LocationActivity activity;

    private GoogleMap map;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.metro_map_layout);
		setupToolbar();
		setTitle(getString(R.string.railways_map_header));

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		activity = this;

		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_fragment);
		mapFragment.getMapAsync(this);
    }

	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;
		// Parsing needs no input, so the task gets null parameters.
		executeTask(new RailwaysParserTask(activity, this), null);
		map.setOnInfoWindowClickListener(marker -> {
            // The tapped marker's position becomes a PointWaypoint for the route planner.
            LatLng position = marker.getPosition();
            if (position == null) return;
            Intent routePlannerIntent = new Intent();
            routePlannerIntent.setClass(activity, RoutePlannerActivity.class);
            routePlannerIntent.putExtra("it.valnevan.bus.roma.extra.STOP_ADDRESS", new PointWaypoint(position));
            startActivity(routePlannerIntent);
        });
    }

	/**
	 * Bounds are built from stop coordinates only. Shape points are not included.
	 */
	private void zoomToRoutes(List<Route> routes) {
		List<LatLng> points = new ArrayList<>();
		for (Route route : routes) {
			List<GeoStop> stops = route.getStops();
			for (GeoStop stop : stops) {
				points.add(new LatLng(stop.getLatitude(), stop.getLongitude()));
			}
		}
		LatLngBounds bounds = computeBounds(points);
		map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, AutobusRomaApplication.dpToPx(10)));
	}

    private void drawRoutes(List<Route> routes) {
        for (Route route : routes) {
			String iconName = route.getIconName();
			BitmapDescriptor descriptor = null;
			// A non-empty marker attribute is resolved to a drawable by name. Routes without one
			// use ic_train. All stop markers of a route share the chosen descriptor.
			if (!TextUtils.isEmpty(iconName)) {
				int resId = this.getResources().getIdentifier(iconName, "drawable", this.getPackageName());
				descriptor = BitmapDescriptorFactory.fromResource(resId);
			} else {
				descriptor = BitmapDescriptorFactory.fromResource(R.drawable.ic_train);
			}

			// Each line is added before its stop markers.
			map.addPolyline(route.toPolylineOptions());
			for (MarkerOptions options : route.toMarkerOptions()) {
				options.icon(descriptor);
				map.addMarker(options);
			}
        }
    }

    private class RailwaysParserTask extends LocationProgressTask {

        @Override
        protected Object doInBackground(Object[] params) {
            return parseRoutes((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showResults((List<Route>) result);
        }

        public RailwaysParserTask(Context context, LocationActivity activity) {
            // No handler, no callback, and showProgress set to true, matching NearbyPlacesTask.
            this(context, activity, null, null, true);
        }

        public RailwaysParserTask(Context context, LocationActivity activity, Handler callbackHandler, TaskCallback taskCallback, boolean showProgress) {

            super(context, activity, callbackHandler, taskCallback, showProgress);
        }

        /**
         * The base class does its post-execute work first. A stored exception ends silently, and a
         * null result shows the connection alert. Otherwise the routes are drawn and the camera is
         * then fitted to them.
         */
        protected void showResults(List<Route> result) {
			super.onPostExecute(result);

			if (exception != null) {
				return;
			} else if (result == null) {
				RailwaysMapActivity.this.showAlert(R.string.error_alert_connection_problem, true);
				return;
			}

			drawRoutes(result);
			zoomToRoutes(result);
        }

        /**
         * Walks the parser events, and on each route start tag builds a Route from its attributes
         * and nested elements. A parse or I/O error is logged, and the routes completed so far are
         * still returned.
         */
        protected List<Route> parseRoutes(Void ... ignored) {
            XmlResourceParser parser = context.getResources().getXml(R.xml.railways);
            List<Route> routes = new ArrayList<>();
            try {
                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG &&
                            parser.getName().equals("route")) {
						Route route = new Route();
						String routeId = parser.getAttributeValue(null, "id");
						String color = parser.getAttributeValue(null, "color");
						String iconName = parser.getAttributeValue(null, "marker");
						// Missing attributes fall back to width 5 and zIndex -1. A route with
						// neither attribute keeps those values.
						float width = parser.getAttributeIntValue(null, "width", 5);
						int zIndex = parser.getAttributeIntValue(null, "zIndex", -1);
						// Without a color attribute the route keeps 0, which toPolylineOptions
						// treats as "no color set".
						if (!TextUtils.isEmpty(color)) {
							route.setColor(Color.parseColor(color));
						}
						route.setRouteId(routeId);
						route.setIconName(iconName);

						route.setWidth(width);
						route.setZIndex(zIndex);

                        // parseRoute consumes events up to this route's end tag, so the outer
                        // loop's next() then moves past it.
                        parseRoute(parser, route);
                        routes.add(route);
                    }
                    eventType = parser.next();
                }
            } catch (XmlPullParserException | IOException e) {
                Log.e(TAG, e.getMessage(), e);
            } finally {
                if (parser != null) {
                    // The resource parser is closed whether parsing finished or failed.
                    parser.close();
                }
            }

            return routes;
        }

        /**
         * Starts on the route start tag and dispatches each shape or stops start tag to its
         * sub-parser. Each sub-parser returns on its own end tag, and this loop continues from
         * there until the route end tag.
         */
        private void parseRoute(XmlResourceParser parser, Route route) throws IOException, XmlPullParserException {
            int eventType = parser.getEventType();
            while (!(eventType == XmlPullParser.END_TAG && parser.getName().equals("route"))) {
                if (eventType == XmlPullParser.START_TAG &&
                        parser.getName().equals("shape")) {
                    parseShape(parser, route);
                } else if (eventType == XmlPullParser.START_TAG &&
                        parser.getName().equals("stops")) {
                    parseStops(parser, route);
                }
                eventType = parser.next();
            }
        }

        /**
         * Adds one GeoStop per stop element, with name, lat and lng taken from its attributes,
         * until the stops end tag.
         */
        private void parseStops(XmlResourceParser parser, Route route) throws IOException, XmlPullParserException {
            int eventType = parser.getEventType();
            while(!(eventType == XmlPullParser.END_TAG && parser.getName().equals("stops"))) {
                if (eventType == XmlPullParser.START_TAG &&
                        parser.getName().equals("stop")) {
                    String name = parser.getAttributeValue(null, "name");
					double lat = Double.parseDouble(parser.getAttributeValue(null, "lat"));
                    double lng = Double.parseDouble(parser.getAttributeValue(null, "lng"));
                    GeoStop stop = new GeoStop("", name, lat, lng);
					route.getStops().add(stop);
                }
                eventType = parser.next();
            }
        }

        /**
         * Appends each point element's lat and lng, in document order, as the polyline's vertices
         * until the shape end tag.
         */
        private void parseShape(XmlResourceParser parser, Route route) throws IOException, XmlPullParserException {
            int eventType = parser.getEventType();
            while(!(eventType == XmlPullParser.END_TAG && parser.getName().equals("shape"))) {
				if (eventType == XmlPullParser.START_TAG &&
						parser.getName().equals("point")) {
					double lat = Double.parseDouble(parser.getAttributeValue(null, "lat"));
					double lng = Double.parseDouble(parser.getAttributeValue(null, "lng"));
					LatLng point = new LatLng(lat, lng);
					route.getPoints().add(point);
				}
                eventType = parser.next();
            }
        }
    }

	/**
	 * Mutable holder filled by the parser, with ArrayLists created in the constructor so the
	 * parser can add to them directly.
	 */
	private static final class Route {
        String routeId;
		String iconName;
		private int zIndex;
        private float width;

        int color = 0;
        List<LatLng> points;
        List<GeoStop> stops;

        public Route() {
            points = new ArrayList<>();
            stops = new ArrayList<>();
        }

        public void setRouteId(String routeId) {
            this.routeId = routeId;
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

        public List<LatLng> getPoints() {
            return points;
        }

        public List<GeoStop> getStops() {
            return stops;
        }

        public PolylineOptions toPolylineOptions() {
            PolylineOptions options = new PolylineOptions();
            // A color of 0 means none was parsed, so the polyline keeps the library's default
            // color.
            if (getColor() != 0) {
                options.color(getColor());
            }
            options.width(width);
            options.zIndex(zIndex);

			for (LatLng point : points) {
                options.add(point);
            }
            return options;
        }

        public List<MarkerOptions> toMarkerOptions() {
            List<MarkerOptions> markerOptionsList = new ArrayList<>();
			// Each stop marker uses the stop's label as its title and the route id as its snippet.
			for (GeoStop stop : stops) {
				MarkerOptions options = new MarkerOptions()
						.position(stop.toLatLng())
						.snippet(routeId)
						.title(stop.getLabel());
				markerOptionsList.add(options);
			}
            return markerOptionsList;
        }

		public void setWidth(float width) {
			this.width = width;
		}

		public void setZIndex(int zIndex) {
			this.zIndex = zIndex;
		}
	}
}
