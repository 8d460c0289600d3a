/*
 * Lifecycle contract of start, pause, resume and stop hooks; BaseService implements it by
 * delegating to overridable do-methods.
 */
package eu.wellatia.sidip.context.interfaces;

public interface Service {

	void onStartService();
	void onPauseService();
	void onResumeService();
	void onStopService();
}
