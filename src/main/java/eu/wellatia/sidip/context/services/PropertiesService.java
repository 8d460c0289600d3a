/*
 * Keeps typed application settings in a private SharedPreferences file and tells observers about
 * committed changes. doStart opens the file. When the stored version integer differs from VERSION
 * (a missing one reads as 0), it clears the file and writes the defaults, then registers the
 * LatLng converter, so getValue and converter-based updates need doStart first. Most getters come
 * in pairs: one returns null for an absent key, the other falls back to a given default. Updates
 * collect changes in one editor, choose a typed put by the value's runtime class, and after a
 * successful commit hand the changed keys and values to the callback service as a
 * PropertiesCallable.
 */
package eu.wellatia.sidip.context.services;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import eu.wellatia.sidip.context.annotations.Service;
import eu.wellatia.sidip.context.interfaces.PropertyValueConverter;
import eu.wellatia.sidip.model.callables.PropertiesCallable;
import eu.wellatia.sidip.model.properties.Key;
import eu.wellatia.sidip.model.properties.LatLngPropertyValueConverter;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class PropertiesService extends BaseService {

    private static final String NAME = "kd";
    /**
     * Any change to this number makes the next doStart wipe every stored setting, including ones
     * the user changed, and restore the defaults.
     */
    private static final int VERSION = 5;

    @Service
    private CallbackService callbackService;

    private SharedPreferences preferences;
    /**
     * Keyed by exact class and looked up with getClass(), so a subclass of a registered type finds
     * no converter.
     */
    private final Map<Class<?>, PropertyValueConverter<?>> converters;

    /**
     * ProxyService's constructor calls this one implicitly, so a proxy starts with a null context.
     */
    public PropertiesService() {

        super(null);
        converters = new HashMap<>();
    }

    PropertiesService(final Context context) {

        super(context);
        converters = new HashMap<>();
    }

    @Override
    protected void doStart() throws Exception {

        preferences = getContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);

        // A fresh install has no version entry, reads 0, and so also takes this branch to receive
        // the defaults.
        if (VERSION != preferences.getInt(Key.VERSION.name(), 0)) {

            // stored preferences are missing or of another version, clean them up and write the defaults
            SharedPreferences.Editor editor = preferences.edit();
            // Clearing first removes keys that later versions no longer write, so only the current
            // default set remains.
            editor = editor.clear();
            editor.putInt(Key.VERSION.name(), VERSION);

            // default properties
            editor.putString(Key.KEYSTORE.name(), "AV3Q1Q3FmcRp1SjN3cLdXY");
            editor.putInt(Key.MAP_TYPE.name(), GoogleMap.MAP_TYPE_NORMAL);
            editor.putString(Key.KD.name(), "https://rail-operator.example");
            editor.putString(Key.LOST_AND_FOUND.name(), "https://m.rail-operator.example/pl/obsługa-pasażera/punkt-rzeczy-znalezionych.html");
            editor.putString(Key.TIME_TABLE.name(), "https://m.rail-operator.example/pl/rozklad-jazdy");
            editor.putString(Key.USER_MANUAL.name(), "https://m.rail-operator.example/pl/instrukcja-obslugi-aplikacji-mobilnej.html");
            editor.putString(Key.ABOUT.name(), "https://m.rail-operator.example/pl/o-aplikacji-mobilnej.html");
            editor.putString(Key.PRIVACY_POLICY.name(), "https://rail-operator.example/polityka-prywatnosci/");
            editor.putString(Key.SERVER_ADDRESS.name(), "go.rail-operator.example");
            editor.putInt(Key.SERVER_PORT.name(), 8443);
            // Kept as plain strings; getValue(key, LatLng.class) turns them into coordinates
            // through the converter registered below.
            editor.putString(Key.BOUNDS_UPPER_RIGHT.name(), "51.9472;17.0633");
            editor.putString(Key.BOUNDS_LOWER_LEFT.name(), "50.4297;15.0089");
            // Durations are stored in milliseconds: 1000 for request renewal, 10000 for train
            // updates and 60000 for info updates.
            editor.putLong(Key.REQUEST_RENEW.name(), TimeUnit.MILLISECONDS.convert(1, TimeUnit.SECONDS));
            editor.putLong(Key.TRAINS_UPDATE.name(), TimeUnit.MILLISECONDS.convert(10, TimeUnit.SECONDS));
            editor.putLong(Key.INFOS_UPDATE.name(), TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES));
            editor.putString(Key.WHERE_TO_BUY.name(), "https://rail-operator.example/informacje-o-kanalach-sprzedazy/");

            // commit writes synchronously before doStart goes on; its boolean result is not
            // checked here.
            editor.commit();
        }

        // register value converters for property types that are stored as strings
        converters.put(LatLng.class, new LatLngPropertyValueConverter());
    }

    /**
     * Only called after a successful commit, so observers see values that are already persisted.
     */
    private void firePropertyCallable(Map<Key, Object> properties) {

        PropertiesCallable callable = new PropertiesCallable(properties);
        this.callbackService.call(callable);
    }

    /**
     * The contains check separates an absent key, which gives null, from a stored value that
     * equals the fallback passed to getBoolean.
     */
    public synchronized Boolean getBoolean(final Key key) {

        if (preferences.contains(key.name())) {
            return preferences.getBoolean(key.name(), false);
        } else {
            return null;
        }
    }

    public synchronized boolean getBoolean(final Key key, final boolean defaultValue) {

        return preferences.getBoolean(key.name(), defaultValue);
    }

    public synchronized Float getFloat(Key key) {

        if (preferences.contains(key.name())) {
            return preferences.getFloat(key.name(), 0);
        } else {
            return null;
        }
    }

    public synchronized float getFloat(final Key key, final float defaultValue) {

        return preferences.getFloat(key.name(), defaultValue);
    }

    /**
     * Doubles are kept as floats, so precision is lost: 0.1 written through update comes back as
     * 0.10000000149011612.
     */
    public synchronized Double getDouble(Key key) {

        if (preferences.contains(key.name())) {
            return (double) preferences.getFloat(key.name(), 0);
        } else {
            return null;
        }
    }

    public synchronized double getDouble(final Key key, final double defaultValue) {

        // The default is also narrowed to float before being widened again, so getDouble(key, 0.1)
        // on an absent key returns 0.10000000149011612, not 0.1.
        return preferences.getFloat(key.name(), (float) defaultValue);
    }

    public synchronized Long getLong(Key key) {

        if (preferences.contains(key.name())) {
            return preferences.getLong(key.name(), 0);
        } else {
            return null;
        }
    }

    public synchronized long getLong(final Key key, final long defaultValue) {

        return preferences.getLong(key.name(), defaultValue);
    }

    public synchronized Integer getInteger(Key key) {

        if (preferences.contains(key.name())) {
            return preferences.getInt(key.name(), 0);
        } else {
            return null;
        }
    }

    public synchronized int getInteger(final Key key, final int defaultValue) {

        return preferences.getInt(key.name(), defaultValue);
    }

    public synchronized String getString(Key key) {

        if (preferences.contains(key.name())) {
            return preferences.getString(key.name(), "");
        } else {
            return null;
        }
    }

    public synchronized String getString(final Key key, final String defaultValue) {

        return preferences.getString(key.name(), defaultValue);
    }

    /**
     * Returns null when the key is absent, when no converter is registered for clazz, or when the
     * converter itself yields null.
     */
    @SuppressWarnings("unchecked")
    public synchronized <T> T getValue(final Key key, final Class<T> clazz) {

        final String value = getString(key);

        if (value != null && converters.containsKey(clazz)) {
            return (T) converters.get(clazz).convert(value);
        }

        return null;
    }

    /**
     * Any of the null cases of getValue, not only an absent key, returns defaultValue.
     */
    public synchronized <T> T getValue(final Key key, final Class<T> clazz, final T defaultValue) {

        final T value = getValue(key, clazz);
        if (value != null) {
            return value;
        }

        return defaultValue;
    }

    /**
     * The properties map is filled by the private update and only reaches observers if the commit
     * succeeds.
     */
    public synchronized void update(Key key, Object value) {

        Map<Key, Object> properties = new HashMap<>();
        SharedPreferences.Editor editor = preferences.edit();

        // update value
        update(editor, key, value, properties);

        // finish the update
        boolean success = editor.commit();
        if (success) {

            // update was committed, alert observers
            firePropertyCallable(properties);
        }
    }

    /**
     * Every entry lands in one commit and one notification; an empty map still commits and, on
     * success, notifies with an empty map.
     */
    public synchronized void update(final Map<Key, Object> update) {

        Map<Key, Object> properties = new HashMap<>();
        SharedPreferences.Editor editor = preferences.edit();

        for (Map.Entry<Key, Object> entry : update.entrySet()) {
            update(editor, entry.getKey(), entry.getValue(), properties);
        }

        // finish the update
        boolean success = editor.commit();
        if (success) {

            // update was committed, alert observers
            firePropertyCallable(properties);
        }
    }

    /**
     * A null value removes the key and is reported as null. CharSequence values such as a
     * StringBuilder are stored through toString(). A value of an unregistered type matches no
     * branch: nothing is put in the editor, yet it still reaches properties at the end.
     */
    private synchronized void update(SharedPreferences.Editor editor, Key key, Object value, Map<Key, Object> properties) {

        if (value == null) {

            // delete the property
            editor.remove(key.name());
            properties.put(key, null);
            return;
        }

        if (value instanceof Boolean) {

            // update boolean
            updateBoolean(editor, key, (Boolean) value);
        } else if (value instanceof Float) {

            // update float
            updateFloat(editor, key, (Float) value);
        } else if (value instanceof Double) {

            // update double, which is actually float
            updateDouble(editor, key, (Double) value);
        } else if (value instanceof Long) {

            // update long.
            updateLong(editor, key, (Long) value);
        } else if (value instanceof Integer) {

            // update integer
            updateInteger(editor, key, (Integer) value);
        } else if (value instanceof CharSequence) {

            // update string, in case value is of some subclass of the string (like StringBuilder), save it as a string
            updateString(editor, key, value.toString());
            // otherwise, if there is a value converter available, update value with converted one
        } else if (converters.containsKey(value.getClass())) {

            // generic value update
            updateValue(editor, key, value, properties);
            // Returns early because updateValue already recorded its own entry, which can be null.
            return;
        }

        properties.put(key, value);
    }

    private void updateBoolean(SharedPreferences.Editor editor, Key key, Boolean value) {

        editor.putBoolean(key.name(), value);
    }

    private void updateFloat(SharedPreferences.Editor editor, Key key, Float value) {

        editor.putFloat(key.name(), value);
    }

    private void updateDouble(SharedPreferences.Editor editor, Key key, Double value) {

        editor.putFloat(key.name(), value.floatValue());
    }

    private void updateLong(SharedPreferences.Editor editor, Key key, Long value) {

        editor.putLong(key.name(), value);
    }

    private void updateInteger(SharedPreferences.Editor editor, Key key, Integer value) {

        editor.putInt(key.name(), value);
    }

    private void updateString(SharedPreferences.Editor editor, Key key, String value) {

        editor.putString(key.name(), value);
    }

    @SuppressWarnings("unchecked")
    private <T> void updateValue(SharedPreferences.Editor editor, Key key, T value, Map<Key, Object> properties) {

        // A converter that saves to null removes the key; otherwise the string is stored, while
        // observers receive the original object rather than the string.
        final String stringValue = ((PropertyValueConverter<T>) converters.get(value.getClass())).save(value);
        if (stringValue == null) {

            // delete the property
            editor.remove(key.name());
            properties.put(key, null);
        } else {

            // put value in properties
            editor.putString(key.name(), stringValue);
            properties.put(key, value);
        }
    }
}
