/*
 * Binds a callback to PropertiesCallable and forwards only those callables that contain at least
 * one key from filter(). execution() defaults to SAME and unregister() to false.
 */
package eu.wellatia.sidip.model.callbacks;

import eu.wellatia.sidip.context.interfaces.Callback;
import eu.wellatia.sidip.context.interfaces.CallbackExecution;
import eu.wellatia.sidip.model.callables.PropertiesCallable;
import eu.wellatia.sidip.model.properties.Key;

import java.util.List;

public abstract class PropertiesCallback implements Callback<PropertiesCallable> {
    @Override
    public CallbackExecution execution() {
        return CallbackExecution.SAME;
    }

    @Override
    public final Class<PropertiesCallable> type() {
        return PropertiesCallable.class;
    }

    @Override
    public final void call(PropertiesCallable callable) {
        // filter() is called again on each dispatch; at the first key the callable contains,
        // onCall runs once and the loop stops, and with an empty filter list onCall never runs.
        for (Key filter : filter()) {
            if (callable.contains(filter)) {
                onCall(callable);
                break;
            }
        }
    }

    public abstract List<Key> filter();

    public abstract void onCall(PropertiesCallable callable);

    @Override
    public boolean unregister() {
        return false;
    }
}
