/*
 * Shows zones fetched from ZtlGisServer on a Google map, as polygons with markers for their access
 * points, and lists them in an expandable list inside a sliding panel. onResume requests the map
 * once, and onMapReady clears it and starts LoadAreasTask. That task fetches the zones off the
 * main thread, then in onPostExecute draws them, builds the list adapter and fits the camera to
 * them. Polygons and markers are kept in SparseArrays keyed by zone id, so the list's check boxes
 * can toggle them. Markers are also keyed by access-point hash code, so tapping a list child can
 * focus its marker.
 */
package it.valnevan.bus.roma;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import it.valnevan.bus.roma.ztl.ZtlArea;
import it.valnevan.bus.roma.ztl.ZtlGisServer;
import it.valnevan.bus.roma.ztl.ZtlInfo;
import it.valnevan.bus.roma.ztl.ZtlPolygon;
import it.valnevan.bus.roma.model.BusUtils;

import java.util.ArrayList;
import java.util.List;

public class ZtlMapActivity extends LocationActivity implements OnMapReadyCallback {
    private Context context;
    private GoogleMap map;
    /**
     * Maps each zone id to all polygons drawn for that zone; addMapItems fills it and the
     * check-box listener reads it.
     */
    private SparseArray<List<Polygon>> areaPolygons;
    /**
     * Maps each zone id to that zone's access markers, used the same way.
     */
    private SparseArray<List<Marker>> accessMarkers;
    private SlidingUpPanelLayout slidingLayout;

    // Access markers keyed by the hash code of their access point
    private SparseArray<Marker> accessMarkersById;

