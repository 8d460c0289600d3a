/*
 * Stand-in for the Google Maps SDK (Google Play services), which needs a renderer that cannot run
 * here. Only the members the app calls; it draws no map.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
