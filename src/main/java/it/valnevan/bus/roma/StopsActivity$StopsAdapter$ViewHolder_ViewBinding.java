/*
 * ButterKnife binding for a row holder of StopsAdapter. The constructor looks up each row view by
 * id inside the inflated row and stores it in the holder's fields, and it throws if a required
 * view is missing. unbind clears those fields, and it may be called only once.
 */
package it.valnevan.bus.roma;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class StopsActivity$StopsAdapter$ViewHolder_ViewBinding implements Unbinder {
  private StopsActivity.StopsAdapter.ViewHolder target;

  public StopsActivity$StopsAdapter$ViewHolder_ViewBinding(StopsActivity.StopsAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.stopText = Utils.findRequiredViewAsType(source, R.id.stopsActivityRowName, "field 'stopText'", TextView.class);
    target.stopId = Utils.findRequiredViewAsType(source, R.id.stopsActivityRowId, "field 'stopId'", TextView.class);
    target.stopIcon = Utils.findRequiredViewAsType(source, R.id.stopsActivityRowIcon, "field 'stopIcon'", ImageView.class);
    // startRoute and endRoute are typed as plain View, so they are looked up without a type check.
    target.startRoute = Utils.findRequiredView(source, R.id.stopsActivityRowIconStart, "field 'startRoute'");
    target.endRoute = Utils.findRequiredView(source, R.id.stopsActivityRowIconStop, "field 'endRoute'");
    target.overflow = Utils.findRequiredViewAsType(source, R.id.stopOverflow, "field 'overflow'", ImageButton.class);
  }

  @Override
  public void unbind() {
    StopsActivity.StopsAdapter.ViewHolder target = this.target;
    // A second unbind throws. Clearing target first means the binding cannot be reused.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.stopText = null;
    target.stopId = null;
    target.stopIcon = null;
    target.startRoute = null;
    target.endRoute = null;
    target.overflow = null;
  }
}
