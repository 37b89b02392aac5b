/*
 * Feeds a list view with one row per bus, filling a recycled row layout from each Bus's fields.
 * The list is held by reference and sorted in place by the optional comparator whenever refresh or
 * setBuses runs. setComparator alone does not resort, so a refresh must follow it for the new
 * order to show. getView reuses inflated rows through a ViewHolder kept in the view tag. Four
 * private helpers turn a bus's arriving, terminus, minutes and stops state into the indicator
 * color, stop text, minutes text and minutes visibility.
 */
package it.valnevan.bus.roma.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.valnevan.bus.roma.BusesActivity;
import it.valnevan.bus.roma.R;
import it.valnevan.bus.roma.RouteComparator;
import it.valnevan.bus.roma.model.Bus;
import it.valnevan.bus.roma.model.BusUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Custom List Adapter
 */
public class BusListAdapter extends BaseAdapter {

    private BusesActivity activity;
    private Context context;
    /**
     * Sorted in place by refresh, so the caller's own list changes order too.
     */
    private ArrayList<Bus> buses;
    /**
     * Null until setComparator is called; while it is null the list keeps the order it was given.
     */
    private RouteComparator comparator;
    /**
     * Only tested against null: when it is set, each row shows its own bus's stop name, not this
     * value.
     */
    private final String stopName;

    public BusListAdapter(BusesActivity activity, Context context, ArrayList<Bus> buses,
                          String stopName) {
        this.activity = activity;
        this.context = context;
        this.stopName = stopName;
        if (comparator != null) {
            Collections.sort(buses, comparator);
        }
        this.buses = buses;
    }

    /**
     * Replaces the shown list, then resorts it with the current comparator before redrawing.
     */
    public void setBuses(ArrayList<Bus> buses) {
        this.buses = buses;
        refresh();
    }

    /**
     * Sorts before notifying, so observers redraw rows in the new order; call it after
     * setComparator or after changing the list.
     */
    public void refresh() {
        if (comparator != null) {
            Collections.sort(buses, comparator);
        }
        notifyDataSetChanged();
    }

    public int getCount() {
        return buses.size();
    }

    public Bus getBus(int position) {
        return buses.get(position);
    }

    @Override
    public Object getItem(int i) {
        return getBus(i);
    }

    /**
     * The id is the row position, so a bus's id changes when sorting moves it.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * Caches a row's child views so a recycled row skips repeated findViewById lookups.
     */
    private static class ViewHolder {
        TextView busIdText;
        TextView vehicleIdText;
        TextView stopsText;
        TextView minutesText;
        TextView stopNameText;
        ImageView airConditioningImg, infoScreenImg, ticketMachineImg, platformImg;
        TextView directionText;
        View indicator;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        // A fresh row is inflated and its views are looked up once; a recycled row brings back the
        // holder stored in its tag here.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.buses_activity_row, null);
            holder = new ViewHolder();
            holder.busIdText = (TextView) convertView.findViewById(R.id.bus_id_text_view);
            holder.vehicleIdText = (TextView) convertView.findViewById(R.id.vehicle_id_text_view);
            holder.stopsText = (TextView) convertView.findViewById(R.id.bus_stops_text_view);
            holder.minutesText = (TextView) convertView.findViewById(R.id.bus_minutes_text_view);
            holder.stopNameText = (TextView) convertView.findViewById(R.id.bus_stop_name_text_view);

