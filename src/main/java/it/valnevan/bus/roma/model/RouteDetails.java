package it.valnevan.bus.roma.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Mutable holder for one route. Every field starts null and is filled through setters. Setters
 * store the list they are given, not a copy, and getters return that same list, so a caller's
 * edits show up here too.
 */
public final class RouteDetails {

    private List<BusStop> stops;
    private BusStop startStop;
    private BusStop endStop;
    private BusStop transferStop;
    private BusStop terminalStop;
    private Date updatedAt;
    private ArrayList<com.google.android.gms.maps.model.MarkerOptions> routePoints;
    /**
     * Kept apart from routePoints and polylines; nothing in this class keeps the sizes or contents
     * of these lists in step.
     */
    private ArrayList<Integer> stopIndexes;
    private ArrayList<com.google.android.gms.maps.model.PolylineOptions> polylines;
    private List<BusStop> nearbyStops;
    private String title;

    public RouteDetails() {
    }

    public final List<BusStop> getStops() {
        return stops;
    }

    public final void setStops(List<BusStop> stops) {
        this.stops = stops;
    }

    public final void setStartStop(BusStop startStop) {
        this.startStop = startStop;
    }

    public final BusStop getStartStop() {
        return startStop;
    }

    public final void setEndStop(BusStop endStop) {
        this.endStop = endStop;
    }

    public final BusStop getEndStop() {
        return endStop;
    }

    public final void setTransferStop(BusStop transferStop) {
        this.transferStop = transferStop;
    }

    public final BusStop getTransferStop() {
        return transferStop;
    }

    public final void setTerminalStop(BusStop terminalStop) {
        this.terminalStop = terminalStop;
    }

    public final BusStop getTerminalStop() {
        return terminalStop;
    }

    public final void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public final Date getUpdatedAt() {
        return updatedAt;
    }

    public final void setRoutePoints(ArrayList<com.google.android.gms.maps.model.MarkerOptions> routePoints) {
        this.routePoints = routePoints;
    }

    public final ArrayList<com.google.android.gms.maps.model.MarkerOptions> getRoutePoints() {
        return routePoints;
    }

    public final void setStopIndexes(ArrayList<Integer> stopIndexes) {
        this.stopIndexes = stopIndexes;
    }

    public final ArrayList<Integer> getStopIndexes() {
        return stopIndexes;
    }

    public final void setPolylines(ArrayList<com.google.android.gms.maps.model.PolylineOptions> polylines) {
        this.polylines = polylines;
    }

    public final ArrayList<com.google.android.gms.maps.model.PolylineOptions> getPolylines() {
        return polylines;
    }

    public final void setNearbyStops(List<BusStop> nearbyStops) {
        this.nearbyStops = nearbyStops;
    }

    public final List<BusStop> getNearbyStops() {
        return nearbyStops;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final String getTitle() {
        return title;
    }

}
