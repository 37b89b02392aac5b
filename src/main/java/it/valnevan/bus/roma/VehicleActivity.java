/*
 * Shows the stops of one path as seen by one vehicle, fetched from BusStopService in the
 * background. onCreate reads the vehicle and path ids from the intent and finishes at once if
 * either is missing. It then installs an empty adapter and runs VehicleLoadTask with the path id.
 * The result replaces the adapter's list and scrolls to the stop flagged as holding the vehicle.
 * Null or empty results show an alert with finish set. Tapping a row sends that row's
 * LabeledLocation to BusesActivity.
 */
package it.valnevan.bus.roma;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import it.valnevan.bus.roma.model.location.LabeledLocation;
import it.valnevan.bus.roma.service.ApiSession;
import it.valnevan.bus.roma.service.BusStopService;

import java.util.ArrayList;
import java.util.List;

/**
 * Follows one vehicle along its path: the stops with their expected arrival times and the stop
 * where the vehicle is. A tap on a stop opens its arrivals.
 */
public class VehicleActivity extends BaseActivity {

    private ListView stopsListView;
    /**
     * Set once in onCreate before the task starts, then read by VehicleLoadTask on its background
     * thread.
     */
    private String vehicleId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vehicle_activity_layout);
        setupToolbar();

        Intent intent = getIntent();
        vehicleId = intent.getStringExtra("it.valnevan.bus.roma.extra.VEHICLE_ID");
        String pathId = intent.getStringExtra("it.valnevan.bus.roma.extra.PATH_ID");
        // Both ids are needed by the request, so without either nothing can load.
        if (vehicleId == null || pathId == null) {
            finish();
            return;
        }
        // Optional; it only sets the subtitle.
        String busId = intent.getStringExtra("it.valnevan.bus.roma.extra.BUS_ID");
        setTitle(getString(R.string.vehicle_title_map, vehicleId));
        if (busId != null) {
            setSubtitle(getString(R.string.bus_route_header, busId));
        }

        stopsListView = (ListView) findViewById(R.id.vehicleStopsListView);
        // Starts with an empty list so the view has an adapter before data arrives; setStops later
        // swaps in the real list.
        stopsListView.setAdapter(new VehicleStopsAdapter(this, new ArrayList<>()));
        stopsListView.setOnItemClickListener((parent, view, pos, id) -> {
            Intent busesIntent = new Intent(this, BusesActivity.class);
            // The cast picks the putExtra overload for LabeledLocation's type; the row item is the
            // stop object itself, as getItem returns it.
            busesIntent.putExtra("it.valnevan.bus.roma.extra.STOP",
                    (LabeledLocation) parent.getItemAtPosition(pos));
            startActivity(busesIntent);
        });

        // The activity serves as both the context and the activity of the task.
        executeTask(new VehicleLoadTask(this, this), pathId);
    }

    /**
     * Loads the path's stops as seen by the vehicle. params[0] is the path id.
     */
    public class VehicleLoadTask extends ProgressTask {

        VehicleLoadTask(Context context, BaseActivity activity) {
            // No handler or callback; true shows the progress dialog while loading.
            super(context, activity, null, null, true);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                // vehicleId comes from the outer activity; params[0] is the path id passed from
                // onCreate.
                return BusStopService.getInstance().getRouteStops(ApiSession.getToken(),
                        vehicleId, (String) params[0], ApiSession.getLanguage());
            } catch (Exception e) {
                // A failure is stored and null is returned; onPostExecute returns early when
                // exception is set.
                exception = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs first, so the progress dialog is dismissed before the alerts below.
            super.onPostExecute(result);
            if (exception != null) {
                return;
            }
            List<LabeledLocation> stops = (List<LabeledLocation>) result;
            // Null without a stored exception is treated as a connection problem and empty as a
            // failure; both alerts pass true as finish.
            if (stops == null) {
                showAlert(R.string.error_alert_connection_problem, true);
                return;
            } else if (stops.isEmpty()) {
                showAlert(R.string.error_alert_failure, true);
                return;
            }
            ((VehicleStopsAdapter) stopsListView.getAdapter()).setStops(stops);
            // Scrolls to the stop where the vehicle is.
            for (int i = 0; i < stops.size(); i++) {
                // Only the first flagged stop counts; if none is flagged, the list stays at the
                // top.
                if (stops.get(i).isSelectedVehicleHere()) {
                    stopsListView.setSelection(i);
                    break;
                }
            }
        }
    }

    private static class VehicleStopsAdapter extends BaseAdapter {

        private Context context;
        private List<LabeledLocation> stops;

        VehicleStopsAdapter(Context context, List<LabeledLocation> stops) {
            this.context = context;
            this.stops = stops;
        }

        /**
         * Keeps the given list by reference and redraws.
         */
        public void setStops(List<LabeledLocation> stops) {
            this.stops = stops;
            notifyDataSetChanged();
        }

        public int getCount() {
            return stops.size();
        }

        public Object getItem(int position) {
            return stops.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = LayoutInflater.from(context).inflate(R.layout.vehicle_activity_row, parent, false);
            LabeledLocation stop = stops.get(position);
            ((TextView) view.findViewById(R.id.vehicleRowName)).setText(stop.getLabel());
            ((TextView) view.findViewById(R.id.vehicleRowId)).setText(stop.getItemId());
            ((TextView) view.findViewById(R.id.vehicleRowTime)).setText(stop.getArrivalTime());
            ((ImageView) view.findViewById(R.id.vehicleRowIcon)).setImageResource(
                    stop.isSelectedVehicleHere() ? R.drawable.ic_bus_medium_no_padding
                            : R.drawable.ic_stops_default);
            // trafficColor returns a colour resource id, which setBackgroundResource resolves.
            view.findViewById(R.id.vehicleRowTraffic).setBackgroundResource(trafficColor(stop));
            return view;
        }

        /**
         * The same colours as the stops of a path.
         */
        private int trafficColor(LabeledLocation stop) {
            // Any status not listed here gets traffic_status_unknown.
            switch (stop.getTraffic()) {
                case NO_TRAFFIC:
                    return R.color.traffic_status_none;
                case LIGHT_TRAFFIC:
                    return R.color.traffic_status_light;
                case MEDIUM_TRAFFIC:
                    return R.color.traffic_status_medium;
                case HIGH_TRAFFIC:
                    return R.color.traffic_status_heavy;
                default:
                    return R.color.traffic_status_unknown;
            }
        }
    }
}
