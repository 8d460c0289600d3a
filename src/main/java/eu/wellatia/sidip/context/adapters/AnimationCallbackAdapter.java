/*
 * No-op base for AnimationCallback, so a subclass overrides only the start or the end hook it
 * needs.
 */
package eu.wellatia.sidip.context.adapters;

import eu.wellatia.sidip.context.interfaces.AnimationCallback;

public abstract class AnimationCallbackAdapter implements AnimationCallback {

	public void onAnimationStart() {
	}

	public void onAnimationEnd() {
	}
}
