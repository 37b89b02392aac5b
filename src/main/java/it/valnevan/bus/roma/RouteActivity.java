/*
 * Shows a planned trip. The TripPlan passed in the launching Intent goes to a background
 * RouteLoadTask, and its result fills a header, a row of transport icons and a list of steps. When
 * planning fails because an address is ambiguous or invalid, the task posts numbered messages to a
 * main-thread Handler. That Handler opens a picker or an error dialog. Picking an address writes
 * it back into the request and reloads the route. List rows open a context menu for map directions
 * or, for stop rows, that stop's bus list, and the options menu opens the route on a map or writes
 * it to a PDF that can also be shared.
 */
package it.valnevan.bus.roma;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import it.valnevan.bus.roma.model.BusStop;
import it.valnevan.bus.roma.model.BusUtils;
import it.valnevan.bus.roma.model.NamedItem;
import it.valnevan.bus.roma.model.RouteDetails;
import it.valnevan.bus.roma.model.TripPlan;
import it.valnevan.bus.roma.service.ApiSession;
import it.valnevan.bus.roma.f.errors.AmbiguousAddressException;
import it.valnevan.bus.roma.f.errors.EndpointErrorException;
import it.valnevan.bus.roma.f.route.RoutePlanner;
import it.valnevan.bus.roma.util.RoutePdfWriter;
import it.valnevan.bus.roma.view.FlowLayout;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * {@link Activity} of the application responsible of showing the chosen route.
 */
