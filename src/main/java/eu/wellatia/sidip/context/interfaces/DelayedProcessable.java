/*
 * Processable giving ActionService.process one millisecond delay before onExecute and another
 * before onPost.
 */
package eu.wellatia.sidip.context.interfaces;

public interface DelayedProcessable extends Processable {

	long getExecuteDelay();
	long getPostDalay();
}
