/*
 * Exercises the data services end to end. Each test serves the sample data and may seed the
 * properties or the database as a previous run would. It then launches the app and waits on
 * service results. Callback results land in results in arrival order, and assertions read them by
 * type or position.
 */
package eu.wellatia.sidip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.google.gson.Gson;

import eu.wellatia.sidip.context.services.CallbackService;
import eu.wellatia.sidip.context.services.CourseService;
import eu.wellatia.sidip.context.services.DatabaseService;
import eu.wellatia.sidip.context.services.DepotService;
import eu.wellatia.sidip.context.services.ModelService;
import eu.wellatia.sidip.context.services.PropertiesService;
import eu.wellatia.sidip.context.services.StationService;
import eu.wellatia.sidip.context.services.TrainService;
import eu.wellatia.sidip.context.tools.Database;
import eu.wellatia.sidip.context.tools.SelectStatement;
import eu.wellatia.sidip.context.tools.UpdateStatement;
import eu.wellatia.sidip.model.Course;
import eu.wellatia.sidip.model.Departure;
import eu.wellatia.sidip.model.Depot;
import eu.wellatia.sidip.model.Model;
import eu.wellatia.sidip.model.Station;
import eu.wellatia.sidip.model.TrafficInfo;
import eu.wellatia.sidip.model.callbacks.TrafficInfoCallback;
import eu.wellatia.sidip.model.properties.Key;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stations, departures, images, courses and traffic info through the services, against the
 * stand-in server.
 */
public class DataTest extends AppTest {

    /**
     * Gathers what the callbacks deliver; JUnit builds a new test instance per test, so it starts
     * empty each time.
     */
    private final List<Object> results = new ArrayList<>();

    /**
     * Leaves rows in the database as an earlier run would have.
     */
    private static void stored(Object row, int delete, int insert) throws Exception {
        // A Database of its own is opened and started before the batch can run.
        Database database = new Database(app());
        database.onStart();
        // Delete, then insert, both compiled for the same row, run together in one batch.
        database.batch(Arrays.asList(new UpdateStatement(app(), delete).compile(row),
                new UpdateStatement(app(), insert).compile(row)));
    }

    private static List<Station> storedStations() {
        // Reads the stations table back through DatabaseService; getObjects is read only after
        // select has run.
        SelectStatement<Station> select = new SelectStatement<>(app(), R.string.select_stations, Station.class);
        service(DatabaseService.class).select(select);
        return select.getObjects();
    }

    private void launched() {
        launch();
        // Waiting for three trains marks that launch has loaded the sample's trains.
        await(() -> service(TrainService.class).getTrains().size() == 3);
    }

    @Test
    public void stationsComeFromTheDatabaseWhileTheirHashIsUnchanged() throws Exception {
        PropertiesService properties = serve(sample());
        // The sum 6621, hex 19dd, is the hash the service stores after loading the sample, as
        // aChangedHashReplacesTheStoredStations asserts. Here the stored hash therefore matches
        // and the stations stay as stored.
        properties.update(Key.STATIONS_HASH, Long.toHexString(1101 + 1102 + 1103 + 1104 + 1105 + 1106));
        stored(new Gson().fromJson("{\"id\":1,\"na\":\"Stored\",\"lt\":51.1,\"ln\":17.0,\"ha\":1}", Station.class),
                R.string.delete_stations, R.string.insert_stations);
        launch();
        StationService stations = service(StationService.class);
        await(() -> !stations.getStations().isEmpty());
        // Extra idle so that any late load from the server would show before the count is checked.
        idle(300);
        // Only the single stored row is present, not the server's six.
        assertEquals(1, stations.getStations().size());
        assertEquals("Stored", stations.getStation(1L).getName());
    }

    @Test
    public void aChangedHashReplacesTheStoredStations() throws Exception {
        PropertiesService properties = serve(sample());
        // "0" never matches the sample's hash, so the server's stations replace stored row 99.
        properties.update(Key.STATIONS_HASH, "0");
        stored(new Gson().fromJson("{\"id\":99,\"na\":\"Gone\",\"lt\":51.1,\"ln\":17.0,\"ha\":1}", Station.class),
                R.string.delete_stations, R.string.insert_stations);
        launched();
        await(() -> storedStations().size() == 6);
        // Read back from the table, the name keeps its diacritics through the round trip.
        assertEquals("Jelenia Góra", storedStations().get(2).getName());
        assertEquals(Long.toHexString(6621), properties.getString(Key.STATIONS_HASH));
        assertEquals(6, service(StationService.class).getStations().size());
    }

