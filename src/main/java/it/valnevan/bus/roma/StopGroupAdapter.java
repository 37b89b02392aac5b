/*
 * Feeds an ExpandableListView with named, optionally colored groups, each with a checkbox, whose
 * children are ZtlArea rows showing a name and a location. The groups, groupIds, groupColors and
 * childItems lists are read in parallel by the same group index, so they must share length and
 * order. Each group's checked state lives in checkedStates, starting true for every group, and
 * each checkbox toggle updates it before forwarding to the caller's listener.
 */
package it.valnevan.bus.roma;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import it.valnevan.bus.roma.ztl.ZtlArea;

import java.util.List;

public class StopGroupAdapter extends BaseExpandableListAdapter {

	private Context context;
	private List<String> groups;// header titles
	// child items of each group
	private List<List<ZtlArea>> childItems;

	/**
	 * Set as each checkbox's tag so the shared listener can tell which group changed.
	 */
	private List<Integer> groupIds;
	
	/**
	 * A null entry leaves the title color given by the layout.
	 */
	private List<Integer> groupColors;

	private CompoundButton.OnCheckedChangeListener checkedChangeListener;

	/**
	 * Sized from groups at construction, so groups added later have no slot here.
	 */
	private boolean[] checkedStates;
	
	private int groupLayout;
	private int expandedGroupLayout;
	private int collapsedGroupLayout;

	private int childLayout;
	private int expandedChildLayout;

	private LayoutInflater inflater;

	public StopGroupAdapter(Context context, List<String> groups,
			List<Integer> groupIds, List<Integer> groupColors,int groupLayout, List<List<ZtlArea>> childItems,
			CompoundButton.OnCheckedChangeListener checkItemListener,
			int expandedChildLayout) {
		this.context = context;
		this.groups = groups;
		this.groupLayout = groupLayout;
		// All three group layout fields get the same resource, and both child layout fields below
		// get the same one too. As a result, the expanded/collapsed and last/other branches in the
		// inflate helpers currently inflate identical layouts.
		this.expandedGroupLayout = groupLayout;
		this.collapsedGroupLayout = groupLayout;
		this.groupColors = groupColors;
		this.groupIds = groupIds;
		this.childItems = childItems;
		this.checkedChangeListener = checkItemListener;
		this.checkedStates = new boolean[groups.size()];
		for (int i = 0; i < checkedStates.length; i++) {
			checkedStates[i] = true;
		}
		this.expandedChildLayout = expandedChildLayout;
		this.childLayout = expandedChildLayout;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return childItems.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return childItems.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// The position doubles as the id, so a group's id changes if groups are reordered.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids come from the ZtlArea hashCode, so they are only as stable as that method.
		return childItems.get(groupPosition).get(childPosition).hashCode();
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		View rowView = convertView;
		if (rowView == null) {
			rowView = inflateGroupView(isExpanded, parent);
		}
		TextView txtTitle = (TextView) rowView.findViewById(R.id.text);
		CheckBox cb = (CheckBox) rowView.findViewById(R.id.checkbox);
		cb.setTag(groupIds.get(groupPosition));

		// Clearing the listener first stops setChecked on a recycled row from firing the previous
		// binding's listener and writing another group's state.
		cb.setOnCheckedChangeListener(null);
		cb.setChecked(checkedStates[groupPosition]);
		
		// Captures this row's position, so the write goes to the group currently shown.
		cb.setOnCheckedChangeListener((buttonView, isChecked) -> {
			checkedStates[groupPosition] = isChecked;
			checkedChangeListener.onCheckedChanged(buttonView, isChecked);
		});
			                	
		// Right-side indicator: none for a childless group, an up arrow when expanded, a down
		// arrow when collapsed.
		txtTitle.setCompoundDrawablesWithIntrinsicBounds(
				0,
				0,
				getChildrenCount(groupPosition) == 0 ? 0
						: (isExpanded ? R.drawable.ic_navigation_group_indicator_up
								: R.drawable.ic_navigation_group_indicator_down),
				0);

		txtTitle.setText(groups.get(groupPosition));
		if (groupColors.get(groupPosition) != null) {
			txtTitle.setTextColor(groupColors.get(groupPosition));
		}
		return rowView;
	}

	private View inflateGroupView(boolean isExpanded, ViewGroup parent) {
		if (isExpanded) {
			return inflater.inflate(expandedGroupLayout, parent, false);
		} else {
			return inflater.inflate(groupLayout, parent, false);
		}
	}

	

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		View rowView = convertView;
		if (rowView == null) {
			rowView = inflateChildView(isLastChild, parent);
		}

		TextView mText1View = (TextView) rowView.findViewById(R.id.text1);
		TextView mText2View = (TextView) rowView.findViewById(R.id.text2);

		mText1View.setText(childItems.get(groupPosition).get(childPosition)
				.getName());
		mText1View.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_ztl, 0, 0, 0);

		String location = childItems.get(groupPosition).get(childPosition)
				.getLocation().trim();
		// The location is trimmed first, so a whitespace-only location also hides the second line.
		// VISIBLE is set explicitly because a recycled row may have been hidden.
		if (TextUtils.isEmpty(location)) {
			mText2View.setVisibility(View.GONE);
		} else {
			mText2View.setText(location);
			mText2View.setVisibility(View.VISIBLE);
		}
		return rowView;
	}

	private View inflateChildView(boolean isLastChild, ViewGroup parent) {
		if (isLastChild) {
			return inflater.inflate(expandedChildLayout, parent, false);
		} else {
			return inflater.inflate(childLayout, parent, false);
		}
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
