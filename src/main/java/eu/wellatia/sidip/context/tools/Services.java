package eu.wellatia.sidip.context.tools;

import android.content.Context;

import eu.wellatia.sidip.R;
import eu.wellatia.sidip.context.exceptions.ServiceInstantiationException;
import eu.wellatia.sidip.context.interfaces.Service;
import eu.wellatia.sidip.context.services.PropertiesService;
import eu.wellatia.sidip.context.services.ProxyService;

import java.lang.reflect.Constructor;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Class used to instantiate all services and register them to activity or fragment, performing startService, pauseService, resumeService and stopService over all of them. It holds own reference to context.
 * */
public final class Services implements Iterable<Service> {
    /**
     * Services map queried by service class.
     * */
    private final Map<Class<? extends Service>, Service> services = new LinkedHashMap<>();

    /**
     * Context object holding in order to instantiate and bind services.
     * */
    private Context context;

    /**
     * {@code true} if service was started, {@code false} otherwise.
     * */
    private boolean started;

    /**
     * {@code true} if services was paused, {@code false} otherwise.
     * */
    private boolean paused;

    /**
     * Instantiate service with context object passed.
     * @param context Context object passed to every instantiated service.
     * */
    public Services(Context context) {
        this.context = context;
    }

    /**
     * Gets map of all instantiated services.
     * */
    public Map<Class<? extends Service>, Service> getServices() {
        // Returns a copy, so callers cannot add or remove services in this registry; the service
        // objects themselves are shared.
        return new LinkedHashMap<>(services);
    }

    /**
     * Gets service of requested type, if exists.
     * @param clazz Class to check if service exists with that class specified.
     * @return Service object if service was registered with this class. Otherwise return {@code null}.
     * */
    public Service getService(Class<? extends Service> clazz) {
        return services.get(clazz);
    }

    @Override
    public Iterator<Service> iterator() {
        return services.values().iterator();
    }

    /**
     * Handler for activity or fragment service lifecycle {@code onCreate} callback. Instantiate all services, binds the properties service and wraps it in a proxy.
     * @throws ServiceInstantiationException If occurred error on instantiate services.
     * */
    public void onCreateServices() throws ServiceInstantiationException {
        try {
            // Services are created in the order listed in the resource array, and the
            // LinkedHashMap keeps that order for every later lifecycle pass.
            for (String scope : context.getResources().getStringArray(R.array.services)) {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(scope);
                // Each listed class must declare a constructor taking exactly one Context; a
                // missing one ends up as ServiceInstantiationException.
                Constructor<? extends Service> constructor = type.getDeclaredConstructor(new Class[]{Context.class});
                constructor.setAccessible(true);
                services.put(type, constructor.newInstance(new Object[]{context}));
            }
            // Binding runs only after every listed service exists, so the properties service can
            // receive any of them.
            new Binder(context, this).bind(services.get(PropertiesService.class));
            // The proxy replaces the bound instance under the same key, so later lookups of
            // PropertiesService return the proxy, not the raw service.
            services.put(PropertiesService.class,
                    new ProxyService((PropertiesService) services.get(PropertiesService.class)));
        }
        catch (Throwable exception) {
            // Any failure, including a bad class name or a throwing constructor, is wrapped;
            // services created before the failure stay in the map.
            throw new ServiceInstantiationException(exception);
        }
    }

    /**
     * Handler for activity or fragment service lifecycle {@code onStart} callback. Start all services once.
     * */
    void onStartServices() {
        // The flag makes repeated onStart calls a no-op until onStopServices clears it.
        if (!started) {
            started = true;
            for (Service service : services.values())
                service.onStartService();
        }
    }

    /**
     * Handler for activity or fragment service lifecycle {@code onPause} callback. Pause all services once.
     * */
    void onPauseServices() {
        // Pausing twice in a row notifies services only once; onResumeServices clears the flag.
        if (!paused) {
            paused = true;
            for (Service service : services.values())
                service.onPauseService();
        }
    }

    /**
     * Handler for activity or fragment service lifecycle {@code onResume} callback. Resume all services once. 
     * */
    void onResumeServices() {
        // Resume reaches services only after a pause, so the first onResume after start does
        // nothing.
        if (paused) {
            paused = false;
            for (Service service : services.values())
                service.onResumeService();
        }
    }

    /**
     * Handler for activity or fragment service lifecycle {@code onStop} callback. Stop all services once.
     * */
    void onStopServices() {
        // Stop reaches services only if they were started; it leaves the paused flag untouched.
        if (started) {
            started = false;
            for (Service service : services.values())
                service.onStopService();
        }
    }
}
