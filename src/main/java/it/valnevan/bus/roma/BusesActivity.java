/*
 * Shows live bus arrivals for one stop, or for a group of stops, together with the lines that
 * serve a single stop. onCreate reads the stop or the group's stop ids from the launching Intent
 * and finishes if it finds neither. It then wires the views and calls reloadBuses. That runs a
 * BusesFromStopTask whose fetchBuses asks BusStopService for each stop id, applying that stop's
 * line filter, and whose showBuses hands the list to the adapter. For a single stop, an RxJava
 * observable also loads the stop's lines on the io scheduler and delivers them on the main thread
 * to showBusLines, which fills the header and sets busLines; the filter dialog and the
 * next-departure chooser need busLines. Favorite and filter state live in their stores and are
 * mirrored in the icons and, through invalidateOptionsMenu, in the options menu.
 */
package it.valnevan.bus.roma;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.ads.AdView;

import it.valnevan.bus.roma.ads.AdRequests;
import it.valnevan.bus.roma.adapters.BusListAdapter;
import it.valnevan.bus.roma.model.Bus;
import it.valnevan.bus.roma.model.BusLine;
import it.valnevan.bus.roma.model.BusUtils;
import it.valnevan.bus.roma.model.Contact;
import it.valnevan.bus.roma.model.GeoStop;
import it.valnevan.bus.roma.model.NamedItem;
import it.valnevan.bus.roma.model.waypoint.StopWaypoint;
import it.valnevan.bus.roma.service.ApiSession;
import it.valnevan.bus.roma.service.BusStopService;
import it.valnevan.bus.roma.service.StopRoutes;
import it.valnevan.bus.roma.f.errors.RouteServiceException;
import it.valnevan.bus.roma.util.ShortcutFactory;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class BusesActivity extends BaseActivity implements FinishDialogFragment.FinishListener,
        SaveStopDialog.SaveStopDialogListener, SortOrderDialogFragment.SortOrderListener {
    /**
     * Static, so every onCreate replaces it; it is built on the main looper and handed to each
     * BusesFromStopTask. A message with what 0 and a String obj stores that string in
     * pendingStopId and opens the finish dialog (id 2).
     */
    private static Handler updateHandler;
    @BindView(R.id.busesListView)
    ListView mBusesListView;
    @BindView(R.id.busesLastUpdate)
    TextView mLastUpdateTime;

    /**
     * Always this activity; assigned in onCreate before any helper that takes a Context is built.
     */
    private Context context;
    /**
     * The single stop being shown, or null for a stops group. fetchBuses overwrites its label with
     * the stop name returned by the service.
     */
    private NamedItem stop;
    /**
     * The list the adapter displays; showBuses replaces it after each successful fetch.
     */
    private ArrayList<Bus> arrivals;
    /**
     * Resolves the group id from the Intent into stop ids; it is closed in onDestroy.
     */
    private StopsGroupsManager recentStops;
    @BindView(R.id.busLinesHeader)
    ViewGroup mBusLinesHeaderLayout;
    @BindView(R.id.busesAtStopContainer)
    ViewGroup mBusLinesContainer;
    @BindView(R.id.favorited)
    ImageView mFavoritedView;
    @BindView(R.id.filterBusLines)
    ImageView mFiltersIcons;
    @BindView(R.id.busLinesAtStop)
    TextView mBusLinesAtStopTextView;
    /**
     * Filled from updateHandler messages and cleared by showDialogFragment once handed to a
     * dialog.
     */
    public String pendingStopId;
    /**
     * Per-stop sets of line ids. The filter dialog treats an empty set as meaning no filter, so
     * every line is shown.
     */
    private FilterPreferences lineFilters;
    private BusListAdapter adapter;
    @BindView(R.id.optionsContainer)
    View mOptionsContainer;
    private String stopsGroupName;
    /**
     * Stop ids of the group when no single stop is given; reloadBuses sends all of them to one
     * task.
     */
    private List<String> stopsGroupIds;

    /**
     * Stop positions used by openDirections and by onPrepareOptionsMenu to decide whether
     * directions are offered.
     */
    private StopPositionManager directions;
    /**
     * Null until showBusLines receives a non-empty list; the header click and the filter dialog do
     * nothing while it is null.
     */
    protected List<BusLine> busLines;
    private FavoriteStopsStore favorites;
    @BindView(R.id.adView)
    AdView adView;
    /**
     * Read from "sort_order" in prefs_bus with default 2, and passed to RouteComparator.
     */
    private int sortOrder;
    /**
     * From the PATH_ID extra; when it is null, onPrepareOptionsMenu removes the show-on-map item.
     */
    private String pathId;
    /** Lets the user pick a bus line serving the current stop to show its next departure */
    private View.OnClickListener headerClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Ignores clicks until the lines have loaded.
            if (busLines != null) {
                // The dialog rows follow the order of busLines, so the clicked index maps straight
                // back to a line id.
                final String[] listItems = new String[busLines.size()];
                for (int i = 0; i < listItems.length; i++) {
                    listItems[i] = busLines.get(i).getLineId(); 
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(BusesActivity.this.context);
                builder.setTitle(R.string.show_next_departure).setItems(listItems, (dialogbox, item) -> {
                    // existing paths to  the stop
                    showPathChooser(listItems[item]);
                    dialogbox.dismiss();
                });
                // Showing a dialog on a finishing activity can fail for lack of a valid window,
                // hence the guard; the same guard appears before every dialog here.
                if (!isFinishing()) builder.show();
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buses_activity_layout);
        setupToolbar();
        // Must follow setContentView, because the @BindView fields are looked up in the inflated
        // layout.
        ButterKnife.bind(this);
        AdRequests.loadAd(adView);
 		
		context = this;
		stop = null;
		arrivals = new ArrayList<>();
		// Must exist before readIntentExtras, which uses it to turn the group id into stop ids.
		recentStops = new StopsGroupsManager(context);
		Intent intent = this.getIntent();
		readStopFromIntent(intent);
		readIntentExtras(intent);
		// Neither a stop nor a group was supplied, so there is nothing to show. The method returns
		// before any listener or helper is set up, which is why onDestroy null-checks its helpers.
		if (stop == null && stopsGroupName == null && stopsGroupIds == null){
			finish();
			return;
        }
 		pathId = intent.getStringExtra("it.valnevan.bus.roma.extra.PATH_ID");
		// A single stop shows its label as title and its id as subtitle; a group shows only its
		// name.
		if (stop != null) {
			setTitle(stop.getLabel());
			setSubtitle(stop.getItemId());
		} else {
			setTitle(stopsGroupName);
		}
 		mBusesListView.setOnItemClickListener((parent, view, position, id) -> {
            // List positions include header views. With one header, tapping position 3 selects
            // adapter entry 2.
            position -= mBusesListView.getHeaderViewsCount();
            Bus bus = adapter.getBus(position);
            String[] menuValues = getResources().getStringArray(R.array.bus_context_menu_values);
            final int authRequiredMenuItems = 0;
            // With authRequiredMenuItems at 0 the count equals the array length, so the copy below
            // is skipped and the full menu is kept; a value of 2 would drop the last two entries.
            int numberOfMenuItems = menuValues.length - authRequiredMenuItems;
            if (numberOfMenuItems > 0 && numberOfMenuItems != menuValues.length) {
                String[] filteredMenuValues = new String[numberOfMenuItems];
                System.arraycopy(menuValues, 0, filteredMenuValues, 0, numberOfMenuItems);
                menuValues = filteredMenuValues;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.bus_context_menu_title).setItems(menuValues, (dialogbox, item) -> {
                // Every target starts with the PATH extra (a Contact built from the bus's path id
                // and terminus name) and BUS_ID. The switch then adds target-specific extras. The
                // indices 0 to 5 must match the order of bus_context_menu_values.
                Intent menuIntent = new Intent();
                menuIntent.putExtra("it.valnevan.bus.roma.extra.PATH", new Contact(bus.getPathId(), bus.getTerminusName()));
                menuIntent.putExtra("it.valnevan.bus.roma.extra.BUS_ID", bus.getId());
                switch (item) {
                    case 4:

                        menuIntent.putExtra("it.valnevan.bus.roma.extra.VEHICLE_ID", bus.getVehicleId());
                        menuIntent.putExtra("it.valnevan.bus.roma.extra.PATH_ID", bus.getPathId());
                        menuIntent.putExtra("it.valnevan.bus.roma.extra.BUS_ID", bus.getId());
                        menuIntent.setClass(context, VehicleActivity.class);
                        break;
                    case 1:
                        // Returns from the click lambda, so no activity starts; the departure time
                        // appears later in its own dialog.
                        loadNextDeparture(bus.getPathId());
                        return;
                    case 0:
                        menuIntent.setClass(context, StopsActivity.class);
                        break;
                    case 3:
                        menuIntent.putExtra("it.valnevan.bus.roma.extra.STOP_ID", bus.getStopId());
                        menuIntent.putExtra("it.valnevan.bus.roma.extra.BUS_ID", bus.getId());
                        menuIntent.putExtra("it.valnevan.bus.roma.extra.PATH", new Contact(bus.getPathId(), bus.getTerminusName()));
                        menuIntent.setClass(context, BusRouteMapActivity.class);
                        break;
                    case 2:
                        menuIntent.setClass(context, TimetableActivity.class);
                        break;
                    case 5:
                        // Sharing replaces the intent, dropping the PATH and BUS_ID extras, and
                        // sends plain text built from the bus id, vehicle id and stop name.
                        menuIntent = new Intent();
                        menuIntent.setAction(Intent.ACTION_SEND);
                        menuIntent.setType("text/plain");
                        menuIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.shareBusText, bus.getId(),
                                bus.getVehicleId(), bus.getStopName()));
                        break;
                }
                startActivity(menuIntent);
            });
            final AlertDialog alert = builder.create();
            if (!isFinishing()) {
                alert.show();
            }
        });
		mBusesListView.setFocusable(true);

        mBusLinesHeaderLayout.setOnClickListener(headerClickListener);
        if (stop != null) {
            loadBusLines(stop.getItemId());
        }

		mFiltersIcons.setOnClickListener(v -> showLineFilterDialog());
		// Reads the current state from the store, then flips the store and the star together so
		// they stay in step.
		mFavoritedView.setOnClickListener(v -> {
            boolean wasFavorite = favorites.isFavorite(stop);
            updateFavorite(!wasFavorite);
            updateFavoriteIcon(!wasFavorite);
        });
        // A stops group cannot be a favorite, so its star is hidden.
        if (stop == null) mFavoritedView.setVisibility(View.GONE);
		// These helpers must exist before reloadBuses: refreshFilterIcon and fetchBuses both read
		// lineFilters.
		this.directions = new StopPositionManager(context);
		this.lineFilters = new FilterPreferences(context);
		this.favorites = new FavoriteStopsStore(context);

        adapter = new BusListAdapter(this, context, arrivals, stopsGroupName);
        mBusesListView.setAdapter(adapter);

        // The comparator is set before the first load so the very first list is already ordered.
        sortOrder = readSortOrder();
        adapter.setComparator(new RouteComparator(sortOrder));

        updateHandler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    pendingStopId = (String) msg.obj;
                    if (!isFinishing()) showDialogFragment(2);
                }
            }
        };

        // First fetch of arrivals; for a single stop this also requests the stop's lines.
        reloadBuses();

        // The prompt opens only for a single, non-favorite stop, and only if the preference allows
        // it.
        maybePromptSaveStop();
    }

    /**
     * The request runs on the io scheduler and the result is delivered on the main thread. When
     * the service returns null or throws, the observable completes without an item, so no dialog
     * appears.
     */
    private void loadNextDeparture(String pathId) {
        observeNextDeparture(pathId).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(this::showNextDeparture);
    }

    /**
     * If the request throws, the observable completes empty, showBusLines is not called and the
     * lines header stays hidden.
     */
    private void loadBusLines(String id) {
        observeBusLines(id).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(this::showBusLines);
    }

    private void showNextDeparture(Date date) {
        if (date == null) {
            showAlert(R.string.error_alert_failure, true);
        } else {
            // A 24-hour clock with minutes, for example 14:05, independent of the device locale.
            SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.US);
            String time = format.format(date);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss())
                    .setMessage(getString(R.string.next_departure_time, time));
            if (!isFinishing()) builder.show();
        }
    }

    /**
     * Also returns true for an empty array.
     */
    private boolean allChecked(boolean[] checkedItems) {
        for (boolean checkedItem : checkedItems) {
            if (!checkedItem) {
                return false;
            }
        }
        return true;
    }

    protected void showLineFilterDialog() {

        // Lines are loaded only for a single stop, so reaching past this guard means stop is set.
        if (busLines == null || busLines.isEmpty())
            return;

        final String[] filterNames = new String[busLines.size()];
        final boolean[] checked = new boolean[busLines.size()];

        Set<String> filterItems = lineFilters.getFilterSet(stop.getItemId());

        for (int i = 0; i < busLines.size(); i++) {
            filterNames[i] = busLines.get(i).getLineId();
            // With no stored filter every line starts checked; otherwise only the lines in the
            // stored set are checked.
            checked[i] = filterItems.isEmpty() || filterItems.contains(filterNames[i]);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.select_bus_lines_filter));
        // The listener writes each toggle into the checked array, which the OK handler then reads.
        builder.setMultiChoiceItems(filterNames, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton(getString(android.R.string.ok), (dialog, which) -> {
            Set<String> filter = new HashSet<>();
            // all lines checked means no filter
            if (!allChecked(checked)) {
                for (int j = 0; j < checked.length; j++) {
                    if (checked[j]) {
                        filter.add(filterNames[j]);
                    }
                }
            }
            lineFilters.putFilterSet(stop.getItemId(), filter);
            // Reloading fetches arrivals with the new filter and redraws the filter icon and the
            // line highlighting.
            reloadBuses();
        }).setNegativeButton(getString(android.R.string.cancel), (dialog, which) -> {

        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Adds the current stop to the favorites or removes it from them.
     *
     * @param checked true to add the stop, false to remove it
     * @see #updateFavoriteIcon(boolean)
     */
    private void updateFavorite(boolean checked) {
        if (checked) {
            favorites.addStopWithFeedback(stop);
        } else {
            favorites.removeStopWithFeedback(stop);
        }
    }

    private void refreshFilterIcon() {
        if (stop == null) return;
        boolean hasFilter = lineFilters.hasFilter(stop.getItemId());
        mFiltersIcons.setImageResource(hasFilter ? R.drawable.ic_filter_full
                : R.drawable.ic_filter_empty);
        // Rebuilds the options menu so the reset-filters item follows the new filter state.
        invalidateOptionsMenu();
    }

    /**
     * Shows the filled star if <code>status</code> is true, the theme's empty star otherwise.
     * @see #updateFavorite(boolean)
     */
    private void updateFavoriteIcon(boolean status) {
        // Resolves the empty-star drawable from the current theme; a missing attribute yields 0.
        // The TypedArray must be recycled after use.
        TypedArray theme = getTheme().obtainStyledAttributes(new int[] {  R.attr.notFavoriteStopDrawable });
        int resId = status ? R.drawable.ic_filled_star : theme.getResourceId(0, 0);
        theme.recycle();
        mFavoritedView.setImageResource(resId);
        // Rebuilds the menu so the add-to and remove-from favorites items swap visibility.
        invalidateOptionsMenu();
    }

	private void readIntentExtras(Intent intent) {
		this.stopsGroupName = intent.getStringExtra("it.valnevan.bus.roma.extra.STOPS_GROUP_NAME");
		String recentStopsGroupId = intent.getStringExtra("it.valnevan.bus.roma.extra.STOPS_GROUP_ID");
		// Resolves the group id into its stop ids through recentStops.
		this.stopsGroupIds = recentStops.getStopIds(recentStopsGroupId);
	}

	private void showPathChooser(String lineId) {
        // The StopDetailsTask runs with the line id as its only parameter. onResult and onError
        // dismiss the progress dialog created in onComplete, so the task must call onComplete
        // before either of them.
        executeTask(new StopDetailsTask(new TaskCallback() {

            private ProgressDialog progressDialog;

            @Override
            public void onResult(Object result) {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                // The result is cast to StopRoutes; an empty or null route list closes quietly
                // without a chooser.
                final List<Contact> routes = ((StopRoutes) result).getRoutes();
                if (routes == null || routes.isEmpty())
                    return;

                final String[] listItems = new String[routes.size()];
                for (int i = 0; i < listItems.length; i++) {
                    listItems[i] = routes.get(i).getFullName();
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(BusesActivity.this.context);
                builder.setTitle(R.string.select_path_title).setItems(listItems, (dialogbox, item) -> {
                    // The chosen route's getFirstName() is passed on as the path id whose next
                    // departure is requested.
                    loadNextDeparture(routes.get(item).getFirstName());
                    dialogbox.dismiss();
                });
                if (!isFinishing()) builder.show();
            }

            @Override
            public void onComplete() {
                progressDialog = ProgressDialog.show(context, "",
                        getString(R.string.getting_data_from_server), true, true);
                progressDialog.setCanceledOnTouchOutside(false);
            }

            @Override
            public void onError(Exception e) {
                if (progressDialog.isShowing()) progressDialog.dismiss();
            }
        }), new String[] { lineId });

	}

    private void showBusLines(List<BusLine> lines) {
        if (lines == null || lines.isEmpty()) {
            return;
        }

        StringBuilder builder = new StringBuilder();
        boolean hasNonMonitored = false;
        boolean hasNonEnabled = false;
        for (int i = 0; i < lines.size(); i++) {
            StringBuilder lineStringBuilder = new StringBuilder();
            String lineId = lines.get(i).getLineId();
            // Highlighting needs stop, which is present because lines are loaded only for a single
            // stop.
            boolean active = lineFilters.containsFilter(stop.getItemId(), lineId);
            if (active) {
                lineStringBuilder.append("<b><font color='#820828'>");
            }
            // The separating space falls inside the highlight tags of the line that follows it.
            if (i > 0) {
                lineStringBuilder.append(" ");
                lineStringBuilder.append(lines.get(i).getLineId());
            } else {
                lineStringBuilder.append(lines.get(i).getLineId());
            }
            hasNonMonitored = hasNonMonitored || !lines.get(i).isMonitored();
            hasNonEnabled =  hasNonEnabled || !lines.get(i).isEnabled();
            if (!lines.get(i).isMonitored()) {
                lineStringBuilder.append("*");
            }
            else
            {
                // The superscript is checked only for monitored lines, so an unmonitored line
                // never gets both markers.
                if (!lines.get(i).isEnabled()) {
                    lineStringBuilder.append("\u00B9");
                }
            }
            if (active) {
                lineStringBuilder.append("</font></b>");
            }
            builder.append(lineStringBuilder);
        }
        mBusLinesAtStopTextView.setText(Html.fromHtml(builder.toString()));

		mBusLinesHeaderLayout.setVisibility(View.VISIBLE);
		mBusLinesContainer.setVisibility(View.VISIBLE);

		// Legend rows are only turned visible here; a later call with fully monitored lines leaves
		// them as they are.
		if (hasNonMonitored) {
			mBusLinesHeaderLayout.findViewById(R.id.busLinesAtStopNotMonitored).setVisibility(View.VISIBLE);
		}
		if (hasNonEnabled) {
			mBusLinesHeaderLayout.findViewById(R.id.busLinesAtStopNotEnabled).setVisibility(View.VISIBLE);
		}

        refreshFilterIcon();
        // Stored last, so the filter dialog and header chooser only see lines that were actually
        // rendered.
        busLines = lines;
    }

    private io.reactivex.Observable<List<BusLine>> observeBusLines(String id) {
        // Deferring makes the blocking request run at subscription time on the io thread rather
        // than when the observable is built; any exception becomes an empty completion.
        return io.reactivex.Observable.defer(() -> {
            try {
                return io.reactivex.Observable.just(requestBusLines(id));
            } catch (Exception e) {
                return io.reactivex.Completable.complete().toObservable();
            }
        });
    }

    private List<BusLine> requestBusLines(String id) throws RouteServiceException {
        BusStopService service = BusStopService.getInstance();
        return service.getLinesAtStop(id);
    }

    /**
	 * Prompt the user to save the current stop. <br/>
	 * Will be prompted only if the preference <code>promptSaveStop</code> is set to true.
	 */
	private void maybePromptSaveStop() {
		// only prompt for a single stop that is not yet a favorite
		boolean showingStopsGroup = stopsGroupIds != null && !stopsGroupIds.isEmpty();
		// Also requires a non-empty stop id, since favorites are looked up by id.
		if (!showingStopsGroup && stop != null && !TextUtils.isEmpty(stop.getItemId())) {
            boolean favorite = favorites.isFavoriteId(stop.getItemId());
			// The preference defaults to false, so the prompt appears only after it has been
			// switched on.
			if (!favorite && shouldPromptSaveStop()) {
                showDialogFragment(3);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (stop != null) {
			// Re-reads the favorite state on every resume so the star matches the store after
			// returning to this screen.
			boolean favorite = favorites.isFavoriteId(stop.getItemId());
            updateFavoriteIcon(favorite);
		}
	}

	@Override
	protected void onDestroy() {
		// Each helper is null-checked because onCreate may finish before directions, favorites and
		// the adapter are set up.
		if (adView != null) {
			adView.destroy();
		}
		if (directions != null) {
			directions.close();
		}
		if (favorites != null) {
			favorites.close();
		}
		if (recentStops != null) {
			recentStops.close();
		}
		super.onDestroy();
	}

	/**
	 * Read the stop from the passed in <code>Intent</code>.
	 * If stop is null, try to read a stop id from the Intent extras.
	 * 
	 * @param intent the <code>Intent</code> which started the {@link BusesActivity}
	 */
	private void readStopFromIntent(Intent intent) {

		this.stop = intent.getParcelableExtra("it.valnevan.bus.roma.extra.STOP");
		if (this.stop == null) {
			String stopId = intent.getStringExtra("it.valnevan.bus.roma.extra.STOP_ID");
			if (TextUtils.isEmpty(stopId)) return;
			// Only the id is known at this point; the empty label is later replaced by the stop
			// name from fetchBuses.
			this.stop = new NamedItem(stopId, "");
		}
	}

	private void reloadBuses() {
		refreshFilterIcon();
        // When no stop is set, all group ids go to one task, which queries them one after another.
        BusesFromStopTask task = new BusesFromStopTask(context, this, updateHandler);
        executeTask(task, stop == null ? stopsGroupIds.toArray(new String[0])
				: new String[] { stop.getItemId() });
        if (stop != null) {
            // Lines are reloaded as well, so the filter highlighting in the header follows any new
            // filter.
            loadStopLines();
        }
	}

    private void loadStopLines() {
        loadBusLines(stop.getItemId());
    }

	private boolean shouldPromptSaveStop() {
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("promptSaveStop",
				false);
	}
	
	/**
	 * commit writes synchronously and returns whether the write succeeded.
	 */
	private boolean setPromptSaveStop(boolean value) {
		return PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putBoolean("promptSaveStop", value).commit();
	}
	
	private int readSortOrder() {
		return getSharedPreferences("prefs_bus", Context.MODE_PRIVATE).getInt("sort_order",
                2);
	}

	@Override
	public void onSortOrderSelected(int order) {
		getSharedPreferences("prefs_bus", Context.MODE_PRIVATE).edit().putInt("sort_order", order)
                .apply();
		this.sortOrder = order;
		// Persists the choice, then re-sorts the arrivals already loaded without fetching them
		// again.
		adapter.setComparator(new RouteComparator(sortOrder));
		adapter.refresh();
	}

	/**
	 * Sets activity label and subtitle, saving current stop information.
	 * 
	 * @see StopsGroupsManager#saveStopName(String, String)
	 */
	private void refreshStopHeader() {
		// Called from showBuses after each successful fetch, by which time fetchBuses has filled
		// in the label.
		if (!TextUtils.isEmpty(stop.getLabel())) {
			// stop's name is known. We can save it to recent stops.
			StopsGroupsManager storage = new StopsGroupsManager(context);
			storage.saveStopName(stop.getItemId(), stop.getLabel());
			storage.close();
		}

		setTitle(stop.getLabel());
		setSubtitle(stop.getItemId());
	}

	/** {@inheritDoc} */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.stop_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Returns <code>Intent</code> which opens Android Twitter app / browser with twitter post for user query.
     *
	 * @return the <code>Intent</code> which opens Android Twitter client; <code>null</code> if
	 *         Android device is not able to do that
	 */
	private Intent buildSupportIntent() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		AutobusRomaApplication app = (AutobusRomaApplication) getApplication();
		Uri.Builder uriBuilder;
		// Uses the app URI when the app is installed and the web post URI otherwise; both get the
		// same text and url query parameters.
		if (app.isTwitterInstalled()) {
			uriBuilder = AutobusRomaApplication.TWITTER_TWEET_URI.buildUpon();
		} else {
			uriBuilder = AutobusRomaApplication.TWITTER_POST_URI.buildUpon();
		}

		uriBuilder.appendQueryParameter("text", getString(R.string.twitter_support_post,
                stop.getItemId()));
		uriBuilder.appendQueryParameter("url", "http://app.example/");
		intent.setData(uriBuilder.build());

		PackageManager manager = getPackageManager();
		// Returns the intent only if some activity can resolve it; onPrepareOptionsMenu relies on
		// a null here to remove the support item.
		List<ResolveInfo> list = manager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return list.isEmpty() ? null : intent;
	}

	private void shareStop() {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT,
                getString(R.string.shareStopText, stop.toString()));
		startActivity(intent);
	}

	/** {@inheritDoc} */
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem addToMenuItem = menu.findItem(R.id.addTo);
		// The add-to-favorites item lives in the addTo submenu, so it is looked up there.
		MenuItem addToMenu = addToMenuItem != null ? addToMenuItem.getSubMenu().findItem( 
				R.id.addToFavoritesMenuItem) : null;
		MenuItem removeFromMenu = menu.findItem(R.id.removeFromFavoritesMenuItem);
		MenuItem showOnMapMenuItem = menu.findItem(R.id.showOnMap);
		MenuItem resetFilterMenuItem = menu.findItem(R.id.resetFilters);

		if (showOnMapMenuItem != null) {
			showOnMapMenuItem.setVisible(true);
			showOnMapMenuItem.setEnabled(true);
		}
		
		boolean isFavorite = favorites.isFavorite(stop);
		if (addToMenu != null) addToMenu.setVisible(!isFavorite);
		if (removeFromMenu != null) removeFromMenu.setVisible(isFavorite);
		
		// Showing the stop on the map needs a path, so the item is removed when no PATH_ID extra
		// was given.
		if (pathId == null) {
			menu.removeItem(R.id.showOnMap);
		}

		if (stop == null || stop.getItemId() == null || !directions.hasStop(stop.getItemId())) {
			// directions not available for the current stop
			menu.removeItem(R.id.directions);
		}
		// The support intent is built and resolved again each time the menu is prepared.
		if (stop == null || stop.getItemId() == null || buildSupportIntent() == null) {
			// can't handle support request, no point to offer
			menu.removeItem(R.id.requestSupport);
		}
		boolean hasFilters = stop != null && stop.getItemId() != null
				&& lineFilters.hasFilter(stop.getItemId());
		if (resetFilterMenuItem != null) resetFilterMenuItem.setVisible(hasFilters);

		// Runs last, so group screens lose the stop-only items whatever the checks above decided.
		hideStopOnlyMenuItems(menu);

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Hide menu items that refer to stops only (not to stops groups).
	 * 
	 * @param menu the options menu to manipulate.
	 */
	private void hideStopOnlyMenuItems(Menu menu) {
		boolean showingStopsGroup = stopsGroupIds != null && !stopsGroupIds.isEmpty();
		if (showingStopsGroup) {
			// we're showing a stops group, not an individual stop
			// remove items which just can't work with a stops group
			menu.removeItem(R.id.share);
			menu.removeItem(R.id.addTo);
			menu.removeItem(R.id.showOnMap);
			menu.removeItem(R.id.routePlan);
			menu.removeItem(R.id.directions);
			menu.removeItem(R.id.requestSupport);
		}
	}

	/** {@inheritDoc} */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.addShortcut:
				addShortcut();
				break;
			case R.id.addToGroup:
				addToStopsGroup();
				break;
			case R.id.showOnMap:
				showStopOnMap();
				break;
			case R.id.directions:
				openDirections();
				break;
			case R.id.requestSupport:
				requestSupport();
				break;
			case R.id.showLegendMenuItem:
				showDialogFragment(0);
				break;
			case R.id.addToFavoritesMenuItem:
				// The star changes only when the store reports success; the same holds for removal
				// below.
				if (favorites.addStopWithFeedback(stop)) {
					updateFavoriteIcon(true);
				}
				Log.d("BusesActivity", "Saving stop " + stop.getItemId());
				break;
			case R.id.removeFromFavoritesMenuItem:
				if (favorites.removeStopWithFeedback(stop)) {
				 	updateFavoriteIcon( false);
				}
				Log.d("BusesActivity", "Removing stop " + stop.getItemId());
				break;
			case R.id.sortOderMenuItem:
                showDialogFragment(1);
				break;
			case R.id.share:
				shareStop();
				break;
			case R.id.updateMenuItem:
				reloadBuses();
				break;
			case R.id.routePlan:
				openRoutePlanner();
				break;
			case R.id.resetFilters:
				resetLineFilters();
				break;
		}
		// Every selection, handled or not, is also passed to the superclass.
		return super.onOptionsItemSelected(item);
	}

	private void openRoutePlanner() {
		if (stop == null || stop.getItemId() == null) return;
		Intent intent = new Intent();
		intent.setClass(context, RoutePlannerActivity.class);
		// The planner receives the stop as a StopWaypoint built from its id.
		intent.putExtra("it.valnevan.bus.roma.extra.STOP_ADDRESS", new StopWaypoint(stop.getItemId()));
		startActivity(intent);
	}

	private void resetLineFilters() {
		// Dropping the filter and reloading brings back all lines and updates the icon and the
		// header.
		lineFilters.removeFilter(stop.getItemId());
		reloadBuses();
	}

	/**
	 * Request user support for some problem. Calls {@link #buildSupportIntent()}.
	 */
	private void requestSupport() {
		Intent intent = buildSupportIntent();
		if (intent != null) {
			startActivity(intent);
		}
	}

	private void showStopOnMap() {
		Intent intent = new Intent();
		intent.setClass(context, BusRouteMapActivity.class);
		intent.putExtra("it.valnevan.bus.roma.extra.STOP_ID", stop.getItemId());
		// The map receives the current path id with an empty name and a flag asking it to show
		// only the stop.
		intent.putExtra("it.valnevan.bus.roma.extra.PATH", new Contact(pathId, ""));
		intent.putExtra("it.valnevan.bus.roma.extra.SHOW_STOP_ONLY_ON_MAP", true);
		startActivity(intent);
	}

	private void openDirections() {
        GeoStop geoStop = directions.getStopPosition(stop.getItemId());
        // Without a known position nothing happens; onPrepareOptionsMenu normally hides the item
        // in that case.
        if (geoStop == null) {
            return;
        }
		startActivity(BusUtils.createMapsIntent(geoStop.getLatitude(),
                geoStop.getLongitude()));
	}

	/**
	 * Creates a launcher shortcut for the current stop.
	 */
	private void addShortcut() {
		Intent shortcutIntent = ShortcutFactory.createStopShortcut(context, stop);
		// The shortcut is requested by broadcasting the intent built by ShortcutFactory.
		sendBroadcast(shortcutIntent);
	}

	private void addToStopsGroup() {
		Intent intent = new Intent(Intent.ACTION_EDIT);
		intent.setClass(context, StopsGroupsListActivity.class);
		// The STOP extra here carries only the stop id string, not the NamedItem.
		intent.putExtra("it.valnevan.bus.roma.extra.STOP", stop.getItemId());
		startActivity(intent);
	}

	@Override
	public void onSaveStopConfirmed(boolean shouldNotPromptAgain, NamedItem item) {
		// The preference stores the inverse of the dialog's do-not-ask-again box: ticking it
		// writes false and stops future prompts.
		setPromptSaveStop(!shouldNotPromptAgain);
		if (favorites.addStopWithFeedback(item)) {
		 	updateFavoriteIcon(true);
		}
	}

	@Override
	public void onSaveStopDeclined(boolean shouldNotPromptAgain) {
		setPromptSaveStop(!shouldNotPromptAgain);
	}

    /**
     * Shows a dialog: 0 legend, 1 sort order, 2 finish, 3 save stop.
     */
    private void showDialogFragment(int dialogId) {
        android.support.v4.app.DialogFragment dialog = null;
        switch (dialogId) {
            case 0:
                dialog = BusesActivity.LegendDialog.newInstance(R.string.key_dialog_title,
                        R.layout.bus_legend_dialog);
                break;
            case 1:
                String[] sortOrderChoices = getResources().getStringArray(R.array.sort_oders);
                dialog = SortOrderDialogFragment.newInstance(sortOrderChoices, sortOrder);
                break;
            case 2:
                dialog = FinishDialogFragment.newInstance(pendingStopId);
                // The id is cleared once handed to the dialog, so each finish dialog needs a fresh
                // handler message.
                pendingStopId = null;
                break;
            case 3:
                dialog = SaveStopDialog.newInstance(R.layout.save_stop_dialog_layout, stop);
                pendingStopId = null;
                break;
        }
        if (dialog != null) {
            // All dialogs share the tag "dialog" in the support fragment manager.
            dialog.show(getSupportFragmentManager(), "dialog");
        }
    }


    private io.reactivex.Observable<Date> observeNextDeparture(String pathId) {
        // Service errors are logged and treated like a missing departure, and either case
        // completes the observable with no item.
        return io.reactivex.Observable.defer( () -> {
        BusStopService service = BusStopService.getInstance();
        Date nextDeparture;
        try {
            nextDeparture = service.getNextDeparture(ApiSession.getToken(), pathId, ApiSession
                    .getLanguage());
        } catch (Exception e) {
            Log.e("BusesActivity", e.getMessage(), e);
            nextDeparture = null;
        }
        if (nextDeparture == null) {
            return io.reactivex.Completable.complete().toObservable();
        } else {
            return io.reactivex.Observable.just(nextDeparture);
        }
        });
    }

    /**
     * The title and layout ids are kept in the fragment arguments, so a recreated dialog can
     * rebuild itself from them.
     */
    public static class LegendDialog extends android.support.v4.app.DialogFragment {
        private static LegendDialog newInstance(int title, int view) {
            LegendDialog frag = new LegendDialog();
            Bundle args = new Bundle();
            args.putInt("title", title);
            args.putInt("view", view);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int title = this.getArguments().getInt("title");
            int view = this.getArguments().getInt("view");
            Dialog dialog = new Dialog(this.getActivity(), getTheme());
            dialog.setContentView(view);
            dialog.setTitle(title);
            return dialog;
        }
    }

    /**
     * Inner class, so the task reads the activity's lineFilters, stop and adapter directly.
     */
    public class BusesFromStopTask extends ProgressTask {

        private final String logTag;

        BusesFromStopTask(Context context, BaseActivity baseActivity, Handler handler) {
            super(context, baseActivity, handler, null, true);
            this.logTag = "BusesFromStopWsTask";
        }

        @Override
        protected Object doInBackground(Object... params) {
            // The parameters are the stop ids passed in by reloadBuses.
            return fetchBuses((String[]) params);
        }

        @Override
        protected void onPostExecute(Object obj) {
            showBuses((List<Bus>) obj);
        }

        /**
         * Basic task to request bus arrivals to WS.
         *
         * @param stops ids of the stops for which to load bus arrivals
         * @return <code>List</code> of <code>Bus</code> arrivals loaded before any error
         */
        @SuppressWarnings("unchecked")
        protected List<Bus> fetchBuses(String... stops) {
            List<Bus> result = new ArrayList<>();
            BusStopService service = BusStopService.getInstance();
            try {

                // Stops are queried one after another, each with its own filter set. The first
                // exception ends the loop, records the error in exception and keeps the buses
                // gathered so far.
                for (String stopId : stops) {
                    Map<String, Object> fromStop = service.getVehicles(stopId, lineFilters.getFilterSet
                            (stopId));
                    List<Bus> buses = (List<Bus>) fromStop
                            .get("buses_map_bus_list");
                    result.addAll(buses);
                    // Each stop name overwrites the label; with a single stop this sets that
                    // stop's name.
                    if (BusesActivity.this.stop != null) {
                        BusesActivity.this.stop.setLabel((String) fromStop.get("buses_map_stop_name"));
                    }
                }
            } catch (Exception e) {
                this.exception = e;
                Log.e(this.logTag, e.getMessage(), e);
            }
            return result;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        /**
         * Task finished: show the bus arrivals, or an alert if some error occurred
         *
         * @param buses <code>List</code> of <code>Bus</code> arrivals, can be null; nothing
         *              is listed if <code>exception</code> is not null
         */
        protected void showBuses(List<Bus> buses) {
            super.onPostExecute(buses);
            // When an error was recorded, the list is left untouched and any partial results are
            // dropped.
            if (exception != null) {
                return;
            }
            if (buses == null) {
                showAlert(R.string.error_alert_connection_problem, true);
            } else {
                // An empty result shows an alert but still replaces the list below, so old
                // arrivals are cleared.
                if (buses.isEmpty()) {
                    showAlert(R.string.error_alert_no_bus, false);
                }
                if (stop != null) {
                    refreshStopHeader();
                }

                // The cast holds because fetchBuses builds an ArrayList.
                arrivals = (ArrayList<Bus>) buses;
                adapter.setBuses(arrivals);

                showLastUpdate();
            }
        }
    }

    public void showLastUpdate() {
        mOptionsContainer.setVisibility(View.VISIBLE);
        // Stamps the current device time in the default locale's date-time format.
        mLastUpdateTime.setText(DateFormat.getDateTimeInstance().format(new Date()));
    }

    @Override
    public void onFinish() {
        finish();
    }
}