            holder.airConditioningImg = (ImageView) convertView.findViewById(R.id.bus_airconditioning_img);
            holder.infoScreenImg = (ImageView) convertView.findViewById(R.id.bus_infoscreen_img);
            holder.ticketMachineImg = (ImageView) convertView.findViewById(R.id.bus_ticketmachine_img);
            holder.platformImg = (ImageView) convertView.findViewById(R.id.bus_platform_img);
            holder.directionText  = (TextView) convertView.findViewById(R.id.bus_direction_text_view);
            holder.indicator = convertView.findViewById(R.id.bus_indicator);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Every field, visibilities included, is rewritten on each bind, because a recycled row
        // still shows the previous bus's state.
        final Bus bus = buses.get(position);
        final Resources res = activity.getResources();
        holder.busIdText.setText(bus.getId());
        holder.vehicleIdText.setText(bus.getVehicleId());
        holder.indicator.setBackgroundResource(getIndicatorBackground(bus, res));
        holder.stopsText.setText(getStopsText(bus, res));
        holder.minutesText.setText(getMinutesText(bus, res));
        holder.minutesText.setVisibility(getMinutesVisibility(bus));
        holder.airConditioningImg.setVisibility(bus.hasAirConditioning() ? View.VISIBLE : View.INVISIBLE);
        holder.infoScreenImg.setVisibility(bus.hasInfoScreen() ? View.VISIBLE : View.INVISIBLE);
        holder.ticketMachineImg.setVisibility(bus.hasTicketMachine() ? View.VISIBLE : View.INVISIBLE);
        holder.platformImg.setVisibility(bus.hasPlatform() ? View.VISIBLE : View.INVISIBLE);
        // The destination template is filled with the terminus name through String.format.
        holder.directionText.setText(String.format(activity.getString(R.string.destination_template), bus.getTerminusName()));
        if(stopName != null) {
            holder.stopNameText.setText(bus.getStopName());
            holder.stopNameText.setVisibility(View.VISIBLE);
        } else {
            holder.stopNameText.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * INVISIBLE hides the minutes but keeps the row's spacing. It applies when the bus is
     * arriving, at the terminus or has exactly 0 minutes; for example, 4 minutes on a bus that is
     * not arriving stays visible.
     */
    private int getMinutesVisibility(Bus bus) {
        int visibility;
        if (bus.isArriving() || bus.isAtTerminus() || bus.getMinutesLeft() == 0) {
            visibility = View.INVISIBLE;
        } else {
            visibility = View.VISIBLE;
        }
        return visibility;
    }

    /**
     * Only a positive minutesLeft is formatted, for example 7 into the minutes template; zero or a
     * negative value gives an empty string.
     */
    private CharSequence getMinutesText(Bus bus, Resources res) {
        CharSequence string;
        if (bus.getMinutesLeft() > 0) {
            string =  String.format(res.getString(R.string.minutes_left_bus_row), bus.getMinutesLeft());
        } else {
            string = "";
        }
        return string;
    }

    /**
     * Arriving or terminus buses show their status text inside the distance template. Any other
     * bus shows stopsLeft through a plural resource, where the count picks the form, as in 1 stop
     * versus 3 stops.
     */
    private CharSequence getStopsText(Bus bus, Resources res) {
        CharSequence string;
        if (bus.isArriving() || bus.isAtTerminus()) {
            final String statusText = BusUtils.getStatusText(context, bus);
            string = String.format(res.getString(R.string.distance_bus_row), statusText);
        } else {
            string = res.getQuantityString(R.plurals.distance_stops_bus_row, bus.getStopsLeft(), bus.getStopsLeft());
        }
        return string;
    }

    /**
     * The checks run in priority order, so arriving wins over terminus. The threshold color needs
     * 1 to 5 minutes inclusive: 5 gets it, while 0 or 6 fall to the grey default.
     */
    private int getIndicatorBackground(Bus bus, Resources resources) {
        final int backgroundRes;
        if (bus.isArriving()) {
            backgroundRes = R.color.bus_arriving_background;
        } else if (bus.isAtTerminus()) {
            backgroundRes = R.color.bus_terminus_background;
        } else if (0 < bus.getMinutesLeft() && bus.getMinutesLeft() <= 5) {
            backgroundRes = R.color.bus_minutes_less_than_threshold;
        } else {
            backgroundRes = R.color.third_grey;
        }
        return backgroundRes;
    }

    /**
     * Stores the comparator without resorting; the next refresh or setBuses applies it.
     */
    public void setComparator(RouteComparator comparator) {
        this.comparator = comparator;
    }
}
