/*
 * Builds the left drawer's filter toggles and keeps them in step with stored properties. Three
 * callbacks registered in onCreate drive it. A trains update creates the three train-feature
 * toggles from the FILTER_FLAGS bitmask, and a stations update creates one row per station holding
 * a station toggle and a link toggle. A change to LINKS_CHECKS or STATIONS_CHECKS re-applies the
 * stored states to the toggles that already exist. Each task builds views in onExecute and
 * attaches or applies them in onPost, and all work on the shared toggle fields and maps locks on
 * the controller instance; closing the drawer writes back only the values that differ from the
 * stored ones.
 */
package eu.wellatia.sidip.controllers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eu.wellatia.sidip.R;
import eu.wellatia.sidip.context.annotations.Bind;
import eu.wellatia.sidip.context.annotations.Service;
import eu.wellatia.sidip.context.annotations.SystemService;
import eu.wellatia.sidip.context.interfaces.Executable;
import eu.wellatia.sidip.context.interfaces.Processable;
import eu.wellatia.sidip.context.services.ActionService;
import eu.wellatia.sidip.context.services.CallbackService;
import eu.wellatia.sidip.context.services.PropertiesService;
import eu.wellatia.sidip.model.Station;
import eu.wellatia.sidip.model.Train;
import eu.wellatia.sidip.model.callables.PropertiesCallable;
import eu.wellatia.sidip.model.callbacks.PropertiesCallback;
import eu.wellatia.sidip.model.callbacks.StationsCallback;
import eu.wellatia.sidip.model.callbacks.TrainsCallback;
import eu.wellatia.sidip.model.properties.Key;
import eu.wellatia.sidip.model.tools.Toggles;
import eu.wellatia.sidip.views.MultiToggleButton;
import eu.wellatia.sidip.views.OnDrawerCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Controller responsible for handling left drawer view.
 */
public class LeftDrawerController extends Controller implements OnDrawerCallback {

    /**
     * Station toggles keyed by station id; insertion order follows the name sort done when rows
     * are created, and the map is read by the label click, UpdateProcessable and SaveExecutable.
     */
    private final Map<Long, MultiToggleButton> stations = new LinkedHashMap<>();
    /**
     * Link toggles, keyed and ordered like the station map; each shares a row with the station
     * toggle of the same id.
     */
    private final Map<Long, MultiToggleButton> links = new LinkedHashMap<>();
    @Service
    private CallbackService callbackService;
    @Service
    private ActionService actionService;
    @Service
    private PropertiesService propertiesService;
    @SystemService(Context.LAYOUT_INFLATER_SERVICE)
    private LayoutInflater layoutInflater;
    @Bind(R.id.label_trains)
    private TextView labelTrains;
    @Bind(R.id.label_trains_courses_no_data)
    private TextView labelTrainsNoData;
    @Bind(R.id.label_stations_links_no_data)
    private TextView labelLinksStationsNoData;
    @Bind(R.id.label_links)
    private TextView labelLinks;
    @Bind(R.id.label_stations)
    private TextView labelStations;
    @Bind(R.id.layout_trains_filters)
    private LinearLayout trainsFilters;
    @Bind(R.id.layout_stations_links_filters)
    private LinearLayout stationsLinksFilters;

    /**
     * The three train-feature toggles stay null until CreateTrainsProcessable runs, which is why
     * the label click and the save check them first.
     */
    private MultiToggleButton forDisabled;
    private MultiToggleButton airConditioned;
    private MultiToggleButton withToilet;

    /**
     * Kept so onDestroy can unregister the same instance that was registered.
     */
    private PropertiesCallback propertiesCallback;

    public LeftDrawerController(Context context, View view) {
        super(context, view);
    }

    @Override
    public void onCreate() {
        onCreateLabels();
        TrainsCallback trainsCallback = new TrainsCallback() {

            @Override
            public void onCall(Map<Long, Train> trainsLocationUpdate) {
                actionService.process(new CreateTrainsProcessable());
            }

            @Override
            public boolean unregister() {
                return true;
            }

        };
        callbackService.register(trainsCallback);

        StationsCallback stationsCallback = new StationsCallback() {

            @Override
            public void onCall(Map<Long, Station> stations) {
                actionService.process(new CreateLinksStationsProcessable(stations));
            }

            @Override
            public boolean unregister() {
                return true;
            }

        };
        callbackService.register(stationsCallback);

        // Its filter names only the two check keys; onCall passes both stored strings to
        // UpdateProcessable, which skips any that is null.
        PropertiesCallback propertiesRegistration = new PropertiesCallback() {

            @Override
            public List<Key> filter() {
                return Arrays.asList(Key.LINKS_CHECKS, Key.STATIONS_CHECKS);
            }

            @Override
            public void onCall(PropertiesCallable properties) {
                actionService.process(new UpdateProcessable(properties.getString(Key.LINKS_CHECKS),
                        properties.getString(Key.STATIONS_CHECKS)));
            }

        };
        callbackService.register(propertiesCallback = propertiesRegistration);
    }

