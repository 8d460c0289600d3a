/*
 * Where CallbackService runs a callback: SAME on the caller's thread, POST on the main thread,
 * EXECUTE on a pool thread.
 */
package eu.wellatia.sidip.context.interfaces;

public enum CallbackExecution {

	SAME,
	POST,
	EXECUTE
}
