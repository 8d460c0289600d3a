/*
 * Declares two no-argument callbacks, onClosed and onOpened, for implementers.
 */
package eu.wellatia.sidip.views;

public interface OnDrawerCallback {
    void onClosed();

    void onOpened();
}