    @Override
    public void onDestroy() {
        callbackService.unregister(propertiesCallback);
    }

    @Override
    public void onOpened() {
        // intentionally left blank
    }

    @Override
    public void onClosed() {
        // Saving runs on close, so toggles changed while the drawer is open are persisted once per
        // closing.
        actionService.execute(new SaveExecutable());
    }

    /**
     * Each label click cycles its whole group under the controller lock; the links and stations
     * handlers skip an empty group because onLabelClick cannot handle one.
     */
    private void onCreateLabels() {
        labelTrains.setOnClickListener(new View.OnClickListener() {

            @SuppressWarnings("SynchronizationOnLocalVariableOrMethodParameter")
            @Override
            public void onClick(View view) {
                synchronized (LeftDrawerController.this) {
                    if (forDisabled != null && airConditioned != null && withToilet != null) {
                        // Train features cycle only between NO and YES.
                        final int[] toggles = new int[]{MultiToggleButton.Checked.NO.ordinal(),
                                MultiToggleButton.Checked.YES.ordinal()};
                        onLabelClick(Arrays.asList(forDisabled, airConditioned, withToilet), toggles);
                    }
                }
            }
        });

        labelLinks.setOnClickListener(new View.OnClickListener() {

            @SuppressWarnings("SynchronizationOnLocalVariableOrMethodParameter")
            @Override
            public void onClick(View view) {
                if (!links.isEmpty()) {
                    synchronized (LeftDrawerController.this) {
                        // Links cycle NO, TRIPLE, QUADRUPLE, YES; the array must stay sorted by
                        // ordinal for the binary search in onLabelClick.
                        final int[] toggles = new int[]{MultiToggleButton.Checked.NO.ordinal(),
                                MultiToggleButton.Checked.TRIPLE.ordinal(),
                                MultiToggleButton.Checked.QUADRUPLE.ordinal(),
                                MultiToggleButton.Checked.YES.ordinal()};
                        onLabelClick(links.values(), toggles);
                    }
                }
            }
        });

        labelStations.setOnClickListener(new View.OnClickListener() {

            @SuppressWarnings("SynchronizationOnLocalVariableOrMethodParameter")
            @Override
            public void onClick(View view) {
                if (!stations.isEmpty()) {
                    synchronized (LeftDrawerController.this) {
                        final int[] toggles = new int[]{MultiToggleButton.Checked.NO.ordinal(),
                                MultiToggleButton.Checked.YES.ordinal()};
                        onLabelClick(stations.values(), toggles);
                    }
                }
            }
        });
    }

    /**
     * Sets every toggle in the group to one state. If all share a state, it moves to the next
     * entry of toggles, wrapping to the first: links all at NO (index 0) become TRIPLE, and links
     * all at YES (index 3, plus one is 4, past the end) become NO. If states are mixed, the group
     * takes the highest ordinal present, so a mix of NO and YES becomes YES. The toggles array
     * must be sorted by ordinal and contain every state the buttons can hold, or the binary search
     * yields a negative index.
     */
    private void onLabelClick(Collection<MultiToggleButton> totalToggles, int[] toggles) {
        // The sorted set holds each distinct ordinal once, so its size tells whether the group is
        // uniform and last() gives the highest; last() would throw on an empty group.
        final SortedSet<Integer> checks = new TreeSet<>();
        for (MultiToggleButton button : totalToggles) {
            checks.add(button.getChecked().ordinal());
        }
        final MultiToggleButton.Checked check;
        final MultiToggleButton.Checked[] values = MultiToggleButton.Checked.values();
        if (checks.size() == 1) {
            final int index = Arrays.binarySearch(toggles, checks.first()) + 1;
            check = values[toggles[index >= toggles.length ? 0 : index]];
        } else {
            final int index = Arrays.binarySearch(toggles, checks.last());
            check = values[toggles[index]];
        }

        for (MultiToggleButton button : totalToggles) {
            button.setChecked(check);
        }
    }

