/*
 * Stand-in for Google Play services' maps MapView (a host library this machine lacks): a plain,
 * empty FrameLayout whose GoogleMap keeps what is added to it.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap();

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Lifecycle calls do nothing here; the real MapView needs them forwarded to load and draw the
     * map.
     */
    public final void onCreate(Bundle savedInstanceState) {
    }

    public final void onResume() {
    }

    public final void onPause() {
    }

    public final void onStart() {
    }

    public final void onStop() {
    }

    public final void onDestroy() {
    }

    public final void onLowMemory() {
    }

    public final void onSaveInstanceState(Bundle outState) {
    }

    /** Calls back on the main thread, as the real one does. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        map.handler.post(() -> callback.onMapReady(map));
    }
}
