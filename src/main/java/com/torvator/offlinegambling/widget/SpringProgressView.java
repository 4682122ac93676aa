/*
 * Draws a light gray rounded track over the whole view, then a blue rounded bar on top whose width
 * is currentCount divided by maxCount, clamped to 0..1. Each setter stores its value and
 * invalidates, so the bar redraws after either call.
 */
package com.torvator.offlinegambling.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A rounded progress bar: the filled part is currentCount out of maxCount of its width.
 */
public class SpringProgressView extends View {

    private float maxCount = 100;
    private float currentCount;
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF mRect = new RectF();

    public SpringProgressView(Context context) {
        super(context);
    }

    public SpringProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpringProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A corner radius of half the height gives fully round ends.
        float radius = getHeight() / 2f;
        mRect.set(0, 0, getWidth(), getHeight());
        mPaint.setColor(Color.LTGRAY);
        canvas.drawRoundRect(mRect, radius, radius, mPaint);
        // A max of zero or less draws no fill instead of dividing by it. Example: 30 of 120 on a
        // 400 px view fills 100 px, and 150 of 120 clamps to the full width.
        float section = maxCount > 0 ? Math.max(0, Math.min(currentCount / maxCount, 1)) : 0;
        if (section > 0) {
            // The fill reuses the track's rect; only its right edge moves, so it keeps the same
            // height and left edge.
            mRect.right = getWidth() * section;
            mPaint.setColor(Color.rgb(0x33, 0x99, 0xFF));
            canvas.drawRoundRect(mRect, radius, radius, mPaint);
        }
    }

    public void setMaxCount(float maxCount) {
        this.maxCount = maxCount;
        invalidate();
    }

    public void setCurrentCount(float currentCount) {
        this.currentCount = currentCount;
        invalidate();
    }
}
