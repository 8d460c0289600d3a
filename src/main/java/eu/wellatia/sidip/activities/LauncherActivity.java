package eu.wellatia.sidip.activities;

/**
 * Started from the launcher; once it is started the services start, then the main screen opens
 * and this activity finishes.
 */
public class LauncherActivity extends BaseActivity {

    /**
     * Makes this the activity whose start starts the services.
     */
    @Override
    public boolean isLauncher() {
        return true;
    }
}
