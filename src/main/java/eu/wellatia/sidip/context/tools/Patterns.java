package eu.wellatia.sidip.context.tools;

/**
 * Wykorzystywane formaty daty.
 */
public final class Patterns {

    /**
     * Data i czas.
     */
    public static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm";

    /**
     * Data i czas w dwóch wierszach.
     */
    public static final String DATE_TIME_LINES_PATTERN = "yyyy-MM-dd'\n'HH:mm";

    /**
     * Czas.
     */
    public static final String TIME_PATTERN = "HH:mm";

    /**
     * Data.
     */
    public static final String DATE_PATTERN = "yyyy-MM-dd";

    /**
     * Data i czas z sekundami.
     */
    public static final String DATE_TIME_SECONDS_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * Data i czas z sekundami i milisekundami.
     */
    public static final String DATE_TIME_SECONDS_MILLIS_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";

    /**
     * Czas z sekundami.
     */
    public static final String TIME_SECONDS_PATTERN = "HH:mm:ss";

    /**
     * Czas z sekundami i milisekundami.
     */
    public static final String TIME_SECONDS_MILLIS_PATTERN = "HH:mm:ss.SSS";
}
