package eu.wellatia.sidip;

import static org.junit.Assert.assertEquals;

import eu.wellatia.sidip.context.services.StationService;
import eu.wellatia.sidip.context.services.TrainService;
import eu.wellatia.sidip.model.Train;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void launcherStartsServicesAndMainScreenShowsTrainsAndStations() throws Exception {
        serve(sample());
        launch();
        TrainService trains = service(TrainService.class);
        StationService stations = service(StationService.class);
        await(() -> trains.getTrains(true).size() == 3);
        assertEquals(6, stations.getStations().size());
        Train train = trains.getTrain(101L);
        assertEquals("Wrocław Główny", train.getStationFrom().getName());
        assertEquals("Legnica", train.getStationCurrent().getName());
        // no station is checked yet, so their markers are hidden
        assertEquals(6, stations.getStations(false).size());
    }
}
