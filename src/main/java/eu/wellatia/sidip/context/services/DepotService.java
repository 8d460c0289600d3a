/*
 * Delivers Depot records to callers from a memory cache, the local database or the server, in that
 * order. getDepot answers at once from the cache. On a cache miss it hands an
 * UpdateDepotExecutable to actionService. That executable reads the stored record and sends its
 * version, with the pixel size, in a DepotRequest. It then keeps either the stored record or the
 * server's copy. Every outcome reaches the DepotCallback through a DepotCallbackPostable passed to
 * actionService.post, and successful results are cached first.
 */
package eu.wellatia.sidip.context.services;

import android.content.Context;

import eu.wellatia.sidip.R;
import eu.wellatia.sidip.context.annotations.Service;
import eu.wellatia.sidip.context.interfaces.Executable;
import eu.wellatia.sidip.context.interfaces.OnRequestFinishedCallback;
import eu.wellatia.sidip.context.interfaces.Postable;
import eu.wellatia.sidip.context.tools.SelectStatement;
import eu.wellatia.sidip.context.tools.UpdateStatement;
import eu.wellatia.sidip.model.Depot;
import eu.wellatia.sidip.model.requests.DepotRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DepotService extends BaseService {

    /**
     * Width in density-independent pixels; doStart converts it to physical pixels for requests.
     */
    private static final int BASELINE_SIZE = 240; // dp

    @Service private DatabaseService databaseService;
    @Service private ClientService clientService;
    @Service private ActionService actionService;

    @Service private PropertiesService propertiesService;

    /**
     * Cache keyed by the depot's own id and guarded by the DepotService monitor; the shown code
     * only adds entries, never removes them.
     */
    private final Map<Long, Depot> depots = new HashMap<>();

    /**
     * Pixel size sent with every depot request; stays null until doStart has run.
     */
    private Integer size;

    DepotService(Context context) {
        super(context);
    }

    @Override
    protected void doStart() throws Exception {
        float density = getResources().getDisplayMetrics().density;

        // For example, density 2.0 gives 480 pixels and density 1.5 gives 360.
        size = Math.round(density * BASELINE_SIZE);
    }

    /**
     * Synchronized on the service, the same lock onDepot takes to write the cache. A null id is
     * reported at once as an error carrying null, without touching the database.
     */
    public synchronized void getDepot(Long id, final DepotCallback callback) {
        if (id == null) {
            callback.onDepotError(null);
            return;
        }
        // Check if depot image is in cache
        if (depots.containsKey(id)) {
            callback.onDepot(depots.get(id));
            return;
        }
        // Cache miss: the answer arrives later, posted through actionService, not from this call.
        actionService.execute(new UpdateDepotExecutable(id, callback));
    }

    /**
     * Holds either a depot or an id; a non-null depot means success, otherwise the view gets
     * onDepotError with the id.
     */
    private class DepotCallbackPostable implements Postable {

        private DepotCallback callback;
        private Depot depot;
        private Long id;

        private DepotCallbackPostable(final DepotCallback callback, final Depot depot) {
            this.callback = callback;
            this.depot = depot;
        }

        private DepotCallbackPostable(final DepotCallback callback, final Long id) {
            this.callback = callback;
            this.id = id;
        }

        @Override
        public void onPost() throws Exception {
            if (depot != null) {

                // Notify view with depot
                callback.onDepot(depot);
            } else {

                // Notify view to handle the issue
                callback.onDepotError(id);
            }
        }

    }

    private class UpdateDepotExecutable implements Executable {

        private Long id;
        private DepotCallback callback;

        private UpdateDepotExecutable(final Long id, final DepotCallback callback) {
            this.id = id;
            this.callback = callback;
        }

        @Override
        public void onExecute() throws Exception {
            // The query text comes from the select_depot string resource, formatted with the
            // requested id.
            SelectStatement<Depot> statement = new SelectStatement<>(getContext(), getResources().getString(R.string.select_depot, id), Depot.class);

            // Get depot record from a database
            databaseService.select(statement);

            // A failed database read ends here, and the server is never asked.
            if (!statement.isSuccess()) {
                // Notify view to handle the issue
                onError();
                return;
            }

            final Depot depot = statement.getObject();

            // Get version for further comparison with depot image version from the server side
            Integer version = depot != null ? depot.getVersion() : 0;

            DepotRequest request = new DepotRequest(id, size, version);

            // The response decides which depot the view receives: the server's copy, the stored
            // one, or none.
            request.setOnRequestFinishedCallback(new OnRequestFinishedCallback<Depot>() {
                @Override
                public void onRequestFailed(Exception e) throws Exception {
                    // Notify view to handle the issue
                    onError();
                }

                @Override
                public void onResponse(final Depot object) throws Exception {
                    if (object == null) {
                        // Notify view to handle the issue
                        onError();
                        return;
                    }
                    // A response without an image means the stored record is kept; if nothing was
                    // stored there is nothing to show, so the view gets an error.
                    if (object.getImage() == null) {

                        // No new image from the server side, fall back to the stored depot
                        if (depot == null) {
                            onError();
                        } else {
                            onDepot(depot, false);
                        }
                    } else {

                        // Update depot record in a database
                        onDepot(object, true);
                    }
                }
            });

            // Run request
            clientService.request(request, false, false);
        }

        /**
         * Reports failure with the id this executable was created for.
         */
        private void onError() {
            // Inform about an error
            actionService.post(new DepotCallbackPostable(callback, id));
        }

        /**
         * Caches the depot under depot.getId(), not the requested id. When update is true, the
         * database record is replaced before the view is notified.
         */
        private void onDepot(final Depot depot, final boolean update) {
            synchronized (DepotService.this) {
                depots.put(depot.getId(), depot);
            }

            if (update) {
                List<UpdateStatement> statements = new ArrayList<>();

                // Delete runs before insert in one batch, so the new record replaces any old one
                // instead of sitting beside it.
                statements.add(new UpdateStatement(getContext(), R.string.delete_depot).compile(depot));
                statements.add(new UpdateStatement(getContext(), R.string.insert_depot).compile(depot));

                databaseService.batch(statements);
            }

            // Notify view about updated depot
            actionService.post(new DepotCallbackPostable(callback, depot));

        }

    }

    /**
     * Implemented by views; both methods are invoked through actionService.post, never directly
     * from the executable.
     */
    public interface DepotCallback {

        void onDepot(final Depot depot);

        void onDepotError(final Long id);

    }

}
