/*
 * Stand-in for the Google Maps SDK (Google Play services), which needs a renderer that cannot run
 * here. Only the members the app calls; it draws no map.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

/**
 * Web Mercator between coordinates and the view's pixels, from the camera and the map padding.
 */
public final class Projection {

    static final double TILE = 256;

    private final GoogleMap map;

    Projection(GoogleMap map) {
        this.map = map;
    }

    static double x(LatLng latLng) {
        return (latLng.longitude + 180) / 360;
    }

    static double y(LatLng latLng) {
        double sin = Math.sin(Math.toRadians(latLng.latitude));
        return .5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static LatLng latLng(double x, double y) {
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        return new LatLng(latitude, x * 360 - 180);
    }

    /**
     * Width and height inside the padding.
     */
    int[] size() {
        int[] padding = map.getPadding();
        return new int[]{map.getView().getWidth() - padding[0] - padding[2],
                map.getView().getHeight() - padding[1] - padding[3]};
    }

    public Point toScreenLocation(LatLng latLng) {
        int[] padding = map.getPadding();
        int[] size = size();
        // Unlike the SDK, which works in dp and applies tilt and bearing, this scales raw pixels.
        double scale = TILE * Math.pow(2, map.getCameraPosition().zoom);
        LatLng target = map.getCameraPosition().target;
        return new Point((int) Math.round(padding[0] + size[0] / 2.0 + (x(latLng) - x(target)) * scale),
                (int) Math.round(padding[1] + size[1] / 2.0 + (y(latLng) - y(target)) * scale));
    }
}
