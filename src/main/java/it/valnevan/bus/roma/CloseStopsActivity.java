/*
 * Shows bus stops near a location passed in the launching intent. A background task
 * reverse-geocodes that location to its first address line, strips the commas, and searches stops
 * by that text through BusStopService. The result replaces the stops field and the adapter's list
 * together, and the address becomes the subtitle. Tapping a row opens BusesActivity for that stop,
 * and the map menu item hands the same stops list to CloseStopsMapActivity. Without a location
 * extra the activity closes before any list view or task is set up.
 */
package it.valnevan.bus.roma;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import it.valnevan.bus.roma.model.DistantStop;
import it.valnevan.bus.roma.service.ApiSession;
import it.valnevan.bus.roma.service.BusStopService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * result list of close area
 */
public class CloseStopsActivity extends BaseActivity {

	/**
	 * Shared by the adapter, the map menu item and the task; starts as an empty list and is
	 * swapped for the loaded list in showStops.
	 */
	private List<DistantStop>	stops;
	private ListView			stopsListView;
	private Location			location;
	private Context			  context;
	/**
	 * Written by loadNearbyStops on the background thread and read in showStops for the subtitle;
	 * it is also the query text sent to the stop search.
	 */
	public String				address;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.close_stops_activity_layout);
        setupToolbar();

		context = this;
		location = getLocationExtra(getIntent());

		// Created before the location check, so stops is non-null even on the early finish path.
		stops = new ArrayList<>();

		if (location == null) {
			finish();
			return;
		}

		setTitle(R.string.close_stops);

		stopsListView = (ListView) findViewById(R.id.closeStopsListView);
		// The adapter holds the same empty list as the field until results arrive, so the empty
		// view is what shows first.
		stopsListView.setAdapter(new StopsAdapter(context, stops));
		stopsListView.setEmptyView(findViewById(R.id.closeStopsList_empty));
		stopsListView.setOnItemClickListener((parent, view, position, id) -> {
            // Looks the stop up by row position, since every row id is 0.
            DistantStop stop = (DistantStop) stopsListView.getAdapter().getItem(position);
            Intent allStopsIntent = new Intent();
            allStopsIntent.setClass(context, BusesActivity.class);
            allStopsIntent.putExtra(
                    "it.valnevan.bus.roma.extra.STOP", stop);
            startActivity(allStopsIntent);
        });

		new LoadNearbyStopsTask(context, this).execute(location);
	}

	private Location getLocationExtra(Intent intent) {
        return intent.getParcelableExtra("it.valnevan.bus.roma.extra.LOCATION");
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.close_stops_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.close_stops_map_menu_item) {
			Intent closeStopsMapIntent = new Intent(this, CloseStopsMapActivity.class);
			closeStopsMapIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Passes whatever list is current, which is still the empty one if loading has not
			// finished.
			closeStopsMapIntent.putParcelableArrayListExtra(
                    "it.valnevan.bus.roma.extra.STOPS",
                    (ArrayList<? extends Parcelable>) stops);
			startActivity(closeStopsMapIntent);
		}

		return super.onOptionsItemSelected(item);
	}

	public class StopsAdapter extends BaseAdapter {

		private Context				context;
		private List<DistantStop>	stops;

		StopsAdapter(Context context, List<DistantStop> stops) {
			this.context = context;
			this.stops = stops;
		}

		public void setStops(List<DistantStop> stops) {
			this.stops = stops;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return stops.size();
		}

		@Override
		public Object getItem(int position) {
			return stops.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View itemView, ViewGroup parent) {

			StopViewHolder stopViewHolder = null;

			// Inflates a row only when no recycled view is given and caches its four TextViews in
			// the tag, so recycled rows skip the lookups.
			if (itemView == null) {
				itemView = LayoutInflater.from(context).inflate(R.layout.close_stops_activity_row, null);

				stopViewHolder = new StopViewHolder();
				stopViewHolder.name = (TextView) itemView.findViewById(R.id.closeStopName);
				stopViewHolder.id = (TextView) itemView.findViewById(R.id.closeStopId);
				stopViewHolder.distance = (TextView) itemView.findViewById(R.id.closeStopDistance);
				stopViewHolder.lines = (TextView) itemView.findViewById(R.id.closeStopLines);

				itemView.setTag(stopViewHolder);
			} else {
				stopViewHolder = (StopViewHolder) itemView.getTag();
			}

			DistantStop stop = stops.get(position);

			stopViewHolder.name.setText(stop.getLabel());
			stopViewHolder.id.setText(stop.getItemId());
			// Distance is truncated to whole metres, e.g. 87.9 becomes "87 m".
			stopViewHolder.distance.setText(String.valueOf((int) stop.getDistance()) + " m");
			stopViewHolder.lines.setText(stop.getLines());

			return itemView;
		}

		class StopViewHolder {
			TextView name, id, distance, lines;
		}
	}

	public class LoadNearbyStopsTask extends ProgressTask<Location, Void, List<DistantStop>> {

		LoadNearbyStopsTask(Context context, BaseActivity baseActivity) {
			super(context, baseActivity, null, null, true);
		}

		@Override
		protected List<DistantStop> doInBackground(Location... params) {
			return loadNearbyStops(params);
		}

		@Override
		protected void onPostExecute(List<DistantStop> result) {
			showStops(result);
		}

		/**
		 * Outcomes in order: a stored exception stops here with nothing shown; null gives the
		 * connection alert; an empty list gives the failure alert, and a geocoder IOException or
		 * no address also yields an empty list; otherwise the list is shown.
		 */
		protected void showStops(List<DistantStop> nearbyStops) {
			super.onPostExecute(nearbyStops);

			if (exception != null)
				return;

			if (nearbyStops == null) {
				showAlert(R.string.error_alert_connection_problem, true);
			} else if (nearbyStops.isEmpty()) {
				showAlert(R.string.error_alert_failure, true);
			} else {
				// Both the field and the adapter take the new list, so the map menu item sends
				// what is on screen.
				CloseStopsActivity.this.stops = nearbyStops;
				((StopsAdapter) stopsListView.getAdapter()).setStops(nearbyStops);

				if (!TextUtils.isEmpty(address)) {
					CloseStopsActivity.this.setSubtitle(address);
				}
			}
		}

		/**
		 * Runs on the background thread and uses only the first location. A search exception is
		 * stored in exception and the still-empty list is returned, so showStops exits early
		 * instead of alerting.
		 */
		protected List<DistantStop> loadNearbyStops(Location... params) {
			List<DistantStop> searchedStops = new ArrayList<>();
			Geocoder geocoder = new Geocoder(context);
			Location location = params[0];
			List<Address> addresses = null;
			try {
				addresses = geocoder.getFromLocation(
						location.getLatitude(), location.getLongitude(), 1);
			} catch (IOException e) {
				Log.e("CloseStopsActivity", e.getMessage(), e);
				return searchedStops;
			}

			if (addresses != null && !addresses.isEmpty()) {
				Address address = addresses.get(0);
				// Commas are removed before the search, e.g. "A, B, C" becomes "A B C".
				CloseStopsActivity.this.address = address.getAddressLine(0).replaceAll(",", "");

				BusStopService stopSearchService = BusStopService.getInstance();
				try {
					searchedStops = stopSearchService.searchStops(ApiSession.getToken(), CloseStopsActivity.this.address);
				} catch (Exception e) {
					exception = e;
					Log.e("CloseStopsActivity", e.getMessage(), e);
				}
			}

			return searchedStops;
		}
	}
}
