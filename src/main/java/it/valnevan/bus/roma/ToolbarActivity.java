package it.valnevan.bus.roma;

import android.support.v7.widget.Toolbar;

public class ToolbarActivity extends android.support.v7.app.e_2 {

	protected Toolbar toolbar;

	protected void setupToolbar() {
		// The layout must contain a Toolbar with id R.id.toolbar.
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		a(toolbar);
		android.support.v7.app.a_2 actionBar = g();
		// Action bar settings are skipped when none is available.
		if(actionBar != null){
			actionBar.c(true);
			actionBar.a(true);
			actionBar.b(true);
		}
	}

	protected Toolbar getToolbar() {
		return toolbar;
	}
}
