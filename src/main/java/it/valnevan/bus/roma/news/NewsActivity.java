/*
 * Shows news grouped by category in swipeable tabs, one list page per category. onCreate installs
 * a pager adapter with no groups (count 0) and starts NewsLoadTask. The task fetches the category
 * list and the news grouped by category id, gives each category its items (an empty list if none),
 * and on success passes the categories to setNews, which installs a new pager adapter. Each page
 * is a NewsListFragment that gets its items through a Bundle argument and opens NewsItemActivity
 * when a row is tapped. An empty or null result shows an alert message instead of pages.
 */
package it.valnevan.bus.roma.news;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import it.valnevan.bus.roma.ActivityProgressTask;
import it.valnevan.bus.roma.AlertActivity;
import it.valnevan.bus.roma.R;
import it.valnevan.bus.roma.model.NewsItem;
import it.valnevan.bus.roma.model.RouteCategory;
import it.valnevan.bus.roma.service.ApiSession;
import it.valnevan.bus.roma.service.NewsService;

import java.util.ArrayList;
import java.util.List;

public class NewsActivity extends AlertActivity {

    private final static String TAG = NewsActivity.class.getSimpleName();
    private NewsPagerAdapter pagerAdapter;
    ViewPager viewPager;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news_activity_viewpager_layout);
        setupToolbar();
        setTitle(R.string.news_header);

        viewPager = (ViewPager) findViewById(R.id.pager);
        // With null groups getCount returns 0, so the pager and tabs stay empty until setNews
        // supplies data.
        pagerAdapter = new NewsPagerAdapter(getSupportFragmentManager(), null);
        viewPager.setAdapter(pagerAdapter);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Passing true makes the tabs rebuild themselves when the pager's adapter is replaced or
        // reports changes.
        tabLayout.setupWithViewPager(viewPager, true);

        NewsLoadTask task = new NewsLoadTask(this, this);
        task.execute(new Void[0]);
    }


    /**
     * A null list is only logged; the new adapter then reports 0 pages.
     */
    public void setNews(ArrayList<RouteCategory> newsGroup) {
        if (newsGroup == null) {
            Log.d(TAG, "null news group");
        }
        // A new adapter is installed each time rather than updating the existing one, so all pages
        // are rebuilt from the new groups.
        pagerAdapter = new NewsPagerAdapter(getSupportFragmentManager(), newsGroup);
        viewPager.setAdapter(pagerAdapter);
        pagerAdapter.notifyDataSetChanged();
    }

    private class NewsPagerAdapter extends FragmentPagerAdapter {
        private ArrayList<RouteCategory> newsGroups;

        public NewsPagerAdapter(FragmentManager fm, ArrayList<RouteCategory> newsGroups) {
            super(fm);
            this.newsGroups = newsGroups;
        }

        @Override
        public Fragment getItem(int position) {
            // position runs from 0 to getCount minus one; a null group becomes a page with an
            // empty list.
            RouteCategory newsGroup = this.newsGroups.get(position);

            // The cast is needed because newInstance takes an ArrayList, which
            // putParcelableArrayList requires.
            ArrayList<NewsItem> news = newsGroup != null ? (ArrayList<NewsItem>) newsGroup.getItems() : new ArrayList<NewsItem>();
            return NewsListFragment.newInstance(news);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return newsGroups.get(position).getCategoryName();
        }

        @Override
        public int getCount() {
            return (newsGroups != null) ? newsGroups.size() : 0;
        }
    }

    /**
     * Static, so the FragmentManager can recreate it from its arguments alone without a reference
     * to the enclosing activity.
     */
    public static class NewsListFragment extends ListFragment {

        public static NewsListFragment newInstance(ArrayList<NewsItem> news) {
            NewsListFragment f = new NewsListFragment();
            Bundle args = new Bundle();
            // A null list is stored as an empty one, so onCreateView always finds a list under the
            // key.
            args.putParcelableArrayList("news", (news == null) ? new ArrayList<NewsItem>() : news);
            f.setArguments(args);
            return f;
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            Intent intent = new Intent();
            intent.setClass(this.getActivity(), NewsItemActivity.class);
            // The item comes from the row's tag, which NewsItemAdapter.getView sets, not from the
            // position.
            NewsItem newsItem = (NewsItem) v.getTag();
            // This key must match the one NewsItemActivity reads in onCreate.
            intent.putExtra("it.valnevan.bus.roma.extra.NEWS_ITEM", newsItem);
            startActivity(intent);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Bundle args = this.getArguments();
            List<NewsItem> newsItems = args.getParcelableArrayList("news");
            // The adapter is set before super.onCreateView builds the default list layout.
            setListAdapter(new NewsItemAdapter(this.getActivity(), (newsItems == null) ? new ArrayList<NewsItem>() : (ArrayList<NewsItem>) newsItems));

            return super.onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            // The empty text appears when the category has no news; it is set here because the
            // list views exist only after onCreateView.
            setEmptyText(this.getActivity().getString(R.string.empty_news));
        }
    }

    public class NewsLoadTask extends ActivityProgressTask {
        private ArrayList<RouteCategory> news;

        private final String tag = NewsLoadTask.class.getSimpleName();

        public NewsLoadTask(Context context, AlertActivity activity) {
            super(context, activity, null, null, true);
        }

        protected List<RouteCategory> fetchNews(Void... params) {
            // Starts as an empty list, so a failure before getCategories returns leaves an empty
            // result rather than null.
            List<RouteCategory> newsGroups = new ArrayList<>();
            NewsService newsService = NewsService.getInstance();
            try {
                newsGroups = newsService.getCategories(ApiSession.getToken(), ApiSession.getCountry());
                SparseArray<List<NewsItem>> newsByCategory = newsService.getNewsByCategory(ApiSession.getToken(), ApiSession.getCountry());
                for (RouteCategory category : newsGroups) {
                    // SparseArray.get returns null for an absent key; a category id with no news
                    // gets an empty list instead.
                    List<NewsItem> items = newsByCategory.get(category.getCategoryId());
                    if (items == null) {
                        items = new ArrayList<>();
                    }
                    category.setItems(items);
                }
            } catch (Exception e) {
                e.printStackTrace();
                this.exception = e;
            }

            return newsGroups;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchNews((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object newsGroups) {
            showNews((List<RouteCategory>) newsGroups);
        }

        protected void showNews(List<RouteCategory> newsGroups) {
            super.onPostExecute(newsGroups);
            // With an exception recorded, no message is shown here and the pager is left as it
            // was.
            if (this.exception != null) {
                return;
            }
            if (newsGroups == null) {
                NewsActivity.this.showMessageRes(R.string.error_alert_connection_problem, true);
                return;
            }
            // An empty category list shows the service-unavailable message and leaves the pager
            // unchanged.
            if (newsGroups.isEmpty()) {
                NewsActivity.this.showMessageRes(R.string.error_service_not_available, true);
                return;
            }
            news = (ArrayList<RouteCategory>) newsGroups;
            setNews(news);
        }
    }
}
