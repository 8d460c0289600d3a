/*
 * Two-step work item: ActionService.process runs onExecute on a pool thread, then onPost on the
 * main thread.
 */
package eu.wellatia.sidip.context.interfaces;

public interface Processable {

	void onExecute() throws Exception;
	void onPost() throws Exception;
}
