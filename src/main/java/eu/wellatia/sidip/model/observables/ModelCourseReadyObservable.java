package eu.wellatia.sidip.model.observables;

import androidx.databinding.BaseObservable;
import androidx.databinding.Bindable;

/**
 * Observer used to store readiness of both model and course
 */
public final class ModelCourseReadyObservable extends BaseObservable {

    // properties
    private boolean modelReady;
    private boolean courseReady;
    private boolean ready;

    /**
     * Getter of readiness
     * @return Are the model and course ready?
     */
    @Bindable
    public boolean isReady() {
        return ready;
    }

    /**
     * Change model readiness to true
     */
    public void setModelReady() {
        this.modelReady = true;
        setReady();
    }

    /**
     * Change course readiness to true
     */
    public void setCourseReady() {
        this.courseReady = true;
        // Nothing resets these flags, so a new instance is needed to wait for a second pair of
        // loads.
        setReady();
    }

    /**
     * Set readiness stored as both model and course readiness
     */
    private synchronized void setReady() {
        // Both flags must be set before the bound view is told anything; a single set flag leaves
        // ready false and sends no notification.
        this.ready = modelReady && courseReady;
        // 0 notifies about change of all properties
        if (ready) notifyPropertyChanged(0);
    }
}
