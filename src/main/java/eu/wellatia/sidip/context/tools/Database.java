/*
 * Opens the SQLite database kd.db through SQLiteOpenHelper. The schema comes from onStart, which
 * runs every string of R.array.creates as one batch, instead of from onCreate. select, update and
 * batch are synchronized, so one call at a time runs per instance; each opens the database, runs
 * its statement, wraps any failure in DatabaseException and closes the database again.
 */
package eu.wellatia.sidip.context.tools;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import eu.wellatia.sidip.R;
import eu.wellatia.sidip.context.exceptions.DatabaseException;

import java.util.ArrayList;
import java.util.List;

/**
 * Obsługuje bazę danych.
 */
public class Database extends SQLiteOpenHelper {

    private static final String NAME = "kd.db";

    /**
     * With version 1, onUpgrade runs only after this number is raised.
     */
    private static final int VERSION = 1;

    private Context context;

    public Database(Context context) {

        super(context, NAME, null, VERSION);
        this.context = context;
    }

    public void onStart() throws Exception {

        // Runs on every onStart, not only when the file is first created, because onCreate does
        // nothing.
        String[] creates = context.getResources().getStringArray(R.array.creates);
        List<UpdateStatement> statements = new ArrayList<>();

        for (String create : creates) {

            statements.add(new UpdateStatement(context, create));
        }

        batch(statements);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Only delegates: for new version 3 or 4 it recurses one version lower and runs no SQL
        // itself; (1, 4) calls (1, 3), which calls (1, 2), which matches no case and returns.
        if (newVersion > oldVersion) {

            switch (newVersion) {
                case 3:
                    if (oldVersion < 2) {
                        onUpgrade(db, oldVersion, 2);
                    }
                    break;
                case 4:
                    if (oldVersion < 3) {
                        onUpgrade(db, oldVersion, 3);
                    }
                    break;
            }
        }
    }

    /**
     * open begins a transaction; otherwise success is marked and the transaction ended.
     */
    private void transaction(boolean open, SQLiteDatabase db) {

        if (db != null) {

            if (open) {

                db.beginTransaction();
            } else {

                // Marks success and commits together; on an exception this is skipped and batch
                // ends the transaction unmarked, which rolls it back.
                db.setTransactionSuccessful();
                db.endTransaction();
            }
        }
    }

    private void close(SQLiteDatabase db) {

        if (db != null) {

            db.close();
        }
    }

    public synchronized void select(SelectStatement statement) throws DatabaseException {

        final SQLiteDatabase db = getReadableDatabase();

        try {

            try (Cursor c = db.rawQuery(statement.getQuery(), null)) {
                // The cursor is placed on its first row because read loops from the current row
                // until isAfterLast; an empty result leaves the statement with no objects.
                c.moveToFirst();
                statement.read(c);
            }
            // Marked only after the whole read finished; any failure before it leaves the flag as
            // it was.
            statement.setSuccess(true);
        } catch (Throwable thr) {
            throw new DatabaseException(thr);
        } finally {

            // The database is closed after every call, so the next one reopens it.
            close(db);
        }
    }

    public synchronized void update(UpdateStatement statement) throws DatabaseException {

        final SQLiteDatabase db = getWritableDatabase();

        try {

            db.execSQL(statement.getQuery());
            statement.setSuccess(true);
        } catch (Throwable thr) {
            throw new DatabaseException(thr);
        } finally {

            close(db);
        }
    }

    public synchronized void batch(List<UpdateStatement> statements) throws DatabaseException {

        final SQLiteDatabase db = getWritableDatabase();

        try {

            transaction(true, db);
            for (UpdateStatement statement : statements) {

                db.execSQL(statement.getQuery());
                statement.setSuccess(true);
            }
            transaction(false, db);
        } catch (Throwable thr) {

            // After a failure inside the loop, ends the transaction without marking success, so
            // none of the batch's statements are kept.
            if (db.inTransaction()) {
                db.endTransaction();
            }
            throw new DatabaseException(thr);
        } finally {

            close(db);
        }
    }
}
