/*
 * Shows the departures timetable for a stop passed in the launching Intent, one row per departure
 * time, and lets the user pick another date or export the list to PDF. onCreate reads the stop and
 * bus id, then starts a DeparturesLoader that fetches the timetable in the background through
 * BusStopService. showDepartures formats the result into the shared departures list, hands that
 * list to DeparturesAdapter, scrolls toward the current hour and shows the timetable's date.
 * Picking a date starts a new loader for that date, and the PDF export reads the same departures
 * list, so it holds whatever was last loaded.
 */
package it.valnevan.bus.roma;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import it.valnevan.bus.roma.model.Contact;
import it.valnevan.bus.roma.service.ApiSession;
import it.valnevan.bus.roma.service.BusStopService;
import it.valnevan.bus.roma.service.BusStopService.Timetable;
import it.valnevan.bus.roma.util.TimetableInfo;
import it.valnevan.bus.roma.util.TimetablePdfWriter;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class TimetableActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener {

	private Context context;

	private ListView departuresList;

	private Contact path;

	/**
	 * Formatted departure rows; replaced by each successful load and read both by the adapter and
	 * by exportPdf.
	 */
	private ArrayList<Spanned> departures;

	private TextView dateView;
	/**
	 * Hour of day, 0 to 23, taken in onResume; used to highlight rows and to choose the scroll
	 * position.
	 */
	private int currentHour;

    private String busId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.departures_activity_layout);

		setupToolbar();

		Intent intent = getIntent();

		context = this;
		path = null;
        busId = null;
		departures = new ArrayList<Spanned>();

		readPath(intent);
		// Without a stop in the Intent there is nothing to load, so the activity closes at once.
		if (path == null) {
			finish();
			return;
		}
        busId = readBusId(intent);
        // With an empty note and no bus id the activity shows an error and skips the list, adapter
        // and loader setup entirely.
        if (path.getNote().equals("") && busId == null){
            showAlert(R.string.error_alert_failure, true);
            return;
        }

		// The title stays blank until showHeader runs, which happens only after a non-null
		// timetable arrives.
		setTitle("");

		this.departuresList = (ListView) findViewById(R.id.departureslistView);
		departuresList.setAdapter(new DeparturesAdapter(this, departures));

        // The first load passes no date, so the loader's date field stays null; the stop's first
        // name is the id sent to the service.
        new DeparturesLoader(context, this).execute(new String[]{path.getFirstName()});
		this.dateView = (TextView) findViewById(R.id.departuresDate);
	}

	/**
	 * Loads timetable for the given date.
	 */
	private void loadDepartures(Date date) {
		// Each call starts a fresh loader whose result replaces the list when it finishes.
		new DeparturesLoader(context, this, date).execute(new String[]{path.getFirstName()});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Re-read on every resume so the highlighted hour follows the clock when the user comes
		// back to the screen.
		this.currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
	}

	private void readPath(Intent intent) {
		this.path = intent.getParcelableExtra("it.valnevan.bus.roma.extra.PATH");
	}

    private String readBusId(Intent intent) {
        return intent.getStringExtra("it.valnevan.bus.roma.extra.BUS_ID");
    }

	/**
	 * Sets the title and subtitle.
	 */
	private void showHeader() {

		// The header uses the bus id read from the Intent, with the stop's last name as subtitle.
		setTitle(getString(R.string.header_terminus_departures, busId));

		setSubtitle(this.path.getLastName());
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// This Date constructor counts years from 1900 and months from 0, and DatePicker's month
		// is already zero-based, so only the year is shifted; the time is local midnight.
		Date date = new Date(year - 1900, monthOfYear, dayOfMonth);
		loadDepartures(date);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.timetable_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.pickDate:
                openDatePicker();
				break;
			// Both PDF items go through the storage permission check; the boolean tells plain
			// export apart from sending.
			case R.id.export_pdf:
				PermissionHelper.withStoragePermission(this, false);
				break;
            case R.id.send_pdf:
                PermissionHelper.withStoragePermission(this, true);
                break;
            default:
                break;
		}

		return super.onOptionsItemSelected(item);
	}

    private void showDatePicker(int dialogId) {
        // Only id 0 is handled; any other id shows nothing.
        switch (dialogId) {
            case 0: {
                DatePickerFragment fragment = DatePickerFragment.newInstance();
                fragment.show(getSupportFragmentManager(), "dialog");
                break;
            }
        }
    }

    private void openDatePicker(){
        showDatePicker(0);
    }

    /**
     * Exports current schedule to PDF.
     */
    @SuppressWarnings("unchecked")
    void exportPdf(boolean share) {
        // The three execute arguments must stay in the order list, info, flag, because generatePdf
        // casts them by position.
        @SuppressLint("StaticFieldLeak")
        AsyncTask<Object, Void, Boolean> task = new AsyncTask<Object, Void, Boolean>() {
            private Boolean share;
            private File pdfFile;

            @Override
            protected Boolean doInBackground(Object... params) {
                return generatePdf(params);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                showResult(result);
            }

            protected Boolean generatePdf(Object... params) {

                List<Spanned> data = (List<Spanned>) params[0];
                TimetableInfo info = (TimetableInfo) params[1];
                // Kept in a field because showResult reads it on the main thread after the
                // background work ends.
                share = (Boolean)params[2];
                // The pattern gives the weekday abbreviation, a dash, then day, month and
                // four-digit year, taken from the current time rather than from the timetable's
                // date.
                DateFormat dateFormat = new SimpleDateFormat("E-ddMMyyyy");
                String filename = getString(R.string.timetable_exporter_filename, info.getDirections(), info.getStopNameSlug(), dateFormat.format(new Date()));
                TimetablePdfWriter timetableExporter = new TimetablePdfWriter(filename, data, info, getResources());
                pdfFile = timetableExporter.export();

                // A null file from the writer is reported to the user as a failed export.
                return pdfFile != null;
            }

            protected void showResult(Boolean success) {
                if (success) {
                    Toast.makeText(context, R.string.timetable_exported_to_pdf, Toast.LENGTH_SHORT).show();
                    if (share) {
                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        emailIntent.setType("application/pdf");
                        // The file is shared through a FileProvider URI whose authority is the
                        // package name plus .fileprovider; the read grant flag lets the chosen app
                        // open it.
                        emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(TimetableActivity.this, getApplicationContext().getPackageName() + ".fileprovider", pdfFile));
                        emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(Intent.createChooser(emailIntent, "Share route plan..."));
                    }
                } else {
                    Toast.makeText(context, R.string.timetable_not_exported_to_pdf, Toast.LENGTH_SHORT).show();
                }
            }
        };

        // The export info is stamped with the current time, whatever date the list was loaded for.
        TimetableInfo info = new TimetableInfo(busId, path.getLastName(), new Date());
        task.execute(departures, info, share);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results are forwarded so the helper can act on the request it made.
        PermissionHelper.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
	 * Departures for a line loader.
	 */
	public class DeparturesLoader extends ProgressTask {

		private final String tag = DeparturesLoader.class.getSimpleName();

		/**
		 * Null for the first load; set only by the constructor that takes a date.
		 */
		private Date date = null;

		public DeparturesLoader(Context context, BaseActivity activity) {
			super(context, activity, null, null, true);
		}

		public DeparturesLoader(Context context, BaseActivity activity, Date date) {
			super(context, activity, null, null, true);
			this.date = date;
		}

		protected Timetable fetchDepartures(String... params) {

            return fetchTimetable(params[0]);
		}

        /**
         * Any failure is stored in the inherited exception field and null is returned;
         * showDepartures checks that field before anything else.
         */
        private Timetable fetchTimetable(String id){
            Timetable departures = null;
            BusStopService service = BusStopService.getInstance();
            try {
                departures = service.getTimetable(ApiSession.getToken(), id, date);
            } catch (Exception e) {
                exception = e;
				e.printStackTrace();
            }

            return departures;
        }

		@Override
		protected void onPostExecute(Object result) {
			showDepartures((Timetable) result);
		}

		protected void showDepartures(Timetable result) {
			// The base class handling runs before any of the checks below.
			super.onPostExecute(result);

			// On a failure nothing more is done here beyond what the base class already did.
			if (exception != null) {
				return;
			}

			if (result == null) {
				showAlert(R.string.error_alert_connection_problem, true);
				return;
			}

			showHeader();

			// An empty schedule shows an alert but leaves the previously loaded rows in place.
			if (result.getSchedule().isEmpty()) {
				showAlert(R.string.error_no_departures, false);
				return;
			}

			// The field is replaced so later exports use this list; the cast relies on
			// formatTimetable returning an ArrayList.
			departures = (ArrayList<Spanned>) BusStopService.getInstance().formatTimetable(result);

			DeparturesAdapter adapter = (DeparturesAdapter) departuresList.getAdapter();
			adapter.setItems(departures);

			// Position of the first entry for the current hour
			int currentPosition = 0;
			// Counts the schedule keys that come before the first key equal to the current hour
			// written without padding, e.g. hour 9 matches key "9"; if no key matches, the count
			// ends at the number of keys.
			Set<String> times = result.getSchedule().keySet();
			for (String time : times) {
				try {
					boolean isOtherHour = !time.equals(String.valueOf(currentHour));
					if (!isOtherHour) {
						break;
					}
					++currentPosition;
				} catch (Exception e) {
					// no-op
				}
			}

            departuresList.smoothScrollToPosition(currentPosition);

			try {
				// The day arrives as yyyy-MM-dd and is shown in the device's default date style;
				// on a parse error the date view keeps its previous text and visibility.
				SimpleDateFormat departureDateParser = new SimpleDateFormat("yyyy-MM-dd");
				Date departureDate = departureDateParser.parse(result.getDepartureDay());

				DateFormat dateFormatter = DateFormat.getDateInstance();

				dateView.setText(dateFormatter.format(departureDate));
				dateView.setVisibility(View.VISIBLE);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return fetchDepartures((String[]) params);
		}
	}

	/**
	 * A list view adapter for schedules.
	 */
	private class DeparturesAdapter extends BaseAdapter {

		private Context context;
		/**
		 * Replaced as a whole by setItems rather than filled in place.
		 */
		private ArrayList<Spanned> items;

		public DeparturesAdapter(Context context, ArrayList<Spanned> items) {
			this.context = context;
			this.items = items;
		}

		public void setItems(List<Spanned> items) {
			this.items = (ArrayList<Spanned>)items;
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids come from the row text's hashCode.
			return items.get(position).hashCode();
		}

		@TargetApi(Build.VERSION_CODES.FROYO)
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call; convertView is not reused.
			LinearLayout view = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.departures_activity_row, null);

			TextView hours = (TextView) view.findViewById(R.id.departuresActivityHour);
			TextView minutes = (TextView) view.findViewById(R.id.departuresActivityMinutes);

			// Rows are expected as hour:minutes text, and a one-digit hour is padded, e.g. "7:05"
			// shows 07 and 05.
			String[] time = this.items.get(position).toString().split(":");

			String h = time[0];
			hours.setText(h.length() > 1 ? h : String.format("0%s", h));

			try {
				// Read in base 10, so "08" and "09" are hours 8 and 9. The catch leaves a row
				// without a number uncoloured.
				int hh = Integer.parseInt(h);

				if (hh == currentHour) {
					minutes.setTextColor(getResources().getColor(R.color.orange));
					hours.setTextColor(getResources().getColor(R.color.orange));
				}
			} catch (NumberFormatException e) {
				// no-op
			}
			minutes.setText(time[1]);

			return view;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public boolean isEnabled(int position) {
			// Rows are for display only and cannot be clicked.
			return false;
		}
	}
}
