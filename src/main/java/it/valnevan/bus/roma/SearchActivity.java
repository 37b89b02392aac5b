package it.valnevan.bus.roma;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.WindowManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.ads.MobileAds;

import it.valnevan.bus.roma.news.BlogActivity;
import it.valnevan.bus.roma.news.NewsActivity;

public class SearchActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener, RateDialogFragment.RateDialogListener {

    @BindView(R.id.drawer_layout)
    DrawerLayout mDrawerLayout;

    @BindView(R.id.nav_view)
    NavigationView mNavigationView;

    /**
     * Backs the run counter, the rate-prompt switch and the first-start flag. It is set in
     * onCreate, and onStart and the rate methods depend on that.
     */
    private SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_activity_layout);
        setupToolbar();
        setTitle(R.string.search_activity_title);

        MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");

        ButterKnife.bind(SearchActivity.this);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        prefs = getApplicationContext().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        // Counts a run only while the prompt is enabled. The default is 1, so the first run stores
        // 2. Later runs store 3, 4 and so on, and the run that stores 50 shows the dialog.
        if (prefs.getBoolean("enable_rate_dialog", true)) {
            int numRuns = prefs.getInt("num_runs", 1);
            prefs.edit().putInt("num_runs", ++numRuns).apply();
        }

        // The check runs after the increment, so it sees this run's count.
        if (isRateDialogDue()) {
            showRateDialog(0);
        }

        // Links the toolbar's navigation button to the drawer. syncState makes the indicator match
        // the drawer's current open or closed state.
        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, getToolbar(), R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();

        mNavigationView = findViewById(R.id.nav_view);
        mNavigationView.setNavigationItemSelectedListener(this);
        mNavigationView.setCheckedItem(R.id.nav_search);

        // The fragment is added under the same tag that replaceFragment and the drawer lookups
        // use. One tag means there is always exactly one current fragment to find; a recreated
        // activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.main_fragment_container, SearchFragment.newInstance(), "current_fragment_tag")
                    .commit();
        }

        checkConsent();
    }

    @Override
    @SuppressLint({"CommitPrefEdits", "ApplySharedPref"})
    protected void onStart() {
        super.onStart();
        // commit writes synchronously, so the flag is already false on disk when onStart returns.
        if (prefs.getBoolean("boolean_first_start", true)) {
            prefs.edit().putBoolean("boolean_first_start", false).commit();
        }
        prefs.getBoolean("boolean_cookies_first_start", true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateNavigationSelection();
    }

    /**
     * Re-checks the drawer item that matches the fragment actually shown, for example after the
     * activity is restored. Any other fragment type leaves the current check unchanged.
     */
    private void updateNavigationSelection() {
        final Fragment mCurrentFragment = getSupportFragmentManager().findFragmentByTag("current_fragment_tag");
        if (mCurrentFragment instanceof SearchFragment) {
            mNavigationView.setCheckedItem(R.id.nav_search);
        } else if (mCurrentFragment instanceof FavoriteStopsFragment) {
            mNavigationView.setCheckedItem(R.id.nav_fav_stops);
        }
    }

    /**
     * True when the prompt is enabled and the stored count is a multiple of 50. A missing count
     * reads as 0, and 0 % 50 == 0, so that also counts as due.
     */
    public boolean isRateDialogDue() {
        boolean enableRateDialog = prefs.getBoolean("enable_rate_dialog", true);
        int numRuns = prefs.getInt("num_runs", 0);
        return enableRateDialog && (numRuns % 50 == 0);
    }

    @SuppressLint({"CommitPrefEdits", "ApplySharedPref"})
    public void disableRateDialog() {
        prefs.edit().putBoolean("enable_rate_dialog", false).commit();
    }

    /** The main screen stays open after an alert, such as a failed lookup of a favourite. */
    @Override
    protected void showMessageRes(int message_resource, boolean finish) {
        // Whatever finish value the caller passes, this activity is never finished.
        super.showMessageRes(message_resource, false);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and only leaves the screen when the drawer is already
        // shut.
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Called when an item in the navigation menu is selected.
     * @param item The selected item
     * @return true to display the item as the selected item
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        int id = item.getItemId();
        // The fragment currently under the shared tag decides whether the search and
        // favourite-stops items need a replacement. Picking the item that is already shown does
        // not recreate its fragment.
        final Fragment mCurrentFragment = getSupportFragmentManager().findFragmentByTag("current_fragment_tag");

        switch(id) {
            case R.id.nav_search:
                if (!(mCurrentFragment instanceof SearchFragment))
                    replaceFragment(SearchFragment.newInstance());
                break;
            case R.id.nav_fav_stops:
                if (!(mCurrentFragment instanceof FavoriteStopsFragment))
                    replaceFragment(FavoriteStopsFragment.newDefaultInstance());
                break;
            case R.id.nav_fav_groups:
                 // Activity items return at once because launchActivity closes the drawer itself.
                 // Fragment items and unknown ids fall through to the close below.
                 launchActivity(StopsGroupsListActivity.class);
                 return true;
            case R.id.nav_route:
                 launchActivity(RoutePlannerActivity.class);
                 return true;
            case R.id.nav_service_metro:
                 launchActivity(MetroMapActivity.class);
                 return true;
            case R.id.nav_service_rail:
                 launchActivity(RailwaysMapActivity.class);
                 return true;
            case R.id.nav_service_times:
                 launchActivity(TrafficItinerariesActivity.class);
                 return true;
            case R.id.nav_service_ztl:
                 launchActivity(ZtlMapActivity.class);
                 return true;
            case R.id.nav_service_shops:
                 launchActivity(TicketShopsMapActivity.class);
                 return true;
            case R.id.nav_info_contacts:
                 launchActivity(ContactsActivity.class);
                 return true;
            case R.id.nav_info_twitter:
                 launchActivity(TwitterMessagesActivity.class);
                 return true;
            case R.id.nav_info_messages:
                 launchActivity(BlogActivity.class);
                 return true;
            case R.id.nav_info_news:
                launchActivity(NewsActivity.class);
                return true;
            case R.id.nav_about:
                 launchActivity(InfoActivity.class);
                return true;
            case R.id.nav_settings:
                launchActivity(SettingsActivity.class);
                return true;
            default:
                break;
        }
        mDrawerLayout.closeDrawer(Gravity.START);
        return true;
    }

    /**
     * Reuses the shared tag so the lookups elsewhere find the new fragment. No back-stack entry is
     * added, so Back does not bring back the previous fragment.
     */
    private void replaceFragment(Fragment newFragment) {
        getSupportFragmentManager()
            .beginTransaction()
            .replace(R.id.main_fragment_container, newFragment, "current_fragment_tag")
            .commit();
    }

    private void launchActivity(Class<? extends Activity> launchableClass) {
        final Intent intent = new Intent(this, launchableClass);
        Intent.makeMainActivity(intent.getComponent());
        // The drawer is shut before the new activity starts, so it is closed when the user comes
        // back.
        mDrawerLayout.closeDrawer(Gravity.START);
        startActivity(intent);
    }

    @Override
    public void onRateLater() {
        // nothing to do
    }

    @Override
    public void onRateNow() {
        openMarketPage();
    }

    @Override
    public void onRateNever() {
        dismissRateDialog();
    }

    /**
     * The dialog shows only when freq is 0, and onCreate passes 0. It is shown through the
     * fragment manager under the tag "rateDialog".
     */
    private void showRateDialog(int freq) {
        if (freq == 0) {
            RateDialogFragment.newInstance().show(getSupportFragmentManager(), "rateDialog");
        }
    }

    private void openMarketPage() {
        // The prompt is turned off before the store page opens. It stays off even when no app can
        // handle the market link and the exception below is only logged.
        dismissRateDialog();
        final Intent intent = new Intent(Intent.ACTION_VIEW)
                .setData(Uri.parse("market://details?id=it.valnevan.bus.roma"));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only turns off the pref. The dialog fragment itself is left alone.
     */
    protected void dismissRateDialog() {
        disableRateDialog();
    }
}
