/*
 * Queries the Wikipedia geosearch API for pages near a coordinate and turns each JSON hit into a
 * WikipediaArticle. The constructor fixes the language and a base URL; searchNearby copies that
 * base, adds query parameters, runs a blocking OkHttp call, and parses "query.geosearch". It
 * returns null on network or JSON errors and an empty list when nothing is found.
 */
package it.valnevan.bus.roma.wikipedia;

import android.net.Uri;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WikipediaGeoSearch {
	private static final String TAG = "WikipediaGeoSearch";

	private Uri.Builder urlBuilder;
	private OkHttpClient httpClient;
	private String language;
	
	public WikipediaGeoSearch(String language) {
		// Any language other than "it", including null, falls back to "en", and that code picks
		// both the subdomain and each article's link.
		this.language = toLanguageCode(language);
		urlBuilder = new Uri.Builder()
				.scheme("http")
				.authority(this.language + ".wikipedia.org")
				.path("w/api.php");
		
		httpClient = new OkHttpClient();
	}

	private String toLanguageCode(String language) {
		if ("it".equalsIgnoreCase(language)) {
			return "it";
		}
		return "en";
	}
	
	private Uri.Builder addGeoSearchParams(Uri.Builder urlBuilder, LatLng coords) {
		double latitude = coords.latitude;
		double longitude = coords.longitude;
		
		// Asks for up to 500 pages within 10000 metres, with gscoord as "lat|lon".
		return urlBuilder
				.appendQueryParameter("action", "query")
				.appendQueryParameter("format", "json")
				.appendQueryParameter("gslimit", Integer.toString(500))
				.appendQueryParameter("gsradius", Integer.toString(10000))
				.appendQueryParameter("list", "geosearch")
				.appendQueryParameter("gscoord", latitude + "|" + longitude);
	}
	
	public List<WikipediaArticle> searchNearby(LatLng coords) {
		List<WikipediaArticle> articles = new ArrayList<>();
		Response response = null;
		try {
			// build().buildUpon() gives a fresh builder on each call, so parameters do not pile up
			// on the shared urlBuilder across searches.
			Uri geosearchUri = addGeoSearchParams(urlBuilder.build().buildUpon(), coords).build();
			String url = geosearchUri.toString();

			Request request = new Request.Builder().url(url).build();

			// execute() blocks the calling thread until the response arrives.
			response = httpClient.newCall(request).execute();
			String body = response.body().string();
			JSONObject geoSearchJson = new JSONObject(body);
			JSONArray elements = geoSearchJson.getJSONObject("query").getJSONArray("geosearch");
			for (int i = 0; i < elements.length(); i++) {
				JSONObject obj = elements.getJSONObject(i);
				String title = obj.getString("title");
				Long pageId = obj.getLong("pageid");
				Double lat = obj.getDouble("lat");
				Double lng = obj.getDouble("lon");
				Double distance = obj.getDouble("dist");
				
				WikipediaArticle article = new WikipediaArticle(language);
				article.setTitle(title);
				article.setPageId(pageId);
				article.setLatitude(lat);
				article.setLongitude(lng);
				article.setDistance(distance);
				
				articles.add(article);
				
				Log.d(TAG, article.toString());
			}
		} catch (IOException | JSONException ex) {
			Log.e(TAG, ex.getMessage(), ex);
			// null signals failure; articles already parsed before the error are dropped.
			return null;
		} finally {
			// Closing in finally releases the connection on success and on error alike.
			if (response != null) {
				response.close();
			}
		}
		
		return articles;
	}
}
