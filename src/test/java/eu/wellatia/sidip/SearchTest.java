/*
 * Drives the search panel through the real activity against the sample server data. Queries are
 * typed and submitted, and the adapter's items are read back as "train <number>" or "station
 * <name>" strings. The second test chooses results and checks the filter properties, marker icons,
 * text fields and spinners that follow.
 */
package eu.wellatia.sidip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import eu.wellatia.sidip.context.services.PropertiesService;
import eu.wellatia.sidip.context.services.TrainService;
import eu.wellatia.sidip.model.Source;
import eu.wellatia.sidip.model.Station;
import eu.wellatia.sidip.model.Train;
import eu.wellatia.sidip.model.properties.Key;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * The search panel, opened from the toolbar menu and typed into.
 */
public class SearchTest extends AppTest {

    private ListView results() {
        return view(R.id.layout_search).findViewById(R.id.list_results);
    }

    /**
     * Each call replaces the query, clicks search and idles 200 ms, then reads the adapter. Any
     * item that is not a Train is cast to Station.
     */
    private List<String> search(String query) {
        this.<EditText>view(R.id.edit_query).setText(query);
        view(R.id.button_search).performClick();
        idle(200);
        List<String> found = new ArrayList<>();
        for (int i = 0; i < results().getAdapter().getCount(); i++) {
            Object item = results().getAdapter().getItem(i);
            found.add(item instanceof Train ? "train " + ((Train) item).getNumber() : "station " + ((Station) item).getName());
        }
        return found;
    }

    private void open(PropertiesService properties) {
        launch();
        // The menu is clicked only once all three sample trains are loaded, so searches see the
        // full data.
        await(() -> service(TrainService.class).getTrains().size() == 3);
        shadowOf(main.get()).clickMenuItem(R.id.menu_search);
        await(() -> view(R.id.layout_search).getVisibility() == View.VISIBLE);
    }

    @Test
    public void queriesListTrainsThenStationsWithOrWithoutDiacriticsAndFromToWords() throws Exception {
        open(serve(sample()));
        // Trains come before stations in the result list.
        assertEquals("[train 60305, train 60101, train 60203, station Wrocław Główny]", search("Wrocław").toString());
        // The query without diacritics and in lower case must give the same list as "Wrocław".
        assertEquals(search("Wrocław"), search("wroclaw"));
        assertEquals(View.VISIBLE, results().getVisibility());
        // "z" limits trains to those leaving the named station, and "do" to those arriving there:
        // "z Kłodzko" keeps only 60305, and "do jelenia" keeps 60101 and 60203.
        assertEquals("[train 60305, station Kłodzko Główne]", search("z Kłodzko").toString());
        assertEquals("[train 60101, train 60203, station Jelenia Góra]", search("do jelenia").toString());
        // Only the first result is checked: the combined from-and-to query must rank 60305 first.
        assertEquals("[train 60305]", search("z klodzko do wroclaw gl").subList(0, 1).toString());
        // no match empties the list and leaves it shown
        assertEquals("[]", search("xyz").toString());
        assertEquals(View.VISIBLE, results().getVisibility());
        // Clear hides the list, while an empty result left it visible.
        view(R.id.button_clear).performClick();
        assertEquals(View.GONE, results().getVisibility());
    }

    @Test
    public void choosingAHiddenTrainOrStationRevealsAndSelectsIt() throws Exception {
        PropertiesService properties = serve(sample());
        // Link keys 1 and 5 are set to 0 before launch, so no train is visible at start; the await
        // below confirms this.
        properties.update(Key.LINKS_CHECKS, "1:0;5:0;");
        open(properties);
        await(() -> service(TrainService.class).getTrains(true).isEmpty());

        search("60305");
        results().getChildAt(0).performClick();
        await(() -> markers(Source.TRAIN).get(103L).isVisible());
        // Choosing train 60305 (id 103) raises key 5 to 1 and key 1 to 2 rather than to 3, which
        // is enough to reveal it.
        assertTrue(properties.getString(Key.LINKS_CHECKS).contains("5:1;"));
        assertTrue(properties.getString(Key.LINKS_CHECKS).contains("1:2;"));
        assertEquals(R.mipmap.ic_train_marker_selected_36dp, markers(Source.TRAIN).get(103L).getIconResource());
        assertTrue(this.<TextView>view(R.id.text_stations).getText().toString().startsWith("60305"));
        assertEquals(103L, ((Train) this.<Spinner>view(R.id.spinner_trains).getSelectedItem()).getId().longValue());
        await(() -> view(R.id.layout_search).getVisibility() == View.INVISIBLE);

        shadowOf(main.get()).clickMenuItem(R.id.menu_search);
        await(() -> view(R.id.layout_search).getVisibility() == View.VISIBLE);
        assertEquals("[station Legnica]", search("legnica").toString());
        results().getChildAt(0).performClick();
        await(() -> markers(Source.STATION).get(2L).isVisible());
        // Choosing the station writes 3 for id 2, the value formatUpdate uses for YES.
        assertEquals("2:3;", properties.getString(Key.STATIONS_CHECKS));
        assertEquals(R.mipmap.ic_station_marker_selected_36dp, markers(Source.STATION).get(2L).getIconResource());
        // Selecting the station sets train 103's marker back to the plain icon.
        assertEquals(R.mipmap.ic_train_marker_36dp, markers(Source.TRAIN).get(103L).getIconResource());
        assertEquals("Legnica", this.<TextView>view(R.id.text_station).getText().toString());
        assertEquals(View.VISIBLE, view(R.id.layout_right_drawer_stations).getVisibility());
        assertEquals("Legnica", ((Station) this.<Spinner>view(R.id.spinner_stations).getSelectedItem()).getName());
    }
}
