/*
 * Tracks a horizontal drag from the down position and, once it passes the touch slop, moves and
 * fades the view with the finger. On release past a third of the width it slides the view off and
 * calls the dismiss callback; a shorter release or a cancel slides it back. Only the view given to
 * the constructor moves, whatever view the event comes from.
 */
package eu.wellatia.sidip.model.tools;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Lets a view be swiped away sideways: past a third of its width it slides out and the dismiss
 * callback runs, a shorter swipe slides it back.
 */
public class SwipeDismissTouchListener implements View.OnTouchListener {

    private static final int DURATION = 200;

    private final View view;
    /**
     * Distance in pixels a finger must move before a drag counts as a swipe.
     */
    private final int slop;
    private DismissCallbackAdapter callback;
    private float downX;
    private boolean swiping;

    public SwipeDismissTouchListener(View view) {
        this.view = view;
        this.slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
    }

    public void setDismissCallback(DismissCallbackAdapter callback) {
        this.callback = callback;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        float deltaX = event.getRawX() - downX;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                swiping = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                // Or-assigned, so once the slop is passed the gesture stays a swipe until the next
                // down.
                swiping |= Math.abs(deltaX) > slop;
                if (swiping) {
                    view.setTranslationX(deltaX);
                    // Example: width 300 and deltaX 150 give alpha 0.5; 300 or more gives 0.
                    view.setAlpha(1F - Math.min(1F, Math.abs(deltaX) / view.getWidth()));
                }
                return true;
            case MotionEvent.ACTION_UP:
                // Example: width 300 makes the threshold 100, so a -120 swipe animates out to
                // -300.
                if (swiping && Math.abs(deltaX) > view.getWidth() / 3F) {
                    view.animate().translationX(Math.signum(deltaX) * view.getWidth()).alpha(0F)
                            .setDuration(DURATION).setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // Clears the listener so later animations on this view do not
                                    // call onDismiss again.
                                    view.animate().setListener(null);
                                    if (callback != null) {
                                        callback.onDismiss();
                                    }
                                    view.setTranslationX(0F);
                                    view.setAlpha(1F);
                                }
                            });
                    return true;
                }
                // fall through: a short swipe slides back
            case MotionEvent.ACTION_CANCEL:
                view.animate().translationX(0F).alpha(1F).setDuration(DURATION).setListener(null);
                // Up or cancel is consumed only if a swipe took place.
                return swiping;
            default:
                return false;
        }
    }

    public abstract static class DismissCallbackAdapter {

        public void onDismiss() {
        }
    }
}
