/*
 * Dispatches Callable events to registered callbacks, grouped first by the event's exact runtime
 * class and then by execution mode. call runs SAME callbacks at once on the caller's thread and
 * hands POST and EXECUTE runs to ActionService for the main thread and a pool thread. Every access
 * to the registry goes through the instance lock, and callbacks whose unregister reports true are
 * dropped after they run. doStop clears all registrations.
 */
package eu.wellatia.sidip.context.services;

import android.content.Context;

import eu.wellatia.sidip.context.annotations.Service;
import eu.wellatia.sidip.context.interfaces.Callable;
import eu.wellatia.sidip.context.interfaces.Callback;
import eu.wellatia.sidip.context.interfaces.CallbackExecution;
import eu.wellatia.sidip.context.interfaces.Executable;
import eu.wellatia.sidip.context.interfaces.Postable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class CallbackService extends BaseService {

	/**
	 * Insertion-ordered sets run callbacks in registration order and hold each callback once by
	 * equals, so registering it again has no effect.
	 */
	private final Map<Class<? extends Callable>, Map<CallbackExecution, Set<Callback<?>>>> callbacks;

	@Service
	private ActionService actionService;

	CallbackService(Context context) {
		super(context);

		callbacks = new HashMap<>();
	}

	@Override
	protected synchronized void doStop() throws Exception {
		callbacks.clear();
	}

	public synchronized void register(Callback<?> callback) {
		if (callback == null) {
			return;
		}

		// The declared type is the key, and call looks up the event's exact getClass, so a
		// callback registered for a supertype or interface never fires for a subclass event.
		Class<? extends Callable> type = callback.type();
		CallbackExecution execution = callback.execution();

		if (execution == null) {
			throw new NullPointerException("Callback Execution cannot be null");
		}

		if (!callbacks.containsKey(type)) {
			callbacks.put(type, new HashMap<>());
		}

		if (!callbacks.get(type).containsKey(execution)) {
			callbacks.get(type).put(execution, new LinkedHashSet<>());
		}

		callbacks.get(type).get(execution).add(callback);
	}

	@SuppressWarnings("unused")
	public synchronized void unregister(Callback<?> callback) {
		if (callback == null) {
			return;
		}

		Class<?> type = callback.type();
		CallbackExecution execution = callback.execution();

		// An unknown type or mode is a no-op; emptied sets and maps are left in place.
		if (!callbacks.containsKey(type) || !callbacks.get(type).containsKey(execution)) {
			return;
		}

		callbacks.get(type).get(execution).remove(callback);
	}

	@SuppressWarnings("unchecked")
	public synchronized <T extends Callable> void call(final T callable) {
		// A null callable throws NullPointerException here; returning when no type entry exists
		// means nothing is queued on either thread.
		Class<? extends Callable> type = callable.getClass();

		if (!callbacks.containsKey(type)) {
			return;
		}

		// SAME runs now while the lock is held; POST and EXECUTE are only queued, so they run
		// after call returns and then wait for this lock. E.g. with A in SAME (unregister true)
		// and B in POST, A runs and is removed before call returns, and B runs later on the main
		// thread.
		same(callable);
		post(callable);
		execute(callable);
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private synchronized <T extends Callable> void onCall(CallbackExecution execution, T callable) {
		Class<? extends Callable> type = callable.getClass();
		// The type entry is gone when doStop cleared the registrations after call queued this task.
		Set<Callback<?>> callbacks = this.callbacks.containsKey(type) ? this.callbacks.get(type).get(execution) : null;

		if (callbacks == null || callbacks.isEmpty()) {
			return;
		}

		Iterator<Callback<?>> iterator = callbacks.iterator();

		while (iterator.hasNext()) {
			Callback callback = iterator.next();
			callback.call(callable);

			// unregister is asked after each call, so a one-shot callback still runs once before
			// the iterator removes it.
			if (callback.unregister()) {
				iterator.remove();
			}
		}
	}

	private <T extends Callable> void same(final T callable) {
		onCall(CallbackExecution.SAME, callable);
	}

	private <T extends Callable> void post(final T callable) {
		Postable postable = new Postable() {

			@Override
			public void onPost() throws Exception {
				onCall(CallbackExecution.POST, callable);
			}
		};

		actionService.post(postable);
	}

	private <T extends Callable> void execute(final T callable) {
		Executable executable = new Executable() {

			@Override
			public void onExecute() throws Exception {
				onCall(CallbackExecution.EXECUTE, callable);
			}
		};

		actionService.execute(executable);
	}
}
