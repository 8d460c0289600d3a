/*
 * Carries no data; its class alone lets a callback that matches on this type react to it.
 */
package eu.wellatia.sidip.model.callables;

import eu.wellatia.sidip.context.interfaces.Callable;

public class MapReadyCallable implements Callable {
}
