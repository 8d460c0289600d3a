/*
 * Wraps another PropertiesService and forwards doStart, all the getters and both update methods to
 * it, so the state this wrapper inherits is never opened by these overrides. The one change is
 * getString(Key) for KEYSTORE. There the stored text is reversed, "==" is appended, and the result
 * is Base64-decoded and read as UTF-8. The defaulted getString and both getValue methods pass
 * through unchanged.
 */
package eu.wellatia.sidip.context.services;

import android.util.Base64;

import eu.wellatia.sidip.model.properties.Key;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class ProxyService extends PropertiesService {

    /**
     * All reads and writes go to this delegate.
     */
    private PropertiesService propertiesService;

    public ProxyService(final PropertiesService service) {

        propertiesService = service;
    }

    /**
     * The wrapped service opens its own preferences and converters; the proxy's inherited fields
     * stay unset.
     */
    @Override
    public void doStart() throws Exception {

        propertiesService.doStart();
    }

    @Override
    public Boolean getBoolean(Key key) {

        return propertiesService.getBoolean(key);
    }

    @Override
    public boolean getBoolean(Key key, boolean defaultValue) {

        return propertiesService.getBoolean(key, defaultValue);
    }

    @Override
    public Float getFloat(Key key) {

        return propertiesService.getFloat(key);
    }

    @Override
    public float getFloat(Key key, float defaultValue) {

        return propertiesService.getFloat(key, defaultValue);
    }

    @Override
    public Double getDouble(Key key) {

        return propertiesService.getDouble(key);
    }

    @Override
    public double getDouble(Key key, double defaultValue) {

        return propertiesService.getDouble(key, defaultValue);
    }

    @Override
    public Long getLong(Key key) {

        return propertiesService.getLong(key);
    }

    @Override
    public long getLong(Key key, long defaultValue) {

        return propertiesService.getLong(key, defaultValue);
    }

    @Override
    public Integer getInteger(Key key) {

        return propertiesService.getInteger(key);
    }

    @Override
    public int getInteger(Key key, int defaultValue) {

        return propertiesService.getInteger(key, defaultValue);
    }

    /**
     * Only KEYSTORE is transformed, and the reversed text gets "==" appended before decoding;
     * every other key returns the delegate's value untouched.
     */
    @Override
    public String getString(Key key) {

        String value = propertiesService.getString(key);

        if (key.equals(Key.KEYSTORE)) {

            try {

                value = new String(Base64.decode(new StringBuilder(value).reverse().append("==").toString(), Base64.DEFAULT), "UTF-8");
            } catch (final UnsupportedEncodingException e) {

                // explicitly ignored
            }
        }

        return value;
    }

    /**
     * Reading KEYSTORE through this overload returns the stored, undecoded text.
     */
    @Override
    public String getString(Key key, String defaultValue) {

        return propertiesService.getString(key, defaultValue);
    }

    @Override
    public <T> T getValue(Key key, Class<T> clazz) {

        return propertiesService.getValue(key, clazz);
    }

    @Override
    public <T> T getValue(Key key, Class<T> clazz, T defaultValue) {

        return propertiesService.getValue(key, clazz, defaultValue);
    }

    @Override
    public void update(Key key, Object value) {

        propertiesService.update(key, value);
    }

    @Override
    public void update(Map<Key, Object> update) {

        propertiesService.update(update);
    }
}
