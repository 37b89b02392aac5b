/*
 * Provides the search screen. A query typed into the text field is classified and saved as a
 * recent search with a type code: 0 for a five-digit stop code, 1 for a path search, or 2 for a
 * "start|end" route. The matching activity then opens. The list of recent searches reopens an
 * entry on tap; a long press starts a contextual mode that deletes the entry by its timestamp key.
 * A LocationListener stores each fix in lastLocation and redraws the options menu, which shows the
 * nearby-stop and nearby-place actions only when a fix exists, the permission is held and the
 * close-stops preference is on.
 */
package it.valnevan.bus.roma;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.maps.model.LatLng;

import it.valnevan.bus.roma.model.NamedItem;
import it.valnevan.bus.roma.model.waypoint.Waypoint;
import it.valnevan.bus.roma.model.waypoint.WaypointFactory;

/**
 * Screen with text field for user to enter search query.
 * Also shows list of recently searched items.
 */
public class SearchFragment extends Fragment {

    /**
     * Both are created in onActivityCreated. List positions from the adapter are used as indexes
     * into recentSearchesStore, so the two must list searches in the same order.
     */
    private RecentSearchesAdapter recentSearchesAdapter;
    private RecentSearchStore recentSearchesStore;
    /**
     * Timestamp of the long-pressed search, as a string. It is the key that the delete action
     * passes to removeKey, and onPause resets it to null.
     */
    private String selectedSearch;

    private FilterPreferences filtersStore;
    /**
     * Null until the first fix arrives. The menu and both location actions depend on this null
     * check.
     */
    protected Location lastLocation;
    private LocationManager locationManager;
    private LocationListener locationListener;

    /**
     * Copied from the "showCloseStopsToggle" preference in startLocationUpdates. It stays false
     * until that runs, which hides the location menu items.
     */
    private boolean showCloseStops;
    /**
     * The open contextual mode, or null. Both onPause and onDestroyActionMode reset it.
     */
    private ActionMode actionMode;

    @BindView(R.id.editTextSearch)
    EditText mTextSearch;

    @BindView(R.id.lastSearchesListView)
    ListView mRecentSearches;

