/*
 * Hosts the favorite stops list only when launched to create a home screen shortcut; any other
 * launch closes at once.
 */
package it.valnevan.bus.roma;

import android.content.Intent;
import android.os.Bundle;

public class FavoriteStopsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.basic_activity_layout);

		setupToolbar();

		Intent intent = getIntent();
		String action = intent.getAction();
		if ("android.intent.action.CREATE_SHORTCUT".equals(action)) {
			FavoriteStopsFragment favoriteStopsFragment = FavoriteStopsFragment.newInstance(true);
			// The fragment goes into fragment_container of the basic layout.
			getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, favoriteStopsFragment).commit();
		} else {
			finish();
		}
	}

}
