/*
 * Binds a callback to LocationCallable payloads and unwraps the coordinate for subclasses, which
 * implement onCall. Because execution(), type() and call() are final, every subclass runs with
 * POST and receives only LocationCallable; unregister() answers false unless a subclass overrides
 * it.
 */
package eu.wellatia.sidip.model.callbacks;

import com.google.android.gms.maps.model.LatLng;

import eu.wellatia.sidip.context.interfaces.Callback;
import eu.wellatia.sidip.context.interfaces.CallbackExecution;
import eu.wellatia.sidip.model.callables.LocationCallable;

public abstract class LocationCallback implements Callback<LocationCallable> {
    @Override
    public final CallbackExecution execution() {
        return CallbackExecution.POST;
    }

    @Override
    public final Class<LocationCallable> type() {
        return LocationCallable.class;
    }

    @Override
    public final void call(LocationCallable callable) {
        onCall(callable.getLocation());
    }

    public abstract void onCall(LatLng location);

    @Override
    public boolean unregister() {
        return false;
    }
}
