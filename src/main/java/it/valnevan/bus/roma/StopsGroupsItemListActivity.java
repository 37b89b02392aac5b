/*
 * Shows the stops of one group as a list and offers actions on that group. The activity reads the
 * group id and name from its intent and uses the name as the title. It adds a StopItemsFragment
 * built from them, but only on first creation. The fragment opens StopsGroupsManager in
 * onActivityCreated, binds the group's stop cursor to the rows, and closes the manager in
 * onDestroy. Its menu can open combined arrivals in BusesActivity, broadcast a shortcut built by
 * ShortcutFactory, or open StopsGroupEditor in edit mode. Tapping a row opens BusesActivity for
 * that single stop.
 */
package it.valnevan.bus.roma;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import it.valnevan.bus.roma.model.BusUtils;
import it.valnevan.bus.roma.model.NamedItem;
import it.valnevan.bus.roma.util.ShortcutFactory;

import java.util.List;

public class StopsGroupsItemListActivity extends UpToSearchToolbarActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stops_group_item_layout);
		setupToolbar();
		// Unhandled key presses are tried as menu shortcuts.
		setDefaultKeyMode(DEFAULT_KEYS_SHORTCUT);

		Intent intent = getIntent();
		String groupId = intent
				.getStringExtra("it.valnevan.bus.roma.extra.STOPS_GROUP_ID");
		String groupName = intent
				.getStringExtra("it.valnevan.bus.roma.extra.STOPS_GROUP_NAME");
		setTitle(BusUtils.orEmpty(groupName));

		FragmentManager fragmentManager = getSupportFragmentManager();
		StopItemsFragment fragment = StopItemsFragment.newInstance(
				groupId, groupName);
		// On recreation the fragment manager restores the earlier fragment, so the new instance is
		// added only on first creation to avoid a duplicate.
		if (savedInstanceState == null) {
			fragmentManager.beginTransaction()
					.add(R.id.stops_groups_item_container, fragment)
					.commit();
		}

	}

	public static final class StopItemsFragment extends ListFragment {

		/**
		 * Passing values through the arguments bundle lets them survive when the system recreates
		 * the fragment, which constructor fields would not.
		 */
		public static StopItemsFragment newInstance(String groupId,
				String groupName) {
			StopItemsFragment out = new StopItemsFragment();
			Bundle args = new Bundle();
			args.putString("groupId", groupId);
			args.putString("groupName", groupName);
			out.setArguments(args);
			return out;
		}

		private StopsGroupsManager database;
		private String groupId;
		private String groupName;
		private SimpleCursorAdapter adapter;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			groupId = getArguments()
					.getString("groupId");
			groupName = getArguments()
					.getString("groupName");
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// Opened here rather than in onCreate, so it can still be null in onDestroy.
			database = new StopsGroupsManager(getActivity());
			Cursor cursor = database
					.getStopsCursor(groupId, "position ASC",
							true);
			// Hands the cursor to the activity so it is deactivated, requeried and closed along
			// with the activity's lifecycle.
			getActivity().startManagingCursor(cursor);
			// The columns map by position to the two views in to; CursorAdapter also needs the
			// cursor to carry an _id column.
			String[] from = new String[] {
					"stop_id",
					"name" };
			int[] to = new int[] { it.valnevan.bus.roma.R.id.stops_groups_group_id,
					it.valnevan.bus.roma.R.id.stops_groups_group_name };
			adapter = new SimpleCursorAdapter(getActivity(),
					it.valnevan.bus.roma.R.layout.stops_group_item_row, cursor, from, to);
			setListAdapter(adapter);
		}

		@Override
		public View onCreateView(LayoutInflater inflater,
				ViewGroup container, Bundle savedInstanceState) {
			setHasOptionsMenu(true);
			return inflater.inflate(
					it.valnevan.bus.roma.R.layout.stops_group_item_fragment_layout,
					container, false);
		}

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			inflater.inflate(it.valnevan.bus.roma.R.menu.group_stop_item_menu, menu);
		}

		@Override
		public void onPrepareOptionsMenu(Menu menu) {
			MenuItem combinedArrivalsItem = menu
					.findItem(it.valnevan.bus.roma.R.id.view_combined_arrivals);
			MenuItem createShortcutCombinedArrivalsItem = menu
					.findItem(it.valnevan.bus.roma.R.id.add_group_shortcut_combined_arrivals);
			// Combined views need at least two stops; for example, a single stop hides and
			// disables both items. getCount() > 1 already implies the list is not empty.
			boolean combinedModeEnabled = !getListAdapter().isEmpty()
					&& getListAdapter().getCount() > 1;
			combinedArrivalsItem.setVisible(combinedModeEnabled);
			combinedArrivalsItem.setEnabled(combinedModeEnabled);
			createShortcutCombinedArrivalsItem
					.setVisible(combinedModeEnabled);
			createShortcutCombinedArrivalsItem
					.setEnabled(combinedModeEnabled);
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			// Read for every menu item, though only the two shortcut items use it.
			List<String> stopIds = getStopIds();
			Intent mIntent;
			switch (item.getItemId()) {
			// Passes the group id and name; BusesActivity receives no stop list here.
			case it.valnevan.bus.roma.R.id.view_combined_arrivals:
				mIntent = new Intent();
				mIntent.setClass(getActivity(),
						BusesActivity.class);
				mIntent.putExtra(
						"it.valnevan.bus.roma.extra.STOPS_GROUP_NAME",
						groupName);
				mIntent.putExtra("it.valnevan.bus.roma.extra.STOPS_GROUP_ID",
						groupId);
				startActivity(mIntent);
				return true;
			// Both shortcut items send the intent returned by ShortcutFactory as a broadcast and
			// differ only in the final flag.
			case it.valnevan.bus.roma.R.id.add_group_shortcut:
				String shortcutName = getString(
						it.valnevan.bus.roma.R.string.group_shortcut_template,
						groupName);
				mIntent = ShortcutFactory
						.createStopsGroupShortcut(getActivity(),
								groupId, shortcutName, stopIds,
								false);
				getActivity().sendBroadcast(mIntent);
				return true;
			case it.valnevan.bus.roma.R.id.add_group_shortcut_combined_arrivals:
				shortcutName = getString(
						it.valnevan.bus.roma.R.string.group_shortcut_template,
						groupName);
				mIntent = ShortcutFactory
						.createStopsGroupShortcut(getActivity(),
								groupId, shortcutName, stopIds,
								true);
				getActivity().sendBroadcast(mIntent);
				return true;
			case it.valnevan.bus.roma.R.id.edit_stops_groups:
				openEditor();
				return true;
			default:
				return super.onOptionsItemSelected(item);
			}
		}

		private List<String> getStopIds() {
			return database.getStopIds(groupId);
		}

		private void openEditor() {
			Intent mIntent = new Intent(Intent.ACTION_EDIT);

			mIntent.putExtra("it.valnevan.bus.roma.extra.STOPS_GROUP_ID",
					groupId);
			mIntent.setClass(getActivity(),
					StopsGroupEditor.class);
			startActivity(mIntent);
		}

		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {
			// CursorAdapter.getItem returns the adapter's shared cursor moved to the tapped
			// position, so its columns are read right away.
			SQLiteCursor cursor = (SQLiteCursor) getListAdapter()
					.getItem(position);
			getActivity().startManagingCursor(cursor);
			int column_id = cursor
					.getColumnIndex("stop_id");
			int column_name = cursor
					.getColumnIndex("name");
			Intent mIntent = new Intent();
			mIntent.setClass(getActivity(),
					BusesActivity.class);
			String stopName = cursor.getString(column_name);
			// The stop travels as one NamedItem extra that holds both its id and its name.
			mIntent.putExtra("it.valnevan.bus.roma.extra.STOP",
					new NamedItem(cursor.getString(column_id),
							BusUtils.orEmpty(stopName)));
			startActivity(mIntent);
		}

		@Override
		public void onDestroy() {
			// database is set only in onActivityCreated(), so it can still be null here.
			if (database != null) {
				database.close();
			}
			super.onDestroy();
		}

	}
}
