/*
 * Drives a Google map showing train and station markers keyed by id, a marker for the user's
 * location, and the camera. doStart builds the display bounds from stored properties and registers
 * a search listener. onMapReady configures the map and broadcasts a MapReadyCallable.
 * onTrainsReady and onStationsReady build marker options in a Processable and add markers in its
 * onPost, then register update callbacks that rebuild train markers or change station visibility.
 * Marker clicks and search hits both go through onMarker, which reads the Source from the marker
 * title and the id from the snippet, centers, highlights and broadcasts a MarkerCallable. Most
 * methods touching map need onMapReady to have run first.
 */
package eu.wellatia.sidip.context.services;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import eu.wellatia.sidip.R;
import eu.wellatia.sidip.context.annotations.Service;
import eu.wellatia.sidip.context.interfaces.Processable;
import eu.wellatia.sidip.model.Source;
import eu.wellatia.sidip.model.Station;
import eu.wellatia.sidip.model.Train;
import eu.wellatia.sidip.model.callables.LocationCallable;
import eu.wellatia.sidip.model.callables.MapReadyCallable;
import eu.wellatia.sidip.model.callables.MarkerCallable;
import eu.wellatia.sidip.model.callables.StationsCallable;
import eu.wellatia.sidip.model.callables.TrainsCallable;
import eu.wellatia.sidip.model.callbacks.SearchCallback;
import eu.wellatia.sidip.model.callbacks.StationsCallback;
import eu.wellatia.sidip.model.callbacks.TrainsCallback;
import eu.wellatia.sidip.model.properties.Key;
import eu.wellatia.sidip.model.tools.Toggles;
import eu.wellatia.sidip.views.MultiToggleButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapService extends BaseService implements OnMapReadyCallback, GoogleMap.OnMyLocationChangeListener {

    private static final String TAG = "MapService";

    @Service private CallbackService callbackService;

    @Service private ActionService actionService;

    @Service private PropertiesService propertiesService;

    @Service private StationService stationService;
    @Service private TrainService trainService;

    /**
     * Null until onMapReady; setLayer, onCenter, onExtent, getLocation and setLocationEnabled use
     * it without a null check, while isLocationEnabled checks it.
     */
    private GoogleMap map;

    /**
     * Keyed by train id; each marker also carries Source.TRAIN as its title and the id as its
     * snippet, which is how onMarker maps a marker back to its entity.
     */
    private final Map<Long, Marker> trainsMarkers = new HashMap<>();
    private final Map<Long, Marker> stationsMarkers = new HashMap<>();

    /**
     * Null before the first location fix and after location is disabled; while null, the next fix
     * creates a marker and may move the camera.
     */
    private Marker locationMarker;

    /**
     * Serves as the first camera target, as the fallback for onExtent, and as the area a first
     * location fix must fall inside to move the camera.
     */
    private LatLngBounds displayBounds;

    private SearchCallback searchCallback;

    private StationsCallback stationsCallback;

    /**
     * Assigned only in TrainsReadyProcessable.onPost, after the initial train markers exist.
     */
    private TrainsCallback trainsCallback;

    MapService(Context context) {
        super(context);
    }

    @Override
    protected void doStart() throws Exception {
        // The builder spans both stored corners, so the result covers the rectangle they define.
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

        boundsBuilder.include(propertiesService.getValue(Key.BOUNDS_UPPER_RIGHT, LatLng.class));
        boundsBuilder.include(propertiesService.getValue(Key.BOUNDS_LOWER_LEFT, LatLng.class));

        displayBounds = boundsBuilder.build();

        searchCallback = new SearchCallback() {
            @Override
            public void onCall(Source source, Object object) {
                onSearch(source, object);
            }
        };

        // Registered here and unregistered in doStop together with the two update callbacks.
        callbackService.register(searchCallback);
    }

    @Override
    protected void doStop() throws Exception {
        callbackService.unregister(trainsCallback);
        callbackService.unregister(stationsCallback);
        callbackService.unregister(searchCallback);
    }

    /**
     * Stores the map, restores the saved map type, installs listeners, pads content below the
     * toolbar and finally announces readiness.
     */
    @Override
    public void onMapReady(final GoogleMap map) {
        this.map = map;

        // Set initial map type from stored properties
        map.setMapType(propertiesService.getInteger(Key.MAP_TYPE));

        // The bounds-based camera move is deferred until the map reports it has loaded.
        map.setOnMapLoadedCallback(
                new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        // Measure toolbar size
                        Resources resources = getResources();

                        // COMPLEX_UNIT_PX leaves the pixel dimension unchanged; padding is 30% of
                        // it, e.g. a 56 px toolbar gives round(16.8) = 17 px.
                        float toolbarSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.toolbar_height), resources.getDisplayMetrics());

                        int padding = Math.round(.3F * toolbarSize);

                        // Update initial camera with projection bounds
                        map.moveCamera(CameraUpdateFactory.newLatLngBounds(displayBounds, padding));
                    }
                });

        map.setOnMarkerClickListener(
                new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {

                        onMarker(marker);

                        // Returning true consumes the click, so the map's default info window and
                        // camera move do not happen; onMarker handles both.
                        return true;
                    }
                });

        map.setOnMyLocationChangeListener(this);

        // The location layer is switched on only when a location permission is held, using the
        // stored preference, which defaults to false.
        if (canShowUserLocation()) {
            map.setMyLocationEnabled(propertiesService.getBoolean(Key.LOCATION_ENABLED, false));
        }

        // Measure toolbar size
        Resources resources = getResources();

        // The toolbar height in whole pixels becomes the top padding, so map content and controls
        // sit below the toolbar.
        int toolbarSize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.toolbar_height), resources.getDisplayMetrics()));

        // Offset map content to be below toolbar
        map.setPadding(0, toolbarSize, 0, 0);

        // Customize UI settings
        UiSettings settings = map.getUiSettings();

        settings.setMapToolbarEnabled(false);
        settings.setZoomControlsEnabled(false);
        settings.setMyLocationButtonEnabled(false);
        settings.setCompassEnabled(true);

        // Sent last, so listeners see a fully configured map.
        callbackService.call(new MapReadyCallable());
    }

    /**
     * Every fix is broadcast; the first one creates the marker and may zoom, and later ones only
     * move the marker.
     */
    @Override
    public void onMyLocationChange(final Location location) {
        // Create coordinates
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());

        callbackService.call(new LocationCallable(latLng));

        if (locationMarker == null) {

            // Anchor (0.5, 1.05) centres the pin horizontally and places it slightly above the
            // reported point.
            MarkerOptions options = new MarkerOptions();

            // Set icon
            options.icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_person_pin_red_48dp));

            // Set anchor
            options.anchor(.5F, 1.05F);

            // Set position
            options.position(latLng);

            // Prevent dragging
            options.draggable(false);

            locationMarker = map.addMarker(options);

            // The camera moves only for a first fix inside the display bounds. The target zoom is
            // half the zoom range, e.g. min 2 and max 21 give 9.5, and max() with the current zoom
            // means it never zooms out.
            if (displayBounds.contains(latLng)) {
                // Calculate intermediate zoom level
                float zoom = .5F * (map.getMaxZoomLevel() - map.getMinZoomLevel());

                // Animate camera to location.
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, Math.max(zoom, map.getCameraPosition().zoom)));
            }

        } else {

            locationMarker.setPosition(latLng);

        }

    }

    /**
     * Applies the map type and persists it, so onMapReady restores it next time.
     */
    public void setLayer(int layer) {
        map.setMapType(layer);
        propertiesService.update(Key.MAP_TYPE, layer);
    }

    /**
     * A hidden marker is not shown here; only the stored check string changes, and the marker is
     * still selected through onMarker.
     */
    private synchronized void onSearch(Source source, Object entity) {
        Marker marker = null;

        switch (source) {
            case TRAIN:
                Train train = (Train) entity;

                marker = trainsMarkers.get(train.getId());

                if (marker != null && !marker.isVisible()) {
                    // A hidden train marks its departure station TRIPLE and its arrival station
                    // QUADRUPLE in the links check string.
                    String trainsChecks = propertiesService.getString(Key.LINKS_CHECKS);

                    // Check departure station
                    trainsChecks = Toggles.formatUpdate(trainsChecks, train.getIdStationFrom(), MultiToggleButton.Checked.TRIPLE);

                    // Check arrival station
                    trainsChecks = Toggles.formatUpdate(trainsChecks, train.getIdStationTo(), MultiToggleButton.Checked.QUADRUPLE);

                    // Update links checkstates
                    propertiesService.update(Key.LINKS_CHECKS, trainsChecks);
                }
                break;
            case STATION:
                Station station = (Station) entity;

                marker = stationsMarkers.get(station.getId());

                // A hidden station is marked YES in the stations check string.
                if (marker != null && !marker.isVisible()) {
                    String stationsChecks = propertiesService.getString(Key.STATIONS_CHECKS);

                    // Update checkstate of the selected station
                    stationsChecks = Toggles.formatUpdate(stationsChecks, station.getId(), MultiToggleButton.Checked.YES);

                    // Update stations checkstates
                    propertiesService.update(Key.STATIONS_CHECKS, stationsChecks);
                }
                break;
            default:
                break;
        }

        // Stays null when the entity has no marker or the source is neither TRAIN nor STATION.
        if (marker != null) {

            // Handle marker click (to open informational window)
            onMarker(marker);
        }
    }

    /**
     * Called when either train, or station marker was clicked or found by search
     *
     * @param marker GoogleMaps marker that was clicked
     */
    private synchronized void onMarker(Marker marker) {

        String title = marker.getTitle();
        String snippet = marker.getSnippet();

        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(snippet)) {

            // In case either title, or snippet is not present, prevent further actions
            return;
        }

        // Center map
        onCenter(marker.getPosition());

        // Parse sourceName and id
        Source source = Source.valueOf(title);
        Long id = null;

        // A snippet that is not a number is logged and leaves id null, which skips highlighting
        // and the broadcast.
        try {
            id = Long.valueOf(marker.getSnippet());
        } catch (NumberFormatException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        // In case id could not be parsed, prevent further actions
        if (source != null && id != null) {

            // Run different code depending on train or a station marker was clicked
            switch (source) {
                case TRAIN:
                    // Switches to the selected icon; onDeselectMarker restores the normal one.
                    marker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_train_marker_selected_36dp));

                    Train train = trainService.getTrain(id);

                    // Run callback (to propagate marker click all applicable views)
                    callbackService.call(new MarkerCallable(source, train));

                    break;
                case STATION:
                    marker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_station_marker_selected_36dp));

                    Station station = stationService.getStation(id);

                    // Run callback (to propagate marker click all applicable views)
                    callbackService.call(new MarkerCallable(source, station));

                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Unknown ids are ignored; this method does not take the service lock.
     */
    public void onDeselectMarker(Source source, Long id) {
        // Run different code depending on train or a station marker was deselected
        switch (source) {
            case TRAIN:
                Marker trainMarker = trainsMarkers.get(id);

                if (trainMarker != null) {
                    trainMarker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_train_marker_36dp));
                }
                break;
            case STATION:
                Marker stationMarker = stationsMarkers.get(id);

                if (stationMarker != null) {
                    stationMarker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_station_marker_36dp));
                }
                break;
            default:
                break;
        }
    }

    public void onTrainsReady(Map<Long, Train> trains) {
        actionService.process(new TrainsReadyProcessable(trains));
    }

    public void onStationsReady(Map<Long, Station> stations) {
        actionService.process(new StationsReadyProcessable(stations));
    }

    /**
     * Same zoom rule as the first location fix: half the zoom range, never below the current zoom.
     */
    public void onCenter(final LatLng latLng) {
        // Calculate intermediate zoom level
        float zoom = .5F * (map.getMaxZoomLevel() - map.getMinZoomLevel());

        // Animate camera to provided position.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, Math.max(zoom, map.getCameraPosition().zoom)));
    }

    /**
     * Only visible train markers count, and at least two are needed. For example, one visible
     * train falls back to displayBounds.
     */
    public synchronized void onExtent() {
        LatLngBounds extentBounds;

        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

        int n = 0;

        for (Marker marker : trainsMarkers.values()) {
            if (marker.isVisible()) {
                // Add marker position to existing bounds
                boundsBuilder.include(marker.getPosition());

                n++;
            }
        }

        if (n > 1) {
            // In case there are at least 2 markers, use calculated bounds for ZOOM_TO_EXTENT
            extentBounds = boundsBuilder.build();
        } else {
            // In case there are too few markers, use display bounds for ZOOM_TO_EXTENT
            extentBounds = displayBounds;
        }

        // Measure toolbar size
        Resources resources = getResources();

        float toolbarSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.toolbar_height), resources.getDisplayMetrics());

        int padding = Math.round(.3F * toolbarSize);

        // Animate camera to marker bounds
        map.animateCamera(CameraUpdateFactory.newLatLngBounds(extentBounds, padding));
    }

    /**
     * Returns null while the map has no location fix.
     */
    public LatLng getLocation() {

        Location location = map.getMyLocation();

        return location != null ? new LatLng(location.getLatitude(), location.getLongitude()) : null;
    }

    public boolean isLocationEnabled() {
        return canShowUserLocation() && map != null && map.isMyLocationEnabled();
    }

    /**
     * Without a location permission nothing is stored or changed. Enabling with a known fix runs
     * onMyLocationChange at once. Disabling removes the marker, so the next fix creates it again.
     */
    public void setLocationEnabled(boolean locationEnabled) {

        if (!canShowUserLocation()) {

            return;
        }

        // Save location enabled property
        propertiesService.update(Key.LOCATION_ENABLED, Boolean.valueOf(locationEnabled));

        // Enable location
        map.setMyLocationEnabled(locationEnabled);

        if (locationEnabled) {

            Location location = map.getMyLocation();

            if (location != null) {

                onMyLocationChange(location);
            }

        } else {

            if (locationMarker != null) {

                locationMarker.remove();

                locationMarker = null;
            }
        }

    }

    /**
     * Returns ids of train markers whose visibility equals the argument; the order follows the
     * HashMap.
     */
    synchronized List<Long> getTrains(boolean visible) {
        List<Long> ids = new ArrayList<>();

        for (Map.Entry<Long, Marker> entry : trainsMarkers.entrySet()) {
            if (entry.getValue().isVisible() == visible) {
                ids.add(entry.getKey());
            }
        }

        return ids;
    }

    synchronized List<Long> getStations(boolean visible) {
        List<Long> ids = new ArrayList<>();

        for (Map.Entry<Long, Marker> entry : stationsMarkers.entrySet()) {
            if (entry.getValue().isVisible() == visible) {
                ids.add(entry.getKey());
            }
        }

        return ids;
    }

    /**
     * onExecute builds marker options without touching map, and onPost adds them. The constructor
     * copies the entries into its own map, so later changes by the caller do not affect it.
     */
    private class TrainsReadyProcessable implements Processable {

        private final Map<Long, Train> trains = new HashMap<>();
        private final Map<Long, MarkerOptions> options = new HashMap<>();

        private TrainsReadyProcessable(final Map<Long, Train> trains) {
            this.trains.putAll(trains);
        }

        @Override
        public void onExecute() throws Exception {
            // Visibility combines the time filter flags, which default to 0, with the stored links
            // check states.
            int timeFilterFlags = propertiesService.getInteger(Key.FILTER_FLAGS, 0);
            Map<Long, MultiToggleButton.Checked> trainsChecks = Toggles.parse(propertiesService.getString(Key.LINKS_CHECKS));

            for (Train train : trains.values()) {
                MarkerOptions marker = new MarkerOptions();

                // Set icon
                marker.icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_train_marker_36dp));

                // Set visibility
                marker.visible(Toggles.visible(timeFilterFlags, trainsChecks, train));

                // Set coordinates
                marker.position(train.getPosition());

                // Prevent dragging
                marker.draggable(false);

                // Set title (for train)
                marker.title(Source.TRAIN.name());

                // Set snippet
                marker.snippet(train.getId().toString());

                // The title and snippet set above are what onMarker parses back into a Source and
                // an id.
                options.put(train.getId(), marker);
            }
        }

        @Override
        public void onPost() throws Exception {
            // Markers are added and stored under the service lock, the same lock onMarker,
            // onSearch, onExtent and getTrains hold.
            synchronized (MapService.this) {

                for (Map.Entry<Long, MarkerOptions> entry : options.entrySet()) {
                    Marker marker = map.addMarker(entry.getValue());

                    trainsMarkers.put(entry.getKey(), marker);
                }
            }

            // Call all active view controllers
            callbackService.call(new TrainsCallable(trains));

            // The update callback is registered only after the initial markers exist, so the first
            // update finds them.
            trainsCallback = new TrainsCallback() {
                @Override
                public void onCall(Map<Long, Train> updateTrains) {
                    actionService.process(new TrainsUpdateProcessable(updateTrains));
                }
            };

            // Register for callbacks on service update
            callbackService.register(trainsCallback);
        }
    }

    /**
     * Mirrors TrainsReadyProcessable for stations, whose visibility depends only on the stations
     * check states.
     */
    private class StationsReadyProcessable implements Processable {

        private final Map<Long, Station> stations = new HashMap<>();
        private final Map<Long, MarkerOptions> options = new HashMap<>();

        private StationsReadyProcessable(Map<Long, Station> stations) {
            this.stations.putAll(stations);
        }

        @Override
        public void onExecute() throws Exception {
            Map<Long, MultiToggleButton.Checked> stationsChecks = Toggles.parse(propertiesService.getString(Key.STATIONS_CHECKS));

            for (Station station : stations.values()) {
                MarkerOptions marker = new MarkerOptions();

                // Set icon
                marker.icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_station_marker_36dp));

                // Set visibility
                marker.visible(Toggles.visible(stationsChecks, station));

                // Set coordinates
                marker.position(station.getPosition());

                // Prevent dragging
                marker.draggable(false);

                // Set title (for station)
                marker.title(Source.STATION.name());

                // Set snippet
                marker.snippet(station.getId().toString());

                options.put(station.getId(), marker);
            }
        }

        @Override
        public void onPost() throws Exception {
            synchronized (MapService.this) {

                for (Map.Entry<Long, MarkerOptions> entry : options.entrySet()) {
                    Marker marker = map.addMarker(entry.getValue());

                    stationsMarkers.put(entry.getKey(), marker);
                }
            }

            // Call all active view controllers
            callbackService.call(new StationsCallable(stations));

            stationsCallback = new StationsCallback() {
                @Override
                public void onCall(Map<Long, Station> updateStations) {
                    actionService.process(new StationsUpdateProcessable(updateStations));
                }
            };

            // Register for callbacks on service update
            callbackService.register(stationsCallback);
        }

    }
    /**
     * Reconciles train markers with a fresh set. For example, existing {1, 2} and an update {2, 3}
     * reuse marker 2 with its current icon, add marker 3 and remove marker 1.
     */
    private class TrainsUpdateProcessable implements Processable {

        private final Map<Long, Train> trains = new HashMap<>();
        private final Map<Long, MarkerOptions> options = new HashMap<>();

        private TrainsUpdateProcessable(final Map<Long, Train> trains) {
            this.trains.putAll(trains);
        }

        @Override
        public void onExecute() throws Exception {
            int timeFilterFlags = propertiesService.getInteger(Key.FILTER_FLAGS, 0);
            Map<Long, MultiToggleButton.Checked> trainsChecks = Toggles.parse(propertiesService.getString(Key.LINKS_CHECKS));

            for (Train train : trains.values()) {
                MarkerOptions marker = new MarkerOptions();

                // Set icon
                marker.icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_train_marker_36dp));

                // Set visibility
                marker.visible(Toggles.visible(timeFilterFlags, trainsChecks, train));

                // Set coordinates
                marker.position(train.getPosition());

                // Prevent dragging
                marker.draggable(false);

                // Set title (for train)
                marker.title(Source.TRAIN.name());

                // Set snippet
                marker.snippet(train.getId().toString());

                options.put(train.getId(), marker);
            }
        }

        @Override
        public void onPost() throws Exception {

            synchronized (MapService.this) {
                Map<Long, Marker> updated = new HashMap<>();

                Marker marker;

                for (Map.Entry<Long, MarkerOptions> entry : options.entrySet()) {
                    MarkerOptions option = entry.getValue();

                    // Taking reused markers out of trainsMarkers leaves only the trains missing
                    // from the update there.
                    if (trainsMarkers.containsKey(entry.getKey())) {
                        // Fetch marker using ID
                        marker = trainsMarkers.remove(entry.getKey());

                        // Update marker visibility
                        marker.setVisible(option.isVisible());

                        // Update marker position
                        marker.setPosition(option.getPosition());

                        // Update marker snippet
                        marker.setSnippet(option.getSnippet());

                        // Update marker title
                        marker.setTitle(option.getTitle());


                    } else {
                        // Add new marker
                        marker = map.addMarker(option);
                    }

                    updated.put(entry.getKey(), marker);
                }

                // Remove markers of trains no longer present
                for (Marker entry : trainsMarkers.values()) {
                    entry.remove();
                }

                // The map now holds exactly the ids from this update.
                trainsMarkers.clear();

                trainsMarkers.putAll(updated);
            }
        }
    }

    /**
     * Only toggles visibility of existing station markers; positions are not changed and stations
     * without a marker are skipped.
     */
    private class StationsUpdateProcessable implements Processable {

        private final Map<Long, Station> stations = new HashMap<>();
        private final Map<Long, Boolean> visibles = new HashMap<>();

        private StationsUpdateProcessable(final Map<Long, Station> stations) {
            this.stations.putAll(stations);
        }

        @Override
        public void onExecute() throws Exception {
            Map<Long, MultiToggleButton.Checked> stationsChecks = Toggles.parse(propertiesService.getString(Key.STATIONS_CHECKS));

            for (Station station : stations.values()) {
                // Visibility is computed here from the check states so onPost only applies it.
                visibles.put(station.getId(), Toggles.visible(stationsChecks, station));
            }

        }

        @Override
        public void onPost() throws Exception {
            Long id;
            Marker entry;

            for (Station station : stations.values()) {
                id = station.getId();

                entry = stationsMarkers.get(id);

                if (entry != null) {
                    entry.setVisible(visibles.get(id));
                }
            }
        }

    }

    /**
     * Either the fine or the coarse location permission is enough.
     */
    private boolean canShowUserLocation() {
        return hasPermission("android.permission.ACCESS_FINE_LOCATION") || hasPermission("android.permission.ACCESS_COARSE_LOCATION");
    }

}
