// Stand-in for miniequalizerlibrary (es.claucookie.miniequalizerlibrary): three bars bouncing while music plays.
package es.claucookie.miniequalizerlibrary;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class EqualizerView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    private float phase;

    public EqualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // XML attributes are not read, so the bars are always white, whereas the library takes
        // their colour and duration from them.
        paint.setColor(Color.WHITE);
    }

    public void animateBars() {
        if (animator != null) {
            return;
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(1000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phase = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    public void stopBars() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        phase = 0f;
        invalidate();
    }

    public boolean isAnimating() {
        return animator != null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float barWidth = getWidth() / 5f;
        for (int i = 0; i < 3; i++) {
            double wave = Math.abs(Math.sin(Math.PI * (phase * (i + 1) + i / 3.0)));
            float barHeight = getHeight() * (0.2f + 0.8f * (float) wave);
            float left = barWidth * (2 * i);
            canvas.drawRect(left, getHeight() - barHeight, left + barWidth, getHeight(), paint);
        }
    }
}
