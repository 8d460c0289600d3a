package eu.wellatia.sidip;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import eu.wellatia.sidip.activities.LauncherActivity;
import eu.wellatia.sidip.activities.MainActivity;
import eu.wellatia.sidip.context.services.MapService;
import eu.wellatia.sidip.context.services.PropertiesService;
import eu.wellatia.sidip.model.Source;
import eu.wellatia.sidip.model.properties.Key;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.OperatorServer;

/**
 * Runs the app as a device would: the stand-in server on a free port with a data file the test
 * writes, the properties pointed at it, then the launcher, which starts the services and opens the
 * main screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {

    protected Path dataFile;
    protected OperatorServer server;
    protected ActivityController<MainActivity> main;

    protected static Singleton app() {
        return (Singleton) RuntimeEnvironment.getApplication();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    protected static <T> T service(Class<T> type) {
        // The raw cast accepts any class; a wrong type fails only at the caller's assignment.
        return (T) app().getServices().getService((Class) type);
    }

    /**
     * Idles the main looper, with its clock, until the condition holds; fails after 20 s. Each
     * step draws the main screen as a display would, which moves scrolling views such as drawers.
     */
    protected void await(BooleanSupplier condition) {
        // A wall-clock deadline, apart from the looper clock that idleFor moves.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Moves the paused main looper's clock on 100 ms and runs what fell due, so delayed
            // posts and animations progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Nothing is drawn before main is built or after it is destroyed; a zero width means
            // no layout yet, and createBitmap would throw on it.
            View decor = main != null && !main.get().isDestroyed() ? main.get().getWindow().getDecorView() : null;
            if (decor != null && decor.getWidth() > 0) {
                decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ALPHA_8)));
            }
            try {
                // The real sleep gives background threads, such as server requests, time between
                // steps.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // Waits in real time, while each step moves the looper 100 ms: idle(300) can run up to
        // about 30 steps, some 3 s of looper time.
        await(() -> System.currentTimeMillis() > end);
    }

    /**
     * The sample data that ships with the stand-in, to change in a test.
     */
    protected static JsonObject sample() throws Exception {
        // The path is relative to the directory the tests run in.
        return JsonParser.parseString(Files.readString(Paths.get("stubs/data.json"))).getAsJsonObject();
    }

    protected void write(JsonObject data) throws Exception {
        // One temporary file per test; later writes overwrite it and stopApp deletes it.
        if (dataFile == null) {
            dataFile = Files.createTempFile("data", ".json");
        }
        Files.writeString(dataFile, data.toString());
    }

    /**
     * Starts the properties (defaults on a first start) and points the app at the stand-in.
     */
    protected PropertiesService serve(JsonObject data) throws Exception {
        write(data);
        // Port 0 lets the server take a free port, read back with getPort.
        server = new OperatorServer(dataFile, 0);
        PropertiesService properties = service(PropertiesService.class);
        // Started by hand so the keys below are written before the launcher starts the services.
        properties.onStartService();
        properties.update(Key.SERVER_ADDRESS, "localhost");
        properties.update(Key.SERVER_PORT, server.getPort());
        return properties;
    }

    /**
     * Starts the app from its launcher and builds the main screen it opens.
     */
    protected MainActivity launch() {
        Robolectric.buildActivity(LauncherActivity.class).setup();
        // The main screen opens only once the services have started, so wait for its intent
        // instead of building MainActivity at once.
        await(() -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app()).getNextStartedActivity();
        // Robolectric records started activities without running them, so the main screen is built
        // from the captured intent.
        main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return main.get();
    }

    protected <V extends android.view.View> V view(int id) {
        return main.get().findViewById(id);
    }

    /**
     * The map the main screen's MapView hands to MapService.
     */
    protected GoogleMap map() {
        GoogleMap[] map = new GoogleMap[1];
        // A second callback on the same MapView, which hands out the map that MapService received.
        this.<MapView>view(R.id.map).getMapAsync(ready -> map[0] = ready);
        await(() -> map[0] != null);
        return map[0];
    }

    /**
     * MapService's markers of a source, by id.
     */
    @SuppressWarnings("unchecked")
    protected static Map<Long, Marker> markers(Source source) {
        try {
            // The fields are found by name at run time: renaming them in MapService breaks this
            // only when the test runs. Every source but TRAIN reads the station markers.
            Field field = MapService.class.getDeclaredField(source == Source.TRAIN ? "trainsMarkers" : "stationsMarkers");
            field.setAccessible(true);
            return (Map<Long, Marker>) field.get(service(MapService.class));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Taps the map view where the marker stands.
     */
    protected void tap(Marker marker) {
        Point point = map().getProjection().toScreenLocation(marker.getPosition());
        MapView view = view(R.id.map);
        // Down, then up 10 ms later at the same point, so the map sees a tap, not a drag; the idle
        // lets the click be handled.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, point.x, point.y, 0));
        idle(200);
    }

    @After
    public void stopApp() throws Exception {
        if (main != null) {
            // Pause, stop, destroy in that order, so the controllers' teardown runs before the
            // server goes away.
            main.pause().stop().destroy();
        }
        if (server != null) {
            server.stop();
        }
        if (dataFile != null) {
            Files.deleteIfExists(dataFile);
        }
    }
}
