/*
 * Fills SearchActivity's drawer and navigation-view fields from the given root view; each lookup
 * throws when the id is missing or the view has another type. unbind clears both fields and the
 * stored target.
 */
package it.valnevan.bus.roma;

import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class SearchActivity_ViewBinding implements Unbinder
{

    private SearchActivity target;

    public SearchActivity_ViewBinding(SearchActivity target, View source)
    {
        this.target = target;

        target.mDrawerLayout = Utils.findRequiredViewAsType(source, R.id.drawer_layout, "field 'mDrawerLayout'", DrawerLayout.class);
        target.mNavigationView = Utils.findRequiredViewAsType(source, R.id.nav_view, "field 'mNavigationView'", NavigationView.class);
    }

    @Override
    public void unbind()
    {
        // Clearing the fields lets the activity drop its references to these views.
        target.mDrawerLayout = null;
        target.mNavigationView = null;
        target = null;
    }

}
