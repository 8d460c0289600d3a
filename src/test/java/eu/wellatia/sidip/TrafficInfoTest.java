/*
 * Tests the traffic info panel through the menu against the sample server. It checks that rows
 * show time and text, newest first, and that an empty "infos" array from the server swaps the list
 * for the no-data label.
 */
package eu.wellatia.sidip;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import eu.wellatia.sidip.model.properties.Key;

import org.junit.Test;

public class TrafficInfoTest extends AppTest {

    @Test
    public void infosAreListedNewestFirstAndNoDataWhenThereAreNone() throws Exception {
        // A short info refresh period lets the panel see the server's change in the second half.
        serve(sample()).update(Key.INFOS_UPDATE, 200L);
        launch();
        shadowOf(main.get()).clickMenuItem(R.id.menu_traffic_info);
        View panel = view(R.id.layout_traffic_info);
        ListView list = panel.findViewById(R.id.list_results);
        await(() -> panel.getVisibility() == View.VISIBLE && list.getChildCount() == 2);
        assertEquals(View.GONE, view(R.id.label_info_no_data).getVisibility());
        // The first row holds the newest info, with date and time on two lines.
        assertEquals("2026-12-12\n07:45", ((TextView) list.getChildAt(0).findViewById(R.id.text_time)).getText().toString());
        assertEquals("Opóźnienia do 15 minut na odcinku Kłodzko - Wrocław.",
                ((TextView) list.getChildAt(0).findViewById(R.id.text_info)).getText().toString());

        JsonObject data = sample();
        // Replaces the infos with an empty array. The next refresh must show the label and hide
        // the list.
        data.add("infos", new JsonArray());
        write(data);
        await(() -> view(R.id.label_info_no_data).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getVisibility());
    }
}
