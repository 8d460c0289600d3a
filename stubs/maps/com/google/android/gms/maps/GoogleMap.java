/*
 * Stand-in for the Google Maps SDK (Google Play services), which needs a renderer that cannot run
 * here. Only the members the app calls; it draws no map.
 */
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the markers, camera, padding and map type of one MapView. My location takes fixes from
 * Android's LocationManager while it is enabled and a location permission is held.
 */
public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    private final MapView view;
    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private final int[] padding = new int[4];
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private int mapType = MAP_TYPE_NORMAL;
    private OnMarkerClickListener markerClickListener;
    private OnMyLocationChangeListener myLocationChangeListener;
    private boolean myLocationEnabled;
    private Location myLocation;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            myLocation = location;
            if (myLocationChangeListener != null) {
                myLocationChangeListener.onMyLocationChange(location);
            }
        }
    };

    GoogleMap(MapView view) {
        this.view = view;
    }

    MapView getView() {
        return view;
    }

    int[] getPadding() {
        return padding;
    }

    List<Marker> getMarkers() {
        return markers;
    }

    void setCamera(LatLng target, float zoom) {
        camera = new CameraPosition(target, zoom);
        view.postInvalidate();
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Projection getProjection() {
        return new Projection(this);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /**
     * The maximum zoom is fixed at 21 here, while the real map gives a value that depends on map
     * type and location.
     */
    public float getMaxZoomLevel() {
        return 21F;
    }

    public float getMinZoomLevel() {
        return 2F;
    }

    public void moveCamera(CameraUpdate update) {
        update.apply(this);
    }

    public void animateCamera(CameraUpdate update) {
        // Applies the update at once, with no animation.
        update.apply(this);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        view.postInvalidate();
        return marker;
    }

    public void onMarkerRemoved(Marker marker) {
        markers.remove(marker);
        view.postInvalidate();
    }

    public void onMarkerChanged() {
        view.postInvalidate();
    }

    /**
     * The listener's return value is ignored. The real map moves the camera and shows the info
     * window when it returns false.
     */
    void onMarkerClick(Marker marker) {
        if (markerClickListener != null) {
            markerClickListener.onMarkerClick(marker);
        }
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        view.whenLaidOut(new Runnable() {
            @Override
            public void run() {
                callback.onMapLoaded();
            }
        });
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationChangeListener = listener;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        Context context = view.getContext();
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        manager.removeUpdates(locationListener);
        myLocation = null;
        myLocationEnabled = enabled;
        // Without a location permission this stub does nothing, unlike the real map, which throws
        // SecurityException.
        if (enabled && (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            myLocation = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0F, locationListener, Looper.getMainLooper());
        }
    }

    public Location getMyLocation() {
        return myLocation;
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }
}
