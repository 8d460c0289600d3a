/*
 * Carries one map coordinate as a callable payload; the constructor stores it without checks, so
 * the getter may return null.
 */
package eu.wellatia.sidip.model.callables;

import com.google.android.gms.maps.model.LatLng;

import eu.wellatia.sidip.context.interfaces.Callable;

public class LocationCallable implements Callable {
    private LatLng location;

    public LocationCallable(LatLng location) {
        this.location = location;
    }

    public LatLng getLocation() {
        return location;
    }
}
