/*
 * Subscriber to one Callable type that names its execution mode and whether to drop itself after
 * each call.
 */
package eu.wellatia.sidip.context.interfaces;

public interface Callback<T extends Callable> {

	Class<T> type();
	CallbackExecution execution();
	boolean unregister();

	void call(T entity);
}
