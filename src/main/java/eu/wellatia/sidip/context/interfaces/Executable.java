/*
 * Work item ActionService runs on a background pool thread, logging any exception it throws.
 */
package eu.wellatia.sidip.context.interfaces;

public interface Executable {

	void onExecute() throws Exception;
}
