package app.core;

import android.animation.ValueAnimator;
import android.widget.TextView;

/**
 * Cancels the animation once the text view is no longer shown.
 */
public final class AnimationHideListener implements ValueAnimator.AnimatorUpdateListener {
    public final TextView textView;

    public AnimationHideListener(TextView textView) {
        this.textView = textView;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animator) {
        // isShown() is also false when an ancestor is hidden or the view is detached, so the
        // animation stops then too.
        if (!textView.isShown())
            animator.cancel();
    }
}
