/*
 * Builds the services and the binder when the process starts, in that order because the binder is
 * given the services. It then registers an ActivityLifecycler whose started callback opens the
 * main screen. Activities reach the shared binder through bind, and the getters return the same
 * two instances for the life of the process.
 */
package eu.wellatia.sidip;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import eu.wellatia.sidip.activities.MainActivity;
import eu.wellatia.sidip.context.interfaces.OnServicesLifecycleCallback;
import eu.wellatia.sidip.context.tools.ActivityLifecycler;
import eu.wellatia.sidip.context.tools.Binder;
import eu.wellatia.sidip.context.tools.Services;

/**
 * The application: creates the services and their binder, and opens the main screen once the
 * launcher has started the services.
 */
public class Singleton extends Application {

    private Services services;

    private Binder binder;

    @Override
    public void onCreate() {
        super.onCreate();
        services = new Services(this);
        services.onCreateServices();
        // The binder takes the services object, so it is created only after onCreateServices has
        // run.
        binder = new Binder(this, services);
        binder.onCreate();
        registerActivityLifecycleCallbacks(new ActivityLifecycler(this, new OnServicesLifecycleCallback() {

            @Override
            public void onServicesStarted() {
                // FLAG_ACTIVITY_NEW_TASK is required because this starts an activity from the
                // application context rather than from an activity; without it Android throws.
                startActivity(new Intent(Singleton.this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }

            @Override
            public void onServicesResumed() {
            }

            @Override
            public void onServicesPaused() {
            }

            @Override
            public void onServicesStopped() {
            }
        }));
    }

    public Services getServices() {
        return services;
    }

    public Binder getBinder() {
        return binder;
    }

    public void bind(Object object, View view) {
        binder.bind(object, view);
    }

    public boolean hasPermission(String permission) {
        // True only for PERMISSION_GRANTED; a denied or never-requested permission gives false.
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
