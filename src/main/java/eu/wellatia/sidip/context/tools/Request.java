package eu.wellatia.sidip.context.tools;

import eu.wellatia.sidip.context.interfaces.OnRequestFinishedCallback;

/**
 * Zapewnia bazowe pola żądania do zdalnego serwera.
 *
 * @param <T> Rodzaj odpowiedzi.
 */
public abstract class Request<T> {

    /**
     * Metoda komunikacji z serwerem zdalnym.
     */
    private Method method;

    /**
     * Callback aktywowany po otrzymaniu odpowiedzi z serwera zdalnego lub wystąpieniu błędu.
     */
    private OnRequestFinishedCallback callback;

    /**
     * Tworzy żądanie do zdalnego serwera.
     *
     * @param method Metoda komunikacji.
     */
    protected Request(Method method) {

        // The method is fixed when the request is created; there is no setter.
        this.method = method;
    }

    /**
     * Pobiera callback.
     *
     * @return Callback aktywowany po otrzymaniu odpowiedzi z serwera zdalnego lub wystąpieniu
     * błędu.
     */
    public OnRequestFinishedCallback getOnRequestFinishedCallback() {

        // Raw type, so the response type of the callback is not checked against T.
        return callback;
    }

    /**
     * Ustawia callbak.
     *
     * @param callback Callback aktywowany po otrzymaniu odpowiedzi z serwera zdalnego lub
     *                 wystąpieniu błędu.
     */
    public void setOnRequestFinishedCallback(OnRequestFinishedCallback callback) {

        this.callback = callback;
    }

    /**
     * Pobiera metodę komunikacji.
     *
     * @return Metoda komunikacji.
     */
    public Method getMethod() {

        return method;
    }

    /**
     * Pobiera nazwę metody przetwarzającej treść żądania po stronie serwera zdalnego.
     *
     * @return Nazwa metody.
     */
    public abstract String getFunction();

    /**
     * Pobiera treść żądania.
     *
     * @return Treść żądania.
     */
    public String getQuery() {

        // Null by default, meaning the request has no body; subclasses override it to send one.
        return null;
    }

    /**
     * Parsuje ciąg tekstowy z odpowiedzią ze zdalnego serwera.
     *
     * @param response Odpowiedź z serwera zdalnego.
     * @return Obiekt reprezentujący odpowiedź.
     */
    public abstract T parse(String response);
}
