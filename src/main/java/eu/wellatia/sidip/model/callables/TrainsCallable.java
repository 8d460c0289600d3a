/*
 * Holds trains keyed by Long id. The constructor copies the given map and the getter returns a
 * fresh shallow copy, so map edits on either side stay separate.
 */
package eu.wellatia.sidip.model.callables;

import eu.wellatia.sidip.context.interfaces.Callable;
import eu.wellatia.sidip.model.Train;

import java.util.HashMap;
import java.util.Map;

public class TrainsCallable implements Callable {
    private final Map<Long, Train> trains = new HashMap<>();

    public TrainsCallable(Map<Long, Train> trains) {
        this.trains.putAll(trains);
    }

    public Map<Long, Train> getTrains() {
        return new HashMap<>(trains);
    }
}
