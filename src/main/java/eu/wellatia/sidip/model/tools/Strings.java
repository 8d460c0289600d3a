package eu.wellatia.sidip.model.tools;

import java.text.Normalizer;

public final class Strings {

    private Strings() {
    }

    /**
     * Strips diacritics, e.g. "Łódź Kaliska" gives "Lodz Kaliska"; null gives null.
     */
    public static String undiacritic(String text) {
        if (text == null) {
            return null;
        }
        // NFD does not decompose ł, so it is mapped by hand before the combining marks are
        // dropped.
        String decomposed = Normalizer.normalize(text.replace('ł', 'l').replace('Ł', 'L'), Normalizer.Form.NFD);
        return decomposed.replaceAll("\\p{M}", "");
    }
}
