/*
 * Lets the user reorder stop groups and save the new order. onResume reads group IDs and names
 * from a StopsGroupsManager and builds one row per group. Each row shows the group name and
 * carries the group ID as its view tag. The arrow listeners swap the name and tag of two adjacent
 * rows, so the top-to-bottom order of tags is always the working order. Done reads the tags in
 * that order and stores them; Discard leaves without saving. The manager is opened in onCreate and
 * closed in onDestroy.
 */
package it.valnevan.bus.roma;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Map;

public class StopsGroupsSortingActivity extends BaseActivity {
    private Button doneButton, discardButton;
    private ViewGroup groupContainer;
    private StopsGroupsManager sortingStore;
    private Map<String,String> groupNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.stops_groups_sorting_layout);

        setupToolbar();

        groupContainer = (ViewGroup) findViewById(R.id.stops_groups_sorting_container);
        sortingStore = new StopsGroupsManager(this);

        doneButton = (Button) findViewById(R.id.btn_done);
        doneButton.setOnClickListener((View v) -> {
            saveGroupOrder();
            finish();
        });
        discardButton = (Button) findViewById(R.id.btn_discard);
        discardButton.setOnClickListener((View v) -> {
            finish();
        });

        setTitle(R.string.pick_sorting);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloaded on every resume, so any reordering not saved with Done is replaced by the
        // stored order when the activity comes back.
        groupNames = sortingStore.getGroupDescriptions();

        // Clearing first stops rows from piling up across repeated resumes.
        groupContainer.removeAllViews();
        populateGroups();
    }

    protected void saveGroupOrder() {
        // The stored order is exactly the tag order of the rows at the moment Done is pressed.
        sortingStore.setGroupOrder(collectGroupIds());
    }

    /**
     * Walks the rows in container order and returns their tags. After rows 0 and 1 of [A, B, C]
     * are swapped, this yields {"B", "A", "C"}.
     */
    private String[] collectGroupIds() {
        int rows = groupContainer.getChildCount();
        String[] groupIds = new String[rows];
        for (int i = 0; i < rows; i++) {
            View row = groupContainer.getChildAt(i);
            groupIds[i] = (String) row.getTag();
        }
        return groupIds;
    }

    private void populateGroups() {
        // A null map closes the screen instead of showing it. An empty map leaves the list blank
        // but keeps the screen open.
        if (groupNames == null) {
            finish();
            return;
        }
        if (groupNames.size() == 0) {
            return;
        }

        // Rows follow the key iteration order of the returned map.
        String[] groupIds = groupNames.keySet().toArray(new String[0]);

        for (int i = 0; i < groupNames.size(); i++) {
            String groupId = groupIds[i];
            String groupName = groupNames.get(groupIds[i]);
            // The first row gets no up arrow and the last no down arrow. For three groups the (up,
            // down) flags are (false, true), (true, true), (true, false).
            boolean up = i > 0;
            boolean down = i < (groupNames.size() - 1);
            addGroupRow(groupId, groupName, up, down);
        }
    }

    protected void addGroupRow(String groupId, String groupName, boolean up,
                               boolean down) {
        // Inflate a new group row
        View row = getLayoutInflater().inflate(
                R.layout.stops_groups_sorting_row, null);
        groupContainer.addView(row);

        ImageView btn_up = (ImageView) row.findViewById(R.id.btn_group_up);
        if (up) {
            btn_up.setOnClickListener(moveUpListener);
        } else {
            // INVISIBLE rather than GONE keeps the arrow's space, so names stay aligned with rows
            // that show both arrows.
            btn_up.setVisibility(View.INVISIBLE);
        }

        ImageView btn_down = (ImageView) row.findViewById(R.id.btn_group_down);
        if (down) {
            btn_down.setOnClickListener(moveDownListener);
        } else {
            btn_down.setVisibility(View.INVISIBLE);
        }

        TextView name = (TextView) row.findViewById(R.id.group_id);
        name.setText(groupName);
        // The tag is the group ID that collectGroupIds reads back and swapGroups exchanges.
        row.setTag(groupId);
    }

    private View.OnClickListener moveUpListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The arrow's direct parent must be the row view itself for indexOfRow to find it. Any
            // other parent gives -1, and the tap is ignored.
            final int pos = indexOfRow(groupContainer, (View) v.getParent());
            if (pos <= 0) {
                return;
            }

            swapGroups(groupContainer, pos, pos - 1);
        }
    };

    private View.OnClickListener moveDownListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int pos = indexOfRow(groupContainer, (View) v.getParent());
            // Ignores a tap on the last row or on a row that is not in the container.
            if (pos < 0 || pos >= groupContainer.getChildCount() - 1) {
                return;
            }

            swapGroups(groupContainer, pos + 1, pos);
        }
    };

    private int indexOfRow(ViewGroup container, View row) {
        final int childCount = container.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childAt = container.getChildAt(i);
            if (childAt == row) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Only the names and tags move between rows; the views stay in place. Each row therefore keeps
     * the arrow visibility it got when added, and that matches its fixed position in the list.
     */
    private void swapGroups(ViewGroup container, int pos, int otherPos) {
        View row_a = container.getChildAt(pos);
        View row_b = container.getChildAt(otherPos);
        TextView name_a = (TextView) row_a.findViewById(R.id.group_id);
        TextView name_b = (TextView) row_b.findViewById(R.id.group_id);

        String group_a_name = name_a.getText().toString();
        name_a.setText(name_b.getText().toString());
        name_b.setText(group_a_name);

        Object tag_a = row_a.getTag();
        row_a.setTag(row_b.getTag());
        row_b.setTag(tag_a);
    }



    @Override
    protected void onDestroy() {

        if (sortingStore != null) {
            sortingStore.close();
        }

        super.onDestroy();
    }
}
