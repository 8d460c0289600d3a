/*
 * Checks that each information link in the menu starts a view intent for the address stored under
 * its key. One address is stored before launch, and the test checks it is still in place
 * afterwards.
 */
package eu.wellatia.sidip;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import eu.wellatia.sidip.context.services.PropertiesService;
import eu.wellatia.sidip.model.properties.Key;

import org.junit.Test;

public class LinksTest extends AppTest {

    @Test
    public void eachLinkOpensItsStoredAddressInABrowser() throws Exception {
        PropertiesService properties = serve(sample());
        properties.update(Key.ABOUT, "https://example.org/o-aplikacji");
        launch();
        // Menu items and keys are matched by index, so both arrays must keep the same order and
        // length.
        int[] items = {R.id.menu_kd, R.id.menu_lost_and_found, R.id.menu_time_table, R.id.menu_user_manual,
                R.id.menu_about, R.id.menu_privacy_policy, R.id.menu_where_to_buy};
        Key[] keys = {Key.KD, Key.LOST_AND_FOUND, Key.TIME_TABLE, Key.USER_MANUAL, Key.ABOUT,
                Key.PRIVACY_POLICY, Key.WHERE_TO_BUY};
        for (int i = 0; i < items.length; i++) {
            shadowOf(main.get()).clickMenuItem(items[i]);
            // The intent is taken from the activity's queue of started intents, so each pass of
            // the loop reads the intent its own click started.
            Intent intent = shadowOf(main.get()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(properties.getString(keys[i]), intent.getDataString());
        }
        // Serving and launching must not overwrite the address stored before launch.
        assertEquals("https://example.org/o-aplikacji", properties.getString(Key.ABOUT));
    }
}
