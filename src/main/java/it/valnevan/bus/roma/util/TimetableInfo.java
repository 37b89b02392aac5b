/*
 * Carries the directions, stop name and date that a timetable PDF header prints. The constructor
 * routes all three through the setters.
 */
package it.valnevan.bus.roma.util;

import java.util.Date;

/**
 * This class is a helper to provide header information for the
 * {@link it.valnevan.bus.roma.util.TimetablePdfWriter TimetablePdfWriter}
 */
public class TimetableInfo {
    /**
     * Only the hyphenated form of stopName is exposed; there is no plain getter.
     */
    private String stopName, directions;
    private Date dateTime;

    public TimetableInfo(String directions, String stopName, Date dateTime) {
        setDirections(directions);
        setStopName(stopName);
        setDateTime(dateTime);
    }

    //Getter and Setter
    public String getDirections() {
        return directions;
    }

    public void setDirections(String directions) {
        this.directions = directions;
    }

    /**
     * Replaces every space with a hyphen, so "Largo Uno" becomes "Largo-Uno". A null stopName
     * makes this throw NullPointerException.
     */
    public String getStopNameSlug() {
        return stopName.replaceAll(" ", "-");
    }

    public void setStopName(String stopName) {
        this.stopName = stopName;
    }

    public Date getDateTime() {
        return dateTime;
    }

    public void setDateTime(Date dateTime) {
        this.dateTime = dateTime;
    }
}
