/*
 * Lists the saved favourite stops from FavoriteStopsStore in one of two modes, chosen by the
 * "shortcut" argument. In shortcut mode, tapping a stop returns a shortcut intent as the activity
 * result and finishes the activity. Otherwise, tapping opens BusesActivity for the stop, each row
 * gets an overflow menu, and the options menu can add a stop by number or import stops from a JSON
 * file. Adding and importing run as ProgressTasks on the host BaseActivity and reload the adapter
 * when they succeed. The selectedStop field carries the stop whose overflow was opened to the
 * helper methods that act on it.
 */
package it.valnevan.bus.roma;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.valnevan.bus.roma.model.BusUtils;
import it.valnevan.bus.roma.model.LabeledStop;
import it.valnevan.bus.roma.model.NamedItem;
import it.valnevan.bus.roma.model.waypoint.StopWaypoint;
import it.valnevan.bus.roma.service.ApiSession;
import it.valnevan.bus.roma.service.BusStopService;
import it.valnevan.bus.roma.util.ShortcutFactory;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FavoriteStopsFragment extends ListFragment {
    private FavoriteStopsStore favorites;
    private FavoriteStopsAdapter adapter;
    /**
     * Stop whose overflow menu was opened last; set before the popup shows, so the menu actions
     * and helpers act on that row.
     */
    private NamedItem selectedStop;

    public FavoriteStopsFragment() {
    }

    public static FavoriteStopsFragment newDefaultInstance() {
        return newInstance(false);
    }

    /**
     * fromShortcut is stored under "shortcut" and read again in onCreate, onActivityCreated and
     * the adapter's getView to pick the mode.
     */
    public static FavoriteStopsFragment newInstance(boolean fromShortcut) {
        FavoriteStopsFragment f = new FavoriteStopsFragment();
        Bundle args = new Bundle();
        args.putBoolean("shortcut", fromShortcut);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Context c) {
        super.onAttach(c);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The options menu (add stop, import) is offered only outside shortcut mode.
        setHasOptionsMenu(!getArguments().getBoolean("shortcut"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
         /*Inflate the layout for this fragment*/
        return inflater.inflate(R.layout.favorite_stops_fragment_layout, container, false);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The store is created here and closed in onDestroy(); onDestroy() checks for null because it can run
        // before this point.
        favorites = new FavoriteStopsStore(getActivity());
        // The adapter loads the store's list immediately in its constructor.
        adapter = new FavoriteStopsAdapter(favorites);
        getListView().setAdapter(adapter);
        if (getArguments().getBoolean("shortcut")) {
            // Shortcut mode: the chosen stop becomes the activity's result, so whoever launched
            // the activity receives the shortcut intent.
            getListView().setOnItemClickListener((parent, view, position, id) -> {
                NamedItem item = (NamedItem) adapter.getItem(position);
                Intent shortcut = ShortcutFactory.createStopShortcut(getActivity(), item);
                getActivity().setResult(Activity.RESULT_OK, shortcut);
                getActivity().finish();
            });
        }
        else {
            // Normal mode: the tapped stop is passed to BusesActivity under the STOP extra.
            getListView().setOnItemClickListener((parent, view, position, id) -> {
                NamedItem item = (NamedItem) adapter.getItem(position);
                Intent intent = new Intent();
                intent.setClass(getActivity(), BusesActivity.class);
                intent.putExtra("it.valnevan.bus.roma.extra.STOP", item);
                startActivity(intent);
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.favorite_stops);
        // Reloading on every resume picks up store changes made while this fragment was not in
        // front.
        adapter.reload();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (favorites != null)
            favorites.close();
    }

    private void refreshAdapter() {
        adapter.reload();
    }

    /**
     * Called from DescriptionDialogFragment; the caller must call refreshAdapter afterwards for
     * the new text to appear.
     */
    protected void saveDescription(String id, String description) {
        favorites.setDescription(id, description);
    }

    private void showInsertStopDialog() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.simple_edit_text, null);
        final EditText text = (EditText) view.findViewById(R.id.editText);
        // The typed number is handed to AddStopTask unchanged; that task looks the stop up online
        // to get its name before saving it.
        DialogInterface.OnClickListener positive = (dialog, which) -> {
            BaseActivity host = (BaseActivity) getActivity();
            AddStopTask addStopTask = new AddStopTask(getActivity(), host);
            host.executeTask(addStopTask, new String[]{text.getText().toString()});
            dialog.dismiss();
        };
        DialogInterface.OnClickListener negative = (dialog, which) -> dialog.dismiss();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setView(view)
                .setTitle(R.string.insert_stop_number)
                .setPositiveButton(android.R.string.ok, positive)
                .setNegativeButton(android.R.string.cancel, negative);
        // The dialog is not shown while the activity is finishing, so no window is attached to a
        // closing activity.
        if (!getActivity().isFinishing()) {
            builder.show();
        }
    }

    /**
     * Assumes the host activity is a BaseActivity; any other host makes this cast throw.
     */
    private BaseActivity getTaskHost() {
        return (BaseActivity) getActivity();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.favorite_stops_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.import_from_probus);
        // The import entry appears only when external storage is mounted and the file at
        // BusUtils.STOPS_FILE_PATH exists; both visibility and enabled state are recomputed each
        // time the menu is prepared.
        boolean visible = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && new File(BusUtils.STOPS_FILE_PATH).exists();
        menuItem.setVisible(visible);
        menuItem.setEnabled(visible);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.addFavoriteStopMenuItem:
                showInsertStopDialog();
                return true;
            // The import runs in the background; this case breaks out and returns super's result
            // rather than true.
            case R.id.import_from_probus:
                ProgressTask task = new ImportFavoritesTask(getActivity(), getTaskHost());
                task.setMessageRes(R.string.import_from_probus_dialog);
                getTaskHost().executeTask(task, null);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void openRoutePlanner(NamedItem selectedStop) {
        // Does nothing for a missing stop or one without an id; otherwise the id is wrapped in a
        // StopWaypoint for the route planner.
        if (selectedStop == null || selectedStop.getItemId() == null)
            return;
        Intent intent = new Intent();
        intent.setClass(getActivity(), RoutePlannerActivity.class);
        intent.putExtra("it.valnevan.bus.roma.extra.STOP_ADDRESS", new StopWaypoint(selectedStop.getItemId()));
        startActivity(intent);
    }

    /**
     * Reads selectedStop, so it must run after an overflow click has set it.
     */
    private void broadcastShortcut() {
        getActivity().sendBroadcast(ShortcutFactory.createStopShortcut(getActivity(), selectedStop));
    }

    /**
     * Passes only the stop id string, not the whole item, to StopsGroupsListActivity.
     */
    private void openAddToGroup() {
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setClass(getActivity(), StopsGroupsListActivity.class);
        intent.putExtra("it.valnevan.bus.roma.extra.STOP", selectedStop.getItemId());
        startActivity(intent);
    }

    /**
     * Holds a snapshot list taken from the store; the list changes only when reload() is called.
     */
    public class FavoriteStopsAdapter extends BaseAdapter {

        private FavoriteStopsStore store;
        private List<LabeledStop> stops;

        FavoriteStopsAdapter(FavoriteStopsStore s) {
            store = s;
            reload();
        }

        /**
         * Replaces the snapshot with a fresh query and tells the list view to redraw.
         */
        public void reload() {
            stops = store.getFavorites();
            notifyDataSetChanged();
        }


        @Override
        public int getCount() {
            return stops.size();
        }

        @Override
        public Object getItem(int i) {
            return stops.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Row ids are not used: every click handler fetches the stop by position through
            // getItem instead.
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            final RelativeLayout row = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.favorite_stops_activity_row, null);
            NamedItem entry = stops.get(position);
            TextView name = (TextView) row.findViewById(R.id.favoriteStopsActivityRowName);
            final String label = stopName(entry);
            name.setText(label);
            // The cast holds because every entry comes from store.getFavorites(), which builds
            // LabeledStop objects.
            String customName = ((LabeledStop)entry).getCustomName();
            // The description line is made visible only when the stop has a non-empty custom name.
            if (!TextUtils.isEmpty(customName)) {
                TextView description = (TextView) row.findViewById(R.id.favoriteStopsActivityRowDescription);
                description.setText(customName);
                description.setVisibility(View.VISIBLE);
            }
            TextView id = (TextView) row.findViewById(R.id.favoriteStopsActivityRowId);
            id.setText(entry.getItemId());
            final ImageButton overflow = (ImageButton) row.findViewById(R.id.favoriteStopOverflow);
            overflow.setTag(position);
            overflow.setOnClickListener(v -> {
                PopupMenu popupMenu = new PopupMenu(getActivity(), overflow);
                popupMenu.inflate(R.menu.favorite_stops_context_menu);
                // Recorded at overflow click time so every menu action below, and the helper
                // methods, use this row's stop.
                selectedStop = entry;
                popupMenu.setOnMenuItemClickListener(item -> {
                    switch (item.getItemId()) {
                        case R.id.addDescriptionMenuItem:
                            FavoriteStopsFragment.DescriptionDialogFragment newDescDialog =
                                    FavoriteStopsFragment.DescriptionDialogFragment.newInstance(selectedStop.getItemId(), ((LabeledStop)selectedStop).getCustomName());
                            newDescDialog.show(getActivity().getSupportFragmentManager(), "description");
                            break;
                        case R.id.route_to_here:
                            openRoutePlanner(selectedStop);
                            break;
                        case R.id.createShortcut:
                            broadcastShortcut();
                            break;
                        case R.id.addToGroup:
                            openAddToGroup();
                            break;
                        case R.id.removeFromFavoritesMenuItem:
                            // The list reloads only when the store reports that a row was removed;
                            // the log line runs either way.
                            if (store.removeStopById(selectedStop.getItemId())) {
                                ((FavoriteStopsAdapter) getListView().getAdapter()).reload();
                            }
                            Log.d("FavoriteStops", "Removing stop " + selectedStop.getItemId());
                            break;
                        default:
                            break;
                    }
                    return true;
                });
                popupMenu.show();
            });
            // In shortcut mode the overflow is hidden, so rows can only be picked.
            overflow.setVisibility(getArguments().getBoolean("shortcut") ? View.GONE : View.VISIBLE);
            return row;
        }

        private String stopName(NamedItem s) {
            return s.getLabel();
        }
    }

    public static class DescriptionDialogFragment extends DialogFragment {
        static FavoriteStopsFragment.DescriptionDialogFragment newInstance(String id, String description) {
            FavoriteStopsFragment.DescriptionDialogFragment frag = new FavoriteStopsFragment.DescriptionDialogFragment();
            Bundle args = new Bundle();
            args.putString("id", id);
            args.putString("description", description);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The inflated layout's root is itself the EditText, prefilled with the stop's current
            // custom name.
            final EditText text = (EditText) getActivity().getLayoutInflater().inflate(R.layout.favorite_stops_description_layout, null);
            text.setText(getArguments().getString("description"));
            return new android.app.AlertDialog.Builder(getActivity())
                    .setTitle(R.string.add_description)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        dialog.dismiss();
                        // The list fragment is looked up by container id when OK is pressed; if
                        // the container holds anything other than a FavoriteStopsFragment, the
                        // typed text is discarded.
                        Fragment mainFragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
                        if (mainFragment != null && mainFragment instanceof FavoriteStopsFragment) {
                            FavoriteStopsFragment f = (FavoriteStopsFragment) mainFragment;
                            f.saveDescription(getArguments().getString("id"), text.getText().toString());
                            f.refreshAdapter();
                        }
                    })
                    .setOnCancelListener(dialogInterface -> {
                        // Cancelling saves nothing; only the positive button writes the
                        // description.
                        dialogInterface.dismiss();
                    })
                    .setView(text)
                    .create();
        }
    }

    private class ImportFavoritesTask extends ProgressTask {
        public ImportFavoritesTask(Context c, BaseActivity activity) {
            super(c, activity, null, null, true);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return importStops((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            onImportFinished((Boolean) o);
        }

        /**
         * Expects JSON with "version" equal to 1 and a "stops" array whose objects carry
         * "orig_name", an int "id" and "note". A missing key or bad value throws and ends the
         * import with false, but stops inserted before that point stay saved.
         */
        protected Boolean importStops(String... args) {
            final File favoritesFile = new File(BusUtils.STOPS_FILE_PATH);
            try {
                if (!favoritesFile.exists()) {
                    return false;
                }
                final String contents = BusUtils.readFileToString(BusUtils.STOPS_FILE_PATH);
                final JSONObject file = new JSONObject(contents);
                if (file.getInt("version") != 1) {
                    return false;
                }
                final JSONArray stops = file.getJSONArray("stops");
                for (int i = 0; i < stops.length(); i++) {
                    final JSONObject stopData = stops.getJSONObject(i);
                    final String name = stopData.getString("orig_name");
                    // The id is read as an int and padded, so 702 is stored as "00702"; this also
                    // makes the id never empty.
                    final String id = favorites.padStopId(String.valueOf(stopData.getInt("id")));
                    final String notes = stopData.getString("note");
                    if (!TextUtils.isEmpty(id)) {
                        favorites.insertStop(id, name);
                        // A note is saved only for a stop that was inserted and only when the note
                        // is non-empty.
                        if (!TextUtils.isEmpty(notes)) {
                            favorites.setDescription(id, notes);
                        }
                    }
                }
            } catch (Exception e) {
                // Stored on the task so onImportFinished can tell a thrown failure from a plain
                // false result.
                exception = e;
                e.printStackTrace();
                return false;
            }
            return true;
        }

        protected void onImportFinished(Boolean result) {
            // super.onPostExecute runs first with the Boolean result, before the outcome is
            // examined.
            super.onPostExecute(result);
            // With a recorded exception nothing more happens here; a false result without one
            // (file missing or version not 1) shows the failure alert instead.
            if (exception != null) {
                return;
            }
            if (!result) {
                getTaskHost().showAlert(R.string.error_alert_failure, false);
                return;
            }
            // Only a successful import reloads the list.
            adapter.reload();
        }
    }

    private class AddStopTask extends ProgressTask {
        /**
         * Outcome of the lookup: the background method always returns null, so the found stop
         * reaches onStopLookedUp through this field.
         */
        private NamedItem stop;

        public AddStopTask(Context c, BaseActivity activity) {
            super(c, activity, null, null, true);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return lookupStop((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            onStopLookedUp((Void) o);
        }

        protected  Void lookupStop(String... args) {
            // Only the first argument is used: the number typed in the insert dialog.
            String id = args[0];
            BusStopService s = BusStopService.getInstance();
            try {
                // The vehicles request is used only to learn the stop's name; a null response or a
                // missing "buses_map_stop_name" leaves stop null, which later shows the failure
                // alert.
                Map<String, Object> data = s.fetchVehicles(ApiSession.getToken(), id, ApiSession.getLanguage(), null);
                if (data == null) {
                    return null;
                }
                String name = (String) data.get("buses_map_stop_name");
                if (name == null) {
                    return null;
                }
                stop = new NamedItem(id, name);
            } catch (Exception e) {
                exception = e;
                e.printStackTrace();
            }
            return null;
        }

        protected void onStopLookedUp(Void result) {
            super.onPostExecute(result);
            // A thrown failure ends here without the generic alert.
            if (exception != null) {
                return;
            }
            if (stop == null) {
                getTaskHost().showAlert(R.string.error_alert_failure, false);
                return;
            }
            // addStopWithFeedback shows a toast either way; the list reloads only when the insert
            // succeeded.
            if (favorites.addStopWithFeedback(stop)) {
                adapter.reload();
            }
        }
    }
}
