/*
 * Executable whose pool-thread run ActionService delays by getExecuteDelay milliseconds before
 * onExecute.
 */
package eu.wellatia.sidip.context.interfaces;

public interface DelayedExecutable extends Executable {

	long getExecuteDelay();
}
