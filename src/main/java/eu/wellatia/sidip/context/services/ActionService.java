/*
 * Runs work either on the main looper's thread through a Handler or on a cached pool of background
 * threads, wrapping every task so its exceptions are logged rather than thrown. The constructor
 * renames the main thread and names pool threads with a running count, which lets isPost and
 * isExecutable tell the current thread apart by name prefix. process chains the two: onExecute on
 * a pool thread, then onPost queued to the main thread. doStop swaps in a fresh pool built from
 * the same thread factory.
 */
package eu.wellatia.sidip.context.services;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import eu.wellatia.sidip.context.interfaces.DelayedExecutable;
import eu.wellatia.sidip.context.interfaces.DelayedPostable;
import eu.wellatia.sidip.context.interfaces.DelayedProcessable;
import eu.wellatia.sidip.context.interfaces.Executable;
import eu.wellatia.sidip.context.interfaces.Postable;
import eu.wellatia.sidip.context.interfaces.Processable;

import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class ActionService extends BaseService {

	private static final String TAG = "ActionService";
	private static final String UI_THREAD_NAME = "ui-thread";
	private static final String BG_THREAD_NAME = "bg-thread";

	private ExecutorService executor;
	/**
	 * Bound to the main looper; doStop does not clear runnables already queued here.
	 */
	private Handler handler;
	private ThreadFactory threadFactory;

	ActionService(Context context) {
		super(context);

		handler = new Handler(getContext().getMainLooper());

		{
			// Renames the main looper's thread to the ui-thread prefix that isPost checks and
			// raises it to maximum priority, which changes that thread for the whole process.
			Thread thread = handler.getLooper().getThread();
			thread.setName(UI_THREAD_NAME);
			thread.setPriority(Thread.MAX_PRIORITY);
		}

		// Kept in a field so doStop can build a new pool with the same factory; the counter lives
		// in the factory, so numbering continues across restarts, e.g. bg-thread-3 follows
		// bg-thread-1 and bg-thread-2.
		threadFactory = new ThreadFactory() {

			private final AtomicInteger counter = new AtomicInteger();

			@Override
			public Thread newThread(Runnable runnable) {
				Thread thread = new Thread(runnable);
				thread.setName(String.format(Locale.getDefault(), "%s-%d", BG_THREAD_NAME, counter.incrementAndGet()));
				thread.setPriority(Thread.NORM_PRIORITY);
				thread.setDaemon(false);

				return thread;
			}
		};
		// A cached pool starts a new thread when none is idle and reuses idle ones, so concurrent
		// tasks do not wait behind each other.
		executor = Executors.newCachedThreadPool(threadFactory);
	}

	@Override
	protected void doStop() throws Exception {
		// Interrupts running tasks, so sleeping delays end early; later execute calls go to a new
		// pool, so the services can start again.
		executor.shutdownNow();
		executor = Executors.newCachedThreadPool(threadFactory);
	}

	@SuppressWarnings("unused")
	public boolean isPost() {
		// True on the renamed main thread or any thread whose name begins with ui-thread; pool
		// threads are named bg-thread-N and never match.
		return Thread.currentThread().getName().startsWith(UI_THREAD_NAME);
	}

	@SuppressWarnings("unused")
	public boolean isExecutable() {
		return Thread.currentThread().getName().startsWith(BG_THREAD_NAME);
	}

	@SuppressWarnings("WeakerAccess")
	public void execute(final Executable executable) {
		Objects.requireNonNull(executable, "Executable cannot be null");

		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				try {
					executable.onExecute();
				} catch (Throwable throwable) {
					Log.e(TAG, throwable.getMessage(), throwable);
				}
			}
		};

		executor.execute(runnable);
	}

	@SuppressWarnings("unused")
	public void execute(final DelayedExecutable executable) {
		Objects.requireNonNull(executable, "Executable cannot be null");

		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				try {
					// Sleeps on the pool thread, occupying it for the whole delay; a negative
					// delay makes sleep throw IllegalArgumentException and an interrupt from
					// doStop throws InterruptedException, and either way onExecute is skipped and
					// the exception logged.
					Thread.sleep(executable.getExecuteDelay());
					executable.onExecute();
				} catch (Throwable throwable) {
					Log.e(TAG, throwable.getMessage(), throwable);
				}
			}
		};

		executor.execute(runnable);
	}

	@SuppressWarnings("WeakerAccess")
	public void post(final Postable postable) {
		Objects.requireNonNull(postable, "Postable cannot be null");

		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				try {
					postable.onPost();
				} catch (Throwable throwable) {
					Log.e(TAG, throwable.getMessage(), throwable);
				}
			}
		};

		// Queues behind messages already waiting on the main thread, so it runs later even when
		// called from the main thread.
		handler.post(runnable);
	}

	@SuppressWarnings("unused")
	public void post(final DelayedPostable postable) {
		Objects.requireNonNull(postable, "Postable cannot be null");

		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				try {
					postable.onPost();
				} catch (Throwable throwable) {
					Log.e(TAG, throwable.getMessage(), throwable);
				}
			}
		};

		// The delay is read once, on the calling thread, at scheduling time; Handler treats a
		// negative delay as zero.
		handler.postDelayed(runnable, postable.getPostDelay());
	}

	@SuppressWarnings("unused")
	public void process(final Processable processable) {
		Objects.requireNonNull(processable, "Processable cannot be null");

		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				try {
					long executeDelay = 0L;
					long postDelay = 0L;

					// Delays are read on the pool thread when the task runs; a plain Processable
					// gets zero for both.
					if (processable instanceof DelayedProcessable) {
						executeDelay = ((DelayedProcessable) processable).getExecuteDelay();
						postDelay = ((DelayedProcessable) processable).getPostDalay();
					}

					// The > 0 checks treat zero or negative delays as none, so sleep never sees a
					// negative value. E.g. executeDelay 500 and postDelay 200: onExecute starts
					// about 500 ms after the task begins, and onPost runs at least 200 ms after
					// onExecute returns.
					if (executeDelay > 0L) {
						Thread.sleep(executeDelay);
					}

					processable.onExecute();

					// Reached only if onExecute returned normally; if it threw, the outer catch
					// logs it and onPost never runs.
					Runnable postRunnable = new Runnable() {

						@Override
						public void run() {
							try {
								// onPost failures are caught here on the main thread, separately
								// from the outer catch on the pool thread.
								processable.onPost();
							} catch (Throwable throwable) {
								Log.e(TAG, throwable.getMessage(), throwable);
							}
						}
					};

					if (postDelay > 0L) {
						handler.postDelayed(postRunnable, postDelay);
					} else {
						handler.post(postRunnable);
					}
				} catch (Throwable throwable) {
					Log.e(TAG, throwable.getMessage(), throwable);
				}
			}
		};

		executor.execute(runnable);
	}
}
