/*
 * Base for the services: keeps the Context they were created with and turns each public lifecycle
 * call into an overridable do-hook. Each public hook wraps its do-method in a catch of Throwable
 * that only logs under one shared tag, so a failure in a hook never propagates to the caller.
 */
package eu.wellatia.sidip.context.services;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import eu.wellatia.sidip.Singleton;
import eu.wellatia.sidip.context.interfaces.Service;

public abstract class BaseService implements Service {

	@SuppressWarnings("WeakerAccess")
	protected static final String TAG = "BaseService";

	private Context context;

	protected BaseService(Context context) {
		this.context = context;
	}

	protected Context getContext() {
		return context;
	}

	@SuppressWarnings("unused")
	protected Resources getResources() {
		return context.getResources();
	}

	@SuppressWarnings("unused")
	protected boolean hasPermission(String permission) {
		// Casts the context to Singleton, so a context of any other type throws ClassCastException
		// here.
		return ((Singleton) context).hasPermission(permission);
	}

	protected void doStart() throws Exception {
	}

	protected void doPause() throws Exception {
	}

	protected void doResume() throws Exception {
	}

	protected void doStop() throws Exception {
	}

	@Override
	public final void onStartService() {
		try {
			doStart();
		} catch (Throwable throwable) {
			Log.e(TAG, throwable.getMessage(), throwable);
		}
	}

	@Override
	public final void onPauseService() {
		try {
			doPause();
		} catch (Throwable throwable) {
			Log.e(TAG, throwable.getMessage(), throwable);
		}
	}

	@Override
	public void onResumeService() {
		try {
			doResume();
		} catch (Throwable throwable) {
			Log.e(TAG, throwable.getMessage(), throwable);
		}
	}

	@Override
	public final void onStopService() {
		try {
			doStop();
		} catch (Throwable throwable) {
			Log.e(TAG, throwable.getMessage(), throwable);
		}
	}
}
