package eu.wellatia.sidip.model.tools;

import eu.wellatia.sidip.model.Station;
import eu.wellatia.sidip.model.Train;
import eu.wellatia.sidip.views.MultiToggleButton;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Toggle states stored as text, one "id:ordinal;" entry per station, and the visibility rules
 * that read them.
 */
public final class Toggles {

    private Toggles() {
    }

    /**
     * Null or empty text gives an empty map.
     */
    public static Map<Long, MultiToggleButton.Checked> parse(String text) {
        // LinkedHashMap keeps entry order, so a parse, update and format round trip keeps stations
        // in place and adds new ones at the end.
        Map<Long, MultiToggleButton.Checked> checks = new LinkedHashMap<>();
        if (text != null) {
            // Empty text splits into one empty entry, which has no ':' and is skipped; the
            // trailing ';' adds no entry.
            for (String entry : text.split(";")) {
                String[] pair = entry.split(":");
                if (pair.length == 2) {
                    // "12:1;" gives station 12 with Checked.values()[1]. A non-numeric part throws
                    // NumberFormatException and an ordinal past the enum throws
                    // ArrayIndexOutOfBoundsException; a repeated id keeps its last value.
                    checks.put(Long.valueOf(pair[0]), MultiToggleButton.Checked.values()[Integer.parseInt(pair[1])]);
                }
            }
        }
        return checks;
    }

    public static String format(Map<Long, MultiToggleButton> toggles) {
        Map<Long, MultiToggleButton.Checked> checks = new LinkedHashMap<>();
        for (Map.Entry<Long, MultiToggleButton> entry : toggles.entrySet()) {
            checks.put(entry.getKey(), entry.getValue().getChecked());
        }
        return formatChecks(checks);
    }

    /**
     * Sets one station's entry in the text, which may be null.
     */
    public static String formatUpdate(String text, Long id, MultiToggleButton.Checked checked) {
        Map<Long, MultiToggleButton.Checked> checks = parse(text);
        // Replaces an existing entry where it stands, or adds one at the end.
        checks.put(id, checked);
        return formatChecks(checks);
    }

    public static String formatUpdate(String text, Long id, MultiToggleButton toggle) {
        return formatUpdate(text, id, toggle.getChecked());
    }

    /**
     * A train shows when it has every feature in filterFlags (0 lets all pass) and its departure
     * station is checked TRIPLE or YES, or its arrival station QUADRUPLE or YES.
     */
    public static boolean visible(int filterFlags, Map<Long, MultiToggleButton.Checked> linksChecks, Train train) {
        if (filterFlags != 0 && !train.isWithFlag(filterFlags)) {
            return false;
        }
        // A station missing from the map gives null, which matches none of the states, so only a
        // checked end can show the train.
        MultiToggleButton.Checked from = linksChecks.get(train.getIdStationFrom());
        MultiToggleButton.Checked to = linksChecks.get(train.getIdStationTo());
        return from == MultiToggleButton.Checked.TRIPLE || from == MultiToggleButton.Checked.YES
                || to == MultiToggleButton.Checked.QUADRUPLE || to == MultiToggleButton.Checked.YES;
    }

    public static boolean visible(Map<Long, MultiToggleButton.Checked> stationsChecks, Station station) {
        // Only YES shows a station; a missing entry hides it.
        return stationsChecks.get(station.getId()) == MultiToggleButton.Checked.YES;
    }

    private static String formatChecks(Map<Long, MultiToggleButton.Checked> checks) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<Long, MultiToggleButton.Checked> entry : checks.entrySet()) {
            // Ordinals are stored, so reordering Checked's constants changes the meaning of saved
            // text.
            builder.append(entry.getKey()).append(':').append(entry.getValue().ordinal()).append(';');
        }
        return builder.toString();
    }
}
