/*
 * Lists the paths of one bus line, given by the BUS_ID extra, and opens the stops of the path the
 * user taps. onCreate reads the id and finishes at once if it is missing. Otherwise it sets up an
 * adapter over an empty list and runs StopDetailsTask with the id. The task callback opens a
 * cancellable progress dialog, then fills the adapter with the returned routes or shows an alert,
 * and may also show a dialog saying the line is not monitored.
 */
package it.valnevan.bus.roma;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import it.valnevan.bus.roma.model.Contact;
import it.valnevan.bus.roma.service.StopRoutes;
import it.valnevan.bus.roma.f.errors.ConnectionException;
import it.valnevan.bus.roma.f.errors.ServerException;

import java.util.ArrayList;

public class PathsActivity extends BaseActivity {

	public static final String TAG = PathsActivity.class.getSimpleName();

	private ListView pathsListView;
	/**
	 * Starts as the empty list given to the adapter. After a successful load it is the task's
	 * route list, and item clicks index into whichever list is current.
	 */
	private ArrayList<Contact> paths;
	private Context context;

	private String busId;
	private StopDetailsTask loadTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.paths_activity_layout);
		setupToolbar();

		context = this;
		busId = null;
		paths = new ArrayList<>();
		readBusId(getIntent());
		// Without a bus id there is nothing to load, so the activity closes before the list is set
		// up.
		if (busId == null) {
			finish();
			return;
		}
		setTitle(String.format(getResources().getString(R.string.directions), busId));
		setActionBarTitle(R.string.directions_text);

		pathsListView = (ListView) findViewById(R.id.pathslistView);
		pathsListView.setAdapter(new PathsAdapter(this, paths));

        // The tapped Contact and the bus id are passed to StopsActivity.
        pathsListView.setOnItemClickListener((AdapterView<?> parent, View view, int pos, long id) -> {
            Intent stopsIntent = new Intent();
            stopsIntent.setClass(context, StopsActivity.class);
            stopsIntent.putExtra("it.valnevan.bus.roma.extra.PATH", paths.get(pos));
            stopsIntent.putExtra("it.valnevan.bus.roma.extra.BUS_ID", busId);
            startActivity(stopsIntent);
        });

		// onComplete is where progressDialog is created, so it must run before onResult or
		// onError, which both dismiss it.
		loadTask = new StopDetailsTask(new TaskCallback() {

			private ProgressDialog progressDialog;

			@Override
			public void onResult(Object result) {
				StopRoutes stopRoutes = (StopRoutes)result;
				progressDialog.dismiss();
				// A null result gets the connection alert, an empty route list gets the wrong-bus
				// alert, and only a non-empty list reaches the adapter.
				if (stopRoutes == null) {
					showAlert(R.string.error_alert_connection_problem, true);
				} else if (stopRoutes.getRoutes().isEmpty()) {
					showAlert(R.string.error_alert_wrong_bus, true);
				} else {
					if (!stopRoutes.getMonitored()) {
						showNotMonitoredDialog(0);
					}
					// The field and the adapter end up sharing the same list, so row positions and
					// click positions agree.
					paths = (ArrayList<Contact>) stopRoutes.getRoutes();
					((PathsAdapter) pathsListView.getAdapter()).setPaths(paths);
				}
			}

			@Override
			public void onComplete() {
				progressDialog = ProgressDialog.show(context, "", getString(R.string.getting_data_from_server), true, true);
				// Touching outside does not dismiss the dialog, but cancelling it (for example
				// with back) stops the task and closes the screen.
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setOnCancelListener(dialog -> {
					loadTask.cancel(true);
					loadTask = null;
					finish();
				});
			}

			@Override
			public void onError(Exception ex) {
				Log.d(TAG, "handleException");
				progressDialog.dismiss();
				// ConnectionException maps to the wrong-bus alert, ServerException to
				// service-not-available, and any other non-null exception to the connection alert.
				// A null exception only dismisses the dialog.
				if (ex instanceof ConnectionException) {
					showAlert(R.string.error_alert_wrong_bus, true);
				} else if (ex instanceof ServerException) {
					showAlert(R.string.error_service_not_available, true);
				} else if (ex != null) {
					showAlert(R.string.error_alert_connection_problem, true);
				}
			}
		});

		loadTask.execute(new String[]{busId});
	}

	private void showNotMonitoredDialog(int category) {
		// Only category 0 shows a dialog, and any other value does nothing.
		switch (category) {
			case 0:
                PathNotMonitoredDialog.newInstance(busId).show(getSupportFragmentManager(), "dialog");
                break;
		}
	}

	private void readBusId(Intent intent) {
		busId = intent.getStringExtra("it.valnevan.bus.roma.extra.BUS_ID");
	}

	public static class PathNotMonitoredDialog extends DialogFragment {
		/**
		 * The bus id is kept in the fragment arguments, which the framework restores when it
		 * recreates the dialog.
		 */
		static PathNotMonitoredDialog newInstance(String bus) {
			PathNotMonitoredDialog f = new PathNotMonitoredDialog();
			Bundle args = new Bundle();
			args.putString("bus", bus);
			f.setArguments(args);
			return f;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
            String bus = getArguments().getString("bus");
            return new android.support.v7.app.AlertDialog.Builder(getActivity())
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss())
                    .setMessage(getString(R.string.error_path_not_monitored, bus))
                    .create();
        }
	}


	private static class PathsAdapter extends BaseAdapter {

		private ArrayList<Contact> paths;
		private Context context;

		PathsAdapter(Context context, ArrayList<Contact> paths) {
			this.context = context;
			this.paths = paths;
		}

		/**
		 * Replaces the adapter's list reference and redraws the rows.
		 */
		public void setPaths(ArrayList<Contact> paths) {
			this.paths = paths;
			notifyDataSetChanged();
		}

		public int getCount() {
			return paths.size();
		}

		public Object getItem(int position) {
			return paths.get(position);
		}

		public long getItemId(int position) {
			return paths.get(position).hashCode();
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Each row shows the path's full name.
			LinearLayout listItemView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.paths_activity_row, null);
			((TextView) listItemView.findViewById(R.id.pathsActivityRowName)).setText(paths.get(position).getFullName());
			return listItemView;
		}
	}
}
