/*
 * Binds InfoActivity's margin field to the activity_vertical_margin dimension in pixels; unbind
 * has nothing to release, and the view constructor just uses the view's context.
 */
package it.valnevan.bus.roma;

import android.content.Context;
import android.view.View;

import butterknife.Unbinder;

public class InfoActivity_ViewBinding implements Unbinder {
  @Deprecated
  public InfoActivity_ViewBinding(InfoActivity target, View source) {
    this(target, source.getContext());
  }

  public InfoActivity_ViewBinding(InfoActivity target, Context context) {
    target.margin = context.getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);
  }

  @Override
  public void unbind() {
  }
}