    private StopGroupAdapter areaAdapter;
    private ExpandableListView areaList;
    public String logTag = ZtlMapActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ztl_map_layout);
        setupToolbar();
        context = this;
        mapView = (MapView) findViewById(R.id.ztl_map_view);
        // The MapView needs its lifecycle calls forwarded, and onCreate must receive the saved
        // state before getMapAsync is used.
        mapView.onCreate(savedInstanceState);

        setTitle(R.string.ztl_map_header);

        areaPolygons = new SparseArray<>();
        accessMarkers = new SparseArray<>();
        accessMarkersById = new SparseArray<>();
        areaList = findViewById(R.id.ztlInfo);
        slidingLayout = findViewById(R.id.sliding_layout);
        slidingLayout.setDragView(findViewById(R.id.slidingPanelDragView));
        // When collapsed, the panel shows a 48dp strip that the user drags to open the list.
        slidingLayout.setPanelHeight(AutobusRomaApplication.dpToPx(48));

        // Initialising the Maps SDK here lets BitmapDescriptorFactory be used later in
        // addMapItems.
        MapsInitializer.initialize(this);
    }

    /**
     * Builds one group per valid zone, holding its name, id and colour, with its access points as
     * children. The label, tag, colour and entry lists stay index-aligned because a skipped zone
     * adds to none of them.
     */
    @NonNull
    private StopGroupAdapter createAreaAdapter(List<ZtlInfo> result) {
        List<String> labels = new ArrayList<>();
        List<Integer> labelTags = new ArrayList<>();
        List<Integer> labelTagColors = new ArrayList<>();
        List<List<ZtlArea>> entries = new ArrayList<>();
        for (ZtlInfo area : result) {
            if (!isAreaValid(area)) continue;
            labels.add(area.getName());
            labelTags.add(area.getId());
            // isAreaValid guarantees a non-empty polygon list, so get(0) is safe; the group colour
            // is the first polygon's stroke colour, or black when it has none.
            Integer color = area.getPolygons().get(0).getStrokeColor();
            if (color != null) {
                labelTagColors.add(color);
            } else {
                labelTagColors.add(Color.BLACK);
            }
            List<ZtlArea> arr = area.getAreas();
            List<String> tags = new ArrayList<>();
            if (arr != null) {
                for (ZtlArea access : arr) {
                    tags.add(access.getName());
                }
            }
            // A zone without access points still gets an empty child list, so entries stays
            // aligned with labels.
            if (arr == null) {
                arr = new ArrayList<>();
            }
            entries.add(arr);
        }

        CompoundButton.OnCheckedChangeListener listener = (compoundButton, isChecked) -> {
            // The check box's tag holds the zone id, so toggling a group shows or hides all of
            // that zone's polygons and markers; ids with nothing drawn are skipped.
            int id = (Integer) compoundButton.getTag();
            List<Polygon> polygons = areaPolygons.get(id);
            if (polygons != null) {
                for (Polygon p : polygons) {
                    p.setVisible(isChecked);
                }
            }
            List<Marker> markerList = accessMarkers.get(id);
            if (markerList != null) {
                for (Marker m : markerList) {
                    m.setVisible(isChecked);
                }
            }
        };

        return new StopGroupAdapter(this, labels, labelTags, labelTagColors, R.layout.ztl_area_listview_item, entries,
                listener, R.layout.ztl_access_listview_item);
    }

    /**
     * Returns true only when markerId matches a marker that addMapItems stored under an access
     * point's hash code. In that case it collapses the panel, opens the info window and animates
     * to zoom 18 on the marker; otherwise nothing changes and it returns false.
     */
    private boolean focusAccessMarker(Integer markerId) {
        Marker accessMarker = accessMarkersById.get(markerId);
        if (accessMarker != null) {
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            accessMarker.showInfoWindow();
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(accessMarker.getPosition(), 18));
            return true;
        }
        return false;
    }

    /**
     * Does not apply isAreaValid; it draws the polygons and access markers of each zone whose
     * lists are non-null.
     */
    private void addMapItems(List<ZtlInfo> result) {
        BitmapDescriptor accessBitmap = BitmapDescriptorFactory.fromResource(R.drawable.ic_ztl);

        for (ZtlInfo zone : result) {
            List<ZtlPolygon> polygons = zone.getPolygons();
            if (polygons != null) {
                for (ZtlPolygon singleZone : polygons) {
                    PolygonOptions polygonOptions = new PolygonOptions();
                    if (singleZone.getFillColor() != null) {
                        polygonOptions.fillColor(singleZone.getFillColor());
                    }
                    if (singleZone.getStrokeColor() != null) {
                        polygonOptions.strokeColor(singleZone.getStrokeColor());
                    }
                    polygonOptions.addAll(singleZone.getPoints());
                    Polygon polygon = map.addPolygon(polygonOptions);
                    // Get-or-create, so a zone with two polygons ends up with both in one list
                    // under its id.
                    List<Polygon> polygonList = areaPolygons.get(zone.getId(), new ArrayList<>());
                    polygonList.add(polygon);
                    areaPolygons.put(zone.getId(), polygonList);
                }
            }

            List<ZtlArea> accessList = zone.getAreas();
            if (accessList != null) {
                for (ZtlArea access : accessList) {
                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.title(access.getName());
                    String location = access.getLocation().trim();
                    // A blank location is trimmed to empty and left out, so the info window shows
                    // only the title.
                    if (!TextUtils.isEmpty(location)) {
                        markerOptions.snippet(location);
                    }
                    markerOptions.position(access.getPosition());
                    markerOptions.icon(accessBitmap);
                    Marker marker = map.addMarker(markerOptions);
                    // Keyed by the ZtlArea's hashCode, which is the id that focusAccessMarker
                    // looks up.
                    accessMarkersById.put(access.hashCode(), marker);
                    List<Marker> markers = accessMarkers.get(zone.getId(), new ArrayList<>());
                    markers.add(marker);
                    accessMarkers.put(zone.getId(), markers);
                }
            }
        }
    }

    private boolean isAreaValid(ZtlInfo area) {
        return area != null && !TextUtils.isEmpty(area.getName()) && area.getPolygons() != null && area.getPolygons().size() > 0;
    }

    /**
     * Fits the camera to the bounding box of every polygon point and access position in the list.
     * For example, points (41.9, 12.4) and (41.8, 12.5) give a south-west corner of (41.8, 12.4)
     * and a north-east corner of (41.9, 12.5).
     */
    public void zoomToAreas(List<ZtlInfo> areas) {
        double maxLat;
        double minLat;
        double maxLng;
        double minLng;
        maxLat = Double.MIN_VALUE;
        minLat = Double.MAX_VALUE;
        maxLng = Double.MIN_VALUE;
        minLng = Double.MAX_VALUE;

        for (ZtlInfo area : areas) {
            List<ZtlPolygon> areaPolygons = area.getPolygons();
            if (areaPolygons != null) {
                for (ZtlPolygon polygon : areaPolygons) {
                    for (LatLng coordinate : polygon.getPoints()) {
                        minLat = Math.min(coordinate.latitude, minLat);
                        minLng = Math.min(coordinate.longitude, minLng);
                        maxLat = Math.max(coordinate.latitude, maxLat);
                        maxLng = Math.max(coordinate.longitude, maxLng);
                    }
                }
            }
            List<ZtlArea> accessList = area.getAreas();
            if (accessList != null) {
                for (ZtlArea access : accessList) {
                    LatLng coordinate = access.getPosition();
                    minLat = Math.min(coordinate.latitude, minLat);
                    minLng = Math.min(coordinate.longitude, minLng);
                    maxLat = Math.max(coordinate.latitude, maxLat);
                    maxLng = Math.max(coordinate.longitude, maxLng);
                }
            }
        }
        LatLngBounds latLngBounds = new LatLngBounds(
                new LatLng(minLat, minLng),
                new LatLng(maxLat, maxLng)
        );

        // The 10dp padding is converted to pixels because newLatLngBounds takes pixels.
        map.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, AutobusRomaApplication.dpToPx(10)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Map loading starts here rather than in onCreate, and only while map is null, so later
        // resumes do not fetch again.
        requestMapView();
    }

    private void fetchAreaData() {
        map.clear();
        new LoadAreasTask(context, this)
                .execute();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        startMapLoad();
    }

    private void requestMapView() {
        if (map == null) {
            mapView.getMapAsync(this);
        }
    }

    private void startMapLoad() {
        fetchAreaData();
    }

    private class LoadAreasTask extends LocationProgressTask<String, Void, List<ZtlInfo>> {
        public LoadAreasTask(Context context, LocationActivity activity) {
            super(context, activity, null, null, true);
        }

        protected List<ZtlInfo> fetchAreas(String... params) {
            List<ZtlInfo> result = new ArrayList<>();
            ZtlGisServer server = new ZtlGisServer();
            try {
                result = server.getZones();

            } catch (Exception ex) {
                // The exception is kept on the task and an empty list is returned, which lets
                // showAreas tell a failure apart from a null result.
                this.exception = ex;
                Log.d(logTag, "Exception " + BusUtils.orEmpty(ex.getMessage()));
            }
            return result;
        }

        @Override
        protected List<ZtlInfo> doInBackground(String... params) {
            return this.fetchAreas(params);
        }

        protected void showAreas(List<ZtlInfo> result) {
            // Called before the checks, so the base class's post-execute step runs on every
            // outcome.
            super.onPostExecute(result);
            // After a fetch failure nothing is drawn or listed.
            if (exception != null) {
                return;
            }
            if (result == null) {
                showAlert(R.string.error_alert_connection_problem, true);
                return;
            }

            // Markers are added before the child-click listener is set, since focusAccessMarker
            // looks them up by id.
            addMapItems(result);
            areaAdapter = createAreaAdapter(result);
            areaList.setAdapter(areaAdapter);

            areaAdapter.notifyDataSetChanged();
            // The child row id is cast to int and used as the marker key.
            areaList.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> focusAccessMarker((int) id));
            zoomToAreas(result);
        }

        @Override
        protected void onPostExecute(List<ZtlInfo> result) {
            showAreas(result);
        }
    }
}
