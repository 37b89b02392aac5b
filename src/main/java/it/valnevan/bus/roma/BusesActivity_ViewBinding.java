/*
 * Copies the views of a BusesActivity layout into the activity's fields by id, and clears those
 * fields again on unbind. Each lookup requires the view to exist with the expected type, and
 * unbind may run only once.
 */
package it.valnevan.bus.roma;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.gms.ads.AdView;

public class BusesActivity_ViewBinding implements Unbinder {
    private BusesActivity target;

    /**
     * Called with the inflated layout root; a missing id or a wrong view type stops binding with
     * an error naming the field, so the layout and the fields must change together.
     */
    public BusesActivity_ViewBinding(BusesActivity target, View source) {
        this.target = target;

        target.mBusesListView = Utils.findRequiredViewAsType(source, R.id.busesListView, "field 'mBusesListView'", ListView.class);
        target.mBusLinesHeaderLayout = Utils.findRequiredViewAsType(source, R.id.busLinesHeader, "field 'mBusLinesHeaderLayout'", ViewGroup.class);
        target.mBusLinesAtStopTextView = Utils.findRequiredViewAsType(source, R.id.busLinesAtStop, "field 'mBusLinesAtStopTextView'", TextView.class);
        target.mLastUpdateTime = Utils.findRequiredViewAsType(source, R.id.busesLastUpdate, "field 'mLastUpdateTime'", TextView.class);
        target.mFavoritedView = Utils.findRequiredViewAsType(source, R.id.favorited, "field 'mFavoritedView'", ImageView.class);
        target.adView = Utils.findRequiredViewAsType(source, R.id.adView, "field 'adView'", AdView.class);
        target.mOptionsContainer = Utils.findRequiredView(source, R.id.optionsContainer, "field 'mOptionsContainer'");
        target.mFiltersIcons = Utils.findRequiredViewAsType(source, R.id.filterBusLines, "field 'mFiltersIcons'", ImageView.class);
        target.mBusLinesContainer = Utils.findRequiredViewAsType(source, R.id.busesAtStopContainer, "field 'mBusLinesContainer'", ViewGroup.class);
    }

    public void unbind() {
        BusesActivity target = this.target;
        // A second unbind throws, because the first one set target to null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling the fields drops the activity's references to the views.
        target.mBusesListView = null;
        target.mBusLinesHeaderLayout = null;
        target.mBusLinesAtStopTextView = null;
        target.mLastUpdateTime = null;
        target.mFavoritedView = null;
        target.adView = null;
        target.mOptionsContainer = null;
        target.mFiltersIcons = null;
        target.mBusLinesContainer = null;
    }
}
