/*
 * Mutable holder for one computed route: lists of stops for steps and legs, single BusStop slots
 * for origin, destination, distance and duration, a departure Date, a walking distance string, and
 * Google Maps MarkerOptions and PolylineOptions to draw. Every setter stores the reference it
 * receives and every getter returns that same object, so a list or Date changed after it is set
 * changes what every holder sees. No field is checked or defaulted; all start null.
 */
package it.valnevan.bus.roma.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class RouteDetails {

    private List<BusStop> steps;
    private BusStop distance;
    private BusStop duration;
    private BusStop origin;
    private BusStop destination;
    private Date departureTime;
    /**
     * Only option objects are kept here; this class places nothing on a map.
     */
    private ArrayList<com.google.android.gms.maps.model.MarkerOptions> markers;
    /**
     * Kept apart from markers and polylines; nothing in this class keeps the sizes or contents
     * of these lists in step.
     */
    private ArrayList<Integer> markerIcons;
    private ArrayList<com.google.android.gms.maps.model.PolylineOptions> polylines;
    private List<BusStop> legs;
    private String walkingDistance;

    public RouteDetails() {
    }

    /**
     * Returns the stored list itself, not a copy, so it is null until setSteps is called.
     */
    public final List<BusStop> getSteps() {
        return steps;
    }

    public final void setSteps(List<BusStop> steps) {
        this.steps = steps;
    }

    public final void setDistance(BusStop distance) {
        this.distance = distance;
    }

    public final BusStop getDistance() {
        return distance;
    }

    public final void setDuration(BusStop duration) {
        this.duration = duration;
    }

    public final BusStop getDuration() {
        return duration;
    }

    public final void setOrigin(BusStop origin) {
        this.origin = origin;
    }

    public final BusStop getOrigin() {
        return origin;
    }

    public final void setDestination(BusStop destination) {
        this.destination = destination;
    }

    public final BusStop getDestination() {
        return destination;
    }

    public final void setDepartureTime(Date departureTime) {
        this.departureTime = departureTime;
    }

    public final Date getDepartureTime() {
        return departureTime;
    }

    /**
     * Replaces the whole list; a caller adding one marker goes through getMarkers and must handle
     * a null list.
     */
    public final void setMarkers(ArrayList<com.google.android.gms.maps.model.MarkerOptions> markers) {
        this.markers = markers;
    }

    public final ArrayList<com.google.android.gms.maps.model.MarkerOptions> getMarkers() {
        return markers;
    }

    public final void setMarkerIcons(ArrayList<Integer> markerIcons) {
        this.markerIcons = markerIcons;
    }

    public final ArrayList<Integer> getMarkerIcons() {
        return markerIcons;
    }

    public final void setPolylines(ArrayList<com.google.android.gms.maps.model.PolylineOptions> polylines) {
        this.polylines = polylines;
    }

    public final ArrayList<com.google.android.gms.maps.model.PolylineOptions> getPolylines() {
        return polylines;
    }

    public final void setLegs(List<BusStop> legs) {
        this.legs = legs;
    }

    public final List<BusStop> getLegs() {
        return legs;
    }

    /**
     * Kept as a string, so its unit and format are whatever the caller supplied.
     */
    public final void setWalkingDistance(String walkingDistance) {
        this.walkingDistance = walkingDistance;
    }

    public final String getWalkingDistance() {
        return walkingDistance;
    }

}
