/*
 * Draws the letters from getLetters in equal slots down its height and maps a touch's Y to a slot
 * index. Subclasses can override getLetters. Drawing and touch handling read it afresh each time,
 * so a changed array takes effect on the next draw or touch. mChoose holds the highlighted slot
 * and goes back to -1 on release, on cancel or when there are no letters.
 */
package com.torvator.offlinegambling.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * A vertical bar of letters beside a list. Touching or sliding over it reports the letter under
 * the finger and shows it in the text view given with setTextView until the finger lifts.
 */
public class Sidebar extends View {

    /**
     * The default 27 entries: A to Z, then #.
     */
    protected static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
            "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    private OnTouchingLetterChangedListener mListener;
    private TextView mTextView;
    /**
     * -1 means no letter is highlighted. It also ensures that the first touch always reports a
     * letter.
     */
    private int mChoose = -1;
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Sidebar(Context context) {
        super(context);
    }

    public Sidebar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Sidebar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    protected String[] getLetters() {
        return LETTERS;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        String[] letters = getLetters();
        if (letters == null || letters.length == 0) {
            return;
        }
        float slot = getHeight() / (float) letters.length;
        float maxSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13,
                getResources().getDisplayMetrics());
        // The text is 80% of a slot, capped at 13sp. With 27 letters in 540 px each slot is 20 px,
        // which gives 16 px text unless 13sp is smaller.
        mPaint.setTextSize(Math.min(slot * 0.8f, maxSize));
        mPaint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < letters.length; i++) {
            mPaint.setColor(i == mChoose ? Color.rgb(0x33, 0x99, 0xFF) : Color.DKGRAY);
            // The baseline centres each glyph in its slot. Ascent is negative, so half of slot
            // minus ascent minus descent puts the text's middle at the slot's middle.
            canvas.drawText(letters[i], getWidth() / 2f,
                    slot * i + (slot - mPaint.ascent() - mPaint.descent()) / 2f, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        String[] letters = getLetters();
        int action = event.getAction();
        // On release, on cancel or with nothing to show, the highlight, the shaded background and
        // the popup text are cleared. Returning true keeps the rest of the gesture coming to this
        // view.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
                || letters == null || letters.length == 0) {
            mChoose = -1;
            setBackgroundColor(Color.TRANSPARENT);
            if (mTextView != null) {
                mTextView.setVisibility(View.GONE);
            }
            invalidate();
            return true;
        }
        setBackgroundColor(Color.argb(0x30, 0, 0, 0));
        // Example: height 540 with 27 letters and y 100 gives 100/540*27 = 5.0, so letter F. The
        // cast truncates toward zero, so a y just above the top still gives 0; farther out the
        // index falls out of range and is ignored.
        int index = (int) (event.getY() / getHeight() * letters.length);
        // The listener and the popup are told only when the slot changes, not on every move event.
        if (index != mChoose && index >= 0 && index < letters.length) {
            mChoose = index;
            if (mListener != null) {
                mListener.onTouchingLetterChanged(letters[index]);
            }
            if (mTextView != null) {
                mTextView.setText(letters[index]);
                mTextView.setVisibility(View.VISIBLE);
            }
            invalidate();
        }
        return true;
    }

    public void setTextView(TextView textView) {
        mTextView = textView;
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        mListener = listener;
    }

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }
}
