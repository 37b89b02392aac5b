/*
 * Wraps one stop-search response map and reads its error flag and type. For an Ambiguo result it
 * also reads the nearby stops offered instead, each with its line ids joined into one string.
 */
package it.valnevan.bus.roma.f.stops;

import it.valnevan.bus.roma.model.DistantStop;
import it.valnevan.bus.roma.service.BaseWebService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class StopSearchResult {
    private Map<String, Object> data;

    public StopSearchResult(Map<String, Object> map) {
        this.data = map;
    }

    public boolean hasError() {
        return BaseWebService.getBoolean(this.data, "errore");
    }

    public String getType() {
        return BaseWebService.getString(this.data, "tipo");
    }

    /**
     * Ambiguo results count as usable even when errore is set, since getExtraStops returns their
     * stops.
     */
    public boolean isUsable() {
        return matchesType("Ambiguo") || !hasError();
    }

    public List<DistantStop> getExtraStops() {
        if (!matchesType("Ambiguo")) {
            return Collections.emptyList();
        }
        ArrayList stops = new ArrayList();
        Iterator stopIterator = BaseWebService.getList(this.data, "paline_extra").iterator();
        while (stopIterator.hasNext()) {
            Map map = (Map) stopIterator.next();
            // lat, lng and distanza must be Double values, or the cast throws.
            DistantStop distantStop = new DistantStop((String) map.get("id_palina"), (String) map.get("nome"), ((Double) map.get("lat")).doubleValue(), ((Double) map.get("lng")).doubleValue(), ((Double) map.get("distanza")).doubleValue());
            StringBuilder stringBuilder = new StringBuilder();
            // Line ids from linee_info come first, then the linee_extra entries, each followed by
            // a space. Example: ids 64 and 70 plus extra H give "64 70 H ".
            Iterator lineInfoIterator = BaseWebService.getList(map, "linee_info").iterator();
            while (lineInfoIterator.hasNext()) {
                stringBuilder.append(((Map) lineInfoIterator.next()).get("id_linea")).append(" ");
            }
            Iterator extraLineIterator = BaseWebService.getList(map, "linee_extra").iterator();
            while (extraLineIterator.hasNext()) {
                stringBuilder.append((String) extraLineIterator.next()).append(" ");
            }
            distantStop.setLines(stringBuilder.toString());
            stops.add(distantStop);
        }
        return stops;
    }

    private boolean matchesType(String type) {
        // Called on the constant, so a null tipo simply fails to match instead of throwing.
        return type.equalsIgnoreCase(getType());
    }
}
