/*
 * Lists the stops of one bus route in order. onCreate reads the route and bus id from the intent
 * and closes if the route is missing. It then binds the views and starts StopsLoadTask through
 * fetchRoutes. The task fetches the route detail in the background. Its result replaces the stop
 * list, sets the header once and collects the vehicles at active stops, and it refreshes the menu
 * so the vehicles item can appear. StopsAdapter draws each row with an icon and traffic-coloured
 * line segments, and gives it an overflow menu for favourites, shortcuts, groups, routing and the
 * map. A swipe or the refresh menu item reruns the task.
 */
package it.valnevan.bus.roma;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.ads.AdView;

import it.valnevan.bus.roma.ads.AdRequests;
import it.valnevan.bus.roma.model.Announcement;
import it.valnevan.bus.roma.model.Contact;
import it.valnevan.bus.roma.model.NamedItem;
import it.valnevan.bus.roma.model.TrafficStop;
import it.valnevan.bus.roma.model.location.NamedLocation;
import it.valnevan.bus.roma.model.waypoint.StopWaypoint;
import it.valnevan.bus.roma.service.ApiSession;
import it.valnevan.bus.roma.service.BusStopService;
import it.valnevan.bus.roma.util.ShortcutFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StopsActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = "StopsActivity";

    @BindView(R.id.stopslistView)
    RecyclerView mStopsListView;

    @BindView(R.id.stops_swipe_layout)
    SwipeRefreshLayout mStopsSwipeLayout;

    @BindView(R.id.adView)
    AdView adView;

    private Context context;

    /**
     * This starts as an empty list. Each successful load replaces it with the result's list, and
     * setStops hands the same list to the adapter.
     */
    private ArrayList<TrafficStop> stops;
    /**
     * Set when a row's overflow popup opens; the favourite menu actions act on it.
     */
    private TrafficStop selectedStop;

    private Contact path;
    private String pathId;
    /**
     * This stays null until the first successful load. It then holds the arrivals of every active
     * stop, and whether it is empty decides if the vehicles menu item is visible.
     */
    private List<NamedLocation> vehicles;
    private String busId;

    /**
     * Filled only from the first successful result, so the header is set once.
     */
    private List<Announcement> routeInfos;

    private FavoriteStopsStore favorites;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stops_activity_layout);

        setupToolbar();

        final Intent intent = getIntent();

        context = this;
        // path starts as null so that the check below catches an intent with no route extra.
        path = null;
        stops = new ArrayList<>();

        loadPath(intent);
        loadBusId(intent);

        // Without a route the activity finishes before the views are bound. onDestroy still runs,
        // which is why it checks adView and favorites for null.
        if(path == null) {
            finish();
            return;
        }

        // This must come before any use of the bound views, including the AdRequests.loadAd call
        // below.
        ButterKnife.bind(this);

        AdRequests.loadAd(adView);

        mStopsListView.setLayoutManager(new LinearLayoutManager(this));

        StopsAdapter stopsAdapter = new StopsAdapter(this, stops);
        mStopsListView.setAdapter(stopsAdapter);

        //SwipeRefreshLayout
        mStopsSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.stops_swipe_layout);
        // Both swipe and refresh call onRefresh, which calls fetchRoutes.
        mStopsSwipeLayout.setOnRefreshListener(this);
        mStopsSwipeLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorAccent);

        favorites = new FavoriteStopsStore(context);

        // The route's first name is the id passed to the load task and used to find the header
        // entry.
        pathId = path.getFirstName();

        fetchRoutes();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adView != null) {
            adView.destroy();
        }

        if (favorites != null) {
            favorites.close();
        }
    }

    private void loadBusId(Intent intent) {
        busId = intent.getStringExtra("it.valnevan.bus.roma.extra.BUS_ID");
    }

    private void loadPath(Intent intent) {
        /* Get values from intent */
        path = intent.getParcelableExtra("it.valnevan.bus.roma.extra.PATH");
    }

    private void fetchRoutes() {
        // The spinner is shown while the task runs; handleResult hides it after a successful load.
        mStopsSwipeLayout.setRefreshing(true);

        // pathId is the task's only parameter; loadRoute reads it as pids[0].
        executeTask(new StopsLoadTask(context, this), pathId);
    }

    private void updateHeader() {
        // Before the first successful load there is nothing to show.
        if (routeInfos == null) return;

        String pid = path.getFirstName();
        // If no related entry has a matching code, the header falls back to the first entry.
        // Example: with codes [A, B] and pid B the loop stops at i = 1, and with pid C it stays at
        // 0.
        int routePos = 0;

        for (int i=0, size=routeInfos.size(); i<size; i++) {
            if (routeInfos.get(i).getCode().equals(pid)) {
                routePos = i;
                break;
            }
        }

        Announcement route = routeInfos.get(routePos);

        getSupportActionBar().setTitle(getString(R.string.bus_route_header, route.getLabel()));
        getSupportActionBar().setSubtitle(route.getDescription());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.path_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem showOnMapMenuItem = menu.findItem(R.id.show_on_map_menu_item);
        if (showOnMapMenuItem != null){
            // The map item is always shown and enabled when the menu has it.
            showOnMapMenuItem.setVisible(true);
            showOnMapMenuItem.setEnabled(true);
        }

        MenuItem vehiclesMenuItem = menu.findItem(R.id.vehicles_menu_item);
        // Hidden until a load finds vehicles; handleResult calls invalidateOptionsMenu, which runs
        // this method again.
        vehiclesMenuItem.setVisible(vehicles != null && !vehicles.isEmpty());

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh_menu_item:
                fetchRoutes();
                break;
            case R.id.show_on_map_menu_item:
                // Passing null opens the map for the whole route, without focusing a stop.
                openBusRouteMap(null);
                break;
            case R.id.vehicles_menu_item:
                showVehicles();
                break;
            case R.id.terminusLeavesMenuItem:
                Intent timetableIntent = new Intent();
                timetableIntent.setClass(context, TimetableActivity.class);
                timetableIntent.putExtra("it.valnevan.bus.roma.extra.PATH", path);
                timetableIntent.putExtra("it.valnevan.bus.roma.extra.BUS_ID", busId);
                Log.d(TAG, "Retrieving path with id " + path.getNote());
                startActivity(timetableIntent);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The vehicle ids and route id go in the arguments Bundle, so they are still there when the
     * framework recreates the dialog.
     */
    public static class VehiclesDialogFragment extends DialogFragment {
        public static VehiclesDialogFragment newInstance(String[] vehicles, String routeId) {
            VehiclesDialogFragment f = new VehiclesDialogFragment();

            // Supply the vehicle ids and the path id as arguments.
            Bundle args = new Bundle();
            args.putStringArray("vehicles", vehicles);
            args.putString("path", routeId);
            f.setArguments(args);

            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final String[] vehicles = getArguments().getStringArray("vehicles");
            final String routeId = getArguments().getString("path");

            // Tapping an entry opens VehicleActivity for that vehicle on this route and then
            // closes the dialog.
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.vehicles_dialog_title)
                    .setOnCancelListener(dialog -> dismiss())
                    .setItems(vehicles, (dialog, which) -> {
                        final String vehicle = vehicles[which];

                        final Intent intent = new Intent(getActivity(), VehicleActivity.class);
                        intent.putExtra("it.valnevan.bus.roma.extra.VEHICLE_ID", vehicle);
                        intent.putExtra("it.valnevan.bus.roma.extra.PATH_ID", routeId);

                        startActivity(intent);
                        dismiss();
                    })
                    .create();
        }

    }

    private VehiclesDialogFragment buildVehiclesDialog() {
        // Putting the names in a set drops duplicates, because one vehicle can appear at several
        // stops. Example: names [v1, v2, v1] give two entries. The array then follows the set's
        // iteration order, not the order of the route.
        Set<String> vehiclesIds = new HashSet<>();

        for(NamedLocation loc : vehicles) {
            vehiclesIds.add(loc.getName());
        }

        final String[] vehicleArray = new String[vehiclesIds.size()];

        int i = 0;
        for (String id: vehiclesIds)
        {
            vehicleArray[i++] = id;
        }

        return VehiclesDialogFragment.newInstance(vehicleArray, path.getFirstName());
    }

    private void showVehicles() {
        // A guard on the same condition that makes the menu item visible.
        if (vehicles != null && !vehicles.isEmpty()) {
            VehiclesDialogFragment vehicleList = buildVehiclesDialog();
            vehicleList.show(getSupportFragmentManager(), "vehicles");
        }
    }

    private void openRoutePlanner(TrafficStop stop) {
        // A stop without an id cannot become a waypoint, so nothing opens.
        if(stop == null || stop.getItemId() == null) return;

        Intent myIntent = new Intent();
        myIntent.setClass(context, RoutePlannerActivity.class);
        myIntent.putExtra("it.valnevan.bus.roma.extra.STOP_ADDRESS", new StopWaypoint(stop.getItemId()));
        startActivity(myIntent);
    }

    private void openBusRouteMap(NamedItem stop) {
        Intent myIntent = new Intent();
        myIntent.setClass(context, BusRouteMapActivity.class);

        if (stop != null) {
            myIntent.putExtra("it.valnevan.bus.roma.extra.STOP_ID", stop.getItemId());
        }

        myIntent.putExtra("it.valnevan.bus.roma.extra.PATH", path);
        myIntent.putExtra("it.valnevan.bus.roma.extra.BUS_ID", busId);

        if (vehicles != null) {
            // vehicles is only ever assigned an ArrayList, in handleResult, and the raw cast
            // relies on that.
            myIntent.putParcelableArrayListExtra("it.valnevan.bus.roma.extra.VEHICLES", (ArrayList) vehicles);
        }

        startActivity(myIntent);
    }

    private void addShortcut(NamedItem stop) {
        // The shortcut is requested by broadcasting the intent that ShortcutFactory builds.
        Intent addIntent = ShortcutFactory.createStopShortcut(context, stop);
        sendBroadcast(addIntent);
    }

    private void addToGroup(NamedItem stop) {
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setClass(context, StopsGroupsListActivity.class);
        // Only the stop id is passed, for StopsGroupsListActivity to edit with.
        intent.putExtra("it.valnevan.bus.roma.extra.STOP", stop.getItemId());
        startActivity(intent);
    }

    /**
     * When the user has requested a refresh.
     */
    @Override
    public void onRefresh() {
        fetchRoutes();
    }

    /**
     * An inner class, so its result handling writes straight into the activity's fields and views.
     */
    public class StopsLoadTask extends ProgressTask {

        public StopsLoadTask(Context context, BaseActivity activity) {
            super(context, activity, null, null, true);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadRoute((String[]) params);
        }

        /**
         * Any exception is stored in the inherited exception field and null is returned, so
         * handleResult can tell a failed call from an empty response.
         */
        protected Announcement loadRoute (String... pids) {
            final String pid = pids[0];
            final BusStopService bservice = BusStopService.getInstance();

            try {
                return bservice.getRouteDetail(ApiSession.getToken(),
                        pid,
                        ApiSession.getLanguage());
            } catch (Exception ex) {
                exception = ex;
                ex.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult( (Announcement) result);
        }

        protected void handleResult(Announcement route) {
            super.onPostExecute(route);

            // When the call threw, the method stops here before any alert or list update.
            if (exception != null)
                return;

            // A null result with no exception gets the connection alert, and a route with no stops
            // gets the failure alert. In both cases the list stays as it was.
            if (route == null) {
                StopsActivity.this.showAlert(R.string.error_alert_connection_problem, true);
                return;
            } else if (route.getStops().isEmpty()) {
                StopsActivity.this.showAlert(R.string.error_alert_failure, true);
                return;
            }

            // After setStops below, the activity field and the adapter point to the same list. The
            // popup handlers read StopsActivity.this.stops at the row's position, so both views
            // agree.
            stops = (ArrayList<TrafficStop>) route.getStops();

            if (routeInfos == null) {
                routeInfos = route.getRelated();
                updateHeader();
            }

            StopsAdapter adapter = ((StopsAdapter) mStopsListView.getAdapter());
            adapter.setStops(stops);

            // Rebuilt on every load, so vehicles that are no longer at an active stop drop out.
            vehicles = new ArrayList<>();
            for(TrafficStop stop : stops) {
                if(stop.isActive())
                    vehicles.addAll(stop.getArrivals());
            }

            invalidateOptionsMenu();
            mStopsSwipeLayout.setRefreshing(false);
        }

        private final String tag = StopsLoadTask.class.getSimpleName();
    }

    class StopsAdapter extends RecyclerView.Adapter {
        private Context context;
        private ArrayList<TrafficStop> stops;

        public void setStops(List<TrafficStop> list) {
            // notifyDataSetChanged redraws every row, since the whole list is swapped.
            stops = (ArrayList<TrafficStop>) list;
            notifyDataSetChanged();
        }

        public StopsAdapter(Context context, ArrayList<TrafficStop> stops) {
            this.context = context;
            this.stops = stops;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = getLayoutInflater().inflate(R.layout.stops_activity_row, parent, false);
            v.setFocusable(false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int pos) {
            final ViewHolder holder = (ViewHolder) viewHolder;
            final TrafficStop stop = stops.get(pos);
            // The last row has no next stop. trafficColor(null) then gives the unknown colour for
            // its lower segment.
            final TrafficStop nextStop = pos < stops.size() - 1 ? stops.get(pos + 1) : null;

            // Opens BusesActivity for this stop, passing the route id along.
            holder.itemView.setOnClickListener(v -> {
                Intent myIntent = new Intent();
                myIntent.setClass(context, BusesActivity.class);
                myIntent.putExtra("it.valnevan.bus.roma.extra.STOP", stop);
                myIntent.putExtra("it.valnevan.bus.roma.extra.PATH_ID", path.getFirstName());

                startActivity(myIntent);
            });

            holder.stopText.setText(stop.getLabel());
            holder.stopId.setText(stop.getItemId());

            // Both segments are made visible first, because recycled rows may have had one hidden
            // by the terminus cases below.
            holder.startRoute.setVisibility(View.VISIBLE);
            holder.endRoute.setVisibility(View.VISIBLE);

            holder.overflow.setTag(pos);
            holder.overflow.setOnClickListener(v -> {
                final PopupMenu popup = new PopupMenu(holder.itemView.getContext(), holder.overflow);
                popup.inflate(R.menu.stops_context_menu);

                final MenuItem addFavorite = popup.getMenu().findItem(R.id.addToFavoritesMenuItem);
                final MenuItem removeFavorite = popup.getMenu().findItem(R.id.removeFromFavoritesMenuItem);

                // pos is captured when the row is bound, so the popup acts on the stop at that
                // index of the current list.
                selectedStop = StopsActivity.this.stops.get(pos);

                boolean favorite = favorites.isFavorite(selectedStop);
                // Only one of the add and remove favourite items stays in the menu, depending on
                // whether the stop is already stored.
                if(favorite) {
                    removeFavorite.setEnabled(true);
                    popup.getMenu().removeItem(R.id.addToFavoritesMenuItem);
                } else {
                    addFavorite.setEnabled(true);
                    popup.getMenu().removeItem(R.id.removeFromFavoritesMenuItem);
                }

                popup.setOnMenuItemClickListener(item -> {
                    switch (item.getItemId()) {
                        case R.id.addShortcut:
                            addShortcut(StopsActivity.this.stops.get(pos));
                            break;
                        case R.id.add_to_group_context_menu_item:
                            addToGroup(StopsActivity.this.stops.get(pos));
                            break;
                        case R.id.removeFromFavoritesMenuItem:
                            favorites.removeStopById(selectedStop.getItemId());
                            Log.d(TAG, "Removing stop " + selectedStop.getItemId());
                            break;
                        case R.id.addToFavoritesMenuItem:
                            favorites.addStopWithFeedback(selectedStop);
                            Log.d(TAG, "Saving stop " + selectedStop.getItemId());
                            break;
                        case R.id.route_to_here:
                            openRoutePlanner(StopsActivity.this.stops.get(pos));
                            break;
                        case R.id.show_stop_on_map:
                            openBusRouteMap(StopsActivity.this.stops.get(pos));
                            break;
                    }

                    return false;
                });
                popup.show();
            });

            // Icon example: row 0 gets the terminus icon with its start segment hidden, the last
            // row gets the terminus icon with its end segment hidden, and middle rows get the
            // default icon. An active stop gets the bus icon in any position. In a one-stop list
            // only the first branch runs.
            int imageId = R.drawable.ic_stop_terminus_circle;
            if (pos == 0) {
                holder.startRoute.setVisibility(View.INVISIBLE);
            }
            else if (pos == stops.size() - 1) {
                holder.endRoute.setVisibility(View.INVISIBLE);
            }
            else {
                imageId = R.drawable.ic_stops_default;
            }

            if (stop.isActive()) {
                imageId = R.drawable.ic_bus_medium_no_padding;
            }

            // The upper segment uses this stop's traffic and the lower segment uses the next
            // stop's, so each gap between stops takes the colour of the stop below it.
            int startResId = trafficColor(stop);
            int endResId   = trafficColor(nextStop);

            holder.stopIcon.setImageResource(imageId);
            holder.startRoute.setBackgroundResource(startResId);
            holder.endRoute.setBackgroundResource(endResId);
        }

        @Override
        public int getItemCount() {
            return stops.size();
        }

        @Override
        public long getItemId(int position) {
            return super.getItemId(position);
        }

        /**
         * Returns the unknown colour for a null stop and for any traffic value not listed in the
         * switch.
         */
        private int trafficColor(TrafficStop stop) {
            int resId = R.color.traffic_status_unknown;

            if (stop == null) return resId;

            switch (stop.getTraffic()) {
                case NO_TRAFFIC:
                    resId = R.color.traffic_status_none;
                    break;
                case LIGHT_TRAFFIC:
                    resId = R.color.traffic_status_light;
                    break;
                case MEDIUM_TRAFFIC:
                    resId = R.color.traffic_status_medium;
                    break;
                case HIGH_TRAFFIC:
                    resId = R.color.traffic_status_heavy;
                    break;
            }

            return resId;
        }

        /**
         * The fields are filled by the generated StopsActivity$StopsAdapter$ViewHolder_ViewBinding
         * when the constructor calls ButterKnife.bind.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            @BindView(R.id.stopsActivityRowName)
            TextView stopText;

            @BindView(R.id.stopsActivityRowId)
            TextView stopId;

            @BindView(R.id.stopsActivityRowIcon)
            ImageView stopIcon;

            @BindView(R.id.stopsActivityRowIconStart)
            View startRoute;

            @BindView(R.id.stopsActivityRowIconStop)
            View endRoute;

            @BindView(R.id.stopOverflow)
            ImageButton overflow;

            ViewHolder(View view) {
                super(view);
                ButterKnife.bind(this, view);
            }
        }

    }
}
