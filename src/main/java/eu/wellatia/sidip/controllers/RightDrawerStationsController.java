/*
 * Drives a drawer panel where a spinner picks a station and the panel shows that station's depot
 * image and a list of its departures. Selecting a station hides the content, shows a loading view
 * and asks the station and depot services for data through one DataCallback; the selection can
 * come from the spinner, a search result or a map marker with a STATION source. That callback
 * ignores answers for a station no longer selected and renders departures through
 * UpdateDepartureProcessable handed to the action service. It restores the content when its
 * observable reports a change. The requested set, keyed by spinner position, blocks a second load
 * for a position while one is in flight, and station list or train updates reload the current
 * selection.
 */
package eu.wellatia.sidip.controllers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.databinding.Observable;

import eu.wellatia.sidip.R;
import eu.wellatia.sidip.context.adapters.OnItemSelectedAdapter;
import eu.wellatia.sidip.context.annotations.Bind;
import eu.wellatia.sidip.context.annotations.Service;
import eu.wellatia.sidip.context.annotations.SystemService;
import eu.wellatia.sidip.context.interfaces.CallbackExecution;
import eu.wellatia.sidip.context.interfaces.Processable;
import eu.wellatia.sidip.context.services.ActionService;
import eu.wellatia.sidip.context.services.CallbackService;
import eu.wellatia.sidip.context.services.DepotService;
import eu.wellatia.sidip.context.services.StationService;
import eu.wellatia.sidip.model.Departure;
import eu.wellatia.sidip.model.Depot;
import eu.wellatia.sidip.model.Source;
import eu.wellatia.sidip.model.Station;
import eu.wellatia.sidip.model.Train;
import eu.wellatia.sidip.model.callbacks.MarkerCallback;
import eu.wellatia.sidip.model.callbacks.SearchCallback;
import eu.wellatia.sidip.model.callbacks.StationsCallback;
import eu.wellatia.sidip.model.callbacks.TrainsCallback;
import eu.wellatia.sidip.model.observables.DeparturesDepotReadyObservable;
import eu.wellatia.sidip.model.tools.Drawables;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class RightDrawerStationsController extends Controller {

    /**
     * Decoded depot images keyed by depot id, filled lazily by DataCallback.getDrawable so each
     * image string is decoded once per id and reused on later loads.
     */
    private final Map<Long, Drawable> drawables = new HashMap<>();
    /**
     * Spinner positions with a load in flight; addRequested and removeRequested both lock this set
     * before touching it, and a position stays here until its DataCallback observable fires.
     */
    private final Set<Integer> requested = new HashSet<>();
    @Service
    private ActionService actionService;
    @Service
    private CallbackService callbackService;
    @Service
    private StationService stationService;
    @Service
    private DepotService depotService;
    @Bind(R.id.spinner_stations)
    private Spinner spinnerStations;
    @Bind(R.id.image_depot)
    private ImageView imageDepot;
    @Bind(R.id.layout_station_departures_loading)
    private LinearLayout layoutStationDeparturesLoading;
    @Bind(R.id.label_stations_no_data)
    private TextView labelStationsNoData;
    @Bind(R.id.layout_departures)
    private LinearLayout layoutDepartures;
    @SystemService(Context.LAYOUT_INFLATER_SERVICE)
    private LayoutInflater layoutInflater;
    /**
     * Holds the station list shown by the spinner; the positions stored in requested and found by
     * onSearch index into its items list.
     */
    private SpinnerAdapter spinnerAdapter;
    /**
     * Kept in fields so onDestroy can unregister the same instances that onCreate registered.
     */
    private TrainsCallback trainsCallback;
    private SearchCallback searchCallback;
    private MarkerCallback markerCallback;

    public RightDrawerStationsController(final Context context, final View view) {
        super(context, view);
    }

    @Override
    public void onCreate() {
        spinnerAdapter = new SpinnerAdapter();
        spinnerStations.setAdapter(spinnerAdapter);
        // Selections route into onSelected with the position as the request key; update also calls
        // onSelected itself after setSelection, and a repeat for a position still loading is
        // absorbed by the requested set.
        spinnerStations.setOnItemSelectedListener(new OnItemSelectedAdapter() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                onSelected(position);
            }
        });
        // The incoming map is not used; the adapter is rebuilt from stationService.getStations()
        // under the controller lock that onSearch also takes, so indexOf does not run while the
        // list is being replaced.
        callbackService.register(new StationsCallback() {
            @Override
            public CallbackExecution execution() {
                return CallbackExecution.POST;
            }

            @Override
            public void onCall(final Map<Long, Station> stations) {
                labelStationsNoData.setVisibility(View.GONE);
                synchronized (RightDrawerStationsController.this) {
                    spinnerAdapter.update(stationService.getStations());
                }
            }

            @Override
            public boolean unregister() {
                return true;
            }
        });
        // Train updates reload the selected position without showing the loading view, since
        // onUpdated is called directly instead of onSelected; with INVALID_POSITION nothing is
        // loaded.
        callbackService.register(trainsCallback = new TrainsCallback() {
            @Override
            public CallbackExecution execution() {
                return CallbackExecution.POST;
            }

            @Override
            public void onCall(final Map<Long, Train> trains) {
                final int itemPosition = spinnerStations.getSelectedItemPosition();
                if (itemPosition != AdapterView.INVALID_POSITION) {
                    onUpdated(itemPosition);
                }
            }
        });
        // Search and marker callbacks behave the same: only a STATION source is acted on and its
        // object is cast to Station, so any other source is ignored.
        callbackService.register(searchCallback = new SearchCallback() {
            @Override
            public void onCall(final Source source, final Object object) {
                if (source.equals(Source.STATION)) {
                    onSearch((Station) object);
                }
            }
        });
        callbackService.register(markerCallback = new MarkerCallback() {
            @Override
            public void onCall(final Source source, final Object object) {
                if (source.equals(Source.STATION)) {
                    onSearch((Station) object);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        callbackService.unregister(trainsCallback);
        callbackService.unregister(searchCallback);
        callbackService.unregister(markerCallback);
    }

    /**
     * indexOf relies on Station.equals; a station not in the list gives -1, the value of
     * AdapterView.INVALID_POSITION, so the selection is left unchanged.
     */
    private synchronized void onSearch(final Station station) {
        final int itemPosition = spinnerAdapter.items.indexOf(station);
        if (itemPosition != AdapterView.INVALID_POSITION) {
            spinnerStations.setSelection(itemPosition);
        }
    }

    /**
     * Returns true only when the position was not already present, which is what lets onUpdated
     * start at most one load per position at a time.
     */
    private boolean addRequested(final Integer reference) {
        synchronized (requested) {
            return requested.add(reference);
        }
    }

    /**
     * Called from the DataCallback observable when a load finishes, freeing the position for the
     * next request.
     */
    private void removeRequested(final Integer reference) {
        synchronized (requested) {
            requested.remove(reference);
        }
    }

    /**
     * Content is hidden and the loading view shown before loading, so the previous station's depot
     * and departures are not left on screen.
     */
    private void onSelected(final Integer reference) {
        imageDepot.setVisibility(View.GONE);
        layoutDepartures.setVisibility(View.GONE);
        layoutStationDeparturesLoading.setVisibility(View.VISIBLE);
        onUpdated(reference);
    }

    /**
     * Both services get the same DataCallback so its observable tracks the two answers together;
     * getItem reads the adapter list at call time, so the position must still be valid.
     */
    private void onUpdated(final Integer reference) {
        if (addRequested(reference)) {
            final Station station = spinnerAdapter.getItem(reference);
            final DataCallback dataCallback = new DataCallback(reference);
            stationService.getDepartures(station.getId(), dataCallback);
            depotService.getDepot(station.getId(), dataCallback);
        }
    }

    /**
     * Builds departure rows in onExecute and swaps them into layoutDepartures in onPost; onPost
     * shows only what onExecute stored in layouts.
     */
    private class UpdateDepartureProcessable implements Processable {

        private final DateTimeFormatter formatter = DateTimeFormat.forPattern("HH:mm");
        /**
         * Copied from the caller's list; the no-argument constructor leaves it empty, which
         * onExecute renders as a single no-data row.
         */
        private final List<Departure> departures = new ArrayList<>();
        private final List<RelativeLayout> layouts = new ArrayList<>();

        private UpdateDepartureProcessable(final List<Departure> departures) {
            this.departures.addAll(departures);
        }

        private UpdateDepartureProcessable() {

        }

        @Override
        public void onExecute() throws Exception {
            if (!departures.isEmpty()) {
                // Masking with 0xFFFFFF drops the alpha byte so the color fits an HTML font tag:
                // an ARGB value of 0xFFE53935 becomes "#E53935".
                final String redColor = String.format("#%06X", (0xFFFFFF & ContextCompat.getColor(getContext(), R.color.kd_color_red)));
                for (final Departure departure : departures) {
                    final RelativeLayout layoutDeparture = (RelativeLayout) layoutInflater.inflate(R.layout.layout_departure_item, layoutDepartures, false);
                    final TextView labelDeparture = layoutDeparture.findViewById(R.id.text_label);
                    final TextView textDeparture = layoutDeparture.findViewById(R.id.text_departure);
                    final TextView textTrain = layoutDeparture.findViewById(R.id.text_train);
                    final Station stationFrom = departure.getStationFrom();
                    final Station stationTo = departure.getStationTo();
                    // Two-line label: origin name and a red down-arrow glyph, then a red bullet
                    // and the destination name; a null station renders as an empty string.
                    labelDeparture.setText(Html.fromHtml(String.format("%s <font color=%s>\u21b4</font><br/><font color=%s>\u2022</font> %s",
                            stationFrom != null ? stationFrom.getName() : "", redColor, redColor, stationTo != null ? stationTo.getName() : "")));
                    // Visited and scheduled departures are drawn grey with a fixed status text
                    // instead of the train; they differ only in the label icon, a dot for visited
                    // and a circle for scheduled.
                    if (departure.isVisited()) {
                        textTrain.setTextColor(ContextCompat.getColor(getContext(), R.color.kd_color_gray_light));
                        textTrain.setText(R.string.layout_right_drawer_stations_course_visited);
                        textTrain.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_directions_transit_light_gray_24dp, 0, 0, 0);
                        labelDeparture.setTextColor(ContextCompat.getColor(getContext(), R.color.kd_color_gray_light));
                        labelDeparture.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_dot_red_24dp, 0, 0, 0);
                        textDeparture.setTextColor(ContextCompat.getColor(getContext(), R.color.kd_color_gray_light));
                        textDeparture.setText(formatter.print(departure.getDeparture()));
                        textDeparture.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_access_time_light_gray_24dp, 0, 0, 0);
                    } else if (departure.isScheduled()) {
                        textTrain.setTextColor(ContextCompat.getColor(getContext(), R.color.kd_color_gray_light));
                        textTrain.setText(R.string.layout_right_drawer_stations_course_scheduled);
                        textTrain.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_directions_transit_light_gray_24dp, 0, 0, 0);
                        labelDeparture.setTextColor(ContextCompat.getColor(getContext(), R.color.kd_color_gray_light));
                        labelDeparture.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_circle_red_24dp, 0, 0, 0);
                        textDeparture.setTextColor(ContextCompat.getColor(getContext(), R.color.kd_color_gray_light));
                        textDeparture.setText(formatter.print(departure.getDeparture()));
                        textDeparture.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_access_time_light_gray_24dp, 0, 0, 0);
                    } else {
                        // Live departures show the train name, or its number when the name is
                        // empty, and the departure time with any delay.
                        labelDeparture.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_circle_red_24dp, 0, 0, 0);
                        final Train train = departure.getTrain();
                        if (train != null) {
                            textTrain.setText(TextUtils.isEmpty(train.getName()) ? train.getNumber() : train.getName());
                        } else {
                            textTrain.setText(R.string.no_data);
                        }
                        // With a null delay the departure text is left as the inflated layout
                        // provides it, so no time is written.
                        final Integer delay = departure.getDelay();
                        if (delay != null) {
                            final StringBuilder labelText = new StringBuilder(formatter.print(departure.getDeparture()));
                            // Only a positive delay adds the red line; zero or negative shows just
                            // the time. Minutes become a clock value: 75 gives +01:15, and
                            // LocalTime wraps at a day, so 1500 gives +01:00.
                            if (delay > 0) {
                                final LocalTime delayTime = LocalTime.MIDNIGHT.plusMinutes(delay);
                                labelText.append(String.format("<br/><font color=%s>+", redColor));
                                labelText.append(formatter.print(delayTime));
                                labelText.append("</font>");
                                textDeparture.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_access_time_red_24dp, 0, 0, 0);
                            }
                            textDeparture.setText(Html.fromHtml(labelText.toString()));
                        }
                    }
                    layouts.add(layoutDeparture);
                }
            } else {
                // With no departures a single row is built with the train and time views hidden
                // and a centred no-data label.
                final RelativeLayout layoutDeparture = (RelativeLayout) layoutInflater.inflate(R.layout.layout_departure_item, layoutDepartures, false);
                layoutDeparture.findViewById(R.id.text_train).setVisibility(View.GONE);
                layoutDeparture.findViewById(R.id.text_departure).setVisibility(View.GONE);
                final TextView labelDeparture = layoutDeparture.findViewById(R.id.text_label);
                labelDeparture.setText(R.string.no_data);
                labelDeparture.setGravity(Gravity.CENTER);
                layouts.add(layoutDeparture);
            }
        }

        @Override
        public void onPost() throws Exception {
            // Earlier rows are cleared first so repeated updates do not stack rows from several
            // loads.
            layoutDepartures.removeAllViews();
            for (final RelativeLayout layout : layouts) {
                layoutDepartures.addView(layout, layout.getLayoutParams());
            }
        }
    }

    /**
     * One instance per load; reference is the spinner position that onUpdated added to requested.
     */
    private class DataCallback implements StationService.DepartureCallback, DepotService.DepotCallback {

        private final DeparturesDepotReadyObservable observable = new DeparturesDepotReadyObservable();
        private Integer reference;

        private DataCallback(final Integer reference) {
            this.reference = reference;
            // The listener clears the request key and swaps loading for content when the
            // observable reports a change; setDepotReady and setDeparturesReady below are the
            // calls that feed it.
            observable.addOnPropertyChangedCallback(new Observable.OnPropertyChangedCallback() {
                @Override
                public void onPropertyChanged(final Observable sender, final int propertyId) {
                    removeRequested(DataCallback.this.reference);
                    imageDepot.setVisibility(View.VISIBLE);
                    layoutDepartures.setVisibility(View.VISIBLE);
                    layoutStationDeparturesLoading.setVisibility(View.GONE);
                }
            });
        }

        /**
         * Each handler checks the spinner's current selection, so an answer for a station the user
         * has since left is not drawn, but the ready flag is still set so the position is freed.
         */
        @Override
        public void onDepot(final Depot depot) {
            final Station station = (Station) spinnerStations.getSelectedItem();
            // The depot is applied only when the selected station's id equals the depot's own id.
            if (station != null && station.getId().equals(depot.getId())) {
                imageDepot.setImageDrawable(getDrawable(depot));
            }
            observable.setDepotReady();
        }

        @Override
        public void onDepotError(final Long stationId) {
            final Station station = (Station) spinnerStations.getSelectedItem();
            // A null stationId skips the missing-depot image, but readiness is still reported.
            if (station != null && stationId != null && station.getId().equals(stationId)) {
                imageDepot.setImageResource(R.drawable.ic_depot_missing);
            }
            observable.setDepotReady();
        }

        @Override
        public void onDepartures(final Long stationId, final List<Departure> departures) {
            final Station station = (Station) spinnerStations.getSelectedItem();
            if (station != null && station.getId().equals(stationId)) {
                // Rendering is handed to the action service as a Processable rather than building
                // rows inline here.
                actionService.process(new UpdateDepartureProcessable(departures));
            }
            observable.setDeparturesReady();
        }

        @Override
        public void onDepartureError(final Long stationId) {
            final Station station = (Station) spinnerStations.getSelectedItem();
            if (station != null && station.getId().equals(stationId)) {
                actionService.process(new UpdateDepartureProcessable());
            }
            observable.setDeparturesReady();
        }

        /**
         * The first call for a depot id decodes its base64 image through Drawables; later calls
         * for that id return the stored drawable even if the depot's image string has changed.
         */
        private Drawable getDrawable(final Depot depot) {
            if (!drawables.containsKey(depot.getId())) {
                drawables.put(depot.getId(), Drawables.decodeBase64(getResources(), depot.getImage()));
            }
            return drawables.get(depot.getId());
        }
    }

    /**
     * Keeps its own items list and overrides getCount and getItem, so the ArrayAdapter's built-in
     * list is not used for display.
     */
    private class SpinnerAdapter extends ArrayAdapter<Station> {

        private final List<Station> items = new ArrayList<>();

        private SpinnerAdapter() {
            super(RightDrawerStationsController.this.getContext(), R.layout.layout_train_spinner_item);
            setDropDownViewResource(R.layout.layout_train_spinner_dropdown_item);
        }

        /**
         * The selection is restored by station id rather than by position, because the new list
         * may order or contain stations differently. A match reloads that station's data. If the
         * station is gone but the position is still in the list, the station now there is loaded.
         */
        private void update(final List<Station> stations) {
            // The selected id must be read before items is cleared, because getSelectedItem goes
            // through getItem on the old list.
            final Long id;
            if (spinnerStations.getSelectedItem() != null) {
                id = ((Station) spinnerStations.getSelectedItem()).getId();
            } else {
                id = null;
            }
            items.clear();
            items.addAll(stations);
            // The spinner is notified before setSelection so the new count is known when the
            // position is applied.
            notifyDataSetChanged();
            // With no previous selection nothing is loaded here.
            if (id != null) {
                for (int position = 0; position < stations.size(); ++position) {
                    if (stations.get(position).getId().equals(id)) {
                        spinnerStations.setSelection(position);
                        onSelected(position);
                        return;
                    }
                }
                // The bound check keeps onSelected from indexing past a shorter new list; beyond
                // it the old position is left unloaded.
                if (spinnerStations.getSelectedItemPosition() < stations.size()) {
                    onSelected(spinnerStations.getSelectedItemPosition());
                }
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Station getItem(final int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(final int position) {
            // Ids are positions rather than station ids, so they change when the list is
            // reordered.
            return position;
        }

        /**
         * Drop-down and closed views use separate layouts; both are filled by onView, and a
         * recycled convertView is reused without inflating.
         */
        @Override
        public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
            return onView(position, convertView != null ? convertView :
                    layoutInflater.inflate(R.layout.layout_station_spinner_dropdown_item, parent, false));
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            return onView(position, convertView != null ? convertView :
                    layoutInflater.inflate(R.layout.layout_station_spinner_item, parent, false));
        }

        /**
         * Both station layouts must hold a TextView with id text_label, into which only the
         * station name is written.
         */
        private View onView(final int position, final View convertView) {
            final Station station = getItem(position);
            ((TextView) convertView.findViewById(R.id.text_label)).setText(station.getName());
            return convertView;
        }
    }
}
