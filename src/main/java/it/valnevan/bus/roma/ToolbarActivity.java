/*
 * Base activity that installs the layout's toolbar as the action bar with an Up button.
 */
package it.valnevan.bus.roma;

import android.support.v7.widget.Toolbar;

public class ToolbarActivity extends android.support.v7.app.AppCompatActivity {

	protected Toolbar toolbar;

	/**
	 * Call after setContentView with a layout that contains R.id.toolbar. Up clicks then arrive as
	 * android.R.id.home.
	 */
	protected void setupToolbar() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		if(actionBar != null){
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}
	}

	protected Toolbar getToolbar() {
		return toolbar;
	}
}
