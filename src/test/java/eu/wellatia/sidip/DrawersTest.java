/*
 * Drives the filters drawer and the details drawer's trains and stations panels against served
 * sample data. Clicking the filter toggles and group labels is checked against what is stored when
 * the drawer closes and against marker visibility. The panel tests pick spinner entries and check
 * model figures, course rows, departures and depot images, or the placeholders shown when data is
 * missing. Every test launches first and waits until three trains are loaded, so each drawer
 * starts from full data.
 */
package eu.wellatia.sidip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import eu.wellatia.sidip.context.services.PropertiesService;
import eu.wellatia.sidip.context.services.StationService;
import eu.wellatia.sidip.context.services.TrainService;
import eu.wellatia.sidip.model.Source;
import eu.wellatia.sidip.model.Station;
import eu.wellatia.sidip.model.Train;
import eu.wellatia.sidip.model.properties.Key;
import eu.wellatia.sidip.views.MultiToggleButton;

import org.junit.Test;

/**
 * The filters drawer and the trains and stations panels of the details drawer.
 */
public class DrawersTest extends AppTest {

    /**
     * Launches the app and blocks until all three sample trains are known.
     */
    private void launched() {
        launch();
        await(() -> service(TrainService.class).getTrains(true).size() == 3);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * Finds the element with the given id in the named array of the served data, so a test can
     * edit it before serving. It returns null if no element matches.
     */
    private static JsonObject item(JsonObject data, String kind, long id) {
        for (JsonElement element : data.getAsJsonArray(kind)) {
            if (element.getAsJsonObject().get("id").getAsLong() == id) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * The one-second idle lets the closing animation finish, since the saves the tests check are
     * triggered by the drawer closing.
     */
    private void close(int gravity) {
        this.<DrawerLayout>view(R.id.drawer_layout).closeDrawer(gravity);
        idle(1000);
    }

    /**
     * The depot image or the departure rows shown once the selected station's data is in.
     */
    private void select(Spinner spinner, int position) {
        // Waits on both loading layouts so the same helper works for the trains spinner and the
        // stations spinner. The extra 300 ms lets the rows and images be drawn.
        spinner.setSelection(position);
        await(() -> view(R.id.layout_station_departures_loading).getVisibility() == View.GONE
                && view(R.id.layout_model_course_loading).getVisibility() == View.GONE);
        idle(300);
    }

    @Test
    public void filtersAreSavedWhenTheDrawerClosesAndTheMarkersFollow() throws Exception {
        PropertiesService properties = serve(sample());
        launched();
        shadowOf(main.get()).clickMenuItem(R.id.menu_filters);
        idle(1000);
        assertTrue(this.<DrawerLayout>view(R.id.drawer_layout).isDrawerOpen(Gravity.START));
        LinearLayout features = view(R.id.layout_trains_filters);
        LinearLayout stations = view(R.id.layout_stations_links_filters);
        // Three feature toggles and one row for each of the six sample stations.
        assertEquals(3, features.getChildCount());
        assertEquals(6, stations.getChildCount());
        assertEquals(View.GONE, view(R.id.label_stations_links_no_data).getVisibility());

        // Turning on the second feature toggle alone is what leads to the stored flag value 2.
        features.getChildAt(1).performClick();
        // the rows are in name order: Legnica is the third
        ViewGroup legnica = (ViewGroup) stations.getChildAt(2);
        assertEquals("Legnica", ((MultiToggleButton) legnica.findViewById(R.id.toggle_link)).getText());
        legnica.findViewById(R.id.toggle_station).performClick();
        close(Gravity.START);
        await(() -> Integer.valueOf(2).equals(properties.getInteger(Key.FILTER_FLAGS)));
        // Only Legnica's entry, station 2, changes from 0; the other five stay 0 in the order the
        // string is written.
        assertEquals("3:0;5:0;2:3;6:0;4:0;1:0;", properties.getString(Key.STATIONS_CHECKS));
        // The feature filter hides train 102 while 101 stays shown, and the Legnica toggle shows
        // the marker of station 2.
        await(() -> !markers(Source.TRAIN).get(102L).isVisible() && markers(Source.STATION).get(2L).isVisible());
        assertTrue(markers(Source.TRAIN).get(101L).isVisible());

        // the group labels cycle all their toggles: links all YES to NO, stations mixed to YES
        view(R.id.label_links).performClick();
        view(R.id.label_stations).performClick();
        view(R.id.label_trains).performClick();
        assertEquals(MultiToggleButton.Checked.YES, ((MultiToggleButton) features.getChildAt(0)).getChecked());
        // The filters are saved only when the drawer closes, so it is opened and closed again.
        shadowOf(main.get()).clickMenuItem(R.id.menu_filters);
        idle(1000);
        close(Gravity.START);
        // With every feature toggle on, no train passes the filter.
        await(() -> service(TrainService.class).getTrains(true).isEmpty());
        assertEquals("3:0;5:0;2:0;6:0;4:0;1:0;", properties.getString(Key.LINKS_CHECKS));
        // Station markers are not removed by these filters: all six stations remain.
        assertEquals(6, service(StationService.class).getStations(true).size());
        // The flags go from 2, with only the second toggle on, to 7 with all three on.
        assertEquals(7, properties.getInteger(Key.FILTER_FLAGS).intValue());
    }

    @Test
    public void theTrainsPanelShowsModelFiguresAndCourseOrPlaceholders() throws Exception {
        JsonObject data = sample();
        // Gives train 102 a model id that the served data does not describe, so its panel must
        // fall back to the placeholders.
        item(data, "trains", 102).addProperty("mo", 999);
        serve(data);
        launched();
        shadowOf(main.get()).clickMenuItem(R.id.menu_trains);
        Spinner spinner = view(R.id.spinner_trains);
        // Waits for both the three spinner items and the model layout, since the panel fills
        // asynchronously.
        await(() -> spinner.getCount() == 3 && view(R.id.layout_model).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(R.id.label_trains_courses_no_data).getVisibility());
        // ordered by departure station: Kłodzko first
        assertEquals(103L, ((Train) spinner.getItemAtPosition(0)).getId().longValue());
        select(spinner, 0);
        assertEquals("EZT czteroczłonowy", text(view(R.id.text_model)));
        assertTrue(this.<ImageView>view(R.id.image_model).getDrawable() instanceof BitmapDrawable);
        assertEquals("100 km/h", text(view(R.id.text_speed)));
        // Available against total seats and percent progress are drawn from the served data for
        // train 103.
        assertEquals("20 / 180", text(view(R.id.text_available)));
        assertEquals("50 %", text(view(R.id.text_progress)));
        assertEquals(View.VISIBLE, view(R.id.image_air_conditioned).getVisibility());
        assertEquals(View.GONE, view(R.id.image_with_toilet).getVisibility());
        LinearLayout course = view(R.id.layout_course);
        await(() -> course.getChildCount() == 2);
        assertEquals("Kłodzko Główne", text(course.getChildAt(0).findViewById(R.id.text_label)));
        // the train is at its first station, which is drawn as passed, with the delay
        assertEquals("09:00\n+00:12", text(course.getChildAt(0).findViewById(R.id.text_departure)));
        assertEquals("10:30", text(course.getChildAt(1).findViewById(R.id.text_departure)));

        // Trains 101 and 102 follow 103 in an order this test does not fix, so 102's position is
        // read from the spinner.
        int unknown = ((Train) spinner.getItemAtPosition(1)).getId() == 102L ? 1 : 2;
        select(spinner, unknown);
        assertEquals(app().getString(R.string.no_data), text(view(R.id.text_model)));
        assertEquals(R.drawable.ic_model_missing,
                shadowOf(this.<ImageView>view(R.id.image_model).getDrawable()).getCreatedFromResId());
        // Speed is still shown when the model is unknown, so the placeholder covers only the model
        // text and image.
        assertEquals("70 km/h", text(view(R.id.text_speed)));
    }

    @Test
    public void theStationsPanelShowsDeparturesAndDepotOrPlaceholders() throws Exception {
        JsonObject data = sample();
        JsonArray depots = data.getAsJsonArray("depots");
        // Dropping depot 3 leaves one station with no depot, which the second half of the test
        // selects.
        depots.remove(item(data, "depots", 3));
        serve(data);
        launched();
        shadowOf(main.get()).clickMenuItem(R.id.menu_stations);
        Spinner spinner = view(R.id.spinner_stations);
        await(() -> spinner.getCount() == 6);
        assertEquals(View.VISIBLE, view(R.id.layout_right_drawer_stations).getVisibility());
        // The spinner lists stations in an order where Wrocław Główny is last.
        assertEquals("Wrocław Główny", ((Station) spinner.getItemAtPosition(5)).getName());
        select(spinner, 5);
        LinearLayout departures = view(R.id.layout_departures);
        await(() -> departures.getChildCount() == 4);
        assertTrue(this.<ImageView>view(R.id.image_depot).getDrawable() instanceof BitmapDrawable);
        StringBuilder trains = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            trains.append(text(departures.getChildAt(i).findViewById(R.id.text_train))).append(';');
        }
        // The four rows give the departure states and train numbers in display order, a departed
        // train first and a planned one last.
        assertEquals("Odjechał;60203;60305;Planowy;", trains.toString());
        // The delay is written on a second line under the scheduled time, here 12 minutes.
        assertEquals("10:30\n+00:12", text(departures.getChildAt(2).findViewById(R.id.text_departure)));

        // no depot for Jelenia Góra, and departures that fail for a station the server lost
        select(spinner, 0);
        assertEquals(R.drawable.ic_depot_missing,
                shadowOf(this.<ImageView>view(R.id.image_depot).getDrawable()).getCreatedFromResId());
        // The station is removed from the served file after the spinner was filled, so its
        // departures request fails.
        data.getAsJsonArray("stations").remove(item(data, "stations", 2));
        write(data);
        select(spinner, 2);
        await(() -> departures.getChildCount() == 1);
        // A failed request leaves a single row that shows the no data text and hides the train
        // field.
        assertEquals(app().getString(R.string.no_data), text(departures.getChildAt(0).findViewById(R.id.text_label)));
        assertFalse(departures.getChildAt(0).findViewById(R.id.text_train).isShown());
    }
}
