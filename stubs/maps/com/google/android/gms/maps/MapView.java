/*
 * Stand-in for the Google Maps SDK (Google Play services), which needs a renderer that cannot run
 * here. Only the members the app calls; it draws no map.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A plain view holding one GoogleMap: it paints a flat background with the visible markers'
 * icons, and a tap on a visible marker calls the map's marker click listener.
 */
public class MapView extends View {

    private static final int BACKGROUND = 0xFFE8EEE0;

    private final GoogleMap map = new GoogleMap(this);
    private final List<Runnable> afterLayout = new ArrayList<>();
    private final Map<Integer, Bitmap> icons = new HashMap<>();

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Hands over the map once the view has been laid out.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        whenLaidOut(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    void whenLaidOut(Runnable runnable) {
        if (isLaidOut()) {
            post(runnable);
        } else {
            afterLayout.add(runnable);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        for (Runnable runnable : afterLayout) {
            post(runnable);
        }
        afterLayout.clear();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(BACKGROUND);
        for (Marker marker : new ArrayList<>(map.getMarkers())) {
            if (marker.isVisible()) {
                RectF bounds = bounds(marker);
                canvas.drawBitmap(icon(marker.getIconResource()), bounds.left, bounds.top, null);
            }
        }
    }

    /**
     * A tap calls the click listener with the topmost visible marker whose icon holds the point.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            List<Marker> markers = new ArrayList<>(map.getMarkers());
            for (int i = markers.size() - 1; i >= 0; i--) {
                Marker marker = markers.get(i);
                RectF bounds = bounds(marker);
                if (marker.isVisible() && event.getX() >= bounds.left && event.getX() <= bounds.right
                        && event.getY() >= bounds.top && event.getY() <= bounds.bottom) {
                    map.onMarkerClick(marker);
                    break;
                }
            }
        }
        // Every touch is consumed and only a tap on a marker acts, unlike the SDK's map, which
        // also pans and zooms on gestures.
        return true;
    }

    /**
     * Where the marker's icon stands on the view, placed by its anchor.
     */
    private RectF bounds(Marker marker) {
        Bitmap icon = icon(marker.getIconResource());
        Point point = map.getProjection().toScreenLocation(marker.getPosition());
        float left = point.x - marker.getAnchorU() * icon.getWidth();
        float top = point.y - marker.getAnchorV() * icon.getHeight();
        return new RectF(left, top, left + icon.getWidth(), top + icon.getHeight());
    }

    private Bitmap icon(int resource) {
        if (!icons.containsKey(resource)) {
            icons.put(resource, BitmapFactory.decodeResource(getResources(), resource));
        }
        return icons.get(resource);
    }
}
