/*
 * Postable whose main-thread run ActionService schedules getPostDelay milliseconds after posting.
 */
package eu.wellatia.sidip.context.interfaces;

public interface DelayedPostable extends Postable {

	long getPostDelay();
}
