/*
 * Checks CallbackService dispatch. Callbacks for MapReadyCallable are registered with each
 * execution mode and record the thread they ran on, and a one-shot callback drops out after its
 * first call. A second test stops the service right after a posted call and expects no callback
 * and no log under the ActionService tag.
 */
package eu.wellatia.sidip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import eu.wellatia.sidip.context.interfaces.Callback;
import eu.wellatia.sidip.context.interfaces.CallbackExecution;
import eu.wellatia.sidip.context.services.CallbackService;
import eu.wellatia.sidip.model.callables.MapReadyCallable;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CallbacksTest extends AppTest {

    /**
     * Each call adds "EXECUTION threadName" to the list; once is what unregister() returns.
     */
    private static Callback<MapReadyCallable> callback(CallbackExecution execution, boolean once, List<String> threads) {
        return new Callback<MapReadyCallable>() {
            @Override
            public Class<MapReadyCallable> type() {
                return MapReadyCallable.class;
            }

            @Override
            public CallbackExecution execution() {
                return execution;
            }

            @Override
            public boolean unregister() {
                return once;
            }

            @Override
            public void call(MapReadyCallable entity) {
                threads.add(execution + " " + Thread.currentThread().getName());
            }
        };
    }

    @Test
    public void eachExecutionRunsOnItsThreadAndAOneShotCallbackFiresOnce() {
        CallbackService callbacks = service(CallbackService.class);
        // CopyOnWriteArrayList because the EXECUTE callback writes from a background thread.
        List<String> threads = new CopyOnWriteArrayList<>();
        callbacks.register(callback(CallbackExecution.SAME, true, threads));
        callbacks.register(callback(CallbackExecution.POST, false, threads));
        callbacks.register(callback(CallbackExecution.EXECUTE, false, threads));

        callbacks.call(new MapReadyCallable());
        // SAME runs inside call itself, so its entry is already first when call returns.
        assertEquals("SAME " + Thread.currentThread().getName(), threads.get(0));
        // POST and EXECUTE run later; await idles the main looper so the posted one gets its turn.
        await(() -> threads.size() == 3);
        assertTrue(threads.contains("POST " + Looper.getMainLooper().getThread().getName()));
        assertTrue(threads.stream().anyMatch(t -> t.startsWith("EXECUTE bg-thread-")));

        callbacks.call(new MapReadyCallable());
        // The second call adds only two entries, 3 + 2 = 5, since the one-shot SAME callback was
        // removed.
        await(() -> threads.size() == 5);
        assertEquals(1, threads.stream().filter(t -> t.startsWith("SAME")).count());
    }

    @Test
    public void aCallQueuedBeforeTheServiceStopsFindsNoCallbacks() {
        CallbackService callbacks = service(CallbackService.class);
        List<String> threads = new CopyOnWriteArrayList<>();
        callbacks.register(callback(CallbackExecution.POST, false, threads));
        callbacks.call(new MapReadyCallable());
        // Stopped before the looper idles, so the posted call runs with no callbacks left.
        callbacks.onStopService();
        idle(300);
        assertTrue(threads.isEmpty());
        assertTrue(ShadowLog.getLogsForTag("ActionService").isEmpty());
    }
}
