/*
 * Shows blog posts from an RSS feed in a list. onCreate builds an empty adapter, attaches it to
 * the ListView and starts a background load; the refresh menu item starts the same load again. The
 * inner load task fetches and parses the feed off the UI thread, then swaps the fetched item list
 * into the adapter and asks the list to redraw. The adapter and the feed client are fields of the
 * activity that the inner task reads directly.
 */
package it.valnevan.bus.roma.news;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import it.valnevan.bus.roma.BaseActivity;
import it.valnevan.bus.roma.ProgressTask;
import it.valnevan.bus.roma.R;

import java.util.ArrayList;
import java.util.List;

import org.mcsoxford.rss.RSSItem;
import org.mcsoxford.rss.RSSReader;
import org.mcsoxford.rss.RSSReaderException;

public class BlogActivity extends BaseActivity {
	private static final String TAG = BlogActivity.class.getSimpleName();
	private BlogPostAdapter adapter;
	private ListView listView;
	private Context context;
	private RSSReader feedClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blog_posts_activity_layout);
		setupToolbar();
		setTitle(R.string.blog_header);

		feedClient = new RSSReader();
		// Holds the activity itself; loadPosts hands it to each new task it builds.
		context = this;
		listView = (ListView) findViewById(R.id.blog_posts_list);
		// The adapter starts with an empty list, so getCount returns 0 and the list can be drawn
		// before the feed arrives.
		adapter = new BlogPostAdapter(this, new ArrayList<RSSItem>());
		listView.setAdapter(adapter);
		// Rows have no click handler; links inside a post body are reached through the movement
		// method set in getView.
		listView.setOnItemClickListener(null);
		loadPosts();
	}

	/**
	 * A new task is built on every call, so the first load and each refresh from the menu get
	 * their own task instance.
	 */
	private void loadPosts() {
		BlogLoadTask blogLoadTask = new BlogLoadTask(context, this);
		executeTask(blogLoadTask, null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.blog_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// A refresh replaces the adapter's whole list with the newly fetched items; nothing is
			// merged with the posts already shown.
			case R.id.update:
				loadPosts();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private class BlogLoadTask extends ProgressTask {
		public BlogLoadTask(Context context, BaseActivity activity) {
			super(context, activity, null, null, true);
			setFinishOnCancel(true);
		}

		protected void showPosts(List<RSSItem> posts) {
			// The parent's post-execute step runs before the adapter is touched.
			super.onPostExecute(posts);
			if (posts != null) {
				// setPosts only swaps the list reference, so notifyDataSetChanged is what makes
				// the ListView ask getCount and getView again.
				adapter.setPosts(posts);
				adapter.notifyDataSetChanged();
			}
		}

		/**
		 * Returns null when the feed call throws RSSReaderException, which showPosts reads as "keep what is shown".
		 */
		protected List<RSSItem> fetchPosts(Void... params) {
			try {
				// load fetches and parses the feed on the background thread; getItems gives the
				// parsed entries that become the adapter's list.
				return feedClient.load("http://news-blog.example/feeds/posts/default?alt=rss").getItems();
			} catch (RSSReaderException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			// The Object signatures come from the parent task; this override and onPostExecute
			// only cast and forward to fetchPosts and showPosts.
			return fetchPosts((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object posts) {
			showPosts((List<RSSItem>) posts);
		}
	}

	public class BlogPostAdapter extends BaseAdapter {
		private List<RSSItem> posts = new ArrayList<>();
		private Context context;

		/**
		 * Caches the three TextViews of one row, so a recycled row skips the findViewById lookups.
		 */
		class PostViewHolder {
			TextView title;
			TextView body;
			TextView timestamp;
		}

		public BlogPostAdapter(Context appcontext, List<RSSItem> posts) {
			super();
			context = appcontext;
			this.posts = posts;
		}

		public int getCount() {
			return this.posts.size();
		}

		public Object getItem(int position) {
			return this.posts.get(position);
		}

		public long getItemId(int position) {
			return 0;
		}

		public void setPosts(List<RSSItem> posts) {
			this.posts = posts;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PostViewHolder holder;
			// A null convertView means there is no row to recycle: inflate one and store a new
			// holder in its tag; otherwise reuse the holder from the tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.blog_post_item, null);

				holder = new PostViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.text1);
				holder.body = (TextView) convertView.findViewById(R.id.text2);
				// Makes links inside the HTML body clickable instead of being shown as plain
				// styled text.
				holder.body.setMovementMethod(LinkMovementMethod.getInstance());
				holder.timestamp = (TextView) convertView.findViewById(R.id.timestamp);

				convertView.setTag(holder);
			} else {
				holder = (PostViewHolder) convertView.getTag();
			}

			RSSItem post = posts.get(position);
			holder.title.setText(post.getTitle());
			// The description is HTML; Html.fromHtml turns its markup into styled text.
			holder.body.setText(Html.fromHtml(post.getDescription()));
			holder.timestamp.setText(post.getPubDate().toLocaleString());

			// Visibility is set on every call because a recycled row keeps the state of its
			// previous post: a row hidden for an untitled post becomes visible again when reused
			// for a titled one.
			int titleVisible = TextUtils.isEmpty(post.getTitle()) ? View.GONE : View.VISIBLE;
			holder.title.setVisibility(titleVisible);
			int bodyVisible = TextUtils.isEmpty(post.getDescription()) ? View.GONE : View.VISIBLE;
			holder.body.setVisibility(bodyVisible);

			return convertView;
		}
	}
}
