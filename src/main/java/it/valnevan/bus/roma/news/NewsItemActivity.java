/*
 * Shows one news item passed in the starting intent, with share and translate actions. onCreate
 * binds the three views, reads the item and finishes at once if it is absent; otherwise it fills
 * in the title, the description with each sentence on its own line and links made clickable, and
 * the date. Share sends the title and a URL built from the item's rank; translate opens a
 * translation page for that URL in the device language, and its menu entry is removed when the
 * device language is Italian.
 */
package it.valnevan.bus.roma.news;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import it.valnevan.bus.roma.BaseActivity;
import it.valnevan.bus.roma.R;
import it.valnevan.bus.roma.model.NewsItem;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public class NewsItemActivity extends BaseActivity {

    /**
     * Set in onCreate and read later by shareNews and newsUrl.
     */
    private NewsItem newsItem;
    @BindView(R.id.news_item_title)
    TextView mNewsItemTitleView;
    @BindView(R.id.news_item_description)
    TextView mNewsItemDescriptionView;
    @BindView(R.id.news_item_date)
    TextView mNewsItemDateView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news_item_activity_layout);
        setupToolbar();
        setTitle(R.string.news_header);
        // Binding must follow setContentView, since the views are looked up in the inflated
        // layout.
        ButterKnife.bind(this);

        Intent intent = this.getIntent();

        this.newsItem = intent.getParcelableExtra("it.valnevan.bus.roma.extra.NEWS_ITEM");
        // Finishing and returning here keeps showNewsItem from running with a null item.
        if(newsItem == null) {
            this.finish();
            return;
        }
        this.showNewsItem(this.newsItem);
    }

    public void showNewsItem(NewsItem newsItem) {
        // Populate the fields
        mNewsItemTitleView.setText(newsItem.getTitle());
        mNewsItemDescriptionView.setText(this.formatDescription(newsItem.getDescription()));
        // Runs after setText because Linkify scans the text the view currently holds.
        Linkify.addLinks(mNewsItemDescriptionView, Linkify.ALL);
        mNewsItemDateView.setText(newsItem.getPublishingDate().toLocaleString());
    }

    private String formatDescription(String newsItemDescription) {
        // The regex escapes the dot to match a literal period followed by a space: "Linea deviata.
        // Servizio regolare." becomes "Linea deviata.\nServizio regolare."; a final period with no
        // space after it is left alone.
        return newsItemDescription.replaceAll("\\. ", ".\n");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.news_details_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        String language = Locale.getDefault().getLanguage();
        // The translate URL fixes the source language to Italian, so the entry is dropped when the
        // device language is already Italian.
        if("it".equals(language)) {
            menu.removeItem(R.id.translateMenuItem);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.shareNewsMenuItem:
                // shareNews sends the share intent.
                shareNews();
                break;
            case R.id.translateMenuItem:
                this.translateNews();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void translateNews() {
        String originalNewsUrl = this.newsUrl();
        String defaultLocale = Locale.getDefault().getLanguage();

        String translateUrl;
        try {
            // The article URL is percent-encoded so its colon and slashes survive as a single
            // query parameter; the target language is the device language code, such as "en".
            translateUrl = String.format("http://translate.google.com/translate?sl=it&tl=%s&u=%s", defaultLocale, URLEncoder
                    .encode(originalNewsUrl, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(translateUrl));
        this.startActivity(intent);
    }

    protected void shareNews() {
        // ACTION_SEND with type text/plain lets any app that accepts plain text receive the title
        // as subject and the URL as body.
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, this.newsItem.getTitle());
        emailIntent.putExtra(Intent.EXTRA_TEXT, this.newsUrl());
        startActivity(emailIntent);
    }

    private String newsUrl() {
        // The item's rank is appended as the last path segment of the article URL.
        return "http://muovi.roma.it/news/dettaglio/1/" + this.newsItem.getRank();
    }
}
