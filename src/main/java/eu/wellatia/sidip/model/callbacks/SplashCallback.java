/*
 * Binds a callback to SplashCallable and passes only its message string to onCall. execution()
 * defaults to POST and unregister() to false, both overridable; type() and call() are final, so
 * dispatch stays tied to this payload type.
 */
package eu.wellatia.sidip.model.callbacks;

import eu.wellatia.sidip.context.interfaces.Callback;
import eu.wellatia.sidip.context.interfaces.CallbackExecution;
import eu.wellatia.sidip.model.callables.SplashCallable;

public abstract class SplashCallback implements Callback<SplashCallable> {
    @Override
    public CallbackExecution execution() {
        return CallbackExecution.POST;
    }

    @Override
    public final Class<SplashCallable> type() {
        return SplashCallable.class;
    }

    @Override
    public final void call(SplashCallable callable) {
        onCall(callable.getMessage());
    }

    public abstract void onCall(String message);

    @Override
    public boolean unregister() {
        return false;
    }
}
