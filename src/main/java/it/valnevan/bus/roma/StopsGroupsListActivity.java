/*
 * Lists all stop groups and routes taps on them. The activity reads its intent to decide what a
 * tap does. For any action but ACTION_EDIT a tap opens the group's stop list; for ACTION_EDIT it
 * opens the group in StopsGroupEditor with the optional stop id. That choice reaches
 * GroupsFragment as state 1 or 0. The floating button opens the editor in insert mode with the
 * same stop. The fragment binds the group cursor and requeries it on every resume, so changes made
 * in other screens show up. A long press opens an action mode to edit or delete the pressed group,
 * which it tracks in selectedPosition.
 */
package it.valnevan.bus.roma;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

public class StopsGroupsListActivity extends UpToSearchToolbarActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stops_groups_activity_layout);
		setupToolbar();
		setTitle(R.string.stops_groups_header);

		// For example, a launch with ACTION_EDIT gives false here, so the fragment gets state 0.
		boolean openStopListOnTap = !Intent.ACTION_EDIT
				.equals(getIntent().getAction());
		String stopId = getIntent().getStringExtra("it.valnevan.bus.roma.extra.STOP");


		FloatingActionButton btn = (FloatingActionButton) findViewById(R.id.add_group_fab);
		// stopId may be null; the editor then opens in insert mode with no stop filled in.
		btn.setOnClickListener(view -> openNewGroupEditor(stopId));

		FragmentManager fragmentManager = getSupportFragmentManager();
		GroupsFragment fragment = GroupsFragment.newInstance(openStopListOnTap ? 1: 0, stopId);
		// On recreation the restored fragment is kept, and this new instance is discarded.
		if (savedInstanceState == null) {
			fragmentManager.beginTransaction()
					.add(R.id.stops_groups_container, fragment)
					.commit();
		}
	}

	private void openNewGroupEditor(String stopId) {
		Intent mIntent = new Intent(Intent.ACTION_INSERT);
		mIntent.setClass(this, StopsGroupEditor.class);
		mIntent.putExtra("it.valnevan.bus.roma.extra.STOP", stopId);
		startActivity(mIntent);
	}

	public static final class GroupsFragment extends ListFragment {

		public static GroupsFragment newInstance(int mode, String stopId) {
			GroupsFragment frag = new GroupsFragment();
			Bundle args = new Bundle();
			args.putInt("state", mode);
			args.putString("stopId", stopId);
			frag.setArguments(args);
			return frag;
		}

		/**
		 * 0 makes a tap open the editor, and any other value opens the group's stop list.
		 */
		private int state;
		private String stopId;

		private StopsGroupsManager database;
		private SimpleCursorAdapter adapter;
		private Cursor cursor;
		private ActionMode actionMode;
		/**
		 * -1 means no group is selected; it is set by a long press and reset in onPause.
		 */
		private int selectedPosition = -1;

		@Override
		public void onAttach(Context activity) {
			super.onAttach(activity);

		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			state = getArguments().getInt("state");
			stopId = getArguments().getString("stopId");
		}

		@Override
		public void onPause() {
			super.onPause();
			if (actionMode != null) {
				actionMode.finish();
				actionMode = null;
			}
			selectedPosition = -1;
		}

		@Override
		public View onCreateView(LayoutInflater inflater,
				ViewGroup container, Bundle savedInstanceState) {
			setHasOptionsMenu(true);
			return inflater.inflate(
					it.valnevan.bus.roma.R.layout.stops_groups_fragment_layout, container,
					false);
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			ListView lv = getListView();
			// Starts the contextual action mode titled with the group's description; returning
			// true consumes the long press so no item click follows.
			lv.setOnItemLongClickListener((parent, view, position, id) -> {
                actionMode = getActivity().startActionMode(
                        actionModeCallback);
                Cursor cursorSelectedItem = (Cursor) getListAdapter().getItem(position);
                if (cursorSelectedItem != null)
                    actionMode
                            .setTitle(cursorSelectedItem
                                    .getString(cursorSelectedItem
                                            .getColumnIndex("description")));
                selectedPosition = position;
                view.setSelected(true);
                return true;
            });

			database = new StopsGroupsManager(getActivity());
			// Kept in a field so it can be requeried after a delete and in onResume.
			cursor = database.getGroups();
			getActivity().startManagingCursor(cursor);

			String[] from = new String[] { "description" };
			int[] to = new int[] { it.valnevan.bus.roma.R.id.stops_groups_group_name };
			adapter = new SimpleCursorAdapter(getActivity(),
					it.valnevan.bus.roma.R.layout.stops_groups_activity_row, cursor, from, to);
			setListAdapter(adapter);
		}

		@Override
		public void onDestroy() {
			if (database != null) {
				database.close();
			}
			super.onDestroy();
		}

		private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				MenuInflater inflater = mode.getMenuInflater();
				inflater.inflate(it.valnevan.bus.roma.R.menu.group_stops_context_menu, menu);
				return true;
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				// false tells the action mode that the menu was not changed.
				return false;
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				// Without a selection there is nothing to act on, so the mode is closed.
				if (selectedPosition == -1) {
					mode.finish();
					return false;
				}
				Cursor selectedCursor = (Cursor) getListAdapter().getItem(selectedPosition);
				final int column_id = selectedCursor
						.getColumnIndex("_id");
				switch (item.getItemId()) {
				case it.valnevan.bus.roma.R.id.edit_group_stops: {

					Intent mIntent = new Intent(Intent.ACTION_EDIT);

					mIntent.putExtra("it.valnevan.bus.roma.extra.STOPS_GROUP_ID",
							selectedCursor.getString(column_id));
					mIntent.setClass(getActivity(), StopsGroupEditor.class);
					startActivity(mIntent);
					mode.finish();
					return true;
				}
				case it.valnevan.bus.roma.R.id.remove_group_stops:
					database.deleteGroup(String
							.valueOf(selectedCursor.getString(column_id)));
					// Requeries so the deleted group disappears from the list at once.
					cursor.requery();
					mode.finish();
					return true;
				}
				return false;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
				// Cleared here so onPause() does not finish a mode that is already closed.
				actionMode = null;
			}
		};

		@Override
		public void onResume() {
			super.onResume();
			// Relies on cursor having been set in onActivityCreated, which the fragment lifecycle
			// runs before onResume.
			cursor.requery();
		}

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			inflater.inflate(it.valnevan.bus.roma.R.menu.group_stops_menu, menu);
		}

		@Override
		public void onPrepareOptionsMenu(Menu menu) {
			// Sorting needs at least two groups; the null check covers a menu prepared before
			// onActivityCreated has set the adapter.
			if (getListAdapter() != null && getListAdapter().getCount() < 2) {
				menu.removeItem(it.valnevan.bus.roma.R.id.sort_group_menu_item);
			}
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			if (item.getItemId() == it.valnevan.bus.roma.R.id.sort_group_menu_item) {
				openSortingScreen();
			}
			return super.onOptionsItemSelected(item);
		}

		private void openSortingScreen() {
			Intent mIntent = new Intent();
			mIntent.setClass(getActivity(), StopsGroupsSortingActivity.class);
			startActivity(mIntent);
		}

		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {
			SQLiteCursor cursor = (SQLiteCursor) getListAdapter().getItem(position);
			final int column_id = cursor
					.getColumnIndex("_id");
			final int column_name = cursor
					.getColumnIndex("description");
			Intent mIntent = new Intent();
			// StopsGroupEditor reads only the group id and the stop, while
			// StopsGroupsItemListActivity also uses the name as its title.
			if (state != 0) {
				mIntent.setClass(getActivity(),
						StopsGroupsItemListActivity.class);
			} else {
				mIntent.setAction(Intent.ACTION_EDIT);
				mIntent.setClass(getActivity(), StopsGroupEditor.class);
				mIntent.putExtra("it.valnevan.bus.roma.extra.STOP", stopId);
			}
			mIntent.putExtra("it.valnevan.bus.roma.extra.STOPS_GROUP_ID",
					cursor.getString(column_id));
			mIntent.putExtra("it.valnevan.bus.roma.extra.STOPS_GROUP_NAME",
					cursor.getString(column_name));
			startActivity(mIntent);

			// After one tap, later taps in this fragment instance open the group's stop list even
			// if the screen started in edit mode.
			state = 1;
		}
	}
}
