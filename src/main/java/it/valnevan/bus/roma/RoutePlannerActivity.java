/*
 * Collects a trip request for Rome's public transport and packs it into a TripPlan that is handed
 * to RouteActivity. The request holds a start and a stop, each typed as a street address, a map
 * point or a bus stop, plus date, time, transport toggles and an option. The two position spinners
 * drive updatePositionType, which reshapes the matching text field and its side button. Later,
 * readPosition turns each field back into a Waypoint using the integer type fields that the
 * spinner listeners keep in step. Favourite addresses come from shared preferences, and map points
 * come back from PickPositionMapActivity through onActivityResult. The fused location client feeds
 * currentLocation so the menu can fill the start field with a geocoded street; the client and the
 * preference listener both attach in onStart and detach in onStop.
 */
package it.valnevan.bus.roma;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

import it.valnevan.bus.roma.model.AddressUtils;
import it.valnevan.bus.roma.model.TripPlan;
import it.valnevan.bus.roma.model.waypoint.PointWaypoint;
import it.valnevan.bus.roma.model.waypoint.StopWaypoint;
import it.valnevan.bus.roma.model.waypoint.StreetAddress;
import it.valnevan.bus.roma.model.waypoint.Waypoint;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Activity to plan a route from an address to another one passing on public
 * transports of Rome
 */
