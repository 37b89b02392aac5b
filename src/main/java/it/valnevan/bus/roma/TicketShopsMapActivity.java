/*
 * Shows ticket shops near a searched address as markers on a Google map. A submitted query, or the
 * use-my-location item, starts a ShopSearchTask; the location is first reverse-geocoded to a
 * street name. The task downloads a results page, parses it with HtmlCleaner and geocodes each
 * shop's address into a Place. While parsing, the task reports status text, "no results" and lists
 * of address choices through the shared static ShopsMessageHandler, which reaches the activity
 * through a weak reference. showShops draws the finished list as markers, and marker IDs map back
 * to positions in shops so the info-window dialog can offer a call and directions. The map arrives
 * asynchronously, so every map call first checks googleMap for null.
 */
package it.valnevan.bus.roma;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import it.valnevan.bus.roma.model.BusUtils;
import it.valnevan.bus.roma.model.Place;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.htmlcleaner.TagNode;
import org.htmlcleaner.XPatherException;

public class TicketShopsMapActivity extends LocationActivity implements
        OnMapReadyCallback {
    private static String TAG = "TicketShopsMapActivity";
    /**
     * Static so the static nested tasks and ShopChoiceListener can post to it. It is replaced by a
     * new handler in each onCreate.
     */
    protected static Handler messageHandler;
    private Context context;
    private GoogleMap googleMap;
    private List<Place> shops;
    /**
     * Italian-locale geocoder that ShopSearchTask.parseShop uses to turn each shop address into
     * coordinates.
     */
    private Geocoder geocoder;
    /**
     * Maps a marker ID to the index of its shop in shops. showShops fills it, and the info-window
     * click handler reads it.
     */
    private Map<String, Integer> markerShopIndex;
    private TextView statusView;
    private SearchView searchView;
    /**
     * Last fix from the fused location API, set in onConnected. The use-my-location item does
     * nothing while it is null.
     */
    private Location lastLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.shops_map_layout);

        setupToolbar();

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setTitle(R.string.ticket_shops_title);
        context = this;
        messageHandler = new ShopsMessageHandler(
                new WeakReference<>(this));

        mapView = (MapView) findViewById(R.id.map_view);
        mapView.onCreate(savedInstanceState);

        shops = new ArrayList<>();

        geocoder = new Geocoder(context, Locale.ITALY);

        statusView = (TextView) findViewById(R.id.mapTitle);

        // Initialize maps
        MapsInitializer.initialize(this);

        // Until onMapReady runs, googleMap stays null, so the refreshMyLocation call below has no
        // effect on first creation.
        requestMap();

        refreshMyLocation();

        markerShopIndex = new HashMap<String, Integer>();
    }

    private void requestMap() {
        // Stops the map from being requested again on every resume once it has been delivered.
        if (googleMap == null) {
            mapView.getMapAsync(this);
        }
    }


    private void setMarkerClickHandler() {
        googleMap
                .setOnInfoWindowClickListener((Marker marker) -> {



            // Prepare alert
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            builder.setIcon(R.drawable.ic_ticket_shop_marker);
            builder.setTitle(marker.getTitle());

            // pos is the shop index recorded by showShops. The snippet already holds the address
            // line, and the phone is appended as a second line when one is known.
            int pos = markerShopIndex.get(marker.getId());
            String markerSnippet = marker.getSnippet();
            if (!TextUtils.isEmpty(shops.get(pos).getPhone())) {
                markerSnippet += "\n" + shops.get(pos).getPhone();
            }


            // Direct call only if phone number is available
            if (!TextUtils.isEmpty(shops.get(pos).getPhone())) {
                // The call button opens the dialer with the number filled in rather than placing
                // the call. It is added only when the shop has a phone.
                builder.setPositiveButton(R.string.btn_call_ticket_shop, (dialog, which) -> {
                    Intent callIntent = new Intent(Intent.ACTION_DIAL);
                    callIntent.setData(Uri.parse("tel:" + shops.get(pos).getPhone()));
                    context.startActivity(callIntent);
                });
            }

            builder.setNeutralButton(R.string.btn_directions_ticket_shop, (dialog, which) -> {
                LatLng shopLocation = marker.getPosition();
                // Directions use the marker's own position, which is the geocoded shop location.
                Intent mapsIntent = BusUtils.createMapsIntent(shopLocation.latitude,
                        shopLocation.longitude);

                try {
                    context.startActivity(mapsIntent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            });

            builder.setMessage(markerSnippet);

            // Show the dialog only while the activity is alive
            if (context instanceof Activity
                    && !((Activity) context).isFinishing()) {
                builder.show();
            }
        });

        // Turns on the my-location layer now that the map exists, since the earlier call in
        // onCreate ran before onMapReady.
        refreshMyLocation();
    }

    protected void showStatus(String message) {
        statusView.setText(message);
        statusView.setVisibility(View.VISIBLE);
    }

    protected void hideStatus() {
        statusView.setVisibility(View.GONE);
    }

    protected void showNoResults() {
        showAlert(R.string.invalid_address, false);

        // Clears the query so the rejected address does not stay in the search box.
        searchView.setQuery("", false);
    }

    private void searchAddress(String address) {
        hideStatus();

        // A new task is built for each search; the address becomes the single element fetchShops
        // reads.
        ShopSearchTask shopSearchTask = new ShopSearchTask(
                context, this, messageHandler);
        shopSearchTask.execute(new String[]{address});
    }

    private void showShops(List<Place> shops) {
        float color = BitmapDescriptorFactory.HUE_ORANGE;
        BitmapDescriptor markerColor = BitmapDescriptorFactory.defaultMarker(color);

        // Results that arrive before the map is ready are not drawn, although shops still holds
        // them.
        if (googleMap == null) {
            return;
        }

        // Clearing removes the previous search's markers before the new ones are added.
        googleMap.clear();

        LatLng lastLocation = null;
        for (int i = 0; i < shops.size(); i++) {
            Place shop = shops.get(i);

            double latitude = shop.getLatitude();
            double longitude = shop.getLongitude();
            // The camera ends on the last shop in the list, not on a view that fits all of them.
            // An empty list clears the map and leaves the camera where it was.
            lastLocation = new LatLng(latitude, longitude);

            String shopType = shop.getType();
            String markerSnippet = String
                    .format(getString(R.string.map_overlay_ticket_shop_alert_message_first_line),
                            shop.getAddress());

            Marker pinMarker = googleMap
                    .addMarker(new MarkerOptions().position(
                            lastLocation).title(shopType)
                            .snippet(markerSnippet).icon(
                                    markerColor));

            // i is the position in the list passed in. showResults passes the same list it just
            // stored in shops, so dialog lookups match the right shop.
            markerShopIndex.put(pinMarker.getId(), i);
        }

        if (lastLocation != null) {
            googleMap.animateCamera(CameraUpdateFactory.newLatLng(lastLocation));
        }
    }


    @Override
    protected void onPause() {
        super.onPause();

        // The location layer is switched off while paused and back on in onResume, each time only
        // if the map already exists.
        disableMyLocation();
    }


    @Override
    protected void onResume() {
        super.onResume();

        requestMap();

        enableMyLocation();
    }

    private void disableMyLocation() {
        if (googleMap != null) {
            googleMap.setMyLocationEnabled(false);
        }
    }

    private void enableMyLocation() {
        if (googleMap != null) {
            googleMap.setMyLocationEnabled(true);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInfl = this.getMenuInflater();
        menuInfl.inflate(R.menu.ticket_shops_menu, menu);

        // Get the SearchView
        MenuItem item = menu.findItem(R.id.menu_search);
        searchView = (SearchView) android.support.v4.view.MenuItemCompat.getActionView(item);

        if (searchView != null) {
            searchView.requestFocus();
        }

        // Listen to search queries
        SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchAddress(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        };
        // Only submitted queries start a search. Returning false from onQueryTextChange leaves
        // typing to the default handling.
        searchView.setOnQueryTextListener(queryListener);

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.useMyLocation:
                // Starts a shop search around the last known location.
                requestLocationSearch();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void requestLocationSearch() {
        if (lastLocation != null) {
            // Goes through the handler like the other requests; MSG_USE_LOCATION starts a
            // ReverseGeocodeTask on this fix.
            messageHandler.sendMessage(messageHandler.obtainMessage(
                    ShopsMessageHandler.MSG_USE_LOCATION, lastLocation));
        }
    }

    private void refreshMyLocation() {
        if (googleMap != null) {
            googleMap.setMyLocationEnabled(true);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // A resolvable error launches the Play services resolution flow. Otherwise the Play
        // services error dialog is shown with the same request code.
        if (connectionResult.hasResolution()) {
            try {
                // Try to resolve the connection error
                connectionResult.startResolutionForResult(this, 9000);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        } else {
            showPlayServicesError(connectionResult.getErrorCode());
        }
    }

    private void showPlayServicesError(int errorCode) {
        Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(errorCode, this, 9000);
        errorDialog.show();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // apiClient is inherited. Only the cached last fix is read, once for each connection.
        lastLocation = com.google.android.gms.location.LocationServices.FusedLocationApi
                .getLastLocation(apiClient);
        // The camera moves only when both a fix and the map exist; otherwise the map keeps its
        // default view.
        if (lastLocation != null && googleMap != null) {
            LatLng latLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
            googleMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        this.googleMap = map;
        // Marker listeners are registered here because setMarkerClickHandler needs a non-null
        // googleMap.
        setMarkerClickHandler();
    }


    /**
     * Turns a Location into the street name of its nearest address and searches for shops there.
     * ShopsMessageHandler starts it for MSG_USE_LOCATION.
     */
    public static class ReverseGeocodeTask extends LocationProgressTask {
        ReverseGeocodeTask(Context context, LocationActivity activity) {
            super(context, activity, null, null, true);
        }

        protected void handleAddress(Address address) {
            super.onPostExecute(address);

            if (null != address) {
                // Only the thoroughfare is searched, so the house number and the other address
                // parts are dropped.
                String thoroughfare = address.getThoroughfare();
                ((TicketShopsMapActivity) activity).searchAddress(thoroughfare);
                Log.d(TAG, address.toString());
            }


        }

        /**
         * Asks the platform geocoder for at most one address. An empty list or an IOException
         * gives null, and handleAddress then does nothing.
         */
        protected Address geocodeLocation(Location... locations) {
            Geocoder geocoder;

            geocoder = new Geocoder(context);
            List<Address> addresses;
            Location location = locations[0];
            try {
                addresses = geocoder.getFromLocation(location.getLatitude(), location
                        .getLongitude(), 1);
                if (addresses != null && addresses.size() > 0) {
                    return addresses.get(0);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return geocodeLocation((Location[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            handleAddress((Address) o);
        }
    }

    /**
     * Fetches and parses the shop search page for one address. doInBackground calls fetchShops,
     * and onPostExecute passes its list to showResults.
     */
    private static class ShopSearchTask extends
            LocationProgressTask {

        ShopSearchTask(Context context, LocationActivity activity,
                       Handler messageHandler) {
            super(context, activity, messageHandler, null, true);
        }

        protected List<Place> fetchShops(String... address) {
            List<Place> shops = new ArrayList<>();

            final String SITE_ROOT = "http://muovi.roma.it";
            final String SITE_DETAILS_PATH = "/risorse";

            // Only the first argument is used, URL-encoded into the address query parameter.
            final String url = SITE_ROOT + SITE_DETAILS_PATH
                    + "/?place=Roma&Submit=Cerca&address="
                    + Uri.encode(address[0]);
            Log.d(TAG, url);

            HttpURLConnection connection = null;
            InputStream in;

            try {
                URL linesURL = new URL(url);
                connection = (HttpURLConnection) linesURL
                        .openConnection();
                in = new BufferedInputStream(connection.getInputStream());
                // building a parser
                shops = parseHtml(in);
            } catch (Exception ex) {
                // Any failure while connecting, reading or parsing is stored in the inherited
                // exception field, which makes showResults skip drawing. The method then returns
                // the empty list it started with.
                exception = ex;
                ex.printStackTrace();

                Log.d(TAG, "Exception " + BusUtils.orEmpty(ex.getMessage()));
            } finally {
                // Disconnecting in finally releases the connection whether parsing succeeded or
                // not.
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return shops;
        }

        private List<Place> parseHtml(InputStream in) throws IOException {
            List<Place> shops = new ArrayList<>();

            org.htmlcleaner.HtmlCleaner parser = new org.htmlcleaner.HtmlCleaner();
            TagNode rootNode = parser.clean(in);

            // Only the first div with id "main" is parsed. A page without one gives an empty list.
            TagNode[] divs = rootNode.getElementsByName("div", true);

            for (TagNode div : divs) {
                if ("main".equals(div.getAttributeByName("id"))) {
                    shops = parseMainDiv(div);
                    break;
                }
            }

            return shops;
        }

        private List<Place> parseMainDiv(TagNode div) {
            List<Place> shops = new ArrayList<>();
            TagNode[] divs;

            int pageType = detectPageType(div);

            // No-results and address-choice pages are reported through the handler and return
            // null, so showResults leaves the current markers untouched.
            switch (pageType) {
                case PT_NO_RESULTS:
                    notifyNoResults();

                    return null;
                case PT_MULTIPLE_CHOICES:
                    notifyAddressChoices(div);

                    return null;
            }

            divs = div.getElementsByName("div", true);

            // A main div without nested divs is treated as an error page: its trimmed text is
            // shown as an alert, and nothing is drawn.
            if (divs.length == 0) {
                String errorMessage = div.getText().toString()
                        .trim();

                activity.showAlertDialog(errorMessage, true);

                return null;
            }

            TagNode outerHeading = div.getElementsByName("h2", false)[0];
            String status = outerHeading.getText().toString().trim();
            // The first direct h2 heading of the main div is shown in the status bar through the
            // handler.
            notifyStatus(status);


            // Only nested divs whose class starts with "banda" are shop entries. Entries that give
            // no Place are skipped.
            Pattern divIdPattern = Pattern.compile("^banda");
            Matcher m;

            for (TagNode shopDiv : divs) {
                m = divIdPattern.matcher(shopDiv.getAttributeByName("class"));
                if (m.find()) {
                    Place place = parseShop(shopDiv);
                    if (null != place) {
                        shops.add(place);
                    }
                }
            }

            return shops;
        }

        private void notifyStatus(String status) {
            Message msg = Message.obtain(handler,
                    ShopsMessageHandler.MSG_NOTIFY_STATUS, status);
            handler.sendMessage(msg);
        }

        private void notifyNoResults() {
            Message msg = Message
                    .obtain(handler, ShopsMessageHandler.MSG_SHOW_NO_RESULTS, null);
            handler.sendMessage(msg);
        }

        private void notifyAddressChoices(TagNode div) {
            Object[] options;
            try {
                // The option texts of the address select become the choices. An XPath error
                // returns without sending any message, so that search shows nothing.
                options = ((TagNode) div.evaluateXPath(
                        "//select[@id='id_address']")[0]).evaluateXPath("/option/text()");
            } catch (XPatherException xpe) {
                xpe.printStackTrace();
                return;
            }
            // Option texts are trimmed because the cleaned HTML can keep surrounding whitespace.
            String[] choices = new String[options.length];
            for (int i = 0; i < options.length; i++) {
                choices[i] = options[i].toString().trim();
            }

            Message msg = Message.obtain(handler,
                    ShopsMessageHandler.MSG_SHOW_CHOICES, choices);
            handler.sendMessage(msg);
        }

        private int detectPageType(TagNode div) {
            Object[] matches;

            try {
                // search the form element
                matches = div.evaluateXPath("//form[@id='risorse']");
                if (matches == null || matches.length == 0) {
                    return PT_RESULTS;
                }

                // search the select element
                matches = div.evaluateXPath("//select[@id='id_address']");
                if (matches == null || matches.length == 0) {
                    return PT_NO_RESULTS;
                }
                return PT_MULTIPLE_CHOICES;
            } catch (XPatherException xpe) {
                xpe.printStackTrace();
            }
            // An XPath failure falls through to here and counts as no results, so the user gets
            // the invalid-address alert.
            return PT_NO_RESULTS;
        }

        private Place parseShop(TagNode div) {
            TagNode a;
            Pattern pattern;
            Matcher matcher;
            String address;
            String typePhone;
            List<Address> targetAddresses;
            Address targetAddress;

            // An entry needs a direct link child, whose text is the shop address. Without one the
            // entry is skipped.
            TagNode[] links = div.getElementsByName("a", false);
            a = links.length > 0 ? links[0] : null;
            if (null == a) {
                return null;
            }
            typePhone = div.getText().toString().trim();
            // The div text holds the type and phone. CRLF pairs are removed so the text reads as
            // one line for the pattern below.
            typePhone = typePhone.replace("\r\n", "");
            address = a.getText().toString().trim();

            // gather shops info
            pattern = Pattern.compile("\\d\\.([\\w\\s]+) a .*Tel\\. (\\d*)");
            matcher = pattern.matcher(typePhone);
            // The result of find is not checked. With no match, group(1) throws
            // IllegalStateException, which the catch below turns into a null Place.
            matcher.find();

            try {
                String type;
                String phone;
                type = matcher.group(1).trim();
                phone = matcher.group(2).trim();

                TicketShopsMapActivity act = (TicketShopsMapActivity) activity;
                // Each shop is geocoded separately by the activity's geocoder. Shops whose address
                // gives no result are left out.
                targetAddresses = act.geocoder.getFromLocationName(address, 1);
                if (null != targetAddresses && !targetAddresses.isEmpty()) {
                    targetAddress = targetAddresses.get(0);
                    return new Place(type, phone, address, targetAddress
                            .getLatitude(), targetAddress.getLongitude());
                }
            } catch (IOException | IllegalStateException ex) {
                Log.e(TAG, ex.getMessage(), ex);
                ex.printStackTrace();
            }

            return null;
        }

        private final static int PT_RESULTS = 0; // the page has no search
        // form and lists the shops
        private final static int PT_NO_RESULTS = 1; // the search form came
        // back without address choices
        private final static int PT_MULTIPLE_CHOICES = 2; // the search form
        // offers several addresses

        protected void showResults(List<Place> result) {
            super.onPostExecute(result);

            // A failed download, or a null list from a no-results, choices or error page, leaves
            // the map and shops as they were.
            if (null != exception) {
                return;
            }
            if (null == result) {
                return;
            }

            for (Place place : result) {
                Log.d(TAG, place.toString());
            }

            TicketShopsMapActivity act = (TicketShopsMapActivity) activity;
            // shops is set before drawing so the indexes that showShops records refer to this
            // list.
            act.shops = result;
            act.showShops(act.shops);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchShops((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            showResults((List<Place>) o);
        }
    }

    /**
     * Handles a pick in the ambiguous-address dialog: it dismisses the dialog, shows the picked
     * address in the search box and searches again with it.
     */
    private static class ShopChoiceListener implements
            DialogInterface.OnClickListener {
        private final String[] options;
        private final WeakReference<TicketShopsMapActivity> activityRef;

        public ShopChoiceListener(
                WeakReference<TicketShopsMapActivity> activityRef, String[] options) {
            this.activityRef = activityRef;
            this.options = options;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();

            TicketShopsMapActivity activity = activityRef.get();
            activity.searchView.setQuery(options[which], false);

            ShopSearchTask shopSearchTask = new ShopSearchTask(
                    activity, activity, messageHandler);
            shopSearchTask.execute(new String[]{options[which]});
        }
    }

    /**
     * Dispatches the tasks' reports and search requests to the activity. Because it is created in
     * onCreate, it handles messages on the main thread, where views can be touched.
     */
    private static class ShopsMessageHandler extends Handler {
        public final static int MSG_FETCH_SHOPS = 0;
        public final static int MSG_SHOW_CHOICES = 1;
        public final static int MSG_SHOW_NO_RESULTS = 2;
        public final static int MSG_NOTIFY_STATUS = 3;
        public final static int MSG_USE_LOCATION = 4;

        private final WeakReference<TicketShopsMapActivity> activityRef;

        ShopsMessageHandler(WeakReference<TicketShopsMapActivity> activity) {
            this.activityRef = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            // The activity is held through a weak reference, so the handler does not keep it
            // reachable after it is destroyed.
            TicketShopsMapActivity activity = activityRef.get();
            AlertDialog.Builder builder;

            switch (msg.what) {
                case MSG_FETCH_SHOPS:
                    new ShopSearchTask(activity, activity, messageHandler)
                            .execute(new String[]{(String) msg.obj});
                    break;
                case MSG_NOTIFY_STATUS:
                    activity.showStatus((String) msg.obj);
                    break;
                case MSG_SHOW_CHOICES:
                    final String[] options = (String[]) msg.obj;

                    // Dialogs are built and shown only while the activity is not finishing.
                    if (activity.isFinishing()) {
                        return;
                    }

                    builder = new AlertDialog.Builder(activity);
                    builder.setTitle(activity.getString(R.string.ticket_shop_select_address));
                    // -1 means no item is preselected. Tapping an item starts a new search through
                    // ShopChoiceListener.
                    builder.setSingleChoiceItems(options, -1,
                            new ShopChoiceListener(activityRef, options));
                    AlertDialog alertDialog = builder.create();
                    alertDialog.setOwnerActivity(activity);
                    if (!activity.isFinishing()) {
                        alertDialog.show();
                    }
                    break;
                case MSG_SHOW_NO_RESULTS:
                    if (activity.isFinishing()) {
                        return;
                    }

                    activity.showNoResults();
                    break;
                case MSG_USE_LOCATION:
                    Location location = (Location) msg.obj;
                    // The reverse-geocoded street name is then searched, as if it had been typed.
                    new ReverseGeocodeTask(activity, activity)
                            .execute(new Location[]{location});
                    break;
            }
        }
    }
}
