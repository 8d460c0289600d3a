/*
 * Delivers image models by id to a ModelCallback, answering from an in-memory map when it can and
 * otherwise through a task handed to the action service. getModel checks the map under the service
 * lock. On a miss it starts an UpdateModelExecutable, which reads the stored copy from the
 * database and sends that copy's version and the pixel size set in doStart as a ModelRequest. It
 * then chooses between the response and the stored copy. Task results and failures reach the
 * callback through a ModelCallbackPostable posted to the action service, so doStart must run
 * before the first request to set size.
 */
package eu.wellatia.sidip.context.services;

import android.content.Context;
import android.util.DisplayMetrics;

import eu.wellatia.sidip.R;
import eu.wellatia.sidip.context.annotations.Service;
import eu.wellatia.sidip.context.interfaces.Executable;
import eu.wellatia.sidip.context.interfaces.OnRequestFinishedCallback;
import eu.wellatia.sidip.context.interfaces.Postable;
import eu.wellatia.sidip.context.tools.SelectStatement;
import eu.wellatia.sidip.context.tools.UpdateStatement;
import eu.wellatia.sidip.model.Model;
import eu.wellatia.sidip.model.requests.ModelRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModelService extends BaseService {

    /**
     * Each answer goes to exactly one of these methods, and onModelError receives the id that was
     * asked for.
     */
    public interface ModelCallback {

        void onModel(Model model);

        void onModelError(Long id);
    }

    /**
     * Holds either a model or an id: a non-null model selects onModel, otherwise onModelError gets
     * the id, so the id constructor always produces the error path.
     */
    private class ModelCallbackPostable implements Postable {

        private Long id;
        private ModelCallback callback;
        private Model model;

        private ModelCallbackPostable(final ModelCallback callback, final Model model) {

            this.callback = callback;
            this.model = model;
        }

        private ModelCallbackPostable(final ModelCallback callback, final Long id) {

            this.callback = callback;
            this.id = id;
        }

        @Override
        public void onPost() throws Exception {

            if (model != null) {
                callback.onModel(model);
            } else {
                callback.onModelError(id);
            }
        }
    }

    /**
     * Runs one database-then-network lookup for a single id and reports to one callback; it is
     * only created on a cache miss in getModel.
     */
    private class UpdateModelExecutable implements Executable {

        private Long id;
        private ModelCallback callback;

        private UpdateModelExecutable(final Long id, final ModelCallback callback) {
            this.id = id;
            this.callback = callback;
        }

        @Override
        public void onExecute() throws Exception {

            // so ask the database if it does store the model
            SelectStatement<Model> statement = new SelectStatement<>(getContext(), getResources().getString(
                    R.string.select_model, id), Model.class);

            // A failed select ends the task with an error and no network request is made.
            databaseService.select(statement);

            if (!statement.isSuccess()) {

                // there was an error fetching the model from database
                onError();
                return;
            }

            // fetch current version
            final Model model = statement.getObject();
            // With no stored row the request asks from version 0, e.g. id 7 with size 480 becomes
            // new ModelRequest(7, 480, 0).
            final Integer version = model != null ? model.getVersion().intValue() : 0;

            ModelRequest request = new ModelRequest(id, size, version);

            // issue the model request
            request.setOnRequestFinishedCallback(new OnRequestFinishedCallback<Model>() {

                @Override
                public void onRequestFailed(final Exception e) throws Exception {

                    onError();
                }

                @Override
                public void onResponse(final Model response) throws Exception {

                    if (response == null) {
                        onError();
                        return;
                    }

                    // When the response carries no image, a stored copy wins and is cached without
                    // rewriting the database; with no stored copy the imageless response is posted
                    // as is, neither cached nor stored.
                    if (response.getImage() == null) {

                        if (model == null) {

                            // there is no model in the database, we are stuck without image here
                            actionService.post(new ModelCallbackPostable(callback, response));
                        } else {

                            // there is no model image in the response, however we have version of it cached in the database
                            onModel(model, false);
                        }
                    } else {

                        // there is a model in the response
                        onModel(response, true);
                    }
                }
            });

            // issue the request
            clientService.request(request, false, false);
        }

        /**
         * Errors of every kind, from the database, the request or a null response, end here with
         * the requested id.
         */
        private void onError() {

            actionService.post(new ModelCallbackPostable(callback, id));
        }

        /**
         * The model is cached under its own getId(), not the requested id; when perseverance is
         * true, the delete statement and then the insert statement go to the database as one batch
         * before the callback is posted.
         */
        private void onModel(final Model model, final boolean perseverance) {

            // add model to the map
            synchronized (ModelService.this) {
                // Locks the same monitor as the synchronized getModel, so lookups never see the
                // map mid-update from this task.
                models.put(model.getId(), model);
            }

            if (perseverance) {

                // build up the statement
                List<UpdateStatement> statements = new ArrayList<>();
                statements.add(new UpdateStatement(getContext(), R.string.delete_model).compile(model));
                statements.add(new UpdateStatement(getContext(), R.string.insert_model).compile(model));
                databaseService.batch(statements);
            }

            actionService.post(new ModelCallbackPostable(callback, model));
        }
    }

    /**
     * Scaled by screen density in doStart: density 2.0 gives 480 pixels, density 1.5 gives 360.
     */
    private static final int BASELINE_SIZE = 240;

    @Service
    private ActionService actionService;

    @Service
    private ClientService clientService;

    @Service
    private DatabaseService databaseService;

    @Service
    private PropertiesService propertiesService;

    /**
     * Stays null until doStart has run.
     */
    private Integer size;
    /**
     * Guarded by this service's monitor; entries are only added, never removed here, so a cached
     * model is served from then on without asking the server again.
     */
    private final Map<Long, Model> models;

    ModelService(final Context context) {

        super(context);
        models = new HashMap<>();
    }

    @Override
    protected void doStart() throws Exception {

        // read display properties
        final DisplayMetrics metrics = getResources().getDisplayMetrics();

        // calculate size of the image model in pixels
        size = Math.round(BASELINE_SIZE * metrics.density);
    }

    /**
     * A null id or a cache hit calls back at once on the caller's thread, while a miss answers
     * later through a posted postable; two misses for the same id before either finishes each
     * start their own task.
     */
    public synchronized void getModel(final Long id, final ModelCallback callback) {

        if (id == null) {

            // we do not support nullable id
            callback.onModelError(null);
            return;
        }

        if (models.containsKey(id)) {

            // model is in the map
            callback.onModel(models.get(id));
            return;
        }

        // there was no model found in cache, so ask it now
        actionService.execute(new UpdateModelExecutable(id, callback));
    }
}
