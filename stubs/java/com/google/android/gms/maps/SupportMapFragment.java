/*
 * Stand-in for Google Play services' SupportMapFragment (a host library this machine lacks):
 * a support-library Fragment whose view is a plain MapView.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new MapView(inflater.getContext());
    }

    /** Calls back on the main thread, as the real one does. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        // Works from any thread; the real one requires the main thread.
        map.handler.post(() -> callback.onMapReady(map));
    }
}
