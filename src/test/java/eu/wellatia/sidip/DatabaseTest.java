/*
 * Tests the database service end to end. Starting it creates the tables, and inserts compiled from
 * Station objects are read back through select statements. A cursor handed to a statement's read
 * is closed once the select returns, named parameters compile from annotated fields, and a batch
 * holding one failing statement stores none of its rows.
 */
package eu.wellatia.sidip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.google.gson.Gson;

import eu.wellatia.sidip.context.annotations.Column;
import eu.wellatia.sidip.context.services.DatabaseService;
import eu.wellatia.sidip.context.tools.SelectStatement;
import eu.wellatia.sidip.context.tools.UpdateStatement;
import eu.wellatia.sidip.model.Station;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class DatabaseTest extends AppTest {

    /**
     * Builds a Station through Gson from short JSON keys. The hash is ten times the id, so station
     * 7 gets hash 70, which the first test checks after the round trip.
     */
    private static Station station(long id, String name) {
        return new Gson().fromJson(String.format("{\"id\":%d,\"na\":\"%s\",\"lt\":51.1,\"ln\":17.0,\"ha\":%d}", id, name, id * 10), Station.class);
    }

    /**
     * Runs the station select and returns null while it fails, which the tests use as the sign
     * that the table cannot be read yet.
     */
    private static List<Station> stations() {
        SelectStatement<Station> select = new SelectStatement<>(app(), R.string.select_stations, Station.class);
        service(DatabaseService.class).select(select);
        return select.isSuccess() ? select.getObjects() : null;
    }

    @Test
    public void tablesAreCreatedAtStartThenUpdatedAndRead() {
        DatabaseService database = service(DatabaseService.class);
        // Table creation starts here; waiting for a non-null list waits until the select stops
        // failing, and the new table must then be empty.
        database.onStartService();
        await(() -> stations() != null);
        assertTrue(stations().isEmpty());

        database.update(new UpdateStatement(app(), R.string.insert_stations).compile(station(7, "Oleśnica")));
        await(() -> stations().size() == 1);
        Station stored = stations().get(0);
        assertEquals("Oleśnica", stored.getName());
        assertEquals(70L, stored.getHash().longValue());
        assertEquals(51.1, stored.getPosition().latitude, 1e-6);

        Cursor[] read = new Cursor[1];
        // The subclass keeps the cursor handed to read, so that once select has returned the test
        // can check the service closed it.
        database.select(new SelectStatement<Station>(app(), R.string.select_stations, Station.class) {
            @Override
            public void read(Cursor c) {
                read[0] = c;
                super.read(c);
            }
        });
        assertTrue(read[0].isClosed());
        // ":id" is a prefix of ":idx", so getting "VALUES (1, 2)" shows each name is replaced
        // whole by the @Column field of the same name.
        assertEquals("VALUES (1, 2)", new UpdateStatement(app(), "VALUES (:id, :idx)").compile(new Object() {
            @Column private final Long id = 1L;
            @Column private final Long idx = 2L;
        }).getQuery());
    }

    @Test
    public void aBatchWithAFailingStatementCommitsNone() {
        DatabaseService database = service(DatabaseService.class);
        database.onStartService();
        await(() -> stations() != null);
        // The first statement is valid on its own; the second names a table the tests never
        // create, so the whole batch, O'Brien included, must leave no row.
        database.batch(Arrays.asList(
                new UpdateStatement(app(), R.string.insert_stations).compile(station(8, "O'Brien")),
                new UpdateStatement(app(), "INSERT INTO nowhere VALUES (1)")));
        // A later valid batch must still commit, so the only stored row is Brzeg.
        database.batch(Arrays.asList(new UpdateStatement(app(), R.string.insert_stations).compile(station(9, "Brzeg"))));
        await(() -> stations().size() == 1);
        assertEquals("Brzeg", stations().get(0).getName());
    }
}
