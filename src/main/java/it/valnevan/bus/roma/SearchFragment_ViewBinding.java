/*
 * Fills SearchFragment's search field, recent-searches list and search button from the inflated
 * view; each lookup throws when the id is missing or the view has another type. unbind sets the
 * three fields and the stored target to null, so the fragment no longer holds them.
 */
package it.valnevan.bus.roma;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class SearchFragment_ViewBinding implements Unbinder
{

    private SearchFragment target;

    public SearchFragment_ViewBinding(SearchFragment target, View view)
    {
        this.target = target;

        target.mTextSearch = Utils.findRequiredViewAsType(view, R.id.editTextSearch, "field 'mTextSearch'", EditText.class);
        target.mRecentSearches = Utils.findRequiredViewAsType(view, R.id.lastSearchesListView, "field 'mRecentSearches'", ListView.class);
        target.mSearchButton = Utils.findRequiredViewAsType(view, R.id.btnSearch, "field 'mSearchButton'", ImageButton.class);

    }

    @Override
    public void unbind()
    {
        target.mTextSearch = null;
        target.mRecentSearches = null;
        target.mSearchButton = null;
        target = null;
    }

}
