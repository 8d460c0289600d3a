/*
 * Gives access to a Database helper. Opening is queued on ActionService at start; select runs at
 * once on the caller's thread, while update and batch are queued and return without reporting
 * their outcome. select is not ordered behind the queued open or earlier queued writes.
 */
package eu.wellatia.sidip.context.services;

import android.content.Context;
import android.util.Log;

import eu.wellatia.sidip.context.annotations.Service;
import eu.wellatia.sidip.context.exceptions.DatabaseException;
import eu.wellatia.sidip.context.interfaces.Executable;
import eu.wellatia.sidip.context.tools.Database;
import eu.wellatia.sidip.context.tools.SelectStatement;
import eu.wellatia.sidip.context.tools.UpdateStatement;

import java.util.ArrayList;
import java.util.List;

public class DatabaseService extends BaseService {

    private static final String TAG = "DatabaseService";
    private Database database;
    @Service
    private ActionService actionService;

    DatabaseService(Context context) {
        super(context);
        // The helper is created here but opened only by the executable queued in doStart.
        this.database = new Database(getContext());
    }

    @Override
    protected void doStart() throws Exception {
        Executable startExecutable = new Executable() {
            @Override
            public void onExecute() throws Exception {
                database.onStart();
            }
        };

        actionService.execute(startExecutable);
    }

    @Override
    protected void doStop() throws Exception {
        // Closes directly instead of through actionService, so it does not wait for queued updates
        // or batches.
        database.close();
    }

    /**
     * A DatabaseException is logged and swallowed, so the caller receives no exception.
     */
    public void select(SelectStatement statement) {
        try {
            database.select(statement);
        } catch (DatabaseException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    public void update(UpdateStatement statement) {
        actionService.execute(new UpdateExecutable(statement));
    }

    public void batch(List<UpdateStatement> statements) {
        actionService.execute(new BatchExecutable(statements));
    }

    private class UpdateExecutable implements Executable {

        private final UpdateStatement statement;

        private UpdateExecutable(UpdateStatement statement) {
            this.statement = statement;
        }

        @Override
        public void onExecute() throws Exception {
            database.update(statement);
        }
    }

    private class BatchExecutable implements Executable {

        /**
         * The statements are copied at queue time, so later changes to the caller's list do not
         * affect this batch; a null list throws NullPointerException in the constructor.
         */
        private final List<UpdateStatement> statements = new ArrayList<>();

        private BatchExecutable(List<UpdateStatement> statements) {
            this.statements.addAll(statements);
        }

        @Override
        public void onExecute() throws Exception {
            database.batch(statements);
        }
    }
}
