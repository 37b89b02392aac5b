/*
 * Adapter for the news list of one category: each row shows an item's title and publishing date,
 * and the NewsItem is stored as the row's tag so the list fragment's click handler can read it.
 */
package it.valnevan.bus.roma.news;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.valnevan.bus.roma.R;
import it.valnevan.bus.roma.model.NewsItem;

import java.util.ArrayList;

public class NewsItemAdapter extends BaseAdapter {

	/**
	 * The list given to the constructor is kept as the adapter's data.
	 */
	private ArrayList<NewsItem> items;
	private Context context;

	public NewsItemAdapter(Context context, ArrayList<NewsItem> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int i) {
		return items.get(i);
	}

	@Override
	public long getItemId(int i) {
		// The item's rank serves as its row id.
		return items.get(i).getRank();
	}

	@Override
	public View getView(int i, View convertView, ViewGroup viewGroup) {
		NewsItem item = (NewsItem) this.getItem(i);
		View view = LayoutInflater.from(context).inflate(R.layout.news_item_layout, null);

		TextView title = (TextView) view.findViewById(R.id.news_item_title);
		TextView publishingDate = (TextView) view.findViewById(R.id.news_item_date);

		title.setText(item.getTitle());
		// NewsListFragment.onListItemClick reads this tag to get the item to open.
		view.setTag(item);
		publishingDate.setText(item.getPublishingDate().toLocaleString());

		return view;
	}
}
