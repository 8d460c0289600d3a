/*
 * Tests PropertiesService on its own. It checks the defaults written at start, the typed getters
 * with and without a fallback, LatLng values passing through a converter, and change callbacks
 * that CallbackService delivers filtered by key. Each test takes the service from the AppTest base
 * and calls onStartService before any get or update, so the defaults are already stored.
 */
package eu.wellatia.sidip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;

import eu.wellatia.sidip.context.exceptions.PropertyValueConvertException;
import eu.wellatia.sidip.context.services.CallbackService;
import eu.wellatia.sidip.context.services.PropertiesService;
import eu.wellatia.sidip.model.callables.PropertiesCallable;
import eu.wellatia.sidip.model.callbacks.PropertiesCallback;
import eu.wellatia.sidip.model.properties.Key;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PropertiesTest extends AppTest {

    @Test
    public void defaultsAreWrittenOnFirstStartKeptOnNextAndWipedOnAnotherVersion() {
        PropertiesService properties = service(PropertiesService.class);
        properties.onStartService();
        assertEquals(8443, properties.getInteger(Key.SERVER_PORT).intValue());
        assertEquals(10000L, properties.getLong(Key.TRAINS_UPDATE).longValue());

        // A stored value outlives a second start: onStartService leaves 9000 alone instead of
        // writing the default 8443 again.
        properties.update(Key.SERVER_PORT, 9000);
        properties.onStartService();
        assertEquals(9000, properties.getInteger(Key.SERVER_PORT).intValue());

        // With VERSION set to 4, the next start restores SERVER_PORT to 8443, so 4 must count as
        // another version and the stored values are replaced by the defaults.
        properties.update(Key.VERSION, 4);
        properties.onStartService();
        assertEquals(8443, properties.getInteger(Key.SERVER_PORT).intValue());
    }

    @Test
    public void typedGettersTellAbsentKeysFromDefaults() {
        PropertiesService properties = service(PropertiesService.class);
        properties.onStartService();
        // These keys get no default at start, so the one-argument getters return null while the
        // overloads with a fallback return the value passed in.
        assertNull(properties.getBoolean(Key.LOCATION_ENABLED));
        assertTrue(properties.getBoolean(Key.LOCATION_ENABLED, true));
        assertNull(properties.getString(Key.LINKS_CHECKS));
        assertEquals(7, properties.getInteger(Key.FILTER_FLAGS, 7));

        properties.update(Key.LOCATION_ENABLED, true);
        properties.update(Key.REQUEST_RENEW, 250L);
        // A StringBuilder is accepted, and getString reads back its text, "1:3;".
        properties.update(Key.LINKS_CHECKS, new StringBuilder("1:3;"));
        assertTrue(properties.getBoolean(Key.LOCATION_ENABLED));
        assertEquals(250L, properties.getLong(Key.REQUEST_RENEW, 0L));
        assertEquals("1:3;", properties.getString(Key.LINKS_CHECKS));
        // doubles are kept as floats
        properties.update(Key.FILTER_FLAGS, 0.1D);
        // A delta of 0 demands exactly the float nearest 0.1, not the double 0.1.
        assertEquals(0.1F, properties.getDouble(Key.FILTER_FLAGS).floatValue(), 0F);
    }

    @Test
    public void latLngValuesGoThroughTheirConverter() {
        PropertiesService properties = service(PropertiesService.class);
        properties.onStartService();
        LatLng upperRight = properties.getValue(Key.BOUNDS_UPPER_RIGHT, LatLng.class);
        assertEquals(51.9472, upperRight.latitude, 1e-9);
        assertEquals(17.0633, upperRight.longitude, 1e-9);

        properties.update(Key.BOUNDS_LOWER_LEFT, new LatLng(50.5, 15.25));
        // A LatLng is written as latitude and longitude with six decimals joined by ';', so (50.5,
        // 15.25) becomes "50.500000;15.250000".
        assertEquals("50.500000;15.250000", properties.getString(Key.BOUNDS_LOWER_LEFT));
        // no converter for the type, or no value: the default
        assertNull(properties.getValue(Key.BOUNDS_LOWER_LEFT, Integer.class));
        assertEquals(upperRight, properties.getValue(Key.STATIONS_HASH, LatLng.class, upperRight));

        // "50.1" has no ';' part. getValue must throw PropertyValueConvertException rather than
        // return null or a default. The AssertionError runs only if the call returns.
        properties.update(Key.BOUNDS_LOWER_LEFT, "50.1");
        try {
            properties.getValue(Key.BOUNDS_LOWER_LEFT, LatLng.class);
            throw new AssertionError("converted a value without longitude");
        } catch (PropertyValueConvertException expected) {
            // expected
        }
    }

    @Test
    public void changeCallbacksGetOnlyTheirKeys() {
        PropertiesService properties = service(PropertiesService.class);
        properties.onStartService();
        final List<PropertiesCallable> calls = new ArrayList<>();
        service(CallbackService.class).register(new PropertiesCallback() {
            @Override
            public List<Key> filter() {
                return Collections.singletonList(Key.FILTER_FLAGS);
            }

            @Override
            public void onCall(PropertiesCallable callable) {
                calls.add(callable);
            }
        });
        // MAP_TYPE is outside the callback's filter, so nothing is recorded. The next check reads
        // calls.get(0) right after update, so a matching change must be delivered during the
        // update call itself.
        properties.update(Key.MAP_TYPE, 2);
        assertTrue(calls.isEmpty());

        properties.update(Key.FILTER_FLAGS, 3);
        assertEquals(3, calls.get(0).getInteger(Key.FILTER_FLAGS).intValue());
        assertFalse(calls.get(0).isDeleted(Key.FILTER_FLAGS));

        // Updating with null deletes the key. The callback sees isDeleted true, and the getter
        // then returns null.
        properties.update(Key.FILTER_FLAGS, null);
        assertTrue(calls.get(1).isDeleted(Key.FILTER_FLAGS));
        assertNull(properties.getInteger(Key.FILTER_FLAGS));
    }
}
