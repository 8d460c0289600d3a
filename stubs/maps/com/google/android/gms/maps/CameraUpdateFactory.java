/*
 * Stand-in for the Google Maps SDK (Google Play services), which needs a renderer that cannot run
 * here. Only the members the app calls; it draws no map.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate() {
            @Override
            void apply(GoogleMap map) {
                map.setCamera(latLng, zoom);
            }
        };
    }

    /**
     * Centres the bounds and picks the largest zoom at which they fit inside the padded view.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        // This stub applies the update before layout too, while the Maps SDK throws for this
        // overload until the map is laid out.
        return new CameraUpdate() {
            @Override
            void apply(GoogleMap map) {
                double west = Projection.x(bounds.southwest), east = Projection.x(bounds.northeast);
                double north = Projection.y(bounds.northeast), south = Projection.y(bounds.southwest);
                int[] size = map.getProjection().size();
                double scale = Math.min((size[0] - 2 * padding) / Math.max(east - west, 1e-9),
                        (size[1] - 2 * padding) / Math.max(south - north, 1e-9));
                float zoom = (float) (Math.log(scale / Projection.TILE) / Math.log(2));
                LatLng center = Projection.latLng((west + east) / 2, (north + south) / 2);
                map.setCamera(center, Math.max(map.getMinZoomLevel(), Math.min(map.getMaxZoomLevel(), zoom)));
            }
        };
    }
}
