/*
 * Pairs a Source with an untyped payload object for marker callbacks; both are stored as given,
 * possibly null, and the getters return them unchanged.
 */
package eu.wellatia.sidip.model.callables;

import eu.wellatia.sidip.context.interfaces.Callable;
import eu.wellatia.sidip.model.Source;

public class MarkerCallable implements Callable {
    private Source source;
    private Object object;

    public MarkerCallable(Source source, Object object) {
        this.source = source;
        this.object = object;
    }

    public Source getSource() {
        return source;
    }

    public Object getObject() {
        return object;
    }
}
