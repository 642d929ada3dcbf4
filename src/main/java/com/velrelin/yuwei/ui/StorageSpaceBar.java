package com.velrelin.yuwei.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * A horizontal bar showing how much of a storage is used: the whole width stands for the full
 * value set by setFullValue, and the used part is drawn from left with the drawable given to
 * setSpaceValue. startAnimation lets the used part grow from empty to its size.
 */
public class StorageSpaceBar extends View {

    private static final long ANIMATION_DURATION = 800;

    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private long fullValue;
    private long spaceValue;
    private Drawable spaceDrawable;
    /** Share of the used part drawn so far, 0 to 1. */
    private float drawnFraction = 1f;

    public StorageSpaceBar(Context context) {
        this(context, null);
    }

    public StorageSpaceBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        backgroundPaint.setColor(Color.LTGRAY);
    }

    public void setFullValue(long fullValue) {
        this.fullValue = fullValue;
        invalidate();
    }

    public void setSpaceValue(int drawableRes, long spaceValue) {
        this.spaceDrawable = getResources().getDrawable(drawableRes);
        this.spaceValue = spaceValue;
        invalidate();
    }

    /** Used part as a share of the full value, 0 to 1 (0 when no full value is known). */
    private float getUsedFraction() {
        if (fullValue <= 0) {
            return 0f;
        }
        return Math.max(0f, Math.min(1f, (float) spaceValue / fullValue));
    }

    public void startAnimation() {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(ANIMATION_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                drawnFraction = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int top = getPaddingTop();
        int bottom = getHeight() - getPaddingBottom();
        canvas.drawRect(getPaddingLeft(), top, getPaddingLeft() + width, bottom, backgroundPaint);
        if (spaceDrawable != null) {
            int usedWidth = (int) (width * getUsedFraction() * drawnFraction);
            spaceDrawable.setBounds(getPaddingLeft(), top, getPaddingLeft() + usedWidth, bottom);
            spaceDrawable.draw(canvas);
        }
    }
}
