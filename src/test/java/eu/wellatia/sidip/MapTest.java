/*
 * Drives the map screen with served train and station data. Its tests cover marker updates on each
 * trains refresh, marker selection and the bar that shows the selection, following a train while
 * playing, and swiping the bar away. They also cover saving a stations link toggle, the map layer
 * choice, fitting the camera to the trains or to the stored bounds, and turning the location fix
 * on and off. Timing rests on short refresh intervals stored before launch and on waits for
 * conditions rather than fixed sleeps where possible.
 */
package eu.wellatia.sidip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import eu.wellatia.sidip.context.services.MapService;
import eu.wellatia.sidip.context.services.PropertiesService;
import eu.wellatia.sidip.context.services.TrainService;
import eu.wellatia.sidip.model.Source;
import eu.wellatia.sidip.model.properties.Key;
import eu.wellatia.sidip.views.MultiToggleButton;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Trains refresh, marker taps, the bar and the map menu, driven from the main screen.
 */
public class MapTest extends AppTest {

    private void launched() {
        launch();
        await(() -> service(TrainService.class).getTrains(true).size() == 3);
    }

    /**
     * Returns the train with the given id from the served data, or null when none matches.
     */
    private static JsonObject train(JsonObject data, long id) {
        for (int i = 0; i < data.getAsJsonArray("trains").size(); i++) {
            JsonObject train = data.getAsJsonArray("trains").get(i).getAsJsonObject();
            if (train.get("id").getAsLong() == id) {
                return train;
            }
        }
        return null;
    }

