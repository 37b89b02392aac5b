/*
 * Fetches the list of traffic itineraries in the background through TrafficService and shows each
 * one as an expandable group whose children are its segments. A group row shows the itinerary
 * description, an optional travel time and a strip of coloured bars, one per segment; a child row
 * shows one segment with its colour and time. Loading runs when the screen is created and again
 * from the update menu item, and each successful load installs a new adapter and stamps the
 * last-update time.
 */
package it.valnevan.bus.roma;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.valnevan.bus.roma.service.ApiSession;
import it.valnevan.bus.roma.traffic.TrafficItinerary;
import it.valnevan.bus.roma.traffic.TrafficSegment;
import it.valnevan.bus.roma.traffic.TrafficService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TrafficItinerariesActivity extends BaseActivity {
    public static final String TAG = "TrafficItinerariesActivity";
    /**
     * Static formatter for the last-update text, day/month/year hours:minutes in the default
     * locale; in this class only updateLastUpdateTime uses it.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());

    private TextView lastUpdateView;

    private ExpandableListView travelList;

    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.traffic_activity_layout);

        setupToolbar();

        context = this;

        setTitle(R.string.traffic_itineraries_title);

        lastUpdateView = (TextView) findViewById(R.id.last_update_time);
        travelList = (ExpandableListView) findViewById(R.id.list);

        loadItineraries();
    }

    private void loadItineraries() {
        // No handler or callback is given and the progress flag is true; running the task is left
        // to the base activity's executeTask.
        ProgressTask task = new ItinerariesLoader(context, this, null, null, true);
        executeTask(task, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.traffic_itineraries_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.update:
                // Refresh reloads the whole list and replaces the adapter.
                loadItineraries();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void updateLastUpdateTime() {
        // The stamp is the device clock at the moment results are shown, not a time sent by the
        // service.
        Date now = new Date();
        String date = DATE_FORMAT.format(now);
        lastUpdateView.setText(date);
    }

    private class ItinerariesLoader extends ProgressTask {
        public ItinerariesLoader(Context context, BaseActivity activity, Handler handler, TaskCallback callback, boolean showProgress) {
            super(context, activity, handler, callback, showProgress);
        }

        /**
         * Any failure is kept in the inherited exception field and null is returned, which
         * showItineraries treats as nothing to show.
         */
        protected List<TrafficItinerary> fetchItineraries(Void... params) {
            TrafficService service = TrafficService.getInstance();

            List<TrafficItinerary> itineraries = null;
            try {
                itineraries = service.fetchItineraries(ApiSession.getToken());
            } catch (Exception e) {
                exception = e;
                e.printStackTrace();
            }

            return itineraries;
        }

        @Override
        protected void onPostExecute(Object result) {
            showItineraries((List<TrafficItinerary>) result);
        }

        protected void showItineraries(List<TrafficItinerary> result) {
            // Base class handling runs first; on a null result the previous list and timestamp
            // stay as they were.
            super.onPostExecute(result);

            if (result == null) {
                return;
            }

            // Layout ids are passed group first, then child, in the constructor's parameter order.
            ItinerariesAdapter adapter = new ItinerariesAdapter(result, R.layout.traffic_group_layout, R.layout.traffic_child_layout);
            travelList.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            updateLastUpdateTime();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchItineraries((Void[]) params);
        }
    }

    private class ItinerariesAdapter extends BaseExpandableListAdapter {
        /**
         * Held by reference, so the adapter shows exactly the list the loader returned.
         */
        private final List<TrafficItinerary> groups;
        private final LayoutInflater inflater;
        private final int childLayoutId;
        private final int groupLayoutId;

        private ItinerariesAdapter(List<TrafficItinerary> groups, int groupLayoutId, int childLayoutId) {
            this.groups = groups;
            this.groupLayoutId = groupLayoutId;
            this.childLayoutId = childLayoutId;
            this.inflater = getLayoutInflater();
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return groups.get(groupPosition).getSegments().size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return groups.get(groupPosition).getSegments().get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Ids come from hashCode and are declared stable, so the list treats an item's hash as
            // its identity across redraws.
            return getGroup(groupPosition).hashCode();
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return getChild(groupPosition, childPosition).hashCode();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // Group rows are reused when the list hands one back, so every view inside must be
            // reset below.
            if (convertView == null) {
                convertView = inflateGroupView(isExpanded, parent);
            }

            final TrafficItinerary group = groups.get(groupPosition);

            final TextView groupNameView = (TextView) convertView.findViewById(R.id.name);
            final TextView groupTravelTimeView = (TextView) convertView.findViewById(R.id.group_travel_time);
            final LinearLayout trafficBars = (LinearLayout) convertView.findViewById(R.id.traffic_bars);
            // A reused row still holds the previous group's bars, so they are cleared before new
            // ones are added.
            trafficBars.removeAllViews();

            groupNameView.setText(group.getDescription());

            // Time is shown only when the itinerary is available and its travel time is nonzero;
            // getTravelMinutes serves as both plural selector and shown number, e.g. 1 picks the
            // singular form.
            if (!group.isUnavailable() && group.getTravelTime() != 0) {
                groupTravelTimeView.setVisibility(View.VISIBLE);
                groupTravelTimeView.setText(getResources().getQuantityString(R.plurals.minutes, group.getTravelMinutes(), group.getTravelMinutes()));
            } else {
                groupTravelTimeView.setVisibility(View.GONE);
            }

            // The total weight equals the segment count, one unit for each bar added in the loop
            // below.
            trafficBars.setWeightSum(group.getSegments().size());

            for (TrafficSegment segment : group.getSegments()) {
                View statusIndicator = inflater.inflate(R.layout.traffic_bar, trafficBars, false);
                // colorForStatus returns a colour resource id, which is resolved here to the
                // actual colour.
                statusIndicator.setBackgroundColor(getResources().getColor(colorForStatus(segment)));
                trafficBars.addView(statusIndicator);
            }

            trafficBars.invalidate();

            return convertView;
        }

        private View inflateGroupView(boolean isExpanded, ViewGroup parent) {
            return inflater.inflate(groupLayoutId, parent, false);
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // The last-child flag does not change which layout is inflated.
            if (convertView == null) {
                convertView = inflateChildView(isLastChild, parent);
            }

            TrafficSegment segment = groups.get(groupPosition).getSegments().get(childPosition);

            View statusIndicator = convertView.findViewById(R.id.traffic_status_indicator);
            TextView segmentNameView = (TextView) convertView.findViewById(R.id.traffic_segment_name);
            TextView segmentTravelTimeView = (TextView) convertView.findViewById(R.id.traffic_segment_travel_time);

            statusIndicator.setBackgroundColor(getResources().getColor(colorForStatus(segment)));
            segmentNameView.setText(segment.getDescription());
            // Same rule as for groups: no time text when the segment is unavailable or its time is
            // zero.
            if (!segment.isUnavailable() && segment.getTravelTime() != 0) {
                segmentTravelTimeView.setVisibility(View.VISIBLE);
                segmentTravelTimeView.setText(getResources().getQuantityString(R.plurals.minutes, segment.getTravelMinutes(), segment.getTravelMinutes()));
            } else {
                segmentTravelTimeView.setVisibility(View.GONE);
            }

            return convertView;
        }

        /**
         * Maps LIGHT to the none colour, MEDIUM to light and HIGH to jam; any other status falls
         * back to the unknown colour.
         */
        private int colorForStatus(TrafficSegment segment) {
            int statusColor;
            switch (segment.getStatus()) {
                case LIGHT:
                    statusColor = R.color.traffic_status_none;
                    break;
                case MEDIUM:
                    statusColor = R.color.traffic_status_light;
                    break;
                case HIGH:
                    statusColor = R.color.traffic_status_jam;
                    break;
                default:
                    statusColor = R.color.traffic_status_unknown;
                    break;
            }
            return statusColor;
        }

        private View inflateChildView(boolean isLastChild, ViewGroup parent) {
            return inflater.inflate(childLayoutId, parent, false);
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Segment rows are for information only and cannot be selected.
            return false;
        }
    }
}
