/*
 * Lets the user pick a point on a map and returns it to the caller as two text coordinates with
 * four decimals. A position passed in as "lat,lng" text is checked and preselected, and each map
 * tap replaces it. Only one marker is shown. It is green when the PICK_POSITION extra is 100,
 * which is also its default, and red for any other value. The confirm menu item appears once a
 * position exists, and choosing it sets the result and finishes.
 */
package it.valnevan.bus.roma;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Locale;

public class PickPositionMapActivity extends LocationActivity implements OnMapReadyCallback {

	private static final String TAG = "PickPositionMapActivity";
	private GoogleMap map;
	/**
	 * Only one marker exists at a time, because placeMarker removes the previous one first.
	 */
	private Marker marker;

	private int markerType;

    /**
     * Null until a point is passed in or tapped. onPrepareOptionsMenu uses it to show or hide the
     * confirm item.
     */
    protected LatLng selectedPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.pick_position_map_layout);
		setupToolbar();
		setTitle(getString(R.string.route_header));

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		mapView = (MapView) findViewById(R.id.pick_position_map_view);
        mapView.onCreate(savedInstanceState);

		markerType = getIntent().getIntExtra("it.valnevan.bus.roma.extra.PICK_POSITION", 100);

		MapsInitializer.initialize(this);

		initMap();

		requestingLocationUpdates = true;

        // map is still null here because getMapAsync answers later, so this call only sets
        // selectedPosition and the menu. onMapReady calls it again to place the marker and move
        // the camera.
        readPositionFromIntent(getIntent());
    }

    private void readPositionFromIntent(Intent intent) {
        String positionString = intent.getStringExtra("it.valnevan.bus.roma.extra.LATLNG");
        if (isValidPosition(positionString)) {
            String[] latLng = positionString.split(",");
            double lat = Double.parseDouble(latLng[0]);
            double lng = Double.parseDouble(latLng[1]);
            LatLng position = new LatLng(lat, lng);
            selectedPosition = position;
            supportInvalidateOptionsMenu();

            if (map != null) {
                placeMarker(position);
                map.animateCamera(CameraUpdateFactory.newLatLng(position));
            }
        }
    }

    private Marker placeMarker(LatLng position) {
        if (marker != null) {
            marker.remove();
        }
        marker = map.addMarker(new MarkerOptions().position(position).icon(BitmapDescriptorFactory.defaultMarker(markerHue(markerType))));
        return marker;
    }

    /**
     * Examples: "41.9,12.5" is valid. "41.9" and "41.9,12.5,3" fail the length check. "a,b" fails
     * parsing. "41.9," also fails, because split drops the trailing empty string and leaves one
     * element.
     */
    private boolean isValidPosition(String position) {
        if (TextUtils.isEmpty(position)) {
            return false;
        }
        String[] latLng = position.split(",");
        if (latLng.length == 2 && !TextUtils.isEmpty(latLng[0]) && !TextUtils.isEmpty(latLng[1])) {
            try {
                Double.parseDouble(latLng[0]);
                Double.parseDouble(latLng[1]);
                return true;
            } catch (NumberFormatException ex) {
                return false;
            }
        }
        return false;
    }

    private void initMap() {
		if (map == null) {
            mapView.getMapAsync(this);
        }
	}

	private void setupMapListener() {
        // A tap replaces the selection and the marker, then rebuilds the menu so confirm becomes
        // visible.
        map.setOnMapClickListener(latLng -> {
            selectedPosition = latLng;
            placeMarker(latLng);
            supportInvalidateOptionsMenu();
        });
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.pick_position_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.confirm).setVisible(selectedPosition != null);
        return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.confirm) {
            returnPosition();
            finish();
        }

		return super.onOptionsItemSelected(menuItem);
	}

	/**
	 * Does nothing without a selection, so confirm then finishes without setting a result.
	 */
	private void returnPosition() {
		if (selectedPosition == null) return;
        // Locale.US keeps a dot as the decimal separator. For example, 41.902783 becomes
        // "41.9028".
        String lat = String.format(Locale.US, "%.4f", selectedPosition.latitude);
        String lng = String.format(Locale.US, "%.4f", selectedPosition.longitude);
        Intent result = new Intent();
		result.putExtra("it.valnevan.bus.roma.extra.LAT_STRING", lat);
		result.putExtra("it.valnevan.bus.roma.extra.LNG_STRING", lng);
        setResult(Activity.RESULT_OK, result);
	}


	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Asks for the map again on resume if none has arrived yet.
		initMap();
	}

	@Override
	public void onLocationChanged(Location location) {
		super.onLocationChanged(location);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		// The tap listener is installed here, then a point passed in is placed.
		map = googleMap;
		setupMapListener();
		readPositionFromIntent(getIntent());
    }

    private float markerHue(int markerType) {
        switch(markerType){
			case 100:
				return BitmapDescriptorFactory.HUE_GREEN;
			default:
				return BitmapDescriptorFactory.HUE_RED;
		}
	}

}
