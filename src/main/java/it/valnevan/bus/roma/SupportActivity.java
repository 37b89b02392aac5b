/*
 * Support screen whose button handlers open an email draft and a community web page through
 * ACTION_VIEW intents. It also provides a helper that reads a raw resource into a string for
 * subclasses.
 */
package it.valnevan.bus.roma;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

@SuppressLint("Registered")
public class SupportActivity extends BaseActivity {

	public void handleEmailButton(View v) {
		Uri uri = Uri
				.parse("mailto:support@mail.example?subject=Supporto Autobus Roma");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}
	
	public void handleGplusButton(View v){
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri
				.parse("https://plus.google.com/u/0/communities/100000000000000000000"));
		startActivity(intent);		
	}

	/**
	 * Reads one byte at a time into memory and decodes the result with the platform default
	 * charset. On IOException the error is logged and whatever was read so far is returned.
	 */
	protected String readRawResource(int resource) {
		InputStream in = getResources().openRawResource(resource);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int i;
		try {
			i = in.read();
			while (i != -1) {
				out.write(i);
				i = in.read();
			}
			in.close();
		} catch (IOException e) {
			Log.e("BaseContactsActivity", e.getMessage(), e);
		}
		return out.toString();
	}

}
