/*
 * Holds stations keyed by Long id. The constructor copies the given map and the getter returns a
 * fresh shallow copy, so map edits on either side stay separate.
 */
package eu.wellatia.sidip.model.callables;

import eu.wellatia.sidip.context.interfaces.Callable;
import eu.wellatia.sidip.model.Station;

import java.util.HashMap;
import java.util.Map;

public class StationsCallable implements Callable {
    private final Map<Long, Station> stations = new HashMap<>();

    public StationsCallable(Map<Long, Station> stations) {
        this.stations.putAll(stations);
    }

    public Map<Long, Station> getStations() {
        return new HashMap<>(stations);
    }
}
