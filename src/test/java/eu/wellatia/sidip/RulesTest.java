package eu.wellatia.sidip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.google.gson.Gson;

import eu.wellatia.sidip.model.Train;
import eu.wellatia.sidip.model.tools.Toggles;
import eu.wellatia.sidip.views.MultiToggleButton;
import eu.wellatia.sidip.views.MultiToggleButton.Checked;

import org.junit.Test;

import java.util.Map;

/**
 * The visibility rules and the toggle states that the filters, markers and bar rest on.
 */
public class RulesTest extends AppTest {

    private static Train train(int flags) {
        return new Gson().fromJson("{\"id\":1,\"fl\":" + flags + ",\"sf\":1,\"st\":2,\"lt\":51,\"ln\":17}", Train.class);
    }

    @Test
    public void aTrainShowsWithAllFilteredFeaturesAndItsDepartureOrArrivalChecked() {
        Map<Long, Checked> both = Toggles.parse("1:3;");
        assertTrue(Toggles.visible(0, both, train(0)));
        assertTrue(Toggles.visible(3, both, train(7)));
        assertFalse(Toggles.visible(3, both, train(1)));
        assertTrue(Toggles.visible(0, Toggles.parse("1:1;2:1;"), train(0)));
        assertFalse(Toggles.visible(0, Toggles.parse("1:2;2:1;"), train(0)));
        assertTrue(Toggles.visible(0, Toggles.parse("1:0;2:2;"), train(0)));
        assertFalse(Toggles.visible(0, Toggles.parse(null), train(0)));
        assertEquals("1:3;", Toggles.formatUpdate(null, 1L, Checked.YES));
        assertEquals("1:0;2:1;", Toggles.formatUpdate("1:0;2:3;", 2L, Checked.TRIPLE));
    }

    @Test
    public void togglesStepThroughTheStatesOfTheirType() {
        ViewGroup parent = new android.widget.LinearLayout(app());
        ViewGroup row = (ViewGroup) LayoutInflater.from(app()).inflate(R.layout.layout_station_link_filter, parent, false);
        MultiToggleButton station = row.findViewById(R.id.toggle_station);
        MultiToggleButton link = row.findViewById(R.id.toggle_link);
        StringBuilder states = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            link.performClick();
            states.append(link.getChecked()).append(' ');
        }
        assertEquals("TRIPLE QUADRUPLE YES NO ", states.toString());
        station.performClick();
        assertEquals(Checked.YES, station.getChecked());
        station.setChecked(Checked.TRIPLE);
        assertEquals(Checked.YES, station.getChecked());
        station.performClick();
        assertEquals(Checked.NO, station.getChecked());
    }
}
