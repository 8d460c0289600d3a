package eu.wellatia.sidip.model.observables;

import androidx.databinding.BaseObservable;
import androidx.databinding.Bindable;

/**
 * Observer used to store readiness of both data and map
 */
public final class DataMapReadyObservable extends BaseObservable {

    // properties
    private boolean mapReady;
    private boolean dataReady;
    private boolean ready;

    /**
     * Getter of readiness
     * @return Is the data and map ready?
     */
    @Bindable
    public boolean isReady() {
        return ready;
    }

    /**
     * Change map readiness to true
     */
    public void setMapReady() {
        this.mapReady = true;
        // The notification is sent only when both map and data are ready, so a binding sees at
        // most the final change.
        setReady();
    }

    /**
     * Change data readiness to true
     */
    public void setDataReady() {
        this.dataReady = true;
        setReady();
    }

    /**
     * Set readiness stored as both map and data readiness
     */
    private synchronized void setReady() {
        // Readiness only ever turns true: both flags start false and no method clears them, so
        // once set it stays set.
        this.ready = mapReady && dataReady;
        // 0 notifies about change of all properties
        if (ready) notifyPropertyChanged(0);
    }
}
