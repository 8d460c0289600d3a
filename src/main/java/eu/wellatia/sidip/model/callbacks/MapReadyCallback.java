/*
 * Binds a callback to the data-free MapReadyCallable, so onCall takes no arguments. It is the only
 * callback here whose unregister() answers true; execution() defaults to SAME, and both methods
 * can be overridden.
 */
package eu.wellatia.sidip.model.callbacks;

import eu.wellatia.sidip.context.interfaces.Callback;
import eu.wellatia.sidip.context.interfaces.CallbackExecution;
import eu.wellatia.sidip.model.callables.MapReadyCallable;

public abstract class MapReadyCallback implements Callback<MapReadyCallable> {
    @Override
    public CallbackExecution execution() {
        return CallbackExecution.SAME;
    }

    @Override
    public final Class<MapReadyCallable> type() {
        return MapReadyCallable.class;
    }

    @Override
    public final void call(MapReadyCallable callable) {
        onCall();
    }

    public abstract void onCall();

    @Override
    public boolean unregister() {
        return true;
    }
}
