/*
 * Shows geotagged Wikipedia articles as map markers around a point taken from the intent, and lets
 * the user search again by long-pressing anywhere else on the map. onCreate builds the listeners
 * and asks for the map asynchronously. onMapReady attaches the listeners and starts the first
 * search. Each search runs NearbyPlacesTask in the background, and its result replaces all markers
 * and refills articlesByMarkerId, which the info-window listener reads. Tapping an info window
 * opens a dialog that leads either to the route planner or to the article's page.
 */
package it.valnevan.bus.roma;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import permissions.dispatcher.PermissionUtils;
import it.valnevan.bus.roma.f.route.RoutePlanner;
import it.valnevan.bus.roma.wikipedia.WikipediaArticle;
import it.valnevan.bus.roma.wikipedia.WikipediaGeoSearch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Map screen showing Wikipedia articles near the location passed in the intent. A long press on the map
 * reloads articles around the pressed point.
 */
public class NearbyPlacesMapActivity extends LocationActivity implements OnMapReadyCallback {

	private static final String TAG = NearbyPlacesMapActivity.class.getSimpleName();

	private GoogleMap map;
	private Context context;

	/**
	 * Keyed by Marker.getId(), so a tapped marker can be traced back to the article it was built
	 * from.
	 */
	private Map<String, WikipediaArticle> articlesByMarkerId = new HashMap<>();
	private GoogleMap.OnInfoWindowClickListener markerClickListener;
    private GoogleMap.OnMapLongClickListener mapLongClickListener;
    /**
     * Starting point read in onCreate. refreshNearbyPlaces always searches from here, while long
     * presses search other points without changing this field.
     */
    private LatLng location;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.nearby_places_map_layout);
		setupToolbar();
		setTitle(R.string.nearby_places);

		context = this;

		location = getIntent().getParcelableExtra("it.valnevan.bus.roma.extra.LATLNG");

		// The MapView must get this lifecycle call with the saved state before initMap calls
		// getMapAsync on it.
		mapView = (MapView) findViewById(R.id.nearby_places_map_view);
        mapView.onCreate(savedInstanceState);

		// Both listeners are built here and attached in setupMap, so they already exist when the
		// asynchronous map callback arrives. Markers not found in articlesByMarkerId are ignored.
		markerClickListener = marker -> {
            String markerId = marker.getId();
            WikipediaArticle article = articlesByMarkerId.get(markerId);
            if (article != null) {
                showPlaceDialog(article);
            }
        };

        // Every long press starts a new search centred on the pressed point.
        mapLongClickListener = latLng -> loadNearbyPlaces(latLng);

		// Initializes the Maps library so that BitmapDescriptorFactory can be used in addMarkers.
		MapsInitializer.initialize(this);

		initMap();
	}

	/**
	 * Dialog items are matched by position in R.array.nearby_place_dialog. Index 0 opens the route
	 * planner with a waypoint at the article's coordinates, and index 1 views the article URL. Any
	 * other index leaves intent null, so nothing is started.
	 */
	protected void showPlaceDialog(WikipediaArticle nearbyPlace) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(nearbyPlace.getTitle())
				.setItems(R.array.nearby_place_dialog, (dialog, index) -> {
                    Intent intent = null;
                    switch (index) {
                        case 0:
                            intent = new Intent();
                            intent.setClass(context, RoutePlannerActivity.class);
                            intent.putExtra("it.valnevan.bus.roma.extra.STOP_ADDRESS", RoutePlanner.createWaypoint(nearbyPlace.getLatitude(), nearbyPlace.getLongitude()));
                            break;
                        case 1:
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(nearbyPlace.getUrl()));
                            break;
                        default:
                            break;
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                });
		builder.create().show();
	}

	/**
	 * Builds one marker per article, titled with the article title, and records each marker id so
	 * the info-window listener can find the article again.
	 */
	private void addMarkers(List<WikipediaArticle> wikipediaArticles) {
        // Clearing first keeps articlesByMarkerId holding only the markers of the latest result.
        articlesByMarkerId.clear();
        map.clear();
        // One icon descriptor is created per call and shared by every marker.
        BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_wikipedia_medium);
        for (int i = 0; i < wikipediaArticles.size(); i++) {
            WikipediaArticle wikipediaArticle = wikipediaArticles.get(i);
            LatLng position = new LatLng(wikipediaArticle.getLatitude(), wikipediaArticle.getLongitude());
            String title = wikipediaArticle.getTitle();
            // Snippet example: extract X with distance text D gives "X (D)". With no extract the
            // snippet is D alone.
            String description = wikipediaArticle.getExtract() != null ?
                    String.format("%s (%s)", wikipediaArticle.getExtract(), wikipediaArticle.getDistanceText()) :
                    wikipediaArticle.getDistanceText();
            Marker marker = map.addMarker(new MarkerOptions().position(position).title(title).snippet(description).icon(icon));
            articlesByMarkerId.put(marker.getId(), wikipediaArticle);
        }
	}

	/**
	 * Fits the camera to a box around every article, padded by 10 dp converted to pixels.
	 * showResults calls it only with a non-empty list.
	 */
	public void zoomToArticles(List<WikipediaArticle> wikipediaArticles) {
		List<LatLng> points = new ArrayList<LatLng>();
		for (WikipediaArticle wikipediaArticle : wikipediaArticles) {
			points.add(new LatLng(wikipediaArticle.getLatitude(), wikipediaArticle.getLongitude()));
		}
		LatLngBounds bounds = computeBounds(points);
		map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, AutobusRomaApplication.dpToPx(10)));
	}

	/**
	 * Both toggles do nothing until onMapReady has set map, and they call setMyLocationEnabled
	 * only when fine-location permission is granted, because the Maps API rejects the call without
	 * it.
	 */
	private void disableMyLocation() {
		if (map != null) {
			if (PermissionUtils.hasSelfPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION})) {
				map.setMyLocationEnabled(false);
			}
		}
	}

	private void enableMyLocation() {
		if (map != null) {
			if (PermissionUtils.hasSelfPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION})) {
				map.setMyLocationEnabled(true);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The my-location layer is switched off while paused and switched back on in onResume.
		disableMyLocation();
	}

	@Override
	protected void onResume() {
		super.onResume();

        enableMyLocation();
	}

	/**
	 * Searches again around the intent's point. setupMap uses it for the first load.
	 */
	private void refreshNearbyPlaces() {
	    map.clear();
        loadNearbyPlaces(location);
    }

    /**
     * Each search gets a new task. fetchArticles reads only the first element of the array.
     */
    private void loadNearbyPlaces(LatLng latLng) {
        NearbyPlacesTask loadTask = new NearbyPlacesTask(context, this);
        executeTask(loadTask, new LatLng[]{latLng});
    }

    @Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;
		setupMap();
    }

	/**
	 * The map is requested only while none is held. The answer comes back in onMapReady.
	 */
	private void initMap() {
		if (map == null) {
            mapView.getMapAsync(this);
        }
	}

	/**
	 * Runs when onMapReady delivers a map. It shows the location dot if permitted, attaches both
	 * listeners, and then starts the first search.
	 */
	private void setupMap() {
        if (PermissionUtils.hasSelfPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION})) {
            map.setMyLocationEnabled(true);
		}
        map.setOnInfoWindowClickListener(markerClickListener);
        map.setOnMapLongClickListener(mapLongClickListener);
        refreshNearbyPlaces();
    }

	/**
	 * doInBackground fetches the articles, and onPostExecute passes the list to showResults on the
	 * UI thread.
	 */
	private class NearbyPlacesTask extends LocationProgressTask {

        @Override
        protected Object doInBackground(Object[] locations) {
            return fetchArticles((LatLng[]) locations);
        }

		@Override
        protected void onPostExecute(Object result) {
			showResults((List<WikipediaArticle>) result);
        }

		NearbyPlacesTask(Context context, LocationActivity activity) {
			super(context, activity, null, null, true);
		}

		/**
		 * A failed search is logged and stored in exception, and an empty list is still returned,
		 * so showResults sees the stored exception rather than a null result.
		 */
		protected List<WikipediaArticle> fetchArticles(LatLng ... locations) {
			List<WikipediaArticle> result = new ArrayList<>();
			// The search language follows the device language.
			WikipediaGeoSearch nearbyPlacesService = new WikipediaGeoSearch(AutobusRomaApplication.getDeviceLanguage());
			try {
				result = nearbyPlacesService.searchNearby(locations[0]);
				return result;
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage(), ex);
				exception = ex;
				return result;
			}
		}

		protected void showResults(List<WikipediaArticle> result) {
			// LocationProgressTask does its own post-execute work before the result is checked.
			super.onPostExecute(result);

			// A stored exception ends here without an alert. A null result shows the connection
			// alert. An empty list only clears the markers: it has no bounds to zoom to.
			if (exception != null) {
				return;
			} else if (result == null) {
				NearbyPlacesMapActivity.this.showAlert(R.string.error_alert_connection_problem, true);
				return;
			}
			addMarkers(result);
			if (!result.isEmpty()) zoomToArticles(result);
		}
	}
}
