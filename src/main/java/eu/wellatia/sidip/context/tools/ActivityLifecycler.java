/*
 * Ties the service lifecycle to activity callbacks. When a launcher activity starts, services are
 * started through actionService.process, then the callback is told and the launcher finished in
 * onPost; resume, pause and destroy of the main activity resume, pause and stop the services and
 * notify the callback. Every activity passed in is cast to BaseActivity, so any other activity
 * type fails with ClassCastException.
 */
package eu.wellatia.sidip.context.tools;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import eu.wellatia.sidip.Singleton;
import eu.wellatia.sidip.activities.BaseActivity;
import eu.wellatia.sidip.context.annotations.Service;
import eu.wellatia.sidip.context.interfaces.OnServicesLifecycleCallback;
import eu.wellatia.sidip.context.interfaces.Processable;
import eu.wellatia.sidip.context.services.ActionService;
import eu.wellatia.sidip.context.services.CallbackService;

public final class ActivityLifecycler implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = ActivityLifecycler.class.getSimpleName();

    private Singleton singleton;

    private OnServicesLifecycleCallback callback;

    @Service
    private CallbackService callbackService;

    @Service
    private ActionService actionService;

    public ActivityLifecycler(Singleton singleton, OnServicesLifecycleCallback callback) {

        this.singleton = singleton;
        this.callback = callback;
        // Fills the annotated actionService and callbackService fields; this must happen here,
        // before any activity callback uses actionService.
        this.singleton.getBinder().bind(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(final Activity activity) {

        if (((BaseActivity) activity).isLauncher()) {

            final Processable processable = new Processable() {

                @Override
                public void onExecute() throws Exception {

                    // Started in onExecute, handed to actionService.process, while the callback
                    // and finishing the launcher are left to onPost.
                    singleton.getServices().onStartServices();
                }

                @Override
                public void onPost() throws Exception {

                    callback.onServicesStarted();
                    activity.finish();
                }
            };
            actionService.process(processable);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {

        if (((BaseActivity) activity).isMain()) {

            this.singleton.getServices().onResumeServices();
            this.callback.onServicesResumed();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {

        if (((BaseActivity) activity).isMain()) {

            this.singleton.getServices().onPauseServices();
            this.callback.onServicesPaused();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

        // Services stop when the main activity is destroyed, not when it is only stopped, so a
        // stopped but living main activity keeps them paused.
        if (((BaseActivity) activity).isMain()) {

            this.singleton.getServices().onStopServices();
            this.callback.onServicesStopped();
        }
    }
}
