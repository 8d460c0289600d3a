/*
 * The @Config qualifiers fix the window to 360 by 640 dp at xhdpi, so each run draws the same
 * size.
 */
package eu.wellatia.sidip;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import eu.wellatia.sidip.activities.MainActivity;
import eu.wellatia.sidip.context.services.StationService;
import eu.wellatia.sidip.context.services.TrainService;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The README's start command: runs the app against the stand-in server with stubs/data.json, waits
 * until the trains are on the map, saves the window as target/screen.png and says what it shows.
 */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Run extends AppTest {

    @Test
    public void run() throws Exception {
        serve(sample());
        MainActivity activity = launch();
        TrainService trains = service(TrainService.class);
        StationService stations = service(StationService.class);
        // Waits until at least one train is visible, then lets the main looper run for 500 ms more
        // before drawing.
        await(() -> !trains.getTrains(true).isEmpty());
        idle(500);
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size, so the window must already be laid out or the
        // width and height are 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory. FileOutputStream throws if the target
        // folder does not exist.
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so Android ignores the quality argument of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.printf("%nThe main screen (%dx%d px, saved as target/screen.png) shows \"%s\" over the map:%n",
                root.getWidth(), root.getHeight(), activity.getActionBar().getTitle());
        System.out.printf("  stations loaded: %d, their markers visible: %d (none is checked in the filters yet)%n",
                stations.getStations().size(), stations.getStations(true).size());
        System.out.printf("  trains loaded: %d, their markers visible: %d%n",
                trains.getTrains().size(), trains.getTrains(true).size());
        for (eu.wellatia.sidip.model.Train train : trains.getTrains(true)) {
            System.out.printf("    train %s %s: %s -> %s at %s%n", train.getNumber(), train.getName(),
                    train.getStationFrom().getName(), train.getStationTo().getName(), train.getPosition());
        }
    }
}
