// Stand-in for CircularReveal (io.codetail.animation): reveals a view by growing its clip bounds around the centre.
package io.codetail.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.View;

public class ViewAnimationUtils {

    public static SupportAnimator createCircularReveal(final View view, final int centerX, final int centerY,
                                                       float startRadius, float endRadius) {
        ValueAnimator animator = ValueAnimator.ofFloat(startRadius, endRadius);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int radius = (int) (float) (Float) animation.getAnimatedValue();
                // The view is clipped to a square around the centre, not to the circle the library
                // draws, so corners show early.
                view.setClipBounds(new Rect(centerX - radius, centerY - radius, centerX + radius, centerY + radius));
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setClipBounds(null);
            }
        });
        return new SupportAnimator(animator);
    }
}
