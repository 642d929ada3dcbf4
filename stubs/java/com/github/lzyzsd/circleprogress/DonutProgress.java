/*
 * Small working replacement of the circleprogress library's DonutProgress (served by no registry
 * here), written from the app's calls: a ring that fills with the progress (0 to 100), an optional
 * picture in its middle and a text under it.
 */
package com.github.lzyzsd.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class DonutProgress extends View {

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();
    private float progress;
    private int finishedStrokeColor = Color.rgb(66, 145, 241);
    private String innerBottomText = "";
    private Drawable attribute;

    public DonutProgress(Context context) {
        this(context, null);
    }

    public DonutProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        textPaint.setColor(Color.rgb(66, 145, 241));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14 * getResources().getDisplayMetrics().density);
    }

    /**
     * Clamps the value to 0 to 100 (150 gives 100, -5 gives 0). The library instead keeps a
     * settable max and wraps anything above it, so 150 with max 100 shows as 50.
     */
    public void setProgress(float progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public void setFinishedStrokeColor(int color) {
        finishedStrokeColor = color;
        invalidate();
    }

    public void setInnerBottomText(String text) {
        innerBottomText = text == null ? "" : text;
        invalidate();
    }

    public void setInnerBottomTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    public void setInnerBottomTextSize(float size) {
        textPaint.setTextSize(size);
        invalidate();
    }

    /** The picture drawn in the middle of the ring. */
    public void setAttributeResourceId(int resId) {
        attribute = getResources().getDrawable(resId);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = Math.min(getWidth(), getHeight()) / 12f;
        ring.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        ringPaint.setStrokeWidth(stroke);
        ringPaint.setColor(Color.LTGRAY);
        canvas.drawArc(ring, 0, 360, false, ringPaint);
        ringPaint.setColor(finishedStrokeColor);
        canvas.drawArc(ring, -90, progress * 3.6f, false, ringPaint);
        if (attribute != null) {
            int size = (int) (Math.min(getWidth(), getHeight()) / 3f);
            int left = (getWidth() - size) / 2;
            int top = (getHeight() - size) / 2;
            attribute.setBounds(left, top, left + size, top + size);
            attribute.draw(canvas);
        }
        canvas.drawText(innerBottomText, getWidth() / 2f, getHeight() * 0.8f, textPaint);
    }
}
