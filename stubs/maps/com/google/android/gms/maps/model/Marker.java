/*
 * Stand-in for the Google Maps SDK (Google Play services), which needs a renderer that cannot run
 * here. Only the members the app calls; it draws no map.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

/**
 * A marker on a stand-in map; changes repaint the map view.
 */
public final class Marker {

    private final GoogleMap map;
    private final float anchorU;
    private final float anchorV;
    private BitmapDescriptor icon;
    private LatLng position;
    private boolean visible;
    private String title;
    private String snippet;

    /**
     * Unlike the SDK, there is no UI-thread check.
     */
    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        this.icon = options.icon;
        this.anchorU = options.anchorU;
        this.anchorV = options.anchorV;
        this.position = options.getPosition();
        this.visible = options.isVisible();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
    }

    public int getIconResource() {
        // Without an icon it shows a framework drawable, not the SDK's default marker.
        return icon != null ? icon.resource : android.R.drawable.presence_online;
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        map.onMarkerChanged();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        map.onMarkerChanged();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        map.onMarkerChanged();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public void remove() {
        map.onMarkerRemoved(this);
    }
}
