package eu.wellatia.sidip.model.properties;

import com.google.android.gms.maps.model.LatLng;

import eu.wellatia.sidip.context.exceptions.PropertyValueConvertException;
import eu.wellatia.sidip.context.interfaces.PropertyValueConverter;

import java.util.Locale;

/**
 * Class used to convert Google LatLng class to string
 */
public class LatLngPropertyValueConverter implements PropertyValueConverter<LatLng> {

    /**
     * Get type that this converter applies
     *
     * @return {@link LatLng} as supported by this converter
     */
    @Override
    public Class<LatLng> getType() {
        return LatLng.class;
    }

    /**
     * Method used to restore {@link LatLng} from text representation
     *
     * @param value Text representation of {@link LatLng}
     * @return Created {@link LatLng} object
     */
    @Override
    public LatLng convert(final String value) {
        LatLng result = null;
        // A null value yields a null LatLng instead of an error; any other text must hold two
        // numbers separated by a semicolon.
        if (value != null) try {
            // Too few parts or a non-numeric part throws, and the throw is wrapped as a convert
            // exception, e.g. "50.1" fails on the missing longitude.
            final String[] splitted = value.split(";");
            final Double lat = Double.parseDouble(splitted[0]);
            final Double lng = Double.parseDouble(splitted[1]);
            result = new LatLng(lat, lng);
        } catch (Throwable t) {
            throw new PropertyValueConvertException(t);
        }
        return result;
    }

    /**
     * Method used to store {@link LatLng} to text form
     *
     * @param object Object that represent position
     * @return Description of position stored in text
     */
    @Override
    public String save(LatLng object) {
        // The "%f" format keeps six decimals, e.g. 50.1234567 is stored as "50.123457", so a round
        // trip loses precision.
        try {
            // Locale.US keeps the dot decimal separator expected by Double.parseDouble
            return object != null ? String.format(Locale.US, "%f;%f", object.latitude, object.longitude) : null;
        } catch (Throwable t) {
            throw new PropertyValueConvertException(t);
        }
    }
}
