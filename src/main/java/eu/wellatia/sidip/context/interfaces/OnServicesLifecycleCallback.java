/*
 * Four hooks named after the services' start, resume, pause and stop phases.
 */
package eu.wellatia.sidip.context.interfaces;

public interface OnServicesLifecycleCallback {

	void onServicesStarted();
	void onServicesResumed();
	void onServicesPaused();
	void onServicesStopped();
}
