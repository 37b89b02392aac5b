/*
 * Looks up the three TextViews by id in the given source view and assigns them to the activity's
 * fields; unbind clears those fields and the reference to the activity.
 */
package it.valnevan.bus.roma.news;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import it.valnevan.bus.roma.R;

public class NewsItemActivity_ViewBinding implements Unbinder {
  private NewsItemActivity target;

  public NewsItemActivity_ViewBinding(NewsItemActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType fails when the view is missing or of another type, and uses the field
    // description in its error message.
    target.mNewsItemTitleView = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.news_item_title, "field 'mNewsItemTitleView'", TextView.class);
    target.mNewsItemDescriptionView = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.news_item_description, "field 'mNewsItemDescriptionView'", TextView.class);
    target.mNewsItemDateView = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.news_item_date, "field 'mNewsItemDateView'", TextView.class);
  }

  @Override
  public void unbind() {
    NewsItemActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared before the fields, so a second unbind call hits the check above and
    // throws.
    this.target = null;

    target.mNewsItemTitleView = null;
    target.mNewsItemDescriptionView = null;
    target.mNewsItemDateView = null;
  }
}
