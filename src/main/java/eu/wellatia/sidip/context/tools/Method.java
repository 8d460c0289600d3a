package eu.wellatia.sidip.context.tools;

/**
 * Dostępne metody komunikacji ze zdalnym serwerem.
 */
public enum Method {

    /**
     * Metoda GET.
     */
    GET,

    /**
     * Metoda POST.
     */
    POST
}