    /**
     * Sends a horizontal drag from x=10 to x=10+distance in two moves over 30 ms, then idles so
     * the bar can finish animating.
     */
    private void swipe(View view, float distance) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10 + distance / 2, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 10 + distance, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 10 + distance, 10, 0));
        idle(500);
    }

    /**
     * Reads the service's private location marker through reflection, since the test needs to see
     * it both shown and cleared.
     */
    private static Marker locationMarker() throws Exception {
        Field field = MapService.class.getDeclaredField("locationMarker");
        field.setAccessible(true);
        return (Marker) field.get(service(MapService.class));
    }

    @Test
    public void trainsRefreshMovingAddingAndRemovingMarkersWhileTheBarFollows() throws Exception {
        // A 300 ms trains refresh keeps each step of the test short.
        serve(sample()).update(Key.TRAINS_UPDATE, 300L);
        launched();
        tap(markers(Source.TRAIN).get(101L));
        TextView stations = view(R.id.text_stations);
        assertTrue(stations.getText().toString().startsWith("Karkonosze"));

        JsonObject data = sample();
        JsonArray trains = data.getAsJsonArray("trains");
        // Train 101 moves, 102 disappears and 104 is added as a copy of 103 with its own id and
        // number, so one refresh must move, remove and add markers.
        train(data, 101).addProperty("lt", 51.10);
        JsonObject added = train(data, 103).deepCopy();
        added.addProperty("id", 104);
        added.addProperty("nu", "60999");
        trains.remove(train(data, 102));
        trains.add(added);
        write(data);

        await(() -> markers(Source.TRAIN).keySet().equals(new HashSet<>(Arrays.asList(101L, 103L, 104L))));
        assertEquals(51.10, markers(Source.TRAIN).get(101L).getPosition().latitude, 1e-9);
        // The direction comes from the train's movement between updates, and the bar's arrow must
        // turn to that value.
        Float direction = service(TrainService.class).getTrain(101L).getDirection();
        assertNotNull(direction);
        await(() -> view(R.id.image_direction).getRotation() == direction);
        assertTrue(markers(Source.TRAIN).get(104L).isVisible());
    }

    @Test
    public void aTappedMarkerIsSelectedShownInTheBarAndThePreviousOneDeselected() throws Exception {
        serve(sample()).update(Key.STATIONS_CHECKS, "1:3;");
        launched();
        Marker first = markers(Source.TRAIN).get(101L);
        Marker second = markers(Source.TRAIN).get(103L);
        Marker station = markers(Source.STATION).get(1L);
        // A tapped marker switches to the selected icon and opens the bar.
        tap(first);
        assertEquals(R.mipmap.ic_train_marker_selected_36dp, first.getIconResource());
        assertEquals(View.VISIBLE, view(R.id.layout_bar).getVisibility());

        // Selecting a second train must restore the first one's normal icon.
        tap(second);
        assertEquals(R.mipmap.ic_train_marker_36dp, first.getIconResource());
        assertEquals(R.mipmap.ic_train_marker_selected_36dp, second.getIconResource());
        assertTrue(this.<TextView>view(R.id.text_stations).getText().toString().startsWith("60305"));

        // Tapping a station deselects the train and switches the bar from its train layout to its
        // station layout.
        tap(station);
        assertEquals(R.mipmap.ic_train_marker_36dp, second.getIconResource());
        assertEquals(R.mipmap.ic_station_marker_selected_36dp, station.getIconResource());
        assertEquals(View.VISIBLE, view(R.id.layout_station).getVisibility());
        assertEquals(View.GONE, view(R.id.layout_train).getVisibility());
        assertEquals("Wrocław Główny", this.<TextView>view(R.id.text_station).getText().toString());
    }

    @Test
    public void theBarCentresFollowsWhilePlayingAndSwipesAway() throws Exception {
        serve(sample()).update(Key.TRAINS_UPDATE, 300L);
        launched();
        GoogleMap map = map();
        Marker marker = markers(Source.TRAIN).get(101L);
        tap(marker);
        // Moving the camera away first makes the centring check meaningful.
        map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(new LatLng(50, 15), 8));
        view(R.id.image_center_train).performClick();
        assertEquals(marker.getPosition(), map.getCameraPosition().target);

        // Play makes the camera follow the selected train on every refresh.
        view(R.id.image_play).performClick();
        JsonObject data = sample();
        train(data, 101).addProperty("lt", 51.15);
        write(data);
        await(() -> map.getCameraPosition().target.latitude == 51.15);

        // A second click stops following: the marker moves to 51.2 while the camera stays at
        // 51.15.
        view(R.id.image_play).performClick();
        train(data, 101).addProperty("lt", 51.2);
        write(data);
        await(() -> marker.getPosition().latitude == 51.2);
        // Waits longer than one 300 ms refresh so any late camera move would show up.
        idle(400);
        assertEquals(51.15, map.getCameraPosition().target.latitude, 0);

        View bar = view(R.id.layout_bar);
        // A swipe of a tenth of the bar's width is too short and the bar stays.
        swipe(bar, bar.getWidth() / 10F);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // A swipe of 60% of the width hides the bar and deselects the marker.
        swipe(bar, bar.getWidth() * .6F);
        assertEquals(View.INVISIBLE, bar.getVisibility());
        assertEquals(R.mipmap.ic_train_marker_36dp, marker.getIconResource());
    }

    @Test
    public void aStationsLinkToggleInTheBarIsSaved() throws Exception {
        PropertiesService properties = serve(sample());
        // Station 2's entry 3 makes its bar toggle start at YES.
        properties.update(Key.STATIONS_CHECKS, "2:3;");
        launched();
        tap(markers(Source.STATION).get(2L));
        MultiToggleButton toggle = view(R.id.toggle_station);
        assertEquals(MultiToggleButton.Checked.YES, toggle.getChecked());
        toggle.performClick();
        // The click is saved under the links checks as 2:0, while the entry 1:3 must survive the
        // save.
        await(() -> properties.getString(Key.LINKS_CHECKS).contains("2:0;"));
        assertTrue(properties.getString(Key.LINKS_CHECKS).contains("1:3;"));
    }

    @Test
    public void theLayerChoiceAppliesAndIsStored() throws Exception {
        PropertiesService properties = serve(sample());
        // The properties service is started before the terrain type is stored, so the map reads it
        // at launch.
        properties.onStartService();
        properties.update(Key.MAP_TYPE, GoogleMap.MAP_TYPE_TERRAIN);
        launched();
        GoogleMap map = map();
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, map.getMapType());
        // Choosing a layer sets the map type at once and stores it.
        shadowOf(main.get()).clickMenuItem(R.id.menu_layer_satellite);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, properties.getInteger(Key.MAP_TYPE).intValue());
    }

    /**
     * The smallest gap in pixels between the points and the edges of the map below the toolbar.
     */
    private int margin(GoogleMap map, Iterable<LatLng> points) {
        // The toolbar covers the top of the map, so vertical gaps are measured from its bottom
        // edge.
        View view = view(R.id.map);
        int top = Math.round(app().getResources().getDimension(R.dimen.toolbar_height));
        int margin = Integer.MAX_VALUE;
        for (LatLng latLng : points) {
            Point point = map.getProjection().toScreenLocation(latLng);
            // The point's smallest distance to any of the four edges, kept as the minimum over all
            // points. With no points, the result stays at Integer.MAX_VALUE.
            margin = Math.min(margin, Math.min(Math.min(point.x, view.getWidth() - point.x),
                    Math.min(point.y - top, view.getHeight() - point.y)));
        }
        return margin;
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void zoomToTrainsFitsTheVisibleTrainsOrTheDisplayBounds() throws Exception {
        PropertiesService properties = serve(sample());
        launched();
        GoogleMap map = map();
        // the padding is 30% of the 56 dp toolbar: 34 px at density 2
        int padding = Math.round(.3F * app().getResources().getDimension(R.dimen.toolbar_height));
        // At launch the camera fits the stored bounds corners with the padding as the closest gap,
        // within 1 px.
        assertEquals(padding, margin(map, Arrays.asList(properties.getValue(Key.BOUNDS_UPPER_RIGHT, LatLng.class),
                properties.getValue(Key.BOUNDS_LOWER_LEFT, LatLng.class))), 1);
        float bounds = map.getCameraPosition().zoom;
        shadowOf(main.get()).clickMenuItem(R.id.menu_extent);
        // The trains lie inside the stored bounds, so fitting them zooms in, and the nearest train
        // then sits at the padding.
        assertTrue(map.getCameraPosition().zoom > bounds);
        List<LatLng> trains = new ArrayList<>();
        for (Marker marker : markers(Source.TRAIN).values()) {
            trains.add(marker.getPosition());
        }
        assertEquals(padding, margin(map, trains), 1);

        // This links check leaves a single train, which is waited for before the extent is
        // requested again.
        properties.update(Key.LINKS_CHECKS, "5:1;");
        await(() -> service(TrainService.class).getTrains(true).size() == 1);
        shadowOf(main.get()).clickMenuItem(R.id.menu_extent);
        // With one train the extent falls back to the bounds view, giving the launch zoom again.
        assertEquals(bounds, map.getCameraPosition().zoom, 1e-6);
    }

    @Test
    public void myLocationAsksForThePermissionThenShowsAndHidesTheFix() throws Exception {
        serve(sample());
        launched();
        // Without the permission the click only asks for it, and location stays off.
        shadowOf(main.get()).clickMenuItem(R.id.menu_location);
        assertNotNull(shadowOf(main.get()).getLastRequestedPermission());
        assertFalse(service(MapService.class).isLocationEnabled());

        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(main.get()).clickMenuItem(R.id.menu_location);
        // After the grant the click turns location on and stores the choice.
        assertTrue(service(MapService.class).isLocationEnabled());
        assertTrue(service(PropertiesService.class).getBoolean(Key.LOCATION_ENABLED));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(51.1);
        location.setLongitude(17.03);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // A simulated fix must move both the location marker and the camera to it.
        shadowOf(manager).simulateLocation(location);
        idle(200);
        assertEquals(new LatLng(51.1, 17.03), locationMarker().getPosition());
        assertEquals(new LatLng(51.1, 17.03), map().getCameraPosition().target);

        // A further click turns location off and removes the marker.
        shadowOf(main.get()).clickMenuItem(R.id.menu_location);
        assertFalse(service(MapService.class).isLocationEnabled());
        assertNull(locationMarker());
        // The stored flag may be false or absent afterwards; only TRUE would fail.
        assertNotEquals(Boolean.TRUE, service(PropertiesService.class).getBoolean(Key.LOCATION_ENABLED));
    }
}
