package eu.wellatia.sidip.activities;

import android.app.Activity;

/**
 * Every activity of the app; ActivityLifecycler asks each which part of the service lifecycle it
 * drives.
 */
public abstract class BaseActivity extends Activity {

    /**
     * Both default to false, so an activity drives no part of the service lifecycle unless it
     * overrides one.
     */
    public boolean isLauncher() {
        return false;
    }

    public boolean isMain() {
        return false;
    }
}
