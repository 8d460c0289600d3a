/*
 * Checks recovery when the server is unreachable. With the server stopped, the lists stay empty
 * and the panels show their no data labels. Once a server is back on the same port, stations are
 * fetched again, a trains request with no trains data still gives nothing, and restoring the full
 * data brings the trains back.
 */
package eu.wellatia.sidip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.gson.JsonObject;

import eu.wellatia.sidip.context.services.StationService;
import eu.wellatia.sidip.context.services.TrainService;
import eu.wellatia.sidip.model.properties.Key;

import org.junit.Test;

import standin.OperatorServer;

public class ErrorsTest extends AppTest {

    @Test
    public void withTheServerDownStationsAndTrainsAreRetriedWhileThePanelsShowNoData() throws Exception {
        // A renew interval of 200 ms keeps the retries frequent enough to happen within the idle
        // times below.
        serve(sample()).update(Key.REQUEST_RENEW, 200L);
        // The port is kept so the server started later answers at the same address the app already
        // uses.
        int port = server.getPort();
        server.stop();
        launch();
        idle(1500);
        assertTrue(service(StationService.class).getStations().isEmpty());
        assertEquals(View.VISIBLE, view(R.id.label_stations_no_data).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.label_stations_links_no_data).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.label_info_no_data).getVisibility());

        // the server is back, but fails the trains
        JsonObject data = sample();
        // Without the trains array the trains request fails while stations still load.
        data.remove("trains");
        write(data);
        // A new server on the same port reads the data file just written.
        server = new OperatorServer(dataFile, port);
        await(() -> service(StationService.class).getStations().size() == 6);
        // One more second gives the trains retries time to run and keep failing.
        idle(1000);
        assertTrue(service(TrainService.class).getTrains().isEmpty());

        // Restoring the full data lets the next retry load all three trains, and the stations no
        // data label is hidden.
        write(sample());
        await(() -> service(TrainService.class).getTrains(true).size() == 3);
        assertEquals(View.GONE, view(R.id.label_stations_no_data).getVisibility());
    }
}