public class RouteActivity extends BaseActivity implements
		DialogInterface.OnCancelListener,
		AmbiguousAddressDialogFragment.AmbiguousAddressListener {

	/**
	 * Always this activity, kept so that lambdas, the task and the adapter can use it as an
	 * Activity or a Context.
	 */
	private Context context;
	/**
	 * Steps of the current route, set by the load callback; exportPdf hands this list to the PDF
	 * writer.
	 */
	protected List<BusStop> steps;
	/**
	 * Result of the last successful load; it is null until then, which hides the header.
	 */
	protected RouteDetails route;
	/**
	 * Request read from the Intent; the address dialogs overwrite its origin or destination value
	 * before each reload.
	 */
	private TripPlan routeRequest;
	private ListView stepsListView;
	private TextView timeView;
	private TextView distanceView;
	private TextView startView;
	private TextView dateView;
	private TextView stopView;
	private TextView walkingDistanceView;

	/**
	 * Receives one icon view per transport leg in addSummaryViews.
	 */
	private FlowLayout summaryLayout;
	private View headerView;

	/** The from list */
	protected CharSequence[] sourceAddresses = null;
	/** The to list */
	protected CharSequence[] destinationAddresses = null;

	/** Handler for receiving address error messages from the route task */
	private static Handler messageHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.route_layout);

		setupToolbar();

		setTitle(getString(R.string.route_header));

		context = this;

		Intent caller = getIntent();

		readRouteRequest(caller);

		// Without a request there is nothing to plan, so the screen closes.
		if (routeRequest == null) {
			finish();
		}

		stepsListView = ((ListView) findViewById(R.id.stepslistView));
		// A tap opens the same context menu as a long press, but only on rows the adapter reports
		// as enabled. The first and last rows, and rows with neither an identifier nor a
		// selectable stop, do nothing.
		stepsListView
				.setOnItemClickListener(
						(adapterView, view, position, rowId) -> {
							boolean enabled = ((RouteStepsAdapter)stepsListView
									.getAdapter()).isEnabled(position);

							if (enabled) {
								((Activity)context)
										.openContextMenu(view);
							}
						});

		// Needed so that long presses and openContextMenu build the menu through
		// onCreateContextMenu.
		registerForContextMenu(stepsListView);

		startView = (TextView) findViewById(R.id.routePlanStart);
		stopView = (TextView) findViewById(R.id.routePlanStop);
		distanceView = (TextView) findViewById(R.id.routePlanDistance);
		timeView = (TextView) findViewById(R.id.routePlanTime);
		dateView = (TextView) findViewById(R.id.routePlanDate);
		walkingDistanceView = (TextView) findViewById(R.id.routePlanWalkingDistance);
		headerView = findViewById(R.id.routePlanHeader);
		summaryLayout = (FlowLayout) findViewById(R.id.routeSummary);

		// Started last so that every view field the callback writes to is already bound.
		loadRoute();
	}

	/**
	 * Each call builds a new callback and Handler and starts a fresh RouteLoadTask with the
	 * current routeRequest. It runs when the screen opens and again after each address choice.
	 */
	private void loadRoute() {
		TaskCallback taskCallback = new TaskCallback() {

			@Override
			public void onResult(Object result) {
				route = (RouteDetails) result;

				// A null route or a null step list both fall through to onError, which shows the
				// failure alert.
				if (route == null) {
					this.onError(null);
					return;
				}
				steps = route.getSteps();

				if (steps == null) {
					this.onError(null);
					return;
				}

				RouteStepsAdapter adapter = new RouteStepsAdapter(context,
						route.getSteps());

				stepsListView.setAdapter(adapter);

				showRouteHeader();
			}

			@Override
			public void onError(Exception exception) {
				showAlert(R.string.error_alert_failure, true);
			}

			// Left empty; RouteLoadTask calls it from onPreExecute, before planning starts.
			@Override
			public void onComplete() {

			}
		};

		// Assigned to the static field and handed to the task. Messages 0 and 1 carry address
		// option lists; messages 2 to 4 carry nothing and select an invalid-address error dialog.
		this.messageHandler = new Handler(Looper.getMainLooper()) {

			@Override
			public void handleMessage(Message message) {
				// Drops messages that arrive after the screen started closing, so no dialog is
				// opened for a closing screen.
				if (isFinishing())
					return;

				switch (message.what) {
				case 0:
					// The list is copied into the field that showAddressDialog reads, so the array
					// has to be set before the dialog is created.
					List<String> sourceAddresses = (List<String>) message.obj;
					RouteActivity.this.sourceAddresses = sourceAddresses
							.toArray(new CharSequence[sourceAddresses.size()]);
					showAddressDialog(0);

					break;
				case 1:
					List<String> destinationAddresses = (List<String>) message.obj;
					RouteActivity.this.destinationAddresses = destinationAddresses
							.toArray(new CharSequence[destinationAddresses.size()]);
					showAddressDialog(1);
					break;
				case 2:
					showAddressDialog(2);
					break;
				case 3:
					showAddressDialog(3);
					break;
				case 4:
					showAddressDialog(4);
					break;
				}
			}
		};

		// The request is wrapped in a one-element array, which computeRoute reads as params[0].
		executeTask(new RouteLoadTask(context, this, messageHandler, taskCallback, true),
				new TripPlan[] { routeRequest });
	}

	/**
	 * Hides the whole header when no route has loaded and otherwise fills it; the summary icons
	 * are added only when the header is visible.
	 */
	protected void showRouteHeader() {
		int visibility = (this.route == null) ? View.GONE : View.VISIBLE;
		headerView.setVisibility(visibility);

		if (visibility == View.GONE) {
			return;
		}

		startView.setText(this.route.getOrigin().getCode());
		stopView.setText(this.route.getDestination().getCode());
		timeView.setText(this.route.getDuration().getCode());
		distanceView.setText(this.route.getDistance().getCode());
		dateView.setText(this.route.getDepartureTime()
				.toLocaleString());
		walkingDistanceView.setText(this.route.getWalkingDistance());

		// INVISIBLE rather than GONE keeps the empty view's space in the header layout.
		if (TextUtils.isEmpty(this.route.getWalkingDistance())) {
			walkingDistanceView.setVisibility(View.INVISIBLE);
		}

		addSummaryViews();
	}

	/**
	 * Adds one labelled icon per leg whose type stepIcon maps to a drawable; legs that map to 0
	 * are skipped.
	 */
	private void addSummaryViews() {
		List<BusStop> nearbyStops = this.route.getLegs();
		int stopIconId;

		for (int i = 0; i < nearbyStops.size(); i++) {
			BusStop stop = nearbyStops.get(i);
			stopIconId = stepIcon(stop);
			if (stopIconId != 0) {
				String stopName = stop.getCode();
				// With no name only the icon shows, so there is no gap between icon and text;
				// otherwise the gap is 4 dp converted to pixels.
				boolean useDefaultPadding = TextUtils.isEmpty(stopName);
				TextView textView = new TextView(context);
				textView.setText(stopName);
				textView.setCompoundDrawablePadding(AutobusRomaApplication
						.dpToPx(useDefaultPadding ? 0 : 4));
				// The right arrow depends on the index in the full leg list. For legs of types 16,
				// 128 and 16, only the last walk leg has no arrow. If the last leg has no icon,
				// the last shown view still carries an arrow.
				textView.setCompoundDrawablesWithIntrinsicBounds(
						stopIconId,
						0,
						(i < nearbyStops.size() - 1) ? R.drawable.ic_right_arrow
								: 0, 0);
				summaryLayout.addView(textView);
			}
		}
	}

	/**
	 * Cancelling a dialog whose cancel listener is this activity closes the screen instead of
	 * leaving it without a route.
	 */
	@Override
	public void onCancel(DialogInterface dialogInterface) {
		finish();
	}

	/**
	 * The chosen text replaces the origin's value. The route reloads only when a destination
	 * exists, and that reload may raise another address error.
	 */
	@Override
	public void onFromAddressSelected(String selected) {
		routeRequest.getOrigin().setSerializedValue(selected);

		if(this.routeRequest.getDestination() != null) {
			loadRoute();
		}
	}

	/**
	 * Mirror of the origin case: the reload needs an origin to be present.
	 */
	@Override
	public void onToAddressSelected(String selected) {
		routeRequest.getDestination().setSerializedValue(selected);

		if(this.routeRequest.getOrigin() != null) {
			loadRoute();
		}
	}

	/**
	 * Ids match the Handler's message codes. 0 and 1 show a picker over the stored option array. 2
	 * to 4 show an error for both addresses, the source or the destination. Any other id shows
	 * nothing.
	 */
	private void showAddressDialog(int id) {

		DialogFragment newFragment = null;
		switch (id) {
		case 0:
			newFragment = AmbiguousAddressDialogFragment.newInstance(
					0,
					getString(R.string.source_address), sourceAddresses);
			break;
		case 1:
			newFragment = AmbiguousAddressDialogFragment
					.newInstance(
							1,
							getString(R.string.destination_address),
							destinationAddresses);
			break;
		case 2:
			newFragment = ErrorDialogFragment
					.newInstance(
							getString(R.string.route_address_error_title),
							getString(R.string.invalid_source_destination_addresses));
			break;
		case 3:
			newFragment = ErrorDialogFragment.newInstance(getString(R.string.route_address_error_title),
					getString(R.string.invalid_source_address));
			break;
		case 4:
			newFragment = ErrorDialogFragment.newInstance(getString(R.string.route_address_error_title),
					getString(R.string.invalid_destination_address));
			break;
		}
		// Every dialog shares the tag "dialog".
		if (newFragment != null)
			newFragment.show(getSupportFragmentManager(), "dialog");
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		// Only the steps list gets the route menu; the bus stop item is removed unless the row is
		// a stop row (type 4 or 8) with a name.
		if (v.getId() == R.id.stepslistView) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			RouteStepsAdapter adapter = (RouteStepsAdapter) stepsListView
					.getAdapter();

			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.route_context_menu, menu);

			if (!adapter.isSelectableStop(info.position)) {
				menu.removeItem(R.id.routeShowBusStop);
			}
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();

		// The menu's position indexes the adapter's stop list, so the chosen action applies to
		// that row's stop.
		BusStop stop = (BusStop) stepsListView.getAdapter().getItem(
				info.position);

		switch (item.getItemId()) {
		case R.id.routeGetDirections: {
			openDirections(stop);
			break;
		}
		case R.id.routeShowBusStop: {
			openBusStop(stop);
			break;
		}
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Opens the maps app at the position of the given stop.
	 */
	private boolean openDirections(BusStop stop) {
		startActivity(BusUtils.createMapsIntent(stop.getLatitude(), stop.getLongitude()));
		return true;
	}

	/**
	 * Opens the bus list screen for the stop by its name; the NamedItem's second value is left
	 * empty.
	 */
	private boolean openBusStop(BusStop stop) {
		String busStopName = stop.getName();

		Intent intent = new Intent();
		intent.setClass(context, BusesActivity.class);

		NamedItem finalStop = new NamedItem(busStopName, "");
		intent.putExtra("it.valnevan.bus.roma.extra.STOP", finalStop);
		startActivity(intent);

		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.route_menu, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.routeMapMenuItem: {
			openMap();
			break;
		}
		case R.id.exportToPdf: {

			// Both PDF items go through StoragePermission with a share flag instead of calling
			// exportPdf; onRequestPermissionsResult forwards the grant result back to it.
			StoragePermission.requestStorageAccess(this, false);
			break;
		}
		case R.id.shareRoutePdfMenuItem: {
			StoragePermission.requestStorageAccess(this, true);
			break;
		}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Hands the route's map markers, polylines and marker icon ids to the map screen, with the
	 * origin and destination codes joined by " - " as the route label.
	 */
	private void openMap() {
		ArrayList<MarkerOptions> markers = route.getMarkers();
		ArrayList<PolylineOptions> lines = route.getPolylines();

		Intent intent = new Intent();
		intent.setClass(this.context, RoutePlanMapActivity.class);
		intent.putParcelableArrayListExtra("markers", markers);
		intent.putParcelableArrayListExtra("polylines", lines);
		intent.putIntegerArrayListExtra("icons", route.getMarkerIcons());
		intent.putExtra("route_edges", route.getOrigin().getCode() + " - " + route.getDestination().getCode());
		startActivity(intent);
	}

	/**
	 * Writes the current steps and request to a PDF off the main thread. The three task params are
	 * steps, routeRequest and share, which writePdf reads back by position.
	 */
	void exportPdf(final boolean share) {
		executeTask(new AsyncTask() {
			private File pdfFile;
			// Set in the background from params[2] and read in showResult on the main thread.
			private Boolean shareAfter;

			@Override
			protected Object doInBackground(Object[] params) {
				return writePdf(params);
			}


			@Override
			protected void onPostExecute(Object result) {
				showResult((Boolean) result);
			}


			protected Boolean writePdf(Object... params) {
				List<BusStop> steps = (List<BusStop>) params[0];
				TripPlan routeRequest = (TripPlan) params[1];
				shareAfter = (Boolean) params[2];

				boolean writeSuccess;
				RoutePdfWriter exporter;
				// Locale.US keeps the timestamp in ASCII digits. The name is the localized prefix,
				// an underscore, the timestamp down to seconds, then .pdf, so two exports in the
				// same second get the same name.
				final DateFormat dateformat = new SimpleDateFormat(
						"ddMMyyyy_HHmmss", Locale.US);
				String timeStamp = dateformat.format(new Date());
				String fileName = getString(R.string.pdf_name_prefix) + "_" + timeStamp + ".pdf";
				exporter = new RoutePdfWriter(fileName, steps, routeRequest, getResources());
				pdfFile = exporter.export();

				// A null file from the writer counts as failure.
				writeSuccess = pdfFile != null;

				return writeSuccess;
			}


			protected void showResult(Boolean success) {
				if (success) {
					Toast.makeText(context,
							R.string.route_plan_exported_to_pdf,
							Toast.LENGTH_SHORT).show();

					if(shareAfter) {
						Intent shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("application/pdf");

						// The file is shared through a content URI from the app's FileProvider,
						// whose authority is the package name plus .fileprovider; the read grant
						// lets the receiving app open it.
						Uri uri = FileProvider.getUriForFile(RouteActivity.this,
								getApplicationContext().getPackageName() + ".fileprovider",
								pdfFile);

						shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
						shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						startActivity(Intent.createChooser(
								shareIntent, "Share route plan..."));
					}

				} else {
					Toast.makeText(context,
							R.string.route_plan_not_exported_to_pdf,
							Toast.LENGTH_SHORT).show();
				}
			}
		}, steps, routeRequest, share);
	}

	private void readRouteRequest(Intent caller) {
		// A missing extra leaves routeRequest null, which onCreate treats as nothing to show.
		routeRequest = caller.getParcelableExtra("it.valnevan.bus.roma.extra.ROUTE_REQUEST");
	}

	/**
	 * Background planner for a TripPlan. On success the callback receives the RouteDetails; on a
	 * known address error, a message code goes to the Handler so the activity shows a dialog.
	 */
	public static class RouteLoadTask extends ProgressTask {
		private static final String LOG_TAG = RouteActivity.class.getSimpleName() + "$RouteLoadTask";

		public RouteLoadTask(Context context, BaseActivity caller,
							 Handler handler, TaskCallback callback,
							 boolean endCallerOnException) {
			super(context, caller, handler, callback, endCallerOnException);
		}


		@Override
		protected void onPreExecute() {
			// onComplete is called here, before the background work, not after it.
			super.onPreExecute();

			if (taskCallback != null) {
				taskCallback.onComplete();
			}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return computeRoute((TripPlan[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			RouteDetails plan = (RouteDetails) result;
			deliverRoute(plan);
		}

		/**
		 * Any exception from the planner is logged and kept in exception, and null is returned, so
		 * deliverRoute decides by the stored exception rather than by the result.
		 */
		protected RouteDetails computeRoute(TripPlan... params) {
			RoutePlanner routePlanner = RoutePlanner.getInstance();
			TripPlan routeRequest = params[0];
			RouteDetails plan = null;
			try {
				plan = routePlanner.planRoute(ApiSession.getToken(),
						routeRequest, ApiSession.getLanguage(), context);
			} catch (Exception e) {
				Log.e(LOG_TAG, e.getMessage(), e);
				this.exception = e;
			}
			return plan;
		}

		/**
		 * Runs the base post-execute step first, then either delivers the plan or turns the stored
		 * exception into Handler messages. Codes 1 to 3 send invalid-address messages and codes 4
		 * to 6 ambiguous ones; exceptions that classifyError rethrows are only printed.
		 */
		protected void deliverRoute(RouteDetails plan) {
			super.onPostExecute(plan);

			if (this.exception == null && taskCallback != null) {
				taskCallback.onResult(plan);
			} else {
				try {
					// Example: an EndpointErrorException with code 1 marks the destination invalid
					// and classifies as 2. That sends message 4 and shows the invalid destination
					// dialog.
					int errorType = classifyError(exception);
					switch (errorType) {
					case 1:
						sendResultMessage(true, true);
						break;
					case 2:
						sendResultMessage(false, true);
						break;
					case 3:
						sendResultMessage(true, false);
						break;
					case 4:
					{
						showErrorMessages(exception, true, false);
						break;
					}
					case 5: {
						showErrorMessages(exception, false, true);
						break;
					}
					case 6:
					{
						showErrorMessages(exception, true, true);
						break;
					}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Posts picker messages for the flagged sides that have options; a side whose list is null
		 * or empty gets no message.
		 */
		private void showErrorMessages(Exception exception,
				boolean fromAmbiguous,boolean toAmbiguous) {

			if(!(exception instanceof AmbiguousAddressException))
				return;

			AmbiguousAddressException ambiguousAddressException = (AmbiguousAddressException)exception;
			Message destinationMessage, sourceMessage;
			List<String> sourceAddressOptions = ambiguousAddressException.getStartAddresses();
			List<String> destinationAddressOptions = ambiguousAddressException.getEndAddresses();

			destinationMessage = null;
			sourceMessage = null;

			if (fromAmbiguous) {
				if(sourceAddressOptions != null && sourceAddressOptions.size() > 0) {
					sourceMessage = handler.obtainMessage(0, sourceAddressOptions);
				}
			}

			if (toAmbiguous) {
				if(destinationAddressOptions != null && destinationAddressOptions.size() > 0) {
					destinationMessage = handler.obtainMessage(1, destinationAddressOptions);
				}
			}

			if((sourceAddressOptions != null && sourceAddressOptions.size() > 0)
					|| (destinationAddressOptions != null && destinationAddressOptions.size() > 0)) {
				// Both messages go to the front of the queue, destination first, so the source
				// message ends up ahead and the source picker opens before the destination picker.
				if (toAmbiguous && destinationMessage != null) {
					handler.sendMessageAtFrontOfQueue(destinationMessage);
				}

				if (fromAmbiguous && sourceMessage != null) {
					handler.sendMessageAtFrontOfQueue(sourceMessage);
				}
			}
		}

		/**
		 * Maps the flags to code 2 (both), 3 (source) or 4 (destination). Callers here always set
		 * at least one flag, so the first message obtained is always replaced.
		 */
		private void sendResultMessage(boolean fromInvalid,
				boolean toInvalid) {
			Message message = handler.obtainMessage();
			if (fromInvalid && toInvalid) {
				message = handler.obtainMessage(2);
			} else if (fromInvalid) {
				message = handler.obtainMessage(3);
			} else if (toInvalid) {
				message = handler.obtainMessage(4);
			}
			handler.sendMessage(message);
		}


		/**
		 * Turns endpoint codes into invalid flags and ambiguous codes into ambiguous flags, then
		 * maps them to 1 to 6. Invalid wins over ambiguous, and codes outside 0 to 2 fall to 1,
		 * meaning both invalid. Any other exception type is rethrown.
		 */
		private int classifyError(Exception e) throws Exception {
			boolean sourceInvalid = false, destinationInvalid = false,
					sourceAmbiguous = false, destinationAmbiguous = false;
			int type = 0;

			if (e instanceof EndpointErrorException) {
				EndpointErrorException error = (EndpointErrorException) e;
				type = error.getCode();

				switch (type) {
				case 0:
					sourceInvalid = true;
					break;
				case 1:
					destinationInvalid = true;
					break;
				case 2:
					sourceInvalid = true;
					destinationInvalid = true;
					break;
				}
			} else if (e instanceof AmbiguousAddressException) {
				AmbiguousAddressException error = (AmbiguousAddressException) e;
				type = error.getCode();

				switch (type) {
				case 0:
					sourceAmbiguous = true;
					break;
				case 1:
					destinationAmbiguous = true;
					break;
				case 2:
					sourceAmbiguous = true;
					destinationAmbiguous = true;
					break;
				}
			} else {
				throw e;
			}

			if (sourceInvalid && destinationInvalid) {
				return 1;
			} else if (sourceInvalid) {
				return 3;
			} else if (destinationInvalid) {
				return 2;
			} else if (sourceAmbiguous && destinationAmbiguous) {
				return 6;
			}

			else if (sourceAmbiguous) {
				return 4;
			} else if (destinationAmbiguous) {
				return 5;
			}

			return 1;
		}
	}

	/**
	 * Feeds the steps list with one row per BusStop; the stop's getId value acts as a row type
	 * that chooses icons, title and background.
	 */
	private static class RouteStepsAdapter extends BaseAdapter {

		private Context context;
		private List<BusStop> stops;

		public RouteStepsAdapter(Context context, List<BusStop> stops) {
			this.context = context;
			this.stops = stops;
		}

		@Override
		public int getCount() {
			return stops.size();
		}

		@Override
		public Object getItem(int pos) {
			return stops.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return stops.get(pos).hashCode();
		}

		@Override
		public boolean isEnabled(int pos) {
			// A row is enabled when it has a sort order other than -1 or is a named stop, and it
			// is never the first or last row; with three rows, only the middle one can be enabled.
			return (hasIdentifier(pos) || isSelectableStop(pos))
					&& !isEndpoint(pos);
		}

		@Override
		public boolean areAllItemsEnabled() {
			// false makes the ListView ask isEnabled for each row.
			return false;
		}

		public boolean isEndpoint(int pos) {
			return (pos == 0) || (pos == stops.size() - 1);
		}

		public boolean hasIdentifier(int pos) {
			return stops.get(pos).getSortOrder() != -1;
		}

		public boolean isSelectableStop(int pos) {
			BusStop stop = stops.get(pos);
			// getId is read as the row type; only types 4 and 8 with a non-empty name count as
			// stop rows that can open the bus list.
			int type = stop.getId();
			String name = stop.getName();
			return ((type == 4) || (type == 8))
					&& (name != null && !TextUtils.isEmpty(name));
		}

		/**
		 * Views are recycled through a ViewHolder, so every visibility, drawable and background is
		 * reset before the type switch sets it again; otherwise a recycled row would keep the
		 * previous row's state.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RouteStepsAdapter.ViewHolder holder;

			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater
						.inflate(R.layout.route_row , null);

				holder = new RouteStepsAdapter.ViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.description = (TextView) convertView
						.findViewById(R.id.description);
				holder.waitingTime = (TextView) convertView
						.findViewById(R.id.waitingTime);
				holder.startIcon = convertView
						.findViewById(R.id.stopsActivityRowIconStart);
				holder.icon = (ImageView) convertView
						.findViewById(R.id.stopsActivityRowIcon);
				holder.stopIcon = convertView
						.findViewById(R.id.stopsActivityRowIconStop);
				holder.means = (ImageView) convertView
						.findViewById(R.id.stopsActivityRowMeans);
				holder.stepDetails = (LinearLayout) convertView
						.findViewById(R.id.stepDetails);
				holder.time = (TextView) convertView
						.findViewById(R.id.stopsActivityRowTime);

				convertView.setTag(holder);
			} else {
				holder = (RouteStepsAdapter.ViewHolder) convertView.getTag();
			}

			BusStop stop = stops.get(position);
			int stopType;
			int iconId = R.drawable.ic_stops_default;
			int iconResource = 0;
			int titleId = 0;
			int backgroundId;

			// The themed background is resolved on every bind and the array recycled; rows other
			// than types 4 and 8 get a transparent background instead.
			TypedArray typedArray = context.getTheme().obtainStyledAttributes(
					new int[] { R.attr.secondaryHeaderBackground });
			backgroundId = typedArray
					.getResourceId(0, 0);
			typedArray.recycle();

			holder.description.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
					0);
			holder.means.setVisibility(View.INVISIBLE);
			holder.icon.setVisibility(View.VISIBLE);
			holder.startIcon.setVisibility(View.VISIBLE);
			holder.startIcon.setBackgroundResource(R.color.fifth_grey);
			holder.stopIcon.setVisibility(View.VISIBLE);
			holder.stopIcon.setBackgroundResource(R.color.fifth_grey);
			holder.title.setVisibility(View.GONE);
			holder.waitingTime.setVisibility(View.GONE);

			stopType = stop.getId();
			switch (stopType) {
				// Types 1 and 2 are the route's start and end: type 1 hides the start-side view
				// and type 2 hides the stop-side view.
				case 1:
					iconId = R.drawable.ic_stop_terminus_circle;								titleId = R.string.route_start_text;
					holder.startIcon.setVisibility(View.INVISIBLE);
					holder.means.setVisibility(View.INVISIBLE);
					break;
				case 2:
					iconId = R.drawable.ic_stop_terminus_circle;
					titleId = R.string.route_stop_text;
					holder.stopIcon.setVisibility(View.INVISIBLE);
					holder.means.setVisibility(View.INVISIBLE);
					break;
				case 4:
					holder.means.setVisibility(View.INVISIBLE);
					break;
				case 8:
					holder.means.setVisibility(View.INVISIBLE);
					break;
				case 64:
					titleId = R.string.route_distance_text;
					holder.means.setVisibility(View.INVISIBLE);
					break;
				case 32:
					titleId = R.string.route_time_text;
					holder.means.setVisibility(View.INVISIBLE);
					break;
				// Transport types 16, 128, 256 and 512 replace the stop icon with a means icon;
				// stepIcon uses the same mapping.
				case 16:
					iconResource = R.drawable.ic_walk;
					titleId = R.string.route_walk_text;
					holder.icon.setVisibility(View.GONE);
					holder.means.setVisibility(View.VISIBLE);
					break;
				case 128:
					iconResource = R.drawable.ic_bus_black_small_no_pad;
					holder.icon.setVisibility(View.GONE);
					holder.means.setVisibility(View.VISIBLE);
					break;
				case 256:
					iconResource = R.drawable.ic_train;
					holder.icon.setVisibility(View.GONE);
					holder.means.setVisibility(View.VISIBLE);
					break;
				case 512:
					iconResource = R.drawable.ic_metro;
					holder.icon.setVisibility(View.GONE);
					holder.means.setVisibility(View.VISIBLE);
					break;
				default:
					break;
			}

			// only stop rows keep the themed header background
			if (stopType != 4 && stopType != 8) {
				backgroundId = android.R.color.transparent;
			}

			holder.icon.setImageResource(iconId);

			if (iconResource != 0)
				holder.means.setImageResource(iconResource);

			holder.description.setText(stop.getCode());

			if (titleId != 0) {
				holder.title.setVisibility(View.VISIBLE);
				holder.title.setText(titleId);
			}

			// The neighborhood text goes in the waitingTime view, which stays hidden when the text
			// is empty.
			if (!TextUtils.isEmpty(stop.getNeighborhood())) {
				holder.waitingTime.setVisibility(View.VISIBLE);
				holder.waitingTime.setText(stop.getNeighborhood());
			}

			holder.stepDetails.setBackgroundResource(backgroundId);

			if (isSelectableStop(position)) {
				holder.description.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.ic_right_arrow, 0);
			}

			// A street address replaces the means icon with the time text, even on transport rows.
			if (!TextUtils.isEmpty(stop.getStreetAddress())) {
				holder.means.setVisibility(View.GONE);
				holder.time.setVisibility(View.VISIBLE);
				holder.time.setText(stop.getStreetAddress());
			} else {
				holder.time.setVisibility(View.GONE);
			}

			return convertView;
		}

		class ViewHolder {
			TextView description;
			TextView title;
			TextView waitingTime;
			TextView time;
			ImageView icon;
			ImageView means;
			View startIcon;
			View stopIcon;
			LinearLayout stepDetails;
		}
	}

	/**
	 * Returns 0 for every type except the four transport ones, which lets addSummaryViews skip a
	 * leg.
	 */
	private int stepIcon(BusStop stop) {
		int iconResource = 0;
		switch (stop.getId()) {
		case 16:
			iconResource = R.drawable.ic_walk;
			break;
		case 128:
			iconResource = R.drawable.ic_bus_black_small_no_pad;
			break;
		case 256:
			iconResource = R.drawable.ic_train;
			break;
		case 512:
			iconResource = R.drawable.ic_metro;
			break;
		}
		return iconResource;
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // The base class handles the result first; StoragePermission then receives the request
        // code and grants.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        StoragePermission.onStoragePermissionResult(this, requestCode, grantResults);
    }

	/**
	 * Ambiguous and invalid addresses get this screen's own dialogs, not the generic alert.
	 */
	@Override
	void showExceptionDialog(Exception e) {
		if (!(e instanceof AmbiguousAddressException || e instanceof EndpointErrorException)) {
			super.showExceptionDialog(e);
		}
	}
}