    /**
     * Reads FILTER_FLAGS (0 when absent) and inflates the three feature toggles; bit 0x01 is for
     * disabled, 0x02 air conditioning, 0x04 toilet, so a stored 5 checks the first and third.
     */
    private class CreateTrainsProcessable implements Processable {

        @Override
        public void onExecute() throws Exception {
            synchronized (LeftDrawerController.this) {
                int filters = propertiesService.getInteger(Key.FILTER_FLAGS, 0);
                // Inflated with stationsLinksFilters as parent but not attached, so that parent
                // only supplies layout params; the view is added to trainsFilters in onPost.
                forDisabled = (MultiToggleButton) layoutInflater.inflate(R.layout.layout_train_filter,
                        stationsLinksFilters, false);
                forDisabled.setChecked((filters & 0x01) != 0);
                forDisabled.setDrawableLeft(R.mipmap.ic_disability_dark_gray_24dp);
                forDisabled.setText(R.string.layout_left_drawer_for_disabled);

                airConditioned = (MultiToggleButton) layoutInflater.inflate(R.layout.layout_train_filter,
                        stationsLinksFilters, false);
                airConditioned.setChecked((filters & 0x02) != 0);
                airConditioned.setDrawableLeft(R.mipmap.ic_air_conditioned_dark_gray_24dp);
                airConditioned.setText(R.string.layout_left_drawer_air_conditioned);

                withToilet = (MultiToggleButton) layoutInflater.inflate(R.layout.layout_train_filter,
                        stationsLinksFilters, false);
                withToilet.setChecked((filters & 0x04) != 0);
                withToilet.setDrawableLeft(R.mipmap.ic_wc_dark_gray_24dp);
                withToilet.setText(R.string.layout_left_drawer_with_toilet);
            }
        }

        @Override
        public void onPost() throws Exception {
            // Hides the no-data label and attaches the toggles; the other two reuse forDisabled's
            // layout params, which come from the same layout resource.
            synchronized (LeftDrawerController.this) {
                labelTrainsNoData.setVisibility(View.GONE);
                trainsFilters.addView(forDisabled, forDisabled.getLayoutParams());
                trainsFilters.addView(airConditioned, forDisabled.getLayoutParams());
                trainsFilters.addView(withToilet, forDisabled.getLayoutParams());
            }
        }

    }

    /**
     * Creates one row per station from its own copy of the station list taken at construction,
     * sorted by name.
     */
    private class CreateLinksStationsProcessable implements Processable {

        private final List<RelativeLayout> layouts = new ArrayList<>();
        private final List<Station> stations = new ArrayList<>();

        private CreateLinksStationsProcessable(Map<Long, Station> stations) {
            this.stations.addAll(stations.values());
        }

        @Override
        public void onExecute() throws Exception {
            synchronized (LeftDrawerController.this) {
                // Sorting here sets the row order and, through the LinkedHashMap insertion order,
                // the order of the controller's maps.
                Collections.sort(stations, Station.NAME_COMPARATOR);
                Map<Long, MultiToggleButton.Checked> stationsChecks =
                        Toggles.parse(propertiesService.getString(Key.STATIONS_CHECKS));

                Map<Long, MultiToggleButton.Checked> linksChecks =
                        Toggles.parse(propertiesService.getString(Key.LINKS_CHECKS));

                for (Station station : stations) {
                    RelativeLayout layout = (RelativeLayout) layoutInflater.inflate(R.layout.layout_station_link_filter,
                            stationsLinksFilters, false);

                    Long stationId = station.getId();
                    MultiToggleButton toggleStation = (MultiToggleButton) layout.findViewById(R.id.toggle_station);
                    // Only stations with a stored entry are set; others keep the state their
                    // layout gives them.
                    if (stationsChecks.containsKey(stationId)) {
                        toggleStation.setChecked(stationsChecks.get(stationId));
                    }

                    MultiToggleButton toggleLink = (MultiToggleButton) layout.findViewById(R.id.toggle_link);

                    // The station name appears on the link toggle, not on the station toggle.
                    toggleLink.setText(station.getName());
                    if (linksChecks.containsKey(stationId)) {
                        toggleLink.setChecked(linksChecks.get(stationId));
                    }

                    // A station id already present is replaced in the map, pointing it at the new
                    // row's toggles.
                    LeftDrawerController.this.stations.put(stationId, toggleStation);
                    LeftDrawerController.this.links.put(stationId, toggleLink);
                    layouts.add(layout);
                }
            }
        }