public class RoutePlannerActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener,
		TimePickerDialog.OnTimeSetListener, SharedPreferences.OnSharedPreferenceChangeListener,
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
		FavoriteAddressDialogFragment.FavoriteAddressListener {

	private static final String LOG_TAG = RoutePlannerActivity.class.getSimpleName();
	/**
	 * Time of day shown on the time button and put into the trip; hour comes from HOUR_OF_DAY, so
	 * it runs from 0 to 23.
	 */
	private int minute;
	private int hour;
	private Context context;
	private ImageView swapButton;
	private EditText startAddressField;
	private Spinner stopPositionSpinner;
	private Spinner startPositionSpinner;
	private ImageButton stopOptionsButton;
	private ImageView startOptionsView;
	private EditText stopAddressField;
	private CheckBox busToggle;
	private Button dateButton;
	private CheckBox metroToggle;
	private CheckBox trainToggle;
	private Button timeButton;
	private RadioGroup dateGroup;
	private FloatingActionButton calculateButton;
	private Spinner optionsSpinner;
	private SimpleAdapter savedAddressAdapter;
	private boolean isDeparture = true;
	/**
	 * Selected date; month is zero-based as in Calendar, so the date button adds one when showing
	 * it.
	 */
	protected int year;
	protected int month;
	protected int day;
	/**
	 * Latest fix from the fused provider, null until one arrives. While it is null the menu shows
	 * a loading view and the use-my-location action does nothing.
	 */
	protected Location currentLocation;
	private GoogleApiClient googleApiClient;
	private LocationRequest locationRequest;
	private LocationListener locationCallback;
	/**
	 * Receives each calculated start and stop pair as one joined string.
	 */
	private RecentSearchStore routeHistory;
	/**
	 * Home and work favourites, rebuilt from preferences on each refresh and handed to the
	 * favourite picker dialog.
	 */
	private AddressOption homeAddress;
	private AddressOption workAddress;

	private SharedPreferences preferences;
	/**
	 * Selected index of each position spinner (0 address, 1 point, 2 stop). readPosition relies on
	 * these rather than on the spinners, so every place that changes a spinner has to keep them in
	 * step.
	 */
	private int startPositionType;
	private int stopPositionType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.route_planner_layout);
		setupToolbar();
		setTitle(R.string.route_planner_header);
		context = this;
		// Keeps the soft keyboard hidden when the screen opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		preferences = PreferenceManager.getDefaultSharedPreferences(RoutePlannerActivity.this);
		startAddressField = (EditText) findViewById(R.id.route_planner_startaddress_edittext);
		stopAddressField = (EditText) findViewById(R.id.route_planner_stopaddress_edittext);
		swapButton = (ImageView) findViewById(R.id.invert_address);
		swapButton.setOnClickListener(v -> swapAddresses());
		
		startPositionSpinner = (Spinner) findViewById(R.id.routePlannerStartPositionSpinner);
		startPositionSpinner.setAdapter(new PositionTypeAdapter(context, R.layout.position_type_spinner_row));
		// The initial selection is read right away so the type field holds a value before the
		// first listener callback.
		startPositionType = startPositionSpinner.getSelectedItemPosition();
		startPositionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The type is stored before the field is reshaped, since readPosition reads this
                // field rather than the spinner.
                startPositionType = i;
                updatePositionType(true, i);
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
		startOptionsView = (ImageView) findViewById(R.id.route_planner_startaddress_options);
		// The side button's action depends on the start type: the favourite picker for an address,
		// the map picker for a point, and nothing for a bus stop, where updatePositionType hides
		// the button.
		startOptionsView.setOnClickListener(v -> {
			switch (getPositionType(true)) {
			case ADDRESS:
				// favourite address picker for the start field
				showPicker(2);
				break;
			case POINT:
				Intent intent = new Intent();
				intent.setClass(context, PickPositionMapActivity.class);
				// The current text, which for a point is "lat,lng", goes to the map picker;
				// request code 100 tells onActivityResult to write the result into the start
				// field.
				intent.putExtra("it.valnevan.bus.roma.extra.LATLNG", startAddressField.getText().toString());
				intent.putExtra("it.valnevan.bus.roma.extra.PICK_POSITION", 100);
				startActivityForResult(intent, 100);
				break;

			default:
				break;
			}
		});
		stopPositionSpinner = (Spinner) findViewById(R.id.routePlannerStopPositionSpinner);
		stopPositionSpinner.setAdapter(new PositionTypeAdapter(context, R.layout.position_type_spinner_row));
		stopPositionType = stopPositionSpinner.getSelectedItemPosition();
		stopPositionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				stopPositionType = arg2;
				updatePositionType(false, arg2);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				// Do nothing
			}
		});
		stopOptionsButton = (ImageButton) findViewById(R.id.route_planner_stopaddress_options);
		// Same as the start button but for the stop field, with picker kind 3 and request code
		// 200.
		stopOptionsButton.setOnClickListener(v -> {
			switch (getPositionType(false)) {
			case ADDRESS:
				// favourite address picker for the stop field
				showPicker(3);
				break;
			case POINT:
				Intent intent = new Intent();
				intent.setClass(context, PickPositionMapActivity.class);
				intent.putExtra("it.valnevan.bus.roma.extra.LATLNG", stopAddressField.getText().toString());
				intent.putExtra("it.valnevan.bus.roma.extra.PICK_POSITION", 200);
				startActivityForResult(intent, 200);
				break;

			default:
				break;
			}
		});
        // Gathers the autocomplete list from the string arrays addresses_array_0 to
        // addresses_array_35, looked up by name through reflection on R.array. If a lookup fails,
        // the loop adds array 0 and stops, so a failure at i = 3 leaves arrays 0 to 2 plus array 0
        // a second time.
        List<String> autoCompleteValues = new ArrayList<>();
		for (int i = 0; i < 36; i++) {
			int index = 0;
			try {
				index = R.array.class.getField("addresses_array_" + i).getInt(R.array.class);
			} catch (Exception e) {
				e.printStackTrace();
				String[] values = getResources().getStringArray(R.array.addresses_array_0);
				autoCompleteValues.addAll(Arrays.asList(values));
				break;
			}
			String[] values = getResources().getStringArray(index);
			autoCompleteValues.addAll(Arrays.asList(values));
		}
		String[] addresses = autoCompleteValues.toArray(new String[0]);
		// One adapter serves both fields; suggestions appear once three characters are typed.
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, addresses);
		((AutoCompleteTextView) startAddressField).setAdapter(adapter);
		((AutoCompleteTextView) startAddressField).setThreshold(3);
		((AutoCompleteTextView) stopAddressField).setAdapter(adapter);
		((AutoCompleteTextView) stopAddressField).setThreshold(3);
		routeHistory = new RecentSearchStore(context);
		dateButton = (Button) findViewById(R.id.routePlanner_date_button);
		dateButton.setOnClickListener(v -> showPicker(0));
		dateGroup = (RadioGroup) findViewById(R.id.routePlanDateGroup);
		// Date and time start at the current moment in the default locale.
		final Calendar c = Calendar.getInstance(Locale.getDefault());
		year = c.get(Calendar.YEAR);
		month = c.get(Calendar.MONTH);
		day = c.get(Calendar.DAY_OF_MONTH);
		timeButton = (Button) findViewById(R.id.routePlanner_time_button);
		timeButton.setOnClickListener(v -> showPicker(1));
		hour = c.get(Calendar.HOUR_OF_DAY);
		minute = c.get(Calendar.MINUTE);
		busToggle = (CheckBox) findViewById(R.id.busToggle);
		// All three transports start enabled, which gives a transport mask of 7.
		busToggle.setChecked(true);
		metroToggle = (CheckBox) findViewById(R.id.metroToggle);
		metroToggle.setChecked(true);
		trainToggle = (CheckBox) findViewById(R.id.trainToggle);
		trainToggle.setChecked(true);
		optionsSpinner = (Spinner) findViewById(R.id.routePlanner_options_spinner);
		ArrayAdapter<CharSequence> spinnerArrayAdapter = ArrayAdapter.createFromResource(this, R.array.route_planner_options,
				android.R.layout.simple_spinner_item);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		optionsSpinner.setAdapter(spinnerArrayAdapter);
		optionsSpinner.setSelection(0);
		calculateButton = (FloatingActionButton) findViewById(R.id.routePlanner_calculate_btn);
		calculateButton.setOnClickListener(v -> {
			// Both fields must be non-empty, and each must parse into a Waypoint for its type;
			// both failures show the same missing-data alert.
			if (!hasRequiredFields()) {
				showAlert(R.string.error_alert_missing_data, false);
				return;
			}
			if (!isInputValid()) {
				showAlert(R.string.error_alert_missing_data, false);
				return;
			}
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			// The pair is stored in the search history as one string joined by a bar, so start "A"
			// and stop "B" become "A|B" under kind 2.
			Waypoint origin = readPosition(true);
			Waypoint dest = readPosition(false);
			String orig = origin.getDisplayName();
			String dst = dest.getDisplayName();
			String separator = "|";
			String text = TextUtils.join(separator, new String[] { orig, dst });
			routeHistory.addSearch(2, text);
			// buildTripPlan reads both positions again, so the Waypoints are built a second time
			// from the same text.
			TripPlan tripRequest = buildTripPlan();
			Intent intent = new Intent();
			intent.setClass(context, RouteActivity.class);
			intent.putExtra("it.valnevan.bus.roma.extra.ROUTE_REQUEST", tripRequest);
			startActivity(intent);
		});
		updateDateButton();
		updateTimeButton();
		// The client is only built here; onStart connects it, and onConnected goes on to the
		// permission request.
		googleApiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API).addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).build();
		locationRequest = new LocationRequest();
		// Updates are requested at high accuracy every 5 seconds, and accepted as often as once a
		// second.
		locationRequest = LocationRequest.create();
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		locationRequest.setInterval(5000L);
		locationRequest.setFastestInterval(1000L);

		// Each fix replaces currentLocation and invalidates the menu, so onPrepareOptionsMenu runs
		// again with the new value.
		locationCallback = location -> {
            currentLocation = location;
            invalidateOptionsMenu();
        };
		// Runs last, once the fields and spinners exist, so the START_ADDRESS and STOP_ADDRESS
		// extras can fill them; absent extras are skipped.
		prefillFromIntent(getIntent());
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Any preference change rebuilds the favourites, whatever the key; the listener is only
		// registered between onStart and onStop.
		refreshSavedAddresses();
	}

	@Override
	public void onDateSet(DatePicker datePicker, int year, int month, int day) {
		// Update the date button
		this.year = year;
		this.month = month;
		this.day = day;
		updateDateButton();
	}

	@Override
	public void onAddressSelected(int kind, String address) {
		// Kind 2 is the start field, as in showPicker; any other kind, including 3, fills the stop
		// field.
		EditText field = stopAddressField;
		if (kind == 2)
			field = startAddressField;
		field.setText(address);
	}

	@Override
	public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
		// Update the time button
		hour = hourOfDay;
		this.minute = minute;
		updateTimeButton();
	}

	/**
	 * Reads the spinner's own selection rather than the stored type field, then maps it through
	 * positionTypeAt.
	 */
	private PositionType getPositionType(boolean start) {
		int selectedItemPosition = 0;
		Spinner spinner = stopPositionSpinner;
		if (start) {
			spinner = startPositionSpinner;
			selectedItemPosition = spinner.getSelectedItemPosition();
		} else {
			selectedItemPosition = spinner.getSelectedItemPosition();
		}
		return positionTypeAt(selectedItemPosition);
	}

	/**
	 * Positions outside 0 to 2 fall back to ADDRESS. The order must match the icon and name arrays
	 * of PositionTypeAdapter and the cases of readPosition.
	 */
	private PositionType positionTypeAt(int position) {
		switch (position) {
		case 0:
			return PositionType.ADDRESS;
		case 1:
			return PositionType.POINT;
		case 2:
			return PositionType.BUS_STOP;

		default:
			return PositionType.ADDRESS;
		}
	}

	/**
	 * Selects the spinner item and reshapes the field and side button for the type. The stored
	 * type field is not set here; it follows when the spinner listener fires for the new
	 * selection.
	 */
	protected void updatePositionType(boolean start, int position) {
		EditText field = stopAddressField;
		Spinner spinner = stopPositionSpinner;
		ImageView button = stopOptionsButton;
		if (start) {
			field = startAddressField;
			spinner = startPositionSpinner;
			button = startOptionsView;
		}
		spinner.setSelection(position);
		switch (positionTypeAt(position)) {
		case ADDRESS:
			field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
			field.setEnabled(true);
			// Moves the cursor to the end of any existing text.
			field.setSelection(field.getText().length());
			field.setHint(R.string.route_planner_address_hint);
			((AutoCompleteTextView) field).setDropDownHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			button.setVisibility(View.VISIBLE);
			button.setImageResource(R.drawable.ic_favorite);
			break;
		case POINT:
			// A point field is disabled because its text only comes from the map picker or a
			// prefilled location, never from typing.
			field.setEnabled(false);
			field.setHint(R.string.route_planner_map_hint);
			button.setVisibility(View.VISIBLE);
			button.setImageResource(R.drawable.ic_pick_position);
			break;
		case BUS_STOP:
			// Stop codes are numeric, so the keyboard switches to digits, and a zero drop-down
			// height hides the address suggestions.
			field.setInputType(InputType.TYPE_CLASS_NUMBER);
			field.setEnabled(true);
			field.setHint(R.string.route_planner_bus_stop_hint);
			field.setSelection(field.getText().length());
			((AutoCompleteTextView) field).setDropDownHeight(0);
			button.setVisibility(View.INVISIBLE);
			break;

		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick, or a result without data, leaves the fields as they are.
		if (resultCode == Activity.RESULT_CANCELED || data == null)
			return;
		String latString = data.getStringExtra("it.valnevan.bus.roma.extra.LAT_STRING");
		String lngString = data.getStringExtra("it.valnevan.bus.roma.extra.LNG_STRING");
		if (latString == null || lngString == null)
			return;
		// Request code 100 came from the start button; any other code that carries both extras is
		// written to the stop field. Extras "41.9" and "12.5" become "41.9,12.5", the form
		// readPosition splits.
		boolean start = (requestCode == 100);
		if (start) {
			startAddressField.setText(latString + "," + lngString);
		} else {
			stopAddressField.setText(latString + "," + lngString);
		}
		// Index 1 is the point type, so the filled field is disabled and shows the map icon.
		updatePositionType(start, 1);
	}

	private void prefillFromIntent(Intent data) {
		Waypoint startAddress = (Waypoint) data.getSerializableExtra("it.valnevan.bus.roma.extra.START_ADDRESS");
		Waypoint stopAddress = (Waypoint) data.getSerializableExtra("it.valnevan.bus.roma.extra.STOP_ADDRESS");
		prefillAddress(startAddress, true);
		prefillAddress(stopAddress, false);
	}

	private void prefillAddress(Waypoint address, boolean start) {
		EditText field;
        if (address == null) {
            return;
        }
        field = stopAddressField;
		if (start) {
			field = startAddressField;
		}
		// Each Waypoint kind sets the text only when it has something to show, then switches the
		// field to the matching type: 0 for a street, 1 for a point, 2 for a stop.
		if (address instanceof StreetAddress) {
			StreetAddress streetAddress = (StreetAddress) address;
			if (field != null && !TextUtils.isEmpty(streetAddress.getStreet())) {
				field.setText(streetAddress.getStreet());
			}
			updatePositionType(start, 0);
		} else if (address instanceof PointWaypoint) {
			PointWaypoint pointAddress = (PointWaypoint) address;
			// A point without coordinates leaves both the field and its type unchanged.
			if (pointAddress.getLatLng() == null) {
				return;
			}
			String value = pointAddress.getLatLng().latitude + "," + pointAddress.getLatLng().longitude;
            if (field != null) {
                field.setText(value);
            }
			updatePositionType(start, 1);
		} else if (address instanceof StopWaypoint) {
			StopWaypoint stopAddress = (StopWaypoint) address;
			if (field != null && !TextUtils.isEmpty(stopAddress.getStopName())) {
				field.setText(stopAddress.getStopName());
			}
			updatePositionType(start, 2);
		}
	}

	/**
	 * Called when the activity will start interacting with the user.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Also rebuilds the favourites on first start, so they exist before any picker can open.
		refreshSavedAddresses();
	}

	private void refreshSavedAddresses() {
		String home_address = preferences.getString("home_address", null);
		String work_address = preferences.getString("work_address", null);
		// An empty preference marks the option as having no value and shows the summary string in
		// place of an address.
		homeAddress = new AddressOption(getString(R.string.pref_home_address_title), !TextUtils.isEmpty(home_address),
				TextUtils.isEmpty(home_address) ? getString(R.string.pref_home_address_summary) : home_address);
		workAddress = new AddressOption(getString(R.string.pref_work_address_title), !TextUtils.isEmpty(work_address),
				TextUtils.isEmpty(work_address) ? getString(R.string.pref_work_address_summary) : work_address);
		// Positions 0 and 1 are home and work; the "type" and "value" keys fill the two text lines
		// of each row.
		List<Map<String, String>> datas = new ArrayList<>(2);
		datas.add(0, homeAddress.toMap());
		datas.add(1, workAddress.toMap());
		savedAddressAdapter = new SimpleAdapter(context, datas, android.R.layout.simple_list_item_2, new String[] {
				"type", "value" }, new int[] { android.R.id.text1, android.R.id.text2 });
		savedAddressAdapter.notifyDataSetChanged();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with the unregister in onStop, so preference changes are only heard while the
		// activity is started.
		preferences.registerOnSharedPreferenceChangeListener(this);
		googleApiClient.connect();
	}

	@Override
	public void onStop() {
		preferences.unregisterOnSharedPreferenceChangeListener(this);
		// Removing updates needs a connected client, so it is skipped when the connection never
		// came up.
		if (googleApiClient.isConnected()) {
			LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, locationCallback);
		}
		googleApiClient.disconnect();
		super.onStop();
	}

	private void updateDateButton() {
		// Shows day/month/year without zero padding, so day 5 of month index 0 reads as "5/1/"
		// followed by the year.
		dateButton.setText(new StringBuilder()
				// Month is 0 based so add 1
				.append(day).append("/").append(month + 1).append("/").append(year));
	}

	private void updateTimeButton() {
		// Only the minute is padded: hour 9 and minute 5 give "9:05", while hour 14 and minute 30
		// give "14:30".
		timeButton.setText(new StringBuilder().append(hour).append(":").append(minute < 10 ? "0" + minute : minute));
	}

	/**
	 * Shows the dialog for the given kind: 0 date, 1 time, 2 favourite start
	 * address, 3 favourite stop address.
	 */
	private void showPicker(int kind) {
		// Unknown kinds leave the dialog null, and nothing is shown. Every dialog uses the same
		// fragment tag.
		DialogFragment dialog = null;
		switch (kind) {
		case 0:
			dialog = DatePickerFragment.newInstance(year, month, day);
			break;
		case 1:
			dialog = TimePickerFragment.newInstance(hour, minute, isDeparture);
			break;
		case 3:
		case 2:
			// Kinds 2 and 3 share the favourite dialog; the kind travels with it and comes back in
			// onAddressSelected to choose the field.
			dialog = FavoriteAddressDialogFragment.newInstance(kind, homeAddress, workAddress);
			break;

		default:
			break;
		}
		if (dialog != null) {
			dialog.show(getSupportFragmentManager(), "dialog");
		}
	}

	private void resetForm() {
		// Restores every input to its starting state: option 0, empty fields of address type, all
		// transports on, and departure at the current date and time.
		resetOptions();
		resetStartPosition();
		resetStopPosition();
		resetTransportToggles();
		resetDate();
		resetTime();
	}

	private void resetOptions() {
		optionsSpinner.setSelection(0);
	}

	private void resetStartPosition() {
		startAddressField.setText("");
		startPositionSpinner.setSelection(0);
		// The stored type is set directly as well, so readPosition does not see the old type
		// before the spinner listener runs.
		startPositionType = 0;
	}

	private void resetStopPosition() {
		stopAddressField.setText("");
		stopPositionSpinner.setSelection(0);
		stopPositionType = 0;
	}

	private void resetTransportToggles() {
		busToggle.setChecked(true);
		metroToggle.setChecked(true);
		trainToggle.setChecked(true);
	}

	private void resetTime() {
		Calendar now = Calendar.getInstance();
		hour = now.get(Calendar.HOUR_OF_DAY);
		minute = now.get(Calendar.MINUTE);
		updateTimeButton();
	}

	private void resetDate() {
		// Resets to the departure radio button, which buildTripPlan maps to a departure flag of
		// true.
		dateGroup.check(R.id.routePlanDepartureDate);
		Calendar now = Calendar.getInstance();
		year = now.get(Calendar.YEAR);
		month = now.get(Calendar.MONTH);
		day = now.get(Calendar.DAY_OF_MONTH);
		updateDateButton();
	}

	private boolean hasRequiredFields() {
		// Only checks for empty text; whether the text parses is left to isInputValid.
		return (!TextUtils.isEmpty(startAddressField.getText()) && !TextUtils.isEmpty(stopAddressField.getText()));
	}

	protected TripPlan buildTripPlan() {
		// Reads every input at call time, so the plan reflects the form as it stands when
		// calculate is pressed.
		TripPlan tripRequest = new TripPlan();
		tripRequest.setOrigin(readPosition(true));
		tripRequest.setDestination(readPosition(false));
		tripRequest.setTransportMask(getTransportMask());
		// The options spinner position is passed as the walking option; it is 0 after a reset.
		tripRequest.setWalkingOption(optionsSpinner.getSelectedItemPosition());
		// The Date constructor takes years since 1900 and a zero-based month, which is why 1900 is
		// subtracted and month is passed as read from Calendar. The result is in the device's time
		// zone.
		tripRequest.setDepartureTime(new Date(year - 1900, month, day, hour, minute));
		// The departure flag is true when the departure-date radio button is checked.
		tripRequest.setDeparture((dateGroup.getCheckedRadioButtonId() == R.id.routePlanDepartureDate));
		return tripRequest;
	}

	private Waypoint readPosition(boolean start) {
		// Builds a Waypoint from the trimmed text according to the stored type: a street in the
		// city "Roma", a map point, or a stop. Any other type gives null.
		EditText field = stopAddressField;
		int positionType = stopPositionType;
		if (start) {
			field = startAddressField;
			positionType = startPositionType;
		}
		Waypoint result = null;
		switch (positionType) {
		case 0:
			result = new StreetAddress(field.getText().toString().trim(), "Roma");
			break;
		case 1:
			// Expects "lat,lng": "41.9,12.5" gives latitude 41.9 and longitude 12.5. Text without
			// a comma fails on index 1, and non-numeric text fails in parseDouble; isInputValid
			// catches both.
			String[] latLng = field.getText().toString().trim().split(",");
			result = new PointWaypoint(new LatLng(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1])));
			break;
		case 2:
			result = new StopWaypoint(field.getText().toString().trim());
			break;

		default:
			break;
		}
		return result;
	}

	/**
	 * Bit mask of the selected transports: 1 bus, 2 metro, 4 train.
	 */
	private int getTransportMask() {
		// Each checked toggle adds its bit: bus and train checked with metro off gives 1 | 4 = 5,
		// and none checked gives 0.
		return (busToggle.isChecked() ? 1 : 0) | (metroToggle.isChecked() ? 2 : 0)
				| (trainToggle.isChecked() ? 4 : 0);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem mylocationItem = menu.findItem(R.id.useMyLocation);
		// Without fine location permission the item is hidden. With it, a null location shows a
		// loading view and a known location shows the location icon.
		if (checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			mylocationItem.setVisible(false);
		} else {
			if (currentLocation == null) {
				MenuItemCompat.setActionView(mylocationItem, R.layout.loading);
			} else {
				mylocationItem.setIcon(R.drawable.ic_menu_mylocation);
			}
			mylocationItem.setVisible(true);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.route_planner_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both actions still pass the item on to the base class.
		switch (item.getItemId()) {
		case R.id.useMyLocation:
			useCurrentLocation();
			break;
		case R.id.clear:
			resetForm();
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void useCurrentLocation() {
        // Does nothing until a fix has arrived; the task looks up the address in doInBackground.
        if (currentLocation != null) {
            RouteLocationTask mTask = new RouteLocationTask(context, this);
            executeTask(mTask, new Location[] { currentLocation });
        }
	}

	/**
	 * Swaps the start address with stop address
	 */
	private void swapAddresses() {
		// Swaps the texts, the spinner selections and the stored types, so each text keeps the
		// type it was entered with. The spinner listeners then reapply the field settings for the
		// new types.
		Editable startAddress = startAddressField.getText();
		Editable stopAddress = stopAddressField.getText();
		startAddressField.setText(stopAddress);
		stopAddressField.setText(startAddress);
		int start = startPositionType;
		int stop = stopPositionType;
		startPositionSpinner.setSelection(stop);
		stopPositionSpinner.setSelection(start);
		startPositionType = stop;
		stopPositionType = start;
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// A resolvable error starts the Play services resolution flow with request code 9000;
		// otherwise the same code goes to the error dialog.
		if (result.hasResolution()) {
			try {
				result.startResolutionForResult(this, 9000);
			} catch (IntentSender.SendIntentException e) {
				e.printStackTrace();
			}
		} else {
			showPlayServicesError(result.getErrorCode());
		}
	}

	private void showPlayServicesError(int code) {
		Dialog dialog = GooglePlayServicesUtil.getErrorDialog(code, this, 9000);
		dialog.show();
	}

	@Override
	public void onConnected(Bundle bundle) {
		// Check permissions
		LocationPermission.requestLocationAccess(this);
	}

	void startLocationUpdates() {
		// Needs a connected client and granted permission. The last known fix, which can be null,
		// fills currentLocation before the first update arrives.
		currentLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
		LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, locationCallback);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The base class sees the result first, then LocationPermission handles it for this
		// activity.
		LocationPermission.onLocationPermissionResult(this, requestCode, grantResults);
	}

	private boolean isInputValid() {
		// A map point field must hold "lat,lng"; a street typed before switching to a point fails.
		try {
			// The results are discarded; building them only tests that both fields parse for their
			// types.
			readPosition(true);
			readPosition(false);
			return true;
		} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
			return false;
		}
	}

	/**
	 * @see GoogleApiClient.ConnectionCallbacks#onConnectionSuspended(int)
	 */
	@Override
	public void onConnectionSuspended(int cause) {
	}

	protected enum PositionType {
		/**
		 * Declared in the order of spinner positions 0, 1 and 2.
		 */
		ADDRESS, POINT, BUS_STOP
	}

	/**
	 * Resolves the current location to a street and puts it in the start field.
	 */
	public class RouteLocationTask extends ProgressTask {

		public RouteLocationTask(Context context, BaseActivity activity) {
			super(context, activity, null, null, true);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			// params is the one-element Location array passed by useCurrentLocation.
			return lookupAddress((Location[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			showAddress((Address) result);
		}

		/**
		 * Asks the Geocoder for at most one address at the fix. No result, or an IOException,
		 * gives null, which showAddress ignores.
		 */
		protected Address lookupAddress(Location... locations) {
			Location location = locations[0];
			try {
				List<Address> addresses = new Geocoder(context)
						.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
				if (addresses != null && !addresses.isEmpty()) {
					return addresses.get(0);
				}
			} catch (IOException e) {
				Log.e(LOG_TAG, e.getMessage(), e);
			}
			return null;
		}

		protected void showAddress(Address address) {
			// The base post-execute runs first for every result, null included.
			super.onPostExecute(address);
			if (address != null) {
				String thoroughfare = address.getThoroughfare();
				// The start field is switched to the address type before the street name is
				// written.
				updatePositionType(true, 0);
				startAddressField.setText(AddressUtils.formatStreet(thoroughfare));
			}
		}
	}

	public class PositionTypeAdapter extends ArrayAdapter<CharSequence> {

		/**
		 * Names and icons are indexed by spinner position 0 to 2, matching positionTypeAt.
		 */
		private String[] typeNames = getResources().getStringArray(R.array.planner_address_type);
		private int[] iconResIds = { R.drawable.ic_address_no_padding, R.drawable.ic_location_no_padding,
				R.drawable.ic_palina_no_padding };

		public PositionTypeAdapter(Context context, int textViewResourceId) {
			// Three placeholder strings only set the item count to three; the text shown comes
			// from typeNames.
			super(context, textViewResourceId, new String[] { "", "", "" });
		}

		/**
		 * @see android.widget.ArrayAdapter#getView(int, android.view.View,
		 *      android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The closed spinner shows only the icon, reusing the recycled view when one is given.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.position_type_spinner_icon_row, null);
			}
			((AppCompatImageView) convertView).setImageResource(iconResIds[position]);
			return convertView;
		}

		/**
		 * @see android.widget.ArrayAdapter#getDropDownView(int, android.view.View,
		 *      android.view.ViewGroup)
		 */
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			// Drop-down rows show the type name beside its icon, with 8 dp of padding between
			// them.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.position_type_spinner_row, null);
			}
			((AppCompatTextView) convertView).setText(typeNames[position]);
			((AppCompatTextView) convertView).setCompoundDrawablesWithIntrinsicBounds(iconResIds[position], 0, 0, 0);
			((AppCompatTextView) convertView).setCompoundDrawablePadding(AutobusRomaApplication.dpToPx(8));
			return convertView;
		}
	}

	/**
	 * Label, presence flag and display value of one favourite address; it implements Parcelable so
	 * it can be written into a Parcel or Bundle.
	 */
	public static class AddressOption implements Parcelable {

		String label;
		boolean hasValue;
		String value;

		public AddressOption(String label, boolean hasValue, String value) {
			this.label = label;
			this.hasValue = hasValue;
			this.value = value;
		}

		protected AddressOption(Parcel in) {
			label = in.readString();
			// Fields are read in the order writeToParcel writes them, with hasValue travelling as
			// one byte, 1 or 0.
			hasValue = in.readByte() != 0;
			value = in.readString();
		}

		Map<String, String> toMap() {
			Map<String, String> result = new HashMap<>();
			// The "type" and "value" keys are the ones the saved-address adapter binds, and
			// hasValue is stored as "true" or "false".
			result.put("type", label);
			result.put("hasValue", Boolean.toString(hasValue));
			result.put("value", value);
			return result;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(this.label);
			dest.writeByte((byte) (this.hasValue ? 1 : 0));
			dest.writeString(this.value);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * Rebuilds an option through the Parcel constructor, and newArray gives a typed array of
		 * the requested size.
		 */
		public static final Parcelable.Creator<AddressOption> CREATOR = new Parcelable.Creator<AddressOption>() {

			/**
			 * @see Parcelable.Creator#createFromParcel(
			 *      android.os.Parcel)
			 */
			@Override
			public AddressOption createFromParcel(Parcel source) {
				return new AddressOption(source);
			}

			/**
			 * @see Parcelable.Creator#newArray(int)
			 */
			@Override
			public AddressOption[] newArray(int size) {
				return new AddressOption[size];
			}
		};
	}

}
