/*
 * Draws the image clipped to the largest circle centred in the view, reusing one Path on every
 * frame.
 */
package com.torvator.offlinegambling.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView drawn as a circle, used for avatars that BitmapUtils loads into it from a URL.
 */
public class AsyncRoundedImageView extends ImageView {

    private Path mClip = new Path();

    public AsyncRoundedImageView(Context context) {
        super(context);
    }

    public AsyncRoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AsyncRoundedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mClip.reset();
        // The radius is half the shorter side. A 200 by 100 view gets a circle of radius 50
        // centred at 100,50.
        mClip.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f,
                Path.Direction.CW);
        // save and restore limit the clip to this view's own drawing; without restore, later
        // drawing on the canvas would stay clipped.
        canvas.save();
        canvas.clipPath(mClip);
        super.onDraw(canvas);
        canvas.restore();
    }
}
