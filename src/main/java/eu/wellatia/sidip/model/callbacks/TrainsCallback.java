/*
 * Binds a callback to TrainsCallable and passes onCall the map from getTrains(). That map is a
 * fresh copy, so a subclass may change it without affecting the callable. execution() defaults to
 * SAME and unregister() to false; both can be overridden.
 */
package eu.wellatia.sidip.model.callbacks;

import eu.wellatia.sidip.context.interfaces.Callback;
import eu.wellatia.sidip.context.interfaces.CallbackExecution;
import eu.wellatia.sidip.model.Train;
import eu.wellatia.sidip.model.callables.TrainsCallable;

import java.util.Map;

public abstract class TrainsCallback implements Callback<TrainsCallable> {
    @Override
    public CallbackExecution execution() {
        return CallbackExecution.SAME;
    }

    @Override
    public final Class<TrainsCallable> type() {
        return TrainsCallable.class;
    }

    @Override
    public final void call(TrainsCallable callable) {
        onCall(callable.getTrains());
    }

    public abstract void onCall(Map<Long, Train> trains);

    @Override
    public boolean unregister() {
        return false;
    }
}
