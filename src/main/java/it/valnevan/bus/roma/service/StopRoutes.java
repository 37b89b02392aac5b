/*
 * Holds the result of a line-routes lookup: whether the line is monitored and its list of routes,
 * both fixed at construction.
 */
package it.valnevan.bus.roma.service;

import it.valnevan.bus.roma.model.Contact;

import java.util.List;

public class StopRoutes {

    private boolean monitored;
    private List<Contact> routes;

    public StopRoutes(boolean monitored, List<Contact> routes) {
        this.monitored = monitored;
        this.routes = routes;
    }

    public boolean getMonitored() {
        return monitored;
    }

    public List<Contact> getRoutes() {
        return routes;
    }
}
