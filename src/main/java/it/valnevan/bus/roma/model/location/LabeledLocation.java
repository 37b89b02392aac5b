/*
 * Extends TrafficStop with two mutable, package-visible fields: an arrival time kept as a string,
 * and a flag telling whether the selected vehicle is at this stop.
 */
package it.valnevan.bus.roma.model.location;

import it.valnevan.bus.roma.model.TrafficStop;

/**
 * arrivalTime is not a constructor argument and stays null until setArrivalTime is called.
 */
public class LabeledLocation extends TrafficStop {
    String arrivalTime;
    /**
     * Defaults to false until setSelectedVehicleHere is called.
     */
    boolean selectedVehicleHere;

    public LabeledLocation(String id, String name) {
        super(id, name);
    }

    public String getArrivalTime() {
        return arrivalTime;
    }

    public void setArrivalTime(String arrivalTime) {
        this.arrivalTime = arrivalTime;
    }

    public boolean isSelectedVehicleHere() {
        return selectedVehicleHere;
    }

    public void setSelectedVehicleHere(boolean selectedVehicleHere) {
        this.selectedVehicleHere = selectedVehicleHere;
    }
}
