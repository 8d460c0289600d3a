/*
 * Binds a callback to TrafficInfoCallable and passes onCall the list from getTrafficInfos(). That
 * list is a fresh copy, so a subclass may change it without affecting the callable. execution() is
 * final and always POST; unregister() answers false unless overridden.
 */
package eu.wellatia.sidip.model.callbacks;

import eu.wellatia.sidip.context.interfaces.Callback;
import eu.wellatia.sidip.context.interfaces.CallbackExecution;
import eu.wellatia.sidip.model.TrafficInfo;
import eu.wellatia.sidip.model.callables.TrafficInfoCallable;

import java.util.List;

public abstract class TrafficInfoCallback implements Callback<TrafficInfoCallable> {
    @Override
    public final CallbackExecution execution() {
        return CallbackExecution.POST;
    }

    @Override
    public final Class<TrafficInfoCallable> type() {
        return TrafficInfoCallable.class;
    }

    @Override
    public final void call(TrafficInfoCallable callable) {
        onCall(callable.getTrafficInfos());
    }

    public abstract void onCall(List<TrafficInfo> trafficInfos);

    @Override
    public boolean unregister() {
        return false;
    }
}
