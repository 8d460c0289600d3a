/*
 * Binds a callback to StationsCallable and passes onCall the map from getStations(). That map is a
 * fresh copy, so a subclass may add or remove entries without affecting the callable. execution()
 * defaults to SAME and unregister() to false; both can be overridden.
 */
package eu.wellatia.sidip.model.callbacks;

import eu.wellatia.sidip.context.interfaces.Callback;
import eu.wellatia.sidip.context.interfaces.CallbackExecution;
import eu.wellatia.sidip.model.Station;
import eu.wellatia.sidip.model.callables.StationsCallable;

import java.util.Map;

public abstract class StationsCallback implements Callback<StationsCallable> {
    @Override
    public CallbackExecution execution() {
        return CallbackExecution.SAME;
    }

    @Override
    public final Class<StationsCallable> type() {
        return StationsCallable.class;
    }

    @Override
    public final void call(StationsCallable callable) {
        onCall(callable.getStations());
    }

    public abstract void onCall(Map<Long, Station> stations);

    @Override
    public boolean unregister() {
        return false;
    }
}
