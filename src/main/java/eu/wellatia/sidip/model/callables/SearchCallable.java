/*
 * Pairs a Source with an untyped payload object for search callbacks; both are stored as given,
 * possibly null, and the getters return them unchanged.
 */
package eu.wellatia.sidip.model.callables;

import eu.wellatia.sidip.context.interfaces.Callable;
import eu.wellatia.sidip.model.Source;

public class SearchCallable implements Callable {
    private Source source;
    private Object object;

    public SearchCallable(Source source, Object object) {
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
