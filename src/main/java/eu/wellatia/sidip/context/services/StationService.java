/*
 * Loads the station list from a remote request, keeps it in an id-keyed map backed by database
 * rows, and serves lookups, name searches and departure queries from that map. doStart registers a
 * map-ready callback and a properties callback, then sends a StationsRequest carrying the stored
 * STATIONS_HASH; a failed request sleeps and resends itself. On a response the default link checks
 * are seeded, the map and database are refreshed, and the data half of DataMapReadyObservable is
 * set. Map-ready and data-ready both feed the observable, whose change listener hands the stations
 * to MapService. Methods that read or write the map synchronize on the service.
 */
package eu.wellatia.sidip.context.services;

import android.content.Context;

import androidx.databinding.Observable;

import eu.wellatia.sidip.R;
import eu.wellatia.sidip.context.annotations.Service;
import eu.wellatia.sidip.context.interfaces.Executable;
import eu.wellatia.sidip.context.interfaces.OnRequestFinishedCallback;
import eu.wellatia.sidip.context.interfaces.Postable;
import eu.wellatia.sidip.context.tools.SelectStatement;
import eu.wellatia.sidip.context.tools.UpdateStatement;
import eu.wellatia.sidip.model.Departure;
import eu.wellatia.sidip.model.Station;
import eu.wellatia.sidip.model.callables.PropertiesCallable;
import eu.wellatia.sidip.model.callables.StationsCallable;
import eu.wellatia.sidip.model.callbacks.MapReadyCallback;
import eu.wellatia.sidip.model.callbacks.PropertiesCallback;
import eu.wellatia.sidip.model.observables.DataMapReadyObservable;
import eu.wellatia.sidip.model.properties.Key;
import eu.wellatia.sidip.model.requests.DeparturesRequest;
import eu.wellatia.sidip.model.requests.StationsRequest;
import eu.wellatia.sidip.model.tools.Strings;
import eu.wellatia.sidip.views.MultiToggleButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StationService extends BaseService {
    @Service
    private ActionService actionService;
    @Service
    private CallbackService callbackService;
    @Service
    private ClientService clientService;
    @Service
    private DatabaseService databaseService;
    @Service
    private MapService mapService;
    @Service
    private PropertiesService propertiesService;
    @Service
    private TrainService trainService;
    /**
     * Joins the two readiness signals, data loaded and map ready, so MapService gets the stations
     * through onReady.
     */
    private final DataMapReadyObservable dataMapReadyObservable;
    /**
     * Stations by id; filled by onResponse, emptied by doStop, and guarded by the service lock in
     * every public reader.
     */
    private final Map<Long, Station> stations;
    private PropertiesCallback propertiesCallback;
    private Observable.OnPropertyChangedCallback readyCallback;

    StationService(Context context) {
        super(context);
        this.dataMapReadyObservable = new DataMapReadyObservable();
        this.stations = new HashMap();
    }

    @Override
    protected void doStart() throws Exception {
        // The listener is kept in readyCallback so doStop can remove this exact instance.
        dataMapReadyObservable.addOnPropertyChangedCallback(readyCallback = new Observable.OnPropertyChangedCallback() {
            @Override
            public void onPropertyChanged(Observable sender, int propertyId) {
                onReady();
            }
        });
        // The map side reports readiness through this callback rather than through a direct call.
        this.callbackService.register(new MapReadyCallback() {
            @Override
            public void onCall() {
                dataMapReadyObservable.setMapReady();
            }
        });
        // Only changes to STATIONS_CHECKS reach this callback, and each one rebroadcasts the
        // current stations.
        this.propertiesCallback = new PropertiesCallback() {
            @Override
            public List<Key> filter() {
                return Collections.singletonList(Key.STATIONS_CHECKS);
            }

            @Override
            public void onCall(PropertiesCallable callable) {
                onFilterChanged();
            }
        };
        this.callbackService.register(this.propertiesCallback);
        // The stored hash lets the server answer with an empty list when nothing has changed,
        // which onResponse reads as "use the database copy".
        String hash = this.propertiesService.getString(Key.STATIONS_HASH);
        final StationsRequest request = new StationsRequest(hash);
        // The same request object is reused for every retry, so the retry sends the same hash as
        // the first attempt.
        request.setOnRequestFinishedCallback(new OnRequestFinishedCallback<List<Station>>() {
            private long renew;

            // Waits the configured delay and sends the request again.
            @Override
            public void onRequestFailed(Exception e) throws Exception {
                Thread.sleep(this.renew);
                StationService.this.onRequestFailed(e);
                StationService.this.clientService.request(request, true, false);
            }

            {
                // REQUEST_RENEW is read once, when the callback is built, so later changes to that
                // property do not alter the delay between retries.
                this.renew = StationService.this.propertiesService.getLong(Key.REQUEST_RENEW);
            }

            @Override
            public void onResponse(List<Station> object) throws Exception {
                // Setup and caching run before setDataReady, so the map is filled by the time the
                // readiness listener hands it to MapService.
                StationService.this.onSetup(object);
                StationService.this.onResponse(object);
                StationService.this.dataMapReadyObservable.setDataReady();
            }
        });
        // The response arrives through the callback above, not as a return value.
        this.clientService.request(request, true, false);
    }

    @Override
    protected synchronized void doStop() throws Exception {
        // The map-ready callback goes when the callback service stops; the readiness listener is
        // removed here, since each start adds a new one.
        this.stations.clear();
        this.callbackService.unregister(this.propertiesCallback);
        this.dataMapReadyObservable.removeOnPropertyChangedCallback(this.readyCallback);
    }

    /**
     * The callable is built from the live map field; onFilterChanged calls this while holding the
     * service lock.
     */
    private void fireStationsCallable() {
        StationsCallable callable = new StationsCallable(this.stations);
        this.callbackService.call(callable);
    }

    private synchronized void onFilterChanged() {
        fireStationsCallable();
    }

    /**
     * Seeds LINKS_CHECKS only when no value is stored, marking every station as checked; an empty
     * station list writes nothing.
     */
    private synchronized void onSetup(List<Station> stations) {
        if (this.propertiesService.getString(Key.LINKS_CHECKS) == null) {
            StringBuilder builder = new StringBuilder();
            for (Station station : stations) {
                // Each station adds "id:ordinal;", so stations 5 and 7 give "5:k;7:k;" with k the
                // ordinal of Checked.YES.
                builder.append(station.getId()).append(":").append(MultiToggleButton.Checked.YES.ordinal()).append(";");
            }
            if (!builder.toString().isEmpty()) {
                this.propertiesService.update(Key.LINKS_CHECKS, builder.toString());
            }
        }
    }

    /**
     * Either reloads stations from the database or replaces the stored rows with the response,
     * updating the map in both cases.
     */
    private synchronized void onResponse(List<Station> stations) {
        // An empty response means the stored stations are still current.
        if (stations.isEmpty()) {
            SelectStatement<Station> selectStatement = new SelectStatement<>(getContext(), R.string.select_stations, Station.class);
            this.databaseService.select(selectStatement);
            if (selectStatement.isSuccess()) {
                for (Station station : selectStatement.getObjects()) {
                    this.stations.put(station.getId(), station);
                }
                return;
            }
        }
        // The delete comes first in the batch, so the inserts that follow replace the whole table
        // rather than adding to it.
        List<UpdateStatement> statements = new ArrayList<>();
        statements.add(new UpdateStatement(getContext(), R.string.delete_stations));
        // The hash is the plain sum of the station hashes and wraps silently on overflow; hashes
        // 0x10 and 0x2 give 0x12, stored as "12". A negative sum is stored as 16 hex digits in
        // two's complement.
        long hash = 0;
        for (Station station2 : stations) {
            statements.add(new UpdateStatement(getContext(), R.string.insert_stations).compile(station2));
            hash += station2.getHash();
            this.stations.put(station2.getId(), station2);
        }
        // An empty list reaching this point, after a failed database select, stores "0" and runs a
        // batch with only the delete.
        this.propertiesService.update(Key.STATIONS_HASH, Long.toHexString(hash));
        this.databaseService.batch(statements);
    }

    private void onRequestFailed(Exception e) {
    }

    private void onReady() {
        this.mapService.onStationsReady(this.stations);
    }

    public synchronized Station getStation(Long id) {
        return this.stations.get(id);
    }

    /**
     * Returns a copy, so callers can iterate or modify it without holding the lock.
     */
    public synchronized Map<Long, Station> getStationsMap() {
        return new HashMap(this.stations);
    }

    public synchronized List<Station> getStations() {
        List<Station> stations;
        stations = new ArrayList(this.stations.values());
        Collections.sort(stations, Station.NAME_COMPARATOR);
        return stations;
    }

    /**
     * Keeps only the ids MapService lists that are also known here; unknown ids are skipped, not
     * returned as null entries.
     */
    public synchronized Map<Long, Station> getStationsMap(boolean serviceEvent) {
        Map<Long, Station> stations;
        stations = new HashMap<>();
        for (Long id : this.mapService.getStations(serviceEvent)) {
            Station station = this.stations.get(id);
            if (station != null) {
                stations.put(id, station);
            }
        }
        return stations;
    }

    public List<Station> getStations(boolean serviceEvent) {
        List<Station> stations;
        stations = new ArrayList(getStationsMap(serviceEvent).values());
        Collections.sort(stations, Station.NAME_COMPARATOR);
        return stations;
    }

    /**
     * A station is included when any whitespace-separated token of the query occurs in its name
     * after Strings.undiacritic and lowercasing; tokens are compared as given.
     */
    public synchronized Map<Long, Station> getStationsMap(String filter) {
        Map<Long, Station> stations;
        // Leading whitespace yields an empty first token, which the length check below ignores.
        List<String> filters = Arrays.asList(filter.split("\\s+"));
        stations = new HashMap<>();
        for (Map.Entry<Long, Station> entry : getStationsMap().entrySet()) {
            Station station = entry.getValue();
            String stationName = Strings.undiacritic(station.getName()).toLowerCase();
            for (String filter2 : filters) {
                // Tokens of one character are skipped, so "ab c" matches only on "ab", and a query
                // of only such tokens returns an empty map.
                if (filter2.length() > 1 && stationName.contains(filter2)) {
                    stations.put(entry.getKey(), station);
                }
            }
        }
        return stations;
    }

    public List<Station> getStations(String query) {
        List<Station> stations;
        stations = new ArrayList(getStationsMap(query).values());
        Collections.sort(stations, Station.NAME_COMPARATOR);
        return stations;
    }

    /**
     * A null id is reported at once on the caller's thread; any other id is fetched through
     * ActionService.
     */
    public synchronized void getDepartures(Long id, DepartureCallback callback) {
        if (id == null) {
            callback.onDepartureError(id);
        } else {
            this.actionService.execute(new GetDeparturesExecutable(id, callback));
        }
    }

    /**
     * Runs on ActionService, sends a DeparturesRequest, and hands the outcome back through
     * actionService.post wrapped in a DepartureCallbackPostable.
     */
    private class GetDeparturesExecutable implements Executable {
        private Long id;
        private DepartureCallback callback;

        private GetDeparturesExecutable(Long id, DepartureCallback callback) {
            this.id = id;
            this.callback = callback;
        }

        @Override
        public void onExecute() throws Exception {
            DeparturesRequest request = new DeparturesRequest(this.id);
            request.setOnRequestFinishedCallback(new OnRequestFinishedCallback<List<Departure>>() {
                @Override
                public void onRequestFailed(Exception e) throws Exception {
                    GetDeparturesExecutable.this.onError();
                }

                @Override
                public void onResponse(List<Departure> object) throws Exception {
                    // A null list counts as an error, the same as a failed request.
                    if (object == null) {
                        GetDeparturesExecutable.this.onError();
                    } else {
                        GetDeparturesExecutable.this.onDepartures(object);
                    }
                }
            });
            StationService.this.clientService.request(request, false, false);
        }

        /**
         * The two-argument postable leaves departures null, which onPost treats as an error.
         */
        private void onError() {
            StationService.this.actionService.post(new DepartureCallbackPostable(this.callback, this.id));
        }

        /**
         * Resolves station and train references from the cached data; ids missing from the station
         * map leave those stations null, and the train is looked up only when a train id is
         * present.
         */
        private void onDepartures(List<Departure> object) {
            for (Departure entity : object) {
                entity.setStationFrom(StationService.this.getStation(entity.getIdStationFrom()));
                entity.setStationTo(StationService.this.getStation(entity.getIdStationTo()));
                if (entity.getIdTrain() != null) {
                    entity.setTrain(StationService.this.trainService.getTrain(entity.getIdTrain()));
                }
            }
            StationService.this.actionService.post(new DepartureCallbackPostable(this.callback, this.id, object));
        }
    }

    /**
     * Carries a departure result to its callback; a null departures list selects onDepartureError.
     */
    private class DepartureCallbackPostable implements Postable {
        private DepartureCallback callback;
        private Long id;
        private List<Departure> departures;

        private DepartureCallbackPostable(DepartureCallback callback, Long id, List<Departure> departures) {
            this.callback = callback;
            this.id = id;
            this.departures = departures;
        }

        private DepartureCallbackPostable(DepartureCallback callback, Long id) {
            this.callback = callback;
            this.id = id;
        }

        @Override
        public void onPost() throws Exception {
            if (this.departures != null) {
                this.callback.onDepartures(this.id, this.departures);
            } else {
                this.callback.onDepartureError(this.id);
            }
        }
    }

    /**
     * Both methods receive the station id the query was made for, and both are reached through a
     * DepartureCallbackPostable except for a null id, which getDepartures reports directly.
     */
    public interface DepartureCallback {
        void onDepartureError(Long l);

        void onDepartures(Long l, List<Departure> list);
    }
}
