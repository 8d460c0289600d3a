/*
 * Listener contract with one hook for an animation's start and one for its end.
 */
package eu.wellatia.sidip.context.interfaces;

public interface AnimationCallback {

	void onAnimationStart();

	void onAnimationEnd();
}
