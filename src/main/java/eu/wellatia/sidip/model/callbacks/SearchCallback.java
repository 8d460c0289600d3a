/*
 * Binds a callback to SearchCallable and forwards its Source and untyped object to onCall, which
 * must check and cast the object itself. execution() defaults to POST and unregister() to false;
 * both stay overridable, while type() and call() are final.
 */
package eu.wellatia.sidip.model.callbacks;

import eu.wellatia.sidip.context.interfaces.Callback;
import eu.wellatia.sidip.context.interfaces.CallbackExecution;
import eu.wellatia.sidip.model.Source;
import eu.wellatia.sidip.model.callables.SearchCallable;

public abstract class SearchCallback implements Callback<SearchCallable> {
    @Override
    public CallbackExecution execution() {
        return CallbackExecution.POST;
    }

    @Override
    public final Class<SearchCallable> type() {
        return SearchCallable.class;
    }

    @Override
    public final void call(SearchCallable callable) {
        onCall(callable.getSource(), callable.getObject());
    }

    public abstract void onCall(Source source, Object object);

    @Override
    public boolean unregister() {
        return false;
    }
}
