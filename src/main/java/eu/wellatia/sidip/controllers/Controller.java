/*
 * Base for view controllers that keep a root view and a context, hand themselves and the root to
 * the application's Singleton at construction, and leave onCreate and onDestroy to subclasses.
 */
package eu.wellatia.sidip.controllers;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import eu.wellatia.sidip.Singleton;

public abstract class Controller {

    protected View root;

    private Context context;

    /**
     * The application context must be a Singleton or the cast throws; root is stored before that
     * call.
     */
    protected Controller(Context context, View root) {
        this.context = context;
        this.root = root;
        ((Singleton) context.getApplicationContext()).bind(this, root);
    }

    protected Context getContext() {
        return context;
    }

    protected Resources getResources() {
        return context.getResources();
    }

    public final View getRoot() {
        return root;
    }

    public boolean isVisible() {
        return root.getVisibility() == View.VISIBLE;
    }

    public void setVisible(boolean visible) {
        root.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public abstract void onCreate();

    public abstract void onDestroy();
}
