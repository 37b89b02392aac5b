/*
 * Base activity that installs the layout's toolbar as the action bar with an up arrow and turns
 * that arrow into a jump to the search screen named by AutobusRomaApplication.searchActivityClass.
 * Subclasses set their content view first, then call setupToolbar.
 */
package it.valnevan.bus.roma;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class UpToSearchToolbarActivity extends android.support.v7.app.AppCompatActivity {

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Call after the layout holding R.id.toolbar is set; before that findViewById returns null.
     */
    protected void setupToolbar() {
        this.toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        setSupportActionBar(this.toolbar);
        // getSupportActionBar may return null, so the up flags are set only when a bar exists.
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The home button launches AutobusRomaApplication.searchActivityClass; every other item
        // falls through to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                final Intent intent = new Intent(this, AutobusRomaApplication.searchActivityClass);
                // makeRestartActivityTask clears the task and starts the search screen as its
                // root, so back from there does not return to this screen.
                startActivity(Intent.makeRestartActivityTask(intent.getComponent()));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