        @Override
        public void onPost() throws Exception {
            synchronized (LeftDrawerController.this) {
                // Rows are attached only after all have been built, in the sorted order.
                labelLinksStationsNoData.setVisibility(View.GONE);
                for (RelativeLayout layout : layouts) {
                    stationsLinksFilters.addView(layout, layout.getLayoutParams());
                }
            }
        }

    }

    /**
     * Applies LINKS_CHECKS and STATIONS_CHECKS strings to the existing toggles; parsing happens in
     * onExecute, and the views are touched only in onPost under the lock.
     */
    private class UpdateProcessable implements Processable {

        private String propertyLinksChecks;
        private String propertyStationsChecks;
        private Map<Long, MultiToggleButton.Checked> linksChecks;
        private Map<Long, MultiToggleButton.Checked> stationsChecks;

        private UpdateProcessable(String propertyLinksChecks, String propertyStationsChecks) {
            this.propertyLinksChecks = propertyLinksChecks;
            this.propertyStationsChecks = propertyStationsChecks;
        }

        @Override
        public void onExecute() throws Exception {
            // A null string leaves that group's parsed map null, so onPost leaves those toggles
            // untouched.
            if (propertyLinksChecks != null) {
                linksChecks = Toggles.parse(propertyLinksChecks);
            }
            if (propertyStationsChecks != null) {
                stationsChecks = Toggles.parse(propertyStationsChecks);
            }
        }

        @Override
        public void onPost() throws Exception {
            synchronized (LeftDrawerController.this) {
                if (linksChecks != null) {
                    for (Map.Entry<Long, MultiToggleButton> entry : links.entrySet()) {
                        Long stationId = entry.getKey();
                        // Unlike row creation, an id missing from the stored value is reset to NO
                        // here.
                        entry.getValue().setChecked(linksChecks.containsKey(stationId) ? linksChecks.get(stationId) :
                                MultiToggleButton.Checked.NO);
                    }
                }
                if (stationsChecks != null) {
                    for (Map.Entry<Long, MultiToggleButton> entry : stations.entrySet()) {
                        Long stationId = entry.getKey();
                        entry.getValue().setChecked(stationsChecks.containsKey(stationId) ? stationsChecks.get(stationId) :
                                MultiToggleButton.Checked.NO);
                    }
                }
            }

        }

    }

    /**
     * Persists the drawer's state when it closes, sending one update with only the keys that
     * changed.
     */
    private class SaveExecutable implements Executable {

        @SuppressWarnings("SynchronizationOnLocalVariableOrMethodParameter")
        @Override
        public void onExecute() throws Exception {
            synchronized (LeftDrawerController.this) {
                // Nothing is saved, including station and link states, until the train toggles
                // exist.
                if (forDisabled != null && withToilet != null && airConditioned != null) {
                    Map<Key, Object> properties = new HashMap<>();
                    // Only YES counts as set: forDisabled and withToilet at YES with
                    // airConditioned at NO gives 0x01 | 0x04 = 5.
                    int filter = (forDisabled.getChecked().equals(MultiToggleButton.Checked.YES) ? 0x01 : 0) |
                            (airConditioned.getChecked().equals(MultiToggleButton.Checked.YES) ? 0x02 : 0) |
                            (withToilet.getChecked().equals(MultiToggleButton.Checked.YES) ? 0x04 : 0);
                    if (filter != propertiesService.getInteger(Key.FILTER_FLAGS, 0)) {
                        properties.put(Key.FILTER_FLAGS, filter);
                    }
                    String linksChecks = Toggles.format(links);
                    // A stored value that is null never equals the formatted string, so the key is
                    // written in that case.
                    if (!linksChecks.equals(propertiesService.getString(Key.LINKS_CHECKS))) {
                        properties.put(Key.LINKS_CHECKS, linksChecks);
                    }
                    String stationsChecks = Toggles.format(stations);
                    if (!stationsChecks.equals(propertiesService.getString(Key.STATIONS_CHECKS))) {
                        properties.put(Key.STATIONS_CHECKS, stationsChecks);
                    }
                    // Skipping the update when nothing changed avoids a write on every close.
                    if (!properties.isEmpty()) {
                        propertiesService.update(properties);
                    }
                }
            }

        }

    }

}
