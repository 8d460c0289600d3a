package eu.wellatia.sidip.model.observables;

import androidx.databinding.BaseObservable;
import androidx.databinding.Bindable;

/**
 * Observer used to store readiness of both departures and depot
 */
public final class DeparturesDepotReadyObservable extends BaseObservable {

    // properties
    private boolean departuresReady;
    private boolean depotReady;
    private boolean ready;

    /**
     * Getter of readiness
     * @return Is the depot and departures ready?
     */
    @Bindable
    public boolean isReady() {
        return ready;
    }

    /**
     * Change departures readiness to true
     */
    public void setDeparturesReady() {
        this.departuresReady = true;
        setReady();
    }

    /**
     * Change depot readiness to true
     */
    public void setDepotReady() {
        this.depotReady = true;
        // Calling a setter again after both are ready re-sends the notification each time, since
        // the check does not compare against the old value.
        setReady();
    }

    /**
     * Set readiness stored as both depot and departures readiness
     */
    private synchronized void setReady() {
        // Either setter may be called first; the combined flag turns true only after the second
        // one.
        this.ready = departuresReady && depotReady;
        // 0 notifies about change of all properties
        if (ready) notifyPropertyChanged(0);
    }
}
