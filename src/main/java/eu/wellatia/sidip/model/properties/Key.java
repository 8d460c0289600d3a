/*
 * Enumerates the keys of the application's preferences as constants, one per stored setting; the
 * enum has no fields or behaviour of its own.
 */
package eu.wellatia.sidip.model.properties;

/**
 * Enumeration of all application's preferences keys
 */
public enum Key {

    VERSION,
    KEYSTORE,
    KD,
    LOST_AND_FOUND,
    TIME_TABLE,
    USER_MANUAL,
    ABOUT,
    SERVER_ADDRESS,
    SERVER_PORT,
    BOUNDS_UPPER_RIGHT,
    BOUNDS_LOWER_LEFT,
    MAP_TYPE,
    LOCATION_ENABLED,
    FILTER_FLAGS,
    LINKS_CHECKS,
    STATIONS_CHECKS,
    STATIONS_HASH,
    REQUEST_RENEW,
    TRAINS_UPDATE,
    INFOS_UPDATE,
    PRIVACY_POLICY,
    WHERE_TO_BUY

}
