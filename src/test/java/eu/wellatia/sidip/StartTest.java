/*
 * Tests start-up through the launcher against the sample server. It checks the trains and stations
 * first loaded, and that refreshes still reach the map after the activity is destroyed and
 * launched again or turned to landscape. Shortened refresh periods are set through
 * PropertiesService before launch so the waits see new data quickly.
 */
package eu.wellatia.sidip;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.widget.ListView;

import com.google.gson.JsonObject;

import eu.wellatia.sidip.context.services.PropertiesService;
import eu.wellatia.sidip.context.services.StationService;
import eu.wellatia.sidip.context.services.TrainService;
import eu.wellatia.sidip.model.Source;
import eu.wellatia.sidip.model.Train;
import eu.wellatia.sidip.model.properties.Key;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void launcherStartsServicesAndMainScreenShowsTrainsAndStations() throws Exception {
        serve(sample());
        launch();
        TrainService trains = service(TrainService.class);
        StationService stations = service(StationService.class);
        // The sample has three trains and six stations. Train 101 leaves Wrocław Główny and is
        // shown at Legnica.
        await(() -> trains.getTrains(true).size() == 3);
        assertEquals(6, stations.getStations().size());
        Train train = trains.getTrain(101L);
        assertEquals("Wrocław Główny", train.getStationFrom().getName());
        assertEquals("Legnica", train.getStationCurrent().getName());
        // no station is checked yet, so their markers are hidden
        assertEquals(6, stations.getStations(false).size());
    }

    /**
     * Moves train 101 on the server and waits for its marker to follow.
     */
    private void trainMoves(double latitude) throws Exception {
        // Writes a fresh copy of the sample with only train 101's "lt" changed. The wait compares
        // doubles exactly, so the latitude must reach the marker unrounded.
        JsonObject data = sample();
        data.getAsJsonArray("trains").get(0).getAsJsonObject().addProperty("lt", latitude);
        write(data);
        await(() -> markers(Source.TRAIN).get(101L) != null
                && markers(Source.TRAIN).get(101L).getPosition().latitude == latitude);
    }

    @Test
    public void afterBackTheLauncherStartsTheServicesAgain() throws Exception {
        PropertiesService properties = serve(sample());
        // Shortens the train and info periods from the default (10000 for trains) so the
        // relaunches below pick up new server data quickly.
        properties.update(Key.TRAINS_UPDATE, 300L);
        properties.update(Key.INFOS_UPDATE, 200L);
        launch();
        await(() -> markers(Source.TRAIN).size() == 3);

        // unchanged hash: the server sends no stations, so they come from the database
        main.pause().stop().destroy();
        launch();
        await(() -> service(StationService.class).getStations().size() == 6);
        // Trains still follow server changes after the relaunch.
        trainMoves(51.10);
        shadowOf(main.get()).clickMenuItem(R.id.menu_traffic_info);
        ListView infos = view(R.id.layout_traffic_info).findViewById(R.id.list_results);
        await(() -> infos.getChildCount() == 2);

        // changed hash: the stations are replaced
        JsonObject data = sample();
        JsonObject station = data.getAsJsonArray("stations").get(0).getAsJsonObject();
        station.addProperty("na", "Renamed");
        // Station 1 gets a new "na" and an "ha" of 1 in the same write. The relaunch must then
        // load the new name.
        station.addProperty("ha", 1);
        write(data);
        main.pause().stop().destroy();
        launch();
        StationService stations = service(StationService.class);
        await(() -> stations.getStation(1L) != null && "Renamed".equals(stations.getStation(1L).getName()));
        trainMoves(51.20);
    }

    @Test
    public void trainsRefreshAfterTurningTheDevice() throws Exception {
        serve(sample()).update(Key.TRAINS_UPDATE, 300L);
        launch();
        await(() -> markers(Source.TRAIN).size() == 3);
        // Copies the current configuration so that only the orientation differs.
        Configuration landscape = new Configuration(main.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        main.configurationChange(landscape);
        // After the orientation change the train marker must still follow a server move.
        trainMoves(51.10);
    }
}
