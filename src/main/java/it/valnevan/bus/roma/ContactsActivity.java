/*
 * Shows the bundled contacts page from the app's assets in a WebView under the toolbar, with the
 * contacts header as title.
 */
package it.valnevan.bus.roma;

import android.os.Bundle;
import android.webkit.WebView;

public class ContactsActivity extends SupportActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.info_activity_layout);

		setupToolbar();

		setTitle(R.string.contacts_header);

		WebView infoWebView = (WebView) findViewById(R.id.infoWebView);
		infoWebView.loadUrl("file:///android_asset/contacts.html");
	}
}
