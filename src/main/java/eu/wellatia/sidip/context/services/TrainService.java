/*
 * Keeps the current trains in memory, keyed by train id, and resolves their station ids against a
 * station map filled from a stations callback. doStart registers three callbacks: the first
 * stations delivery sends a train request (retried while the service is not stopped), its response
 * fills the map and marks the data ready, and each change on readyObservable runs onReady. onReady
 * hands the trains to mapService and starts a loop that re-requests trains every TRAINS_UPDATE
 * period unless paused, publishing a TrainsCallable after each update. The query methods read the
 * maps under the instance lock and return new collections, filtered by id, by mapService's
 * departure or arrival ids, or by a text lookup.
 */
package eu.wellatia.sidip.context.services;

import android.content.Context;
import android.util.Log;

import androidx.databinding.Observable;

import eu.wellatia.sidip.R;
import eu.wellatia.sidip.context.annotations.Service;
import eu.wellatia.sidip.context.interfaces.Executable;
import eu.wellatia.sidip.context.interfaces.OnRequestFinishedCallback;
import eu.wellatia.sidip.model.Station;
import eu.wellatia.sidip.model.Train;
import eu.wellatia.sidip.model.callables.PropertiesCallable;
import eu.wellatia.sidip.model.callables.TrainsCallable;
import eu.wellatia.sidip.model.callbacks.MapReadyCallback;
import eu.wellatia.sidip.model.callbacks.PropertiesCallback;
import eu.wellatia.sidip.model.callbacks.StationsCallback;
import eu.wellatia.sidip.model.observables.DataMapReadyObservable;
import eu.wellatia.sidip.model.properties.Key;
import eu.wellatia.sidip.model.requests.TrainsRequest;
import eu.wellatia.sidip.model.tools.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TrainService extends BaseService {

    /**
     * Current trains by id; onResponse rebuilds it from each response, so a train absent from the
     * latest response disappears. Read and written under the instance lock, except where onReady
     * and fireTrainsCallable pass it on.
     */
    private final Map<Long, Train> trains = new HashMap<>();

    /**
     * Stations by id, only ever added to by onStations; doStop clears trains but keeps this map,
     * so stations from an earlier run still resolve ids.
     */
    private final Map<Long, Station> stations = new HashMap<>();

    @Service
    private ClientService clientService;

    @Service
    private ActionService actionService;

    @Service
    private CallbackService callbackService;

    /**
     * Receives setMapReady from the map callback and setDataReady after the first train response;
     * any property change it reports runs onReady.
     */
    private final DataMapReadyObservable readyObservable = new DataMapReadyObservable();

    @Service
    private MapService mapService;

    @Service
    private PropertiesService propertiesService;

    /**
     * Kept in a field so doStop can unregister it; the map and stations callbacks are local to
     * doStart and are not unregistered there.
     */
    private PropertiesCallback propertiesCallback;

    /**
     * Kept so doStop can remove it from readyObservable.
     */
    private Observable.OnPropertyChangedCallback readyCallback;

    /**
     * Cleared by doStart and set by doStop; the update loop and the retry path check it to end.
     */
    private boolean stop;

    /**
     * Set and cleared by the synchronized doPause and doResume and read through isPaused, so the
     * loop skips requests while paused without ending.
     */
    private boolean pause;

    TrainService(Context context) {

        super(context);
    }

    @Override
    protected void doStart() throws Exception {

        // Reset before anything is registered so that, after a stop, a new start lets the retry
        // path and a new update loop run again.
        stop = false;
        readyObservable.addOnPropertyChangedCallback(readyCallback = new Observable.OnPropertyChangedCallback() {

            @Override
            public void onPropertyChanged(Observable sender, int propertyId) {

                TrainService.this.onReady();
            }
        });

        MapReadyCallback mapReadyCallback = new MapReadyCallback() {

            @Override
            public void onCall() {

                readyObservable.setMapReady();
            }
        };
        callbackService.register(mapReadyCallback);

        StationsCallback stationsCallback = new StationsCallback() {

            @Override
            public void onCall(Map<Long, Station> map) {

                TrainService.this.onStations(map);
            }

            @Override
            public boolean unregister() {

                return true;
            }
        };
        callbackService.register(stationsCallback);

        propertiesCallback = new PropertiesCallback() {

            @Override
            public List<Key> filter() {

                // Only changes to these two keys reach onCall, which republishes the trains
                // already held without sending a request.
                return Arrays.asList(Key.FILTER_FLAGS, Key.LINKS_CHECKS);
            }

            @Override
            public void onCall(PropertiesCallable properties) {

                TrainService.this.onFilterChanged();
            }
        };
        callbackService.register(propertiesCallback);
    }

    /**
     * Merges the delivered stations first, so the response that follows can resolve its station
     * ids, then sends the initial train request; each delivery sends another such request.
     */
    private synchronized void onStations(Map<Long, Station> stations) {

        this.stations.putAll(stations);

        final TrainsRequest request = new TrainsRequest();
        request.setOnRequestFinishedCallback(new OnRequestFinishedCallback<List<Train>>() {

            // Read once, when the callback is created, so every retry of this request waits the
            // same period even if REQUEST_RENEW changes later.
            private long renew = propertiesService.getLong(Key.REQUEST_RENEW);

            @Override
            public void onResponse(List<Train> response) throws Exception {

                // The trains are stored before the data is marked ready, so onReady, which the
                // ready signal triggers, sees a filled map.
                TrainService.this.onResponse(response);
                readyObservable.setDataReady();
            }

            @Override
            public void onRequestFailed(Exception exception) throws Exception {

                // Retries until the service stops: each failure sleeps for the renew period on the
                // callback thread and sends the same request again.
                Thread.sleep(renew);
                // Checked after the sleep, so a stop during the wait ends the retries instead of
                // sending again.
                if (stop) {
                    return;
                }
                TrainService.this.onRequestFailed(exception);
                // The same request object and callback go out again, so the retry continues on
                // each further failure.
                clientService.request(request, true, false);
            }
        });
        clientService.request(request, true, false);
    }

    @Override
    protected synchronized void doPause() throws Exception {

        pause = true;
    }

    @Override
    protected synchronized void doResume() throws Exception {

        pause = false;
    }

    @Override
    protected synchronized void doStop() throws Exception {

        stop = true;
        // Only the trains are dropped; stations and the stations and map callbacks remain.
        trains.clear();

        callbackService.unregister(propertiesCallback);
        readyObservable.removeOnPropertyChangedCallback(readyCallback);
    }

    private void fireTrainsCallable() {

        // Called under the lock from onFilterChanged and, after each polling response, from
        // UpdateTrainsExecutable's callback.
        TrainsCallable event = new TrainsCallable(trains);
        callbackService.call(event);
    }

    private synchronized void onFilterChanged() {

        fireTrainsCallable();
    }

    private synchronized void onResponse(List<Train> trains) {

        // Snapshot of the previous trains, taken before clearing, so each new train can be matched
        // with its earlier state by id.
        final Map<Long, Train> cache = new HashMap<>(this.trains);
        this.trains.clear();

        for (Train train : trains) {

            final Long id = train.getIdStationCurrent();
            // A null current-station id gives a null station; from and to ids that are unknown or
            // null also give null, since HashMap.get returns null for both.
            train.setStationCurrent(id != null ? this.stations.get(id) : null);
            train.setStationFrom(this.stations.get(train.getIdStationFrom()));
            train.setStationTo(this.stations.get(train.getIdStationTo()));

            final Train oldTrain = cache.get(train.getId());
            if (oldTrain != null) {
                // The previous position is passed to setDirection; a train seen for the first time
                // gets no call.
                train.setDirection(oldTrain.getPosition());
            }

            this.trains.put(train.getId(), train);
        }
    }

    /**
     * Called on each failure of both the initial and the polling requests; it has no body.
     */
    private void onRequestFailed(Exception request) {

    }

    /**
     * Not synchronized; the map is handed over as it stands, not as a copy, and the update loop
     * starts on actionService.
     */
    private void onReady() {

        mapService.onTrainsReady(this.trains);

        actionService.execute(new UpdateTrainsExecutable());
    }

    public synchronized Map<Long, Train> getTrainsMap() {

        // A new map is returned, so callers can change it without touching this service's map; the
        // Train objects inside are the same instances.
        return new HashMap<>(trains);
    }

    public synchronized List<Train> getTrains() {

        final List<Train> listTrain = new ArrayList<>(trains.values());
        Collections.sort(listTrain, Train.STATION_NAME_COMPARATOR);
        return listTrain;
    }

    public synchronized Train getTrain(Long id) {

        return trains.get(id);
    }

    /**
     * Ids with no current train are skipped, and a repeated id gives one entry.
     */
    public synchronized Map<Long, Train> getTrainsMap(Collection<Long> filter) {

        final Map<Long, Train> trains = new HashMap<>();
        for (Long filteredId : filter) {

            if (this.trains.containsKey(filteredId)) {
                trains.put(filteredId, this.trains.get(filteredId));
            }
        }

        return trains;
    }

    public synchronized List<Train> getTrains(Collection<Long> filter) {

        final List<Train> listTrain = new ArrayList<>(getTrainsMap(filter).values());
        Collections.sort(listTrain, Train.STATION_NAME_COMPARATOR);
        return listTrain;
    }

    /**
     * The ids come from mapService per direction flag; ids that mapService reports but this
     * service has no train for are skipped.
     */
    public synchronized Map<Long, Train> getTrainsMap(boolean isDeparture) {

        final Map<Long, Train> trains = new HashMap<>();
        for (Long filteredId : mapService.getTrains(isDeparture)) {

            final Train filtered = this.trains.get(filteredId);
            if (filtered != null) {
                trains.put(filteredId, filtered);
            }
        }

        return trains;
    }

    /**
     * Not synchronized itself; the lock is taken only by the getTrainsMap call.
     */
    public List<Train> getTrains(boolean isDeparture) {

        final List<Train> listTrain = new ArrayList<>(getTrainsMap(isDeparture).values());
        Collections.sort(listTrain, Train.STATION_NAME_COMPARATOR);
        return listTrain;
    }

    public synchronized Map<Long, Train> getTrainsMap(String lookup) {

        // Tokens split on whitespace are used as given; only the train side of each comparison is
        // lowercased and passed through Strings.undiacritic.
        final List<String> items = Arrays.asList(lookup.split("\\s+"));
        final String fromString = getContext().getString(R.string.search_from);
        final String toString = getContext().getString(R.string.search_to);

        final int fromIndex = items.indexOf(fromString);
        final int toIndex = items.indexOf(toString);
        // A keyword counts only if a token follows it; with the from word as the last token,
        // isFromIndex is false and the lookup falls through to another branch.
        final boolean isFromIndex = fromIndex >= 0 && fromIndex + 1 < items.size();
        final boolean isToIndex = toIndex >= 0 && toIndex + 1 < items.size();

        final List<String> fromItems = new ArrayList<>();
        final List<String> toItems = new ArrayList<>();

        // With tokens [a, FROM, x, y, TO, z], fromIndex 1 and toIndex 4 give fromItems [x, y] and
        // toItems [z]; reversed as [TO, z, FROM, x], toIndex 0 and fromIndex 2 give fromItems [x]
        // and toItems [z]. [FROM, TO, z] leaves fromItems empty.
        if (isFromIndex && isToIndex) {

            fromItems.addAll(fromIndex < toIndex ? items.subList(fromIndex + 1, toIndex) : items.subList(fromIndex + 1, items.size()));
            toItems.addAll(fromIndex < toIndex ? items.subList(toIndex + 1, items.size()) : items.subList(toIndex + 1, fromIndex));
        } else if (isFromIndex) {

            fromItems.addAll(items.subList(fromIndex + 1, items.size()));
        } else if (isToIndex) {

            toItems.addAll(items.subList(toIndex + 1, items.size()));
        }

        final Map<Long, Train> trains = new HashMap<>();
        for (Map.Entry<Long, Train> entry : getTrainsMap().entrySet()) {

            final Train train = entry.getValue();
            final Station from = train.getStationFrom();
            final Station to = train.getStationTo();

            // A train with both stations set is added if its from name contains any from token or
            // its to name contains any to token; either side alone is enough.
            if (isFromIndex && isToIndex) {

                if (from != null && to != null) {

                    final String f = Strings.undiacritic(from.getName()).toLowerCase();
                    for (String item : fromItems) {

                        if (f.contains(item)) {

                            trains.put(entry.getKey(), train);
                            break;
                        }
                    }

                    final String t = Strings.undiacritic(to.getName()).toLowerCase();
                    for (String item : toItems) {

                        if (t.contains(item)) {

                            trains.put(entry.getKey(), train);
                            break;
                        }
                    }
                }
            } else if (isFromIndex) {

                // Without a from station a train cannot match a from-only lookup, so it is
                // skipped.
                if (from == null) {
                    continue;
                }

                final String f = Strings.undiacritic(from.getName()).toLowerCase();
                for (String item : fromItems) {

                    if (f.contains(item)) {

                        trains.put(entry.getKey(), train);
                        break;
                    }
                }
            } else if (isToIndex) {

                if (to == null) {
                    continue;
                }

                final String t = Strings.undiacritic(to.getName()).toLowerCase();
                for (String item : toItems) {

                    if (t.contains(item)) {

                        trains.put(entry.getKey(), train);
                        break;
                    }
                }
            } else {

                // The free-text case matches against name, from name, to name and number joined
                // with commas and lowercased; any one token longer than one character found
                // anywhere adds the train.
                final String text = (Strings.undiacritic(train.getName()) + "," +
                        (from != null ? Strings.undiacritic(from.getName()) : "") + "," +
                        (to != null ? Strings.undiacritic(to.getName()) : "") + "," +
                        train.getNumber()).toLowerCase();
                for (String item : items) {

                    if (item.length() > 1 && text.contains(item)) {

                        trains.put(entry.getKey(), train);
                        break;
                    }
                }
            }
        }

        return trains;
    }

    public List<Train> getTrains(String lookup) {

        final List<Train> listTrain = new ArrayList<>(getTrainsMap(lookup).values());
        Collections.sort(listTrain, Train.STATION_NAME_COMPARATOR);
        return listTrain;
    }

    /**
     * The polling loop that onReady runs on actionService; it runs until stop is set.
     */
    private class UpdateTrainsExecutable implements Executable {

        /**
         * One callback shared by every polling request: each response rebuilds the trains map and
         * publishes it.
         */
        private final OnRequestFinishedCallback<List<Train>> callback = new OnRequestFinishedCallback<List<Train>>() {

            @Override
            public void onResponse(List<Train> response) throws Exception {

                TrainService.this.onResponse(response);
                fireTrainsCallable();
            }

            @Override
            public void onRequestFailed(Exception exception) throws Exception {

                TrainService.this.onRequestFailed(exception);
            }
        };

        private boolean isPaused() {

            // Locks the outer service, the same lock doPause and doResume hold, so the loop sees
            // their latest value.
            synchronized (TrainService.this) {

                return pause;
            }
        }

        @Override
        public void onExecute() throws Exception {

            while (!stop) {

                try {
                    // The period is read again each round, so a change to TRAINS_UPDATE applies
                    // from the next sleep.
                    Thread.sleep(propertiesService.getLong(Key.TRAINS_UPDATE));
                } catch (InterruptedException ex) {

                    // An interrupt only ends the sleep early; the loop still checks pause and stop
                    // as usual.
                    Log.d(TAG, "Koniec sleep");
                }

                if (!isPaused()) {

                    final TrainsRequest request = new TrainsRequest(null);
                    request.setOnRequestFinishedCallback(callback);
                    clientService.request(request, false, true);
                }
            }
        }
    }
}
