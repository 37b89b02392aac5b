/*
 * Edits an existing group of stop ids or creates a new one, using five fixed rows of text fields.
 * onCreate builds the rows first. For ACTION_EDIT it then fills them from StopsGroupsManager by
 * group id, plus an optional extra stop. For ACTION_INSERT it places only the extra stop, and for
 * any other action it finishes. The row buttons only clear a row's text or swap text with a
 * neighbour, so the rows themselves never move. The confirm menu item calls createGroup or
 * updateGroup according to mode; both write the non-empty ids in row order, and the screen closes
 * only if the name field is not empty.
 */
package it.valnevan.bus.roma;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class StopsGroupEditor extends BaseActivity {
	private static final int MODE_EDIT = 0;
	private static final int MODE_INSERT = 1;

	/**
	 * Set in onCreate from the intent action and read in onOptionsItemSelected to choose between
	 * createGroup and updateGroup.
	 */
	private int mode;

	private StopsGroupsManager database;
	private LinearLayout stopsContainer;
	private EditText groupNameField;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stops_group_editor_layout);
		setupToolbar();

		// Keeps the soft keyboard closed when the window gains focus, so the name field does not
		// pop it up on open.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		stopsContainer = (LinearLayout) findViewById(R.id.stops_container);
		// Opened here for the whole screen and closed in onDestroy.
		database = new StopsGroupsManager(this);

		groupNameField = (EditText) findViewById(R.id.stops_group_name);
		groupNameField.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Clears the missing-name error set by createGroup or updateGroup as soon as the
				// user types into the field.
				TextInputLayout inputLayout = (TextInputLayout) findViewById(R.id.input_layout_group_name);
				inputLayout.setError(null);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		Intent intent = getIntent();
		String action = intent.getAction();

		// Must run before fillStops, because setStopId finds rows by index with getChildAt and
		// would get no row before they exist.
		addStopRows();

		// Optional stop to place after the group's saved stops; it may be null.
		String stopId = intent.getStringExtra("it.valnevan.bus.roma.extra.STOP");
		if (Intent.ACTION_EDIT.equals(action)) {
			setTitle(database.getGroupDescription(intent
					.getStringExtra("it.valnevan.bus.roma.extra.STOPS_GROUP_ID")));
			String groupId = intent.getStringExtra("it.valnevan.bus.roma.extra.STOPS_GROUP_ID");
			fillStops(groupId, "position ASC", stopId);
			groupNameField.setText(database.getGroupDescription(groupId));

			mode = MODE_EDIT;
		} else if (Intent.ACTION_INSERT.equals(action)) {
			if (stopId != null) {
				// Reuses fillStops with group id "-1", so the extra stop goes after whatever rows
				// that query returns, or into the first row if it returns none.
				fillStops("-1", "position ASC", stopId);
			}
			setTitle(R.string.new_stops_group);
			mode = MODE_INSERT;
		} else {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		// database is assigned partway through onCreate, so it is checked before closing.
		if (database != null) {
			database.close();
		}
		super.onDestroy();
	}

	/**
	 * Always builds exactly five rows; the first row hides its up arrow (i = 0, showUp false) and
	 * the last hides its down arrow (i = 4, showDown false).
	 */
	private void addStopRows() {
		for (int i = 0; i < 5; i++) {
			boolean showUp = i > 0;
			boolean showDown = i < 4;
			addStopRow(showUp, showDown);
		}
	}

	/**
	 * Writes the group's stop ids into the rows from the top, then puts newStopId after them when
	 * i is below 5. For example, two saved stops put the new one in the third row.
	 */
	private void fillStops(String groupId, String orderBy, String newStopId) {
		Cursor cursor = database
				.getStopsCursor(groupId, orderBy, false);
		// moveToFirst returns false for an empty cursor; with no extra stop either, nothing is
		// written and the cursor is closed before returning.
		boolean empty = !cursor.moveToFirst();
		if (empty && newStopId == null) {
			cursor.close();
			return;
		}
		int i = 0;
		if (!empty) {
			int column_stop_id = cursor
					.getColumnIndex("stop_id");
			do {
				setStopId(i, cursor.getString(column_stop_id));
				i += 1;
			} while (cursor.moveToNext());
		}
		// The i < 5 guard keeps the extra stop within the five rows; with five saved stops it is
		// dropped.
		if (newStopId != null && i < 5) {
			setStopId(i, newStopId);
		}
		cursor.close();
	}

	/**
	 * index must be below the row count, since getChildAt returns null past the last child.
	 */
	private void setStopId(final int index, String newStopId) {
		View stopRow = stopsContainer.getChildAt(index);
		EditText stopIdField = (EditText) stopRow.findViewById(R.id.stop_id);
		stopIdField.setText(newStopId);
	}

	/**
	 * Hidden arrows use INVISIBLE rather than GONE, so they keep their space and the rows stay
	 * aligned.
	 */
	protected void addStopRow(boolean showUp, boolean showDown) {
		LayoutInflater vi = getLayoutInflater();
		View row = vi.inflate(R.layout.stops_group_editor_stop, null);
		stopsContainer.addView(row);

		ImageView deleteButton = (ImageView) row
				.findViewById(R.id.btn_remove_stop);
		deleteButton.setOnClickListener(removeStopListener);

		ImageView upButton = (ImageView) row.findViewById(R.id.btn_stop_up);
		if (showUp) {
			upButton.setOnClickListener(moveUpListener);
		} else {
			upButton.setVisibility(View.INVISIBLE);
		}

		ImageView downButton = (ImageView) row.findViewById(R.id.btn_stop_down);
		if (showDown) {
			downButton.setOnClickListener(moveDownListener);
		} else {
			downButton.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Only the texts are exchanged; the rows stay where they are, so their listeners and arrow
	 * visibility stay with each position.
	 */
	private void swapStopIds(ViewGroup container, int firstRowPosition,
			int secondRowPosition) {
		View firstRow = container.getChildAt(firstRowPosition);
		View secondRow = container.getChildAt(secondRowPosition);

		EditText firstStop = (EditText) firstRow.findViewById(R.id.stop_id);
		EditText secondStop = (EditText) secondRow.findViewById(R.id.stop_id);

		String tmp = firstStop.getText().toString();
		firstStop.setText(secondStop.getText().toString());
		secondStop.setText(tmp);
	}

	/**
	 * Compares by reference and returns -1 when row is not a direct child of container.
	 */
	private int indexOfStopRow(ViewGroup container, View row) {
		int count = container.getChildCount();
		for (int i = 0; i < count; i++) {
			View targetRow = container.getChildAt(i);
			if (targetRow == row)
				return i;
		}
		return -1;
	}

	/**
	 * Reads rows top to bottom and skips empty ones, so gaps close up: rows "A", "", "B" give
	 * {"A", "B"}.
	 */
	private String[] collectStopIds() {
		int count = stopsContainer.getChildCount();
		List<String> stopIds = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			View row = stopsContainer.getChildAt(i);
			TextView stopIdField = (TextView) row.findViewById(R.id.stop_id);
			String stopId = stopIdField.getText().toString();
			if (TextUtils.isEmpty(stopId))
				continue;
			stopIds.add(stopId);
		}
		// A zero-length array makes toArray allocate one of the right size.
		String[] out = new String[] {};
		return stopIds.toArray(out);
	}

	private boolean updateGroup() {
		String newName = groupNameField.getText().toString();
		// The name is checked before any write, so an empty name leaves the stored group
		// untouched.
		if (TextUtils.isEmpty(newName)) {
			TextInputLayout inputLayout = (TextInputLayout) findViewById(R.id.input_layout_group_name);
			inputLayout.setError(getString(R.string.group_name_missing_error));
			return false;
		}
		// The group id is read again from the launching intent rather than kept in a field.
		String groupId = getIntent().getStringExtra(
				"it.valnevan.bus.roma.extra.STOPS_GROUP_ID");
		database.renameGroup(groupId, newName);
		String[] stopIds = collectStopIds();
		// Replaces the group's stops with the collected list after the rename.
		database.updateGroupStops(groupId, stopIds);
		return true;
	}

	private boolean createGroup() {
		String groupName = groupNameField.getText().toString();
		if (TextUtils.isEmpty(groupName)) {
			TextInputLayout inputLayout = (TextInputLayout) findViewById(R.id.input_layout_group_name);
			inputLayout.setError(getString(R.string.group_name_missing_error));
			return false;
		}
		String[] stopIds = collectStopIds();
		// The group is written only after the name has been checked.
		database.addGroup(groupName, stopIds);
		return true;
	}

	private View.OnClickListener removeStopListener = v -> {
        // Takes the button's parent as the row; clearing its text leaves an empty row that
        // collectStopIds later skips.
        ViewGroup container = (ViewGroup) v.getParent();
        EditText stopId = (EditText) container.findViewById(R.id.stop_id);
        stopId.setText("");
    };

	private View.OnClickListener moveUpListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			View row = (View) v.getParent();
			int position = indexOfStopRow(stopsContainer, row);
			// The top row has nowhere to go up; -1 also covers a row not found.
			if (position <= 0)
				return;
			swapStopIds(stopsContainer, position, position - 1);
		}
	};

	private View.OnClickListener moveDownListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			View row = (View) v.getParent();
			int position = indexOfStopRow(stopsContainer, row);
			// Guards against an unknown row and against the last row, which has nothing below it.
			if (position < 0
					|| position >= stopsContainer.getChildCount() - 1)
				return;
			// Swaps this row's text with the row below; the argument order does not affect the
			// swap.
			swapStopIds(stopsContainer, position + 1, position);
		}
	};

	// Menu

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.group_stops_editor_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.stops_group_confirm_edit) {
			boolean success = false;
			switch (mode) {
			case MODE_INSERT:
				success = createGroup();
				break;
			case MODE_EDIT:
				success = updateGroup();
				break;
			}
			// On a failed check the item is consumed and the screen stays open with the error
			// shown.
			if (!success)
				return true;
			// Closes only after a successful save, then still falls through to the superclass
			// handler.
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

}