    @BindView(R.id.btnSearch)
    ImageButton mSearchButton;

    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.search_fragment_layout, container, false);
        ButterKnife.bind(this, view);

        // Search button is disabled when you haven't entered search text
        mTextSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence text, int start, int count, int after) {
                updateSearchButton(text);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Search action when search button on keyboard is pressed
        mTextSearch.setOnEditorActionListener((v, actionId, event) -> {
            // Returning true consumes the keyboard's search action. Other actions go to the
            // default handling.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                onSearchSubmitted(v);
                return true;
            } else return false;
        });

        // Search submit when UI search button is pressed
        mSearchButton.setOnClickListener(v -> onSearchSubmitted(v));

        // Empty text for when there are no recent searches
        TextView emptyView = (TextView) view.findViewById(R.id.empty_recent);
        emptyView.setText(getString(R.string.empty_recent));
        mRecentSearches.setEmptyView(emptyView);

        // Brings up the appropriate results screen when you click on a row in the list of recent searches
        mRecentSearches.setOnItemClickListener((parent, itemView, position, id) -> {
            // The tapped row's position indexes the store directly.
            RecentSearchStore.RecentSearch searchInfo = recentSearchesStore.getSearch(position);

            // Values of the search type code other than 0, 1 and 2 are ignored.
            switch (searchInfo.getType()) {
                case 0:
                    openBuses(searchInfo.getQuery());
                    break;
                case 1:
                    openPaths(searchInfo.getQuery());
                    break;
                case 2:
                    openRoutePlanner(searchInfo.getQuery());
                    break;
                default:
                    break;
            }
        });

        // Pulls up a context menu for removing an item from the recent searches list
        mRecentSearches.setOnItemLongClickListener((parent, itemView, position, id) -> {
            // The key is read before the mode starts, so it is set when the delete action asks for
            // it.
            selectedSearch = String.valueOf(recentSearchesStore.getSearch(position).getTimestamp());
            actionMode = getActivity().startActionMode(actionModeCallback);
            RecentSearchStore.RecentSearch recentSearch = recentSearchesStore.getSearch(position);
            updateActionModeTitle(actionMode, recentSearch);
            itemView.setSelected(true);

            return true;
        });

        return view;
    }

    /**
     * Types 0 and 1 use the raw query as the title. Type 2 splits on a literal pipe, escaped
     * because "|" is an alternation in regex. For example, "A|B" gives the parts A and B, each is
     * parsed as a waypoint, and the title becomes "A - B" built from their serialized values.
     */
    private void updateActionModeTitle(ActionMode actionMode, RecentSearchStore.RecentSearch recentSearch) {

        String title;
        String query = recentSearch.getQuery();

        switch (recentSearch.getType()) {
            case 0:
            case 1:
                title = query;
                actionMode.setTitle(title);
                break;
            case 2:
                String[] searches = query.split("\\|");
                // Route queries without exactly two parts leave the title unset.
                if (!(searches.length > 1) || !(searches.length < 3)) break;

                Waypoint start = WaypointFactory.parseWaypoint(searches[0]);
                Waypoint stop = WaypointFactory.parseWaypoint(searches[1]);

                title = String.format("%s - %s", start.getSerializedValue(), stop.getSerializedValue());
                actionMode.setTitle(title);
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // The adapter and stores are built here, once the activity exists to give them a context.
        // onResume and the menu use them, so they must exist before either runs.
        recentSearchesAdapter = new RecentSearchesAdapter(getActivity());
        mRecentSearches.setAdapter(recentSearchesAdapter);
        filtersStore = new FilterPreferences(getActivity());
        recentSearchesStore = new RecentSearchStore(getActivity());

        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // Each fix replaces lastLocation. Invalidating the menu makes onPrepareOptionsMenu run
        // again, so the location items appear once a fix is known.
        locationListener = new LocationListener() {
            @Override
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            public void onLocationChanged(Location location) {
                lastLocation = location;
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };

    }

    @Override
    public void onStart() {
        super.onStart();
        // The generated permissions dispatcher asks for location access each time the fragment
        // starts. Its result comes back through onRequestPermissionsResult.
        SearchFragmentPermissionsDispatcher.requestLocationAccess(this);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onResume() {
        super.onResume();

        getActivity()
            .setTitle(R.string.search);

        // The store is reloaded before the adapter is told to redraw, so the list matches the
        // stored data.
        recentSearchesStore.reload();
        recentSearchesAdapter.notifyDataSetChanged();

        // The text can come back without a change event, so the button is recomputed here. The
        // text is trimmed first, so a field holding only spaces disables the button.
        updateSearchButton(mTextSearch.getText().toString().trim());
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (locationManager != null) {
            // removeUpdates is called only when fine or coarse location permission is granted;
            // with neither, the method returns here.
            if(android.support.v4.app.ActivityCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    android.support.v4.app.ActivityCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            locationManager.removeUpdates(locationListener);
        }

        // Ends any open delete mode, so it does not outlive the visible screen.
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }

        selectedSearch = null;
    }

    /**
     * Stop location updates.
     */
    void stopLocationUpdates() {
        // Needs locationManager, which is set in onActivityCreated.
        locationManager.removeUpdates(locationListener);
    }

    /**
     * Registers for updates only when the close-stops preference is on. It uses whichever of the
     * network and GPS providers exist, with a minimum time and distance of 0, so every fix is
     * delivered. With the preference off nothing is registered, and lastLocation stays null.
     */
    void startLocationUpdates() {

        showCloseStops =
                PreferenceManager.getDefaultSharedPreferences(getActivity())
                        .getBoolean("showCloseStopsToggle", false);

        if (showCloseStops && locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null) {
            locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
        }
        if (showCloseStops && locationManager.getProvider(LocationManager.GPS_PROVIDER) != null) {
            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 0, 0, locationListener);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Clear-all is offered only when the list has entries.
        boolean showRecentOptions = recentSearchesAdapter.getCount() > 0;
        menu.findItem(R.id.removeAllMenuItem).setVisible(showRecentOptions);

        MenuItem findLocationMenuItem = menu.findItem(R.id.useMyLocation);
        MenuItem closeStopsNearbyPlacesMenuItem = menu.findItem(R.id.closePoints);

        // Without a fix, the nearby-places item is hidden and the my-location item shows the
        // loading layout as its action view. With a fix it gets the location icon.
        if (lastLocation == null) {
            closeStopsNearbyPlacesMenuItem.setVisible(false);
            MenuItemCompat.setActionView(findLocationMenuItem, R.layout.loading);
        } else {
            findLocationMenuItem.setIcon(R.drawable.ic_menu_mylocation);
        }

        // Coarse permission alone is not enough: without the fine permission the my-location item
        // is hidden.
        if (!permissions.dispatcher.PermissionUtils.hasSelfPermissions(getActivity(), new String[] {
                Manifest.permission.ACCESS_FINE_LOCATION })) {
            findLocationMenuItem.setVisible(false);
        }

        // With the preference off, both location items are hidden whatever the checks above set.
        if (!showCloseStops) {
            findLocationMenuItem.setVisible(showCloseStops);
            closeStopsNearbyPlacesMenuItem.setVisible(showCloseStops);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem aItem) {

        switch (aItem.getItemId()) {
            case R.id.closePoints:
                openNearbyPlaces();
                return true;
            case R.id.useMyLocation:
                openCloseStops();
                return true;
            case R.id.removeAllMenuItem:
                confirmClearRecentSearches();
                return true;
            case R.id.resetFilters:
                // This case breaks rather than returning true, so the item also reaches the
                // parent's handler after the dialog is shown.
                confirmResetFilters();
                break;
        }
        return super.onOptionsItemSelected(aItem);
    }

    /**
     * Does nothing without a fix. Only the coordinates are passed on, as a LatLng.
     */
    private void openNearbyPlaces() {
        if (lastLocation == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setClass(getActivity(), NearbyPlacesMapActivity.class);
        intent.putExtra("it.valnevan.bus.roma.extra.LATLNG",
                new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
        startActivity(intent);
    }

    /**
     * Does nothing without a fix. Unlike openNearbyPlaces, it passes the whole Location.
     */
    private void openCloseStops() {

        if (lastLocation == null) {
            return;
        }

        Intent intent = new Intent();
        intent.setClass(getActivity(), CloseStopsActivity.class);
        intent.putExtra("it.valnevan.bus.roma.extra.LOCATION", lastLocation);
        startActivity(intent);
    }

    /**
     * The filters are cleared only when the user confirms.
     */
    private void confirmResetFilters() {
        new AlertDialog.Builder(getActivity())
        .setMessage(R.string.remove_filters_confirm_message)
        .setPositiveButton(android.R.string.yes,
                (dialog, which) -> filtersStore.clearFilters()).setNegativeButton(android.R.string.no, null).show();
    }

    private void confirmClearRecentSearches() {

        new AlertDialog.Builder(getActivity())
        .setMessage(R.string.remove_recent_searches_confirm_message)
        .setPositiveButton(android.R.string.yes,
                (dialog, which) -> {
                    recentSearchesStore.clearAll();
                    recentSearchesAdapter.notifyDataSetChanged();
                })
        .setNegativeButton(android.R.string.no, null).show();
    }

    private void addRecentSearch(int type, String query) {
        recentSearchesStore.addSearch(type, query);
        recentSearchesAdapter.notifyDataSetChanged();
    }

    /**
     * Executes upon clicking on UI submit button or pressing submit button on the keyboard.
     * Opens up the BusSTOP results screen if a valid 5-digit BusSTOP ID is passed.
     * Otherwise, opens up the Path Search screen.
     * Note that it is possible to search for paths with all numeric names.
     */
    private void onSearchSubmitted(View v) {

        // Close the soft keyboard
        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(v. getApplicationWindowToken(), 0);

        // The query is trimmed and upper-cased before it is classified and stored, so "  h8 " is
        // saved and searched as "H8".
        String query = mTextSearch.getText().toString().trim().toUpperCase();

        // Attempt to process the query as an BusSTOP ID if it consists of all numbers
        if (TextUtils.isDigitsOnly(query)) {
            if (query.length() == 5) {
                // Add the BusSTOP as a recent suggestion
                addRecentSearch(0, query);
                openBuses(query);
            } else {
                addRecentSearch(1, query);
                openPaths(query);
            }
        } else {
             // Non-numeric queries search for matching paths
            addRecentSearch(1, query);
            openPaths(query);
        }
    }

    /**
     * Drives the long-press delete mode. It inflates the context menu, and its one known action
     * removes the entry keyed by selectedSearch, refreshes the list and closes the mode.
     * onPrepareActionMode returns false, so the menu is never changed after creation.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.recent_search_context_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.removeFromRecentSearchesMenuItem) {
                // remove the item
                recentSearchesStore.removeKey(selectedSearch);
                recentSearchesAdapter.notifyDataSetChanged();
                mode.finish();
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Cleared so that onPause does not finish a mode that has already ended.
            actionMode = null;
        }
    };

    /**
     * Update state of the search button immediately when a change is fired off
     * to the text field containing the search query.
     * @param text The new text in the text field
     */
    private void updateSearchButton(CharSequence text) {
        // Any character at all, including a space, enables the button.
        boolean enableSearch = text.length() > 0;
        mSearchButton.setEnabled(enableSearch);
    }

    private void openPaths(String query) {
        Intent intent = new Intent();
        intent.setClass(getActivity(), PathsActivity.class);
        // The query goes out as the BUS_ID extra for the path screen.
        intent.putExtra("it.valnevan.bus.roma.extra.BUS_ID", query);
        startActivity(intent);
    }

    /**
     * Open the results screen for a BusSTOP
     * @param query The BusSTOP ID
     */
     private void openBuses(String query) {
        Intent intent = new Intent();
        // The stop code goes to BusesActivity wrapped in a NamedItem under the STOP extra.
        NamedItem stop = new NamedItem(query, "");
        intent.setClass(getActivity(), BusesActivity.class);
        intent.putExtra("it.valnevan.bus.roma.extra.STOP", stop);
        startActivity(intent);
    }

    private void openRoutePlanner(String query) {

        // Uses the same "start|end" format as the other type-2 code. A query that does not have
        // exactly two parts opens nothing.
        String[] searches = query.split("\\|");
        if (searches.length != 2) return;

        Intent intent = new Intent();
        intent.setClass(getActivity(), RoutePlannerActivity.class);

        Waypoint start = WaypointFactory.parseWaypoint(searches[0]);
        Waypoint stop = WaypointFactory.parseWaypoint(searches[1]);

        intent.putExtra("it.valnevan.bus.roma.extra.START_ADDRESS", start);
        intent.putExtra("it.valnevan.bus.roma.extra.STOP_ADDRESS", stop);

        startActivity(intent);
    }

    /**
     * Adapter for the recent searches list.
     */
    public static class RecentSearchesAdapter extends BaseAdapter {

        private RecentSearchStore recentSearches;
        private Context context;

        public RecentSearchesAdapter(Context context) {
            this.recentSearches = new RecentSearchStore(context);
            this.context = context;
        }

        @Override
        public int getCount() {
            return recentSearches.count();
        }

        @Override
        public Object getItem(int pos) {
            return recentSearches.getSearch(pos);
        }

        @Override
        public long getItemId(int pos) {
            // Every row reports id 0.
            return 0; // not implemented
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new row is inflated on every call; convertView is never reused.
            LinearLayout ll = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.recent_searches_activity_row, null);

            View icon = ll.findViewById(R.id.recentSearchIcon);

            TextView firstRow = (TextView) ll.findViewById(R.id.recentSearchFirstRow);
            TextView secondRow = (TextView) ll.findViewById(R.id.recentSearchSecondRow);

            RecentSearchStore.RecentSearch recentSearch = recentSearches.getSearch(position);

            String query = recentSearch.getQuery();

            switch (recentSearch.getType()) {
                case 0:
                    icon.setBackgroundResource(R.color.yellow);
                    firstRow.setText(query);
                    break;
                case 1:
                    icon.setBackgroundResource(R.color.orange);
                    firstRow.setText(query);
                    break;
                case 2:
                    icon.setBackgroundResource(R.color.darker_red);

                    String[] searches = query.split("\\|");
                    // Only two parts set the row text. Otherwise the rows keep their layout
                    // text.
                    if (searches.length > 1 && searches.length < 3) {

                        Waypoint start = WaypointFactory.parseWaypoint(searches[0]);
                        Waypoint stop = WaypointFactory.parseWaypoint(searches[1]);

                        firstRow.setText(start.getSerializedValue());
                        secondRow.setText(stop.getSerializedValue());
                    }

                    secondRow.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }

            return ll;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The result is forwarded so the generated dispatcher can finish the request started in
        // onStart().
        SearchFragmentPermissionsDispatcher.onLocationPermissionResult(this, requestCode, grantResults);
    }

}
