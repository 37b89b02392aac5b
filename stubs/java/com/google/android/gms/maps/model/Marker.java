/*
 * Stand-in for Google Play services' maps Marker (a host library this machine lacks): the values
 * of the MarkerOptions it was added with; remove() takes it off its map's list.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final String id;
    private final LatLng position;
    private final String title;
    private final String snippet;
    private final List<Marker> markers;
    boolean visible = true;
    boolean infoWindowShown;

    public Marker(String id, MarkerOptions options, List<Marker> markers) {
        this.id = id;
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
        this.markers = markers;
    }

    public void remove() {
        markers.remove(this);
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    /**
     * Only sets a flag, and other markers keep theirs; the real map shows one info window at a
     * time.
     */
    public void showInfoWindow() {
        infoWindowShown = true;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
