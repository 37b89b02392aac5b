/*
 * Builds the about screen: the info page is loaded into a WebView from the app's assets, and a
 * licenses button is created in code and appended to the infoButtons row with the bound vertical
 * margin beneath it.
 */
package it.valnevan.bus.roma;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import butterknife.BindDimen;
import butterknife.ButterKnife;

/**
 * About screen: the info page, the support e-mail button and a button to the open source licenses.
 */
public class InfoActivity extends SupportActivity {

    /**
     * Filled by ButterKnife.bind, so it stays 0 until that call in onCreate; it must be read only
     * afterwards.
     */
    @BindDimen(R.dimen.activity_vertical_margin)
    int margin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.info_activity_layout);
        setupToolbar();
        setTitle(R.string.info_header);
        // Must follow setContentView and precede the use of margin for the button's params.
        ButterKnife.bind(this);

        WebView infoWebView = (WebView) findViewById(R.id.infoWebView);
        infoWebView.loadUrl("file:///android_asset/info.html");

        // Appended after the layout's own children, so it appears last in infoButtons and opens
        // LicenseActivity.
        Button licenseButton = new Button(this);
        licenseButton.setText(R.string.open_source_licenses);
        licenseButton.setOnClickListener(v -> startActivity(new Intent(this, LicenseActivity.class)));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = margin;
        ((LinearLayout) findViewById(R.id.infoButtons)).addView(licenseButton, params);
    }
}
