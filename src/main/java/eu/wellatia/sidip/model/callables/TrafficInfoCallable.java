/*
 * Holds a list of traffic infos in their given order. The constructor copies the list and the
 * getter returns a fresh shallow copy, so list edits stay separate.
 */
package eu.wellatia.sidip.model.callables;

import eu.wellatia.sidip.context.interfaces.Callable;
import eu.wellatia.sidip.model.TrafficInfo;

import java.util.ArrayList;
import java.util.List;

public class TrafficInfoCallable implements Callable {
    private final List<TrafficInfo> infos = new ArrayList<>();

    public TrafficInfoCallable(List<TrafficInfo> infos) {
        this.infos.addAll(infos);
    }

    public List<TrafficInfo> getTrafficInfos() {
        return new ArrayList<>(infos);
    }
}
