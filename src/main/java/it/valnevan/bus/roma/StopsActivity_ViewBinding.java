/*
 * ButterKnife binding for StopsActivity. The constructor finds the list, the swipe layout and the
 * ad view by id in the layout and stores them in the activity, and it throws if one is missing.
 * unbind clears those three fields, and it may be called only once.
 */
package it.valnevan.bus.roma;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.gms.ads.AdView;

public class StopsActivity_ViewBinding implements Unbinder {
  private StopsActivity target;

  public StopsActivity_ViewBinding(StopsActivity target, View source) {
    this.target = target;

    target.mStopsListView = Utils.findRequiredViewAsType(source, R.id.stopslistView, "field 'mStopsListView'", RecyclerView.class);
    target.mStopsSwipeLayout = Utils.findRequiredViewAsType(source, R.id.stops_swipe_layout, "field 'mStopsSwipeLayout'", SwipeRefreshLayout.class);
    target.adView = Utils.findRequiredViewAsType(source, R.id.adView, "field 'adView'", AdView.class);
  }

  @Override
  public void unbind() {
    StopsActivity target = this.target;
    // A second unbind throws, because target was cleared the first time.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mStopsListView = null;
    target.mStopsSwipeLayout = null;
    target.adView = null;
  }
}
