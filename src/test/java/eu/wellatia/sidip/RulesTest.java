/*
 * Tests the pure rules in Toggles and Train's comparator against small inputs. It also checks how
 * MultiToggleButton steps through its states and lays out its padding, using a row inflated from
 * the station and link filter layout.
 */
package eu.wellatia.sidip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;

import eu.wellatia.sidip.model.Train;
import eu.wellatia.sidip.model.tools.Toggles;
import eu.wellatia.sidip.views.MultiToggleButton;
import eu.wellatia.sidip.views.MultiToggleButton.Checked;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.Map;

/**
 * The visibility rules and the toggle states that the filters, markers and bar rest on.
 */
public class RulesTest extends AppTest {

    /**
     * Builds a Train from JSON with id 1, the given "fl", "sf" 1, "st" 2 and a fixed position. The
     * toggle strings below use keys 1 and 2, which match "sf" and "st".
     */
    private static Train train(int flags) {
        return new Gson().fromJson("{\"id\":1,\"fl\":" + flags + ",\"sf\":1,\"st\":2,\"lt\":51,\"ln\":17}", Train.class);
    }

    @Test
    public void aTrainShowsWithAllFilteredFeaturesAndItsDepartureOrArrivalChecked() {
        Map<Long, Checked> both = Toggles.parse("1:3;");
        assertTrue(Toggles.visible(0, both, train(0)));
        // Filter 3 needs every bit of 3 in the train's flags: 7 & 3 == 3 shows the train, 1 & 3 ==
        // 1 hides it.
        assertTrue(Toggles.visible(3, both, train(7)));
        assertFalse(Toggles.visible(3, both, train(1)));
        // The next three cases differ only in the states of keys 1 and 2. Value 1 on key 1 shows
        // the train and value 2 on key 2 shows it. "1:2;2:1;" matches neither, so the train is
        // hidden. Parsing null checks nothing and hides it.
        assertTrue(Toggles.visible(0, Toggles.parse("1:1;2:1;"), train(0)));
        assertFalse(Toggles.visible(0, Toggles.parse("1:2;2:1;"), train(0)));
        assertTrue(Toggles.visible(0, Toggles.parse("1:0;2:2;"), train(0)));
        assertFalse(Toggles.visible(0, Toggles.parse(null), train(0)));
        assertEquals("1:3;", Toggles.formatUpdate(null, 1L, Checked.YES));
        // formatUpdate replaces only key 2's entry. TRIPLE is written as 1 and YES as 3, so "2:3;"
        // becomes "2:1;" while "1:0;" is kept.
        assertEquals("1:0;2:1;", Toggles.formatUpdate("1:0;2:3;", 2L, Checked.TRIPLE));
    }

    @Test
    public void trainsMissingTheirStationsSortAsEqual() {
        // The two trains differ only in flags. The comparator must return 0 for them rather than
        // throw.
        assertEquals(0, Train.STATION_NAME_COMPARATOR.compare(train(0), train(1)));
    }

    @Test
    @Config(qualifiers = "xhdpi")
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
        // The dimension is rounded to whole pixels. The same value must be the first child's
        // drawable padding and the second child's left padding.
        int padding = Math.round(app().getResources().getDimension(R.dimen.drawable_padding));
        assertEquals(padding, ((TextView) link.getChildAt(0)).getCompoundDrawablePadding());
        assertEquals(padding, link.getChildAt(1).getPaddingLeft());
        station.performClick();
        assertEquals(Checked.YES, station.getChecked());
        // The station toggle refuses TRIPLE and keeps YES. Switching it to NORMAL keeps YES, and
        // the next click turns it to NO.
        station.setChecked(Checked.TRIPLE);
        assertEquals(Checked.YES, station.getChecked());
        station.setType(MultiToggleButton.Type.NORMAL);
        assertEquals(Checked.YES, station.getChecked());
        station.performClick();
        assertEquals(Checked.NO, station.getChecked());

        // A toggle made in code, with no layout attributes, still turns YES on its first click.
        MultiToggleButton made = new MultiToggleButton(app());
        made.setText("Legnica");
        made.performClick();
        assertEquals(Checked.YES, made.getChecked());
    }
}
