/*
 * Shows the bundled open source license page from the app's assets in a WebView below the toolbar.
 */
package it.valnevan.bus.roma;

import android.os.Bundle;
import android.webkit.WebView;

public class LicenseActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.license_activity_layout);
        setupToolbar();

        WebView infoWebView = (WebView) findViewById(R.id.infoWebView);
        infoWebView.loadUrl("file:///android_asset/open_source_license.html");
    }

}
