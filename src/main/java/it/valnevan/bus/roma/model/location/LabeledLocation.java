package it.valnevan.bus.roma.model.location;

import it.valnevan.bus.roma.model.TrafficStop;

/**
 * label2 is not a constructor argument and stays null until setLabel2 is called.
 */
public class LabeledLocation extends TrafficStop {
    String label2;
    boolean selectedVehicleHere;

    public LabeledLocation(String id, String name) {
        super(id, name);
    }

    public String getLabel2() {
        return label2;
    }

    public void setLabel2(String label2) {
        this.label2 = label2;
    }

    public boolean isSelectedVehicleHere() {
        return selectedVehicleHere;
    }

    public void setSelectedVehicleHere(boolean selectedVehicleHere) {
        this.selectedVehicleHere = selectedVehicleHere;
    }
}