    @Test
    public void departuresOfAStationTellVisitedScheduledAndDelayed() throws Exception {
        serve(sample());
        launched();
        service(StationService.class).getDepartures(1L, new StationService.DepartureCallback() {
            @Override
            public void onDepartureError(Long id) {
                results.add(id);
            }

            @Override
            public void onDepartures(Long id, List<Departure> departures) {
                results.addAll(departures);
            }
        });
        // Four departures are expected; an error would add a Long instead.
        await(() -> results.size() == 4);
        int visited = 0, scheduled = 0;
        for (Object result : results) {
            Departure departure = (Departure) result;
            visited += departure.isVisited() ? 1 : 0;
            scheduled += departure.isScheduled() ? 1 : 0;
            // getIdTrain is checked for null before it is unboxed against 103L.
            if (departure.getIdTrain() != null && departure.getIdTrain() == 103L) {
                assertEquals(12, departure.getDelay().intValue());
                assertEquals("Kłodzko Główne", departure.getStationFrom().getName());
                assertEquals("60305", departure.getTrain().getNumber());
            }
        }
        // Of the four departures, exactly one is visited and one is scheduled.
        assertEquals(1, visited);
        assertEquals(1, scheduled);
    }

    @Test
    public void imagesAreStoredWithTheirVersionAndNotSentAgainWhileCurrent() throws Exception {
        serve(sample());
        // Depot 2 is stored at version 1. The server does not resend an image that is not newer,
        // so the service answers with the stored image text.
        stored(new Gson().fromJson("{\"id\":2,\"ve\":1,\"im\":\"c3RvcmVk\"}", Depot.class),
                R.string.delete_depot, R.string.insert_depot);
        launched();
        ModelService.ModelCallback models = new ModelService.ModelCallback() {
            @Override
            public void onModel(Model model) {
                results.add(model);
            }

            @Override
            public void onModelError(Long id) {
                results.add(id);
            }
        };
        DepotService.DepotCallback depots = new DepotService.DepotCallback() {
            @Override
            public void onDepot(Depot depot) {
                results.add(depot);
            }

            @Override
            public void onDepotError(Long id) {
                results.add(id);
            }
        };
        // Known ids 1 and 2, and unknown id 999 for each service; the unknown ids come back
        // through the error callbacks carrying the id.
        service(ModelService.class).getModel(1L, models);
        service(DepotService.class).getDepot(2L, depots);
        service(ModelService.class).getModel(999L, models);
        service(DepotService.class).getDepot(999L, depots);
        await(() -> results.size() == 4);
        for (Object result : results) {
            if (result instanceof Model) {
                assertEquals("EZT czteroczłonowy", ((Model) result).getName());
                assertNotNull(((Model) result).getImage());
            } else if (result instanceof Depot) {
                assertEquals("c3RvcmVk", ((Depot) result).getImage());
            } else {
                // The boxed Long from an error callback compares by equals with 999L.
                assertEquals(999L, result);
            }
        }
        SelectStatement<Model> select = new SelectStatement<>(app(), app().getString(R.string.select_model, 1L), Model.class);
        // Retried inside await until the stored model row is found.
        await(() -> {
            service(DatabaseService.class).select(select);
            return select.getObject() != null;
        });
        // The model is stored at version 2 with a non-empty image.
        assertEquals(2L, select.getObject().getVersion().longValue());
        assertFalse(select.getObject().getImage().isEmpty());
    }

    @Test
    public void coursesComeOneByOneAndTogetherWithSomeCached() throws Exception {
        serve(sample());
        launched();
        CourseService courses = service(CourseService.class);
        courses.getCourse(10L, new CourseService.CourseCallback() {
            @Override
            public void onCourse(Course course) {
                results.add(course);
            }

            @Override
            public void onCourseError(Long id) {
                results.add(id);
            }
        });
        await(() -> results.size() == 1);
        Course course = (Course) results.get(0);
        // Course 10 of the sample has number 60101, with Legnica as its second stop.
        assertEquals(60101, course.getNumber().intValue());
        assertEquals("Legnica", course.getCourseStations().get(1).getStation().getName());

        courses.getCourses(new ArrayList<>(Arrays.asList(10L, 11L)), new CourseService.CoursesCallback() {
            @Override
            public void onCourses(List<Course> list) {
                results.addAll(list);
            }

            @Override
            public void onCoursesError(List<Long> ids) {
                results.add(ids);
            }
        });
        // Two more results, the courses of the batch call.
        await(() -> results.size() == 3);
        // Asked as 10 then 11, the list comes back with 11 first and 10 second.
        assertEquals(11L, ((Course) results.get(1)).getId().longValue());
        assertEquals(10L, ((Course) results.get(2)).getId().longValue());
    }

    @Test
    public void trafficInfosArriveNewestFirst() throws Exception {
        PropertiesService properties = serve(sample());
        // Set before launch so the value is in the properties when the services start.
        properties.update(Key.INFOS_UPDATE, 200L);
        // Registered before launch so no delivery is missed; each delivery adds one list.
        service(CallbackService.class).register(new TrafficInfoCallback() {
            @Override
            public void onCall(List<TrafficInfo> infos) {
                results.add(infos);
            }
        });
        launched();
        // Waits for at least two deliveries; only the first is checked.
        await(() -> results.size() >= 2);
        @SuppressWarnings("unchecked")
        List<TrafficInfo> infos = (List<TrafficInfo>) results.get(0);
        assertEquals(2, infos.size());
        // Newest first: the first of the two infos was created at hour 7.
        assertEquals(7, infos.get(0).getCreated().getHourOfDay());
    }
}
