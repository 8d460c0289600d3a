/*
 * Carries one message string for a callback; it is stored as given and returned unchanged.
 */
package eu.wellatia.sidip.model.callables;

import eu.wellatia.sidip.context.interfaces.Callable;

public class SplashCallable implements Callable {
    private String message;

    public SplashCallable(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
