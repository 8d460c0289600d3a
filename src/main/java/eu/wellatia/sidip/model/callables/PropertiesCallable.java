/*
 * Holds a snapshot of key-to-value properties and offers membership tests and typed reads over it.
 * The constructor copies the given map, so later edits to the caller's map are not seen here. A
 * key mapped to null counts as deleted, not absent.
 */
package eu.wellatia.sidip.model.callables;

import eu.wellatia.sidip.context.interfaces.Callable;
import eu.wellatia.sidip.context.services.PropertiesService;
import eu.wellatia.sidip.model.properties.Key;

import java.util.HashMap;
import java.util.Map;

public class PropertiesCallable implements Callable {
    private Key key;
    private PropertiesService service;
    private final Map<Key, Object> properties = new HashMap<>();

    public PropertiesCallable(Map<Key, Object> properties) {
        this.properties.putAll(properties);
    }

    /**
     * Returns true at the first given key that is present; with no keys it returns false.
     */
    public boolean contains(Key... keys) {
        for (Key key : keys) {
            if (properties.containsKey(key)) {
                return true;
            }
        }

        return false;
    }

    public boolean isDeleted(Key key) {
        return properties.containsKey(key) && properties.get(key) == null;
    }

    public String getString(Key key) {
        return getValue(key, String.class);
    }

    public Integer getInteger(Key key) {
        return getValue(key, Integer.class);
    }

    public Long getLong(Key key) {
        return getValue(key, Long.class);
    }

    public Double getDouble(Key key) {
        return getValue(key, Double.class);
    }

    public Float getFloat(Key key) {
        return getValue(key, Float.class);
    }

    public Boolean getBoolean(Key key) {
        return getValue(key, Boolean.class);
    }

    /**
     * The cast is unchecked, so type only fixes the return type; a mismatched value fails with
     * ClassCastException at the caller, and absent keys yield null.
     */
    public <T> T getValue(Key key, Class<T> type) {
        return (T) properties.get(key);
    }
}
