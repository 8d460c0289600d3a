package eu.wellatia.sidip.context.tools;

import android.content.Context;
import android.view.View;

import eu.wellatia.sidip.context.annotations.Bind;
import eu.wellatia.sidip.context.annotations.SystemService;
import eu.wellatia.sidip.context.exceptions.ServiceInstantiationException;
import eu.wellatia.sidip.context.interfaces.Service;
import eu.wellatia.sidip.controllers.Controller;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

/**
 * Obsługa wstrzykiwania kontrolerów i widoków. Podczas pracy z nią należy używać adnotacji
 * {@link eu.wellatia.sidip.context.annotations.Service}, {@link SystemService} oraz
 * {@link Bind} w zależności od sytuacji. Istotne jest aby klasy obsługujące kontrolery posiadały
 * konstruktor: {@link Context, View}.
 */
public final class Binder {

    /**
     * Obiekt kontekstu używany do instancjowania klas kontrolerów oraz innych obiektów i usług
     * systemowych.
     */
    private Context context;

    /**
     * Instancji usług.
     */
    private Services services;

    public Binder(Context context, Services services) {

        this.context = context;
        this.services = services;
    }

    /**
     * Callback wywoływany operacyjnym menadżerze usług po utworzeniu wszystkich instancji
     * {@link Service}. Wywołuje metodę {@link Binder#bind(Object)} dla wszystkich obsługiwanych
     * instancji.
     */
    public void onCreate() {

        // Called once every service exists, so services can inject each other whatever order they
        // were created in.
        for (Service service : services) {

            this.bind(service);
        }
    }

    /**
     * Służy do wstrzykiwania usług i obiektów systemowych.
     *
     * @param obj Obiekt, którego pola mają zostać wypełnione.
     */
    public void bind(Object obj) {

        try {

            // Only fields declared by the object's own class are filled; annotated fields of
            // superclasses are left as they are.
            for (Field field : obj.getClass().getDeclaredFields()) {

                if (field.isAnnotationPresent(eu.wellatia.sidip.context.annotations.Service.class)) {

                    this.injectService(obj, field);
                } else if (field.isAnnotationPresent(SystemService.class)) {

                    this.injectSystemService(obj, field);
                }
            }
        } catch (Throwable thr) {

            // Any failure, including a missing service or a reflection error, is wrapped into one
            // unchecked exception.
            throw new ServiceInstantiationException(thr);
        }
    }

    /**
     * Służy do wstrzykiwania widoków.
     *
     * @param obj  Obiekt, którego pola mają zostać wypełnione.
     * @param view Głowny widok ekranu.
     */
    public void bind(Object obj, View view) {

        try {

            for (Field field : obj.getClass().getDeclaredFields()) {

                // Bind is checked first, so a field carrying both Bind and Service is filled as a
                // view.
                if (field.isAnnotationPresent(Bind.class)) {

                    this.injectView(obj, field, view);
                } else if (field.isAnnotationPresent(eu.wellatia.sidip.context.annotations.Service.class)) {

                    this.injectService(obj, field);
                } else if (field.isAnnotationPresent(SystemService.class)) {

                    this.injectSystemService(obj, field);
                }
            }
        } catch (Throwable thr) {

            throw new ServiceInstantiationException(thr);
        }
    }

    /**
     * Wstrzykuje usługę, która jest śledzona przez {@link Binder}.
     *
     * @param obj   Obiekt, którego pole ma zostać wypełnione.
     * @param field Wstrzykiwane pole.
     * @throws Throwable Wyjątek zgłaszany podczas próby ustawienia wartości pola.
     */
    private void injectService(Object obj, Field field) throws Throwable {

        field.setAccessible(true);
        // The lookup uses the declared field type, so the field must be typed as the service class
        // itself.
        Object service = services.getService((Class) field.getType());
        field.set(obj, service);
    }

    /**
     * Wstrzykuje pole, które jest reprezentowane przez usługę systemową, np.
     * {@link android.location.LocationManager}, {@link android.net.ConnectivityManager}.
     *
     * @param obj   Obiekt, którego pole ma zostać wypełnione.
     * @param field Wstrzykiwane pole.
     * @throws Throwable Wyjątek zgłaszany podczas próby ustawienia wartości pola.
     */
    private void injectSystemService(Object obj, Field field) throws Throwable {

        field.setAccessible(true);
        SystemService systemService = field.getAnnotation(SystemService.class);
        Object service = context.getSystemService(systemService.value());
        field.set(obj, service);
    }

    /**
     * Wstrzykuje widok ekranu.
     *
     * @param obj   Obiekt, którego pole ma zostać wypełnione.
     * @param field Wstrzykiwane pole.
     * @throws Throwable Wyjątek zgłaszany podczas próby ustawienia wartości pola.
     */
    private void injectView(Object obj, Field field, View view) throws Throwable {

        field.setAccessible(true);
        Bind bind = field.getAnnotation(Bind.class);
        // Controller fields need a (Context, View) constructor and a Controller type; the
        // controller gets the found view and onCreate runs after the field is set.
        if (bind.controller()) {

            Class<?> clazz = field.getType();
            Constructor<?> c = clazz.getDeclaredConstructor(Context.class, View.class);
            Controller instance = (Controller) c.newInstance(context, view.findViewById(bind.value()));
            field.set(obj, instance);
            instance.onCreate();
        } else {

            field.set(obj, view.findViewById(bind.value()));
        }
    }
}
