/*
 * Screen with a text box whose trimmed message is posted through a view intent. With the Twitter
 * app installed it goes to the app's post URI as "message"; otherwise it goes to the web tweet URI
 * as "text".
 */
package it.valnevan.bus.roma;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

/**
 * Writes a message to the operator and posts it with the Twitter app when installed, else through
 * the web page.
 */
public class TwitterMessagesActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.twitter_messages_layout);
        setupToolbar();
        setTitle(R.string.twitter_messages_header);
    }

    public void handleTweetButton(View v) {
        String message = ((EditText) findViewById(R.id.twitterMessage)).getText().toString().trim();
        // Whitespace-only input trims to "" and does nothing.
        if (TextUtils.isEmpty(message)) {
            return;
        }
        Uri uri;
        if (((AutobusRomaApplication) getApplication()).isTwitterInstalled()) {
            // appendQueryParameter encodes the message, so spaces and '&' in it do not break the
            // URI.
            uri = AutobusRomaApplication.TWITTER_POST_URI.buildUpon().appendQueryParameter("message", message).build();
        } else {
            uri = AutobusRomaApplication.TWITTER_TWEET_URI.buildUpon().appendQueryParameter("text", message).build();
        }
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
}
