/*
 * Work item ActionService runs on the main looper's thread, logging any exception it throws.
 */
package eu.wellatia.sidip.context.interfaces;

public interface Postable {

	void onPost() throws Exception;
}
