/*
 * Shows a vertical picker of five rows built from a SpinnerAdapter, with the selected item in the
 * middle row. Each layout pass throws away the children, takes up to seven items around
 * mSelectedPosition from the adapter, and moves them by mOffset. Touch handling adds each drag to
 * mOffset and turns every whole row into a step of the selection through turn and positionAt,
 * which share the wrap rule for scroll cycle. The row height is measured from item 0 and cached in
 * mItemHeight until the data changes. Only setSelection and the end of a gesture call
 * checkSelectionChanged.
 */
package com.torvator.offlinegambling.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.SpinnerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel picker. The selected item sits in the middle row between two lines with two
 * rows of neighbours above and below. Dragging turns the wheel row by row and tapping a neighbour
 * turns it to that row; the listener hears of the new selection when the finger lifts. With scroll
 * cycle on, the first item follows the last.
 */
public class WheelView extends TosAdapterView<SpinnerAdapter> {
    /**
     * Rows shown on each side of the middle row: the measured height is 2 * 2 + 1 = 5 rows. Layout
     * builds one more row on each side so that a row sliding in during a drag is already there.
     */
    private static final int SIDE_ROWS = 2;

    private boolean mScrollCycle;
    /**
     * Applied in onLayout to every child except the middle one.
     */
    private float mUnselectedAlpha = 1f;
    /**
     * Row height in pixels; 0 means not measured yet. onDataChanged sets it back to 0 and
     * itemHeight fills it again.
     */
    private int mItemHeight;
    /**
     * Pixels that all rows are moved down (negative: up) from their rest place. onTouchEvent keeps
     * it within half a row either way.
     */
    private float mOffset;
    /**
     * mLastY gives the step of each move; mDownY tells a tap from a drag on lift.
     */
    private float mLastY, mDownY;
    private View mSelectedView;
    /**
     * Holds the children of the previous layout pass only while onLayout runs, so the adapter can
     * reuse them as convertView.
     */
    private List<View> mRecycler = new ArrayList<View>();
    private Paint mPaint = new Paint();

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A ViewGroup skips onDraw unless this is turned off, and the two lines around the middle
        // row would not be drawn.
        setWillNotDraw(false);
    }

    public void setScrollCycle(boolean scrollCycle) {
        mScrollCycle = scrollCycle;
        // With cycle on or off, different items sit next to the ends, so the rows must be built
        // again.
        requestLayout();
    }

    public void setUnselectedAlpha(float unselectedAlpha) {
        mUnselectedAlpha = unselectedAlpha;
        // Alpha is only set on children in onLayout.
        requestLayout();
    }

    /**
     * @param animate unused: the wheel turns to the item at once
     */
    public void setSelection(int position, boolean animate) {
        // Out-of-range positions are ignored without notice; with an empty adapter every position
        // is out of range.
        if (position < 0 || position >= getCount()) {
            return;
        }
        mSelectedPosition = position;
        // Drops any part-finished drag so that the new item rests in the middle row.
        mOffset = 0;
        requestLayout();
        // Hands the change to the base class, as the touch path does when the finger lifts.
        checkSelectionChanged();
    }

    @Override
    public View getSelectedView() {
        return mSelectedView;
    }

    @Override
    protected void onDataChanged() {
        // The new data may give item 0 another height, so itemHeight measures again on the next
        // pass.
        mItemHeight = 0;
        super.onDataChanged();
    }

    /**
     * Uses 40dp as the lower bound and only item 0 for the real height. For example, at density 2
     * the bound is 80px; if item 0 measures 100px the row height is 100px. The item 0 view is
     * built without a convertView and is never added, and taller items are capped in onLayout.
     */
    private int itemHeight(int widthMeasureSpec) {
        if (mItemHeight == 0) {
            mItemHeight = (int) (40 * getResources().getDisplayMetrics().density);
            if (getCount() > 0) {
                View child = mAdapter.getView(0, null, this);
                child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                mItemHeight = Math.max(mItemHeight, child.getMeasuredHeight());
            }
        }
        return mItemHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for five rows, for example 5 * 80 = 400px; resolveSize lets the parent's spec limit
        // this.
        int height = itemHeight(widthMeasureSpec) * (2 * SIDE_ROWS + 1);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    /**
     * @return the item shown rows rows below the selected one, or INVALID_POSITION if none
     */
    private int positionAt(int rows) {
        int count = getCount();
        int position = mSelectedPosition + rows;
        // The sum above is only used if a selection exists.
        if (mSelectedPosition == INVALID_POSITION) {
            return INVALID_POSITION;
        } else if (mScrollCycle) {
            // Java's % keeps the sign of its left side, so count is added before the second %.
            // With count 5, selection 0 and rows -2: -2 % 5 = -2, then (-2 + 5) % 5 = 3. With few
            // items, several rows can show the same item.
            return ((position % count) + count) % count;
        }
        return position >= 0 && position < count ? position : INVALID_POSITION;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Every child of the last pass is offered for reuse, and the views are rebuilt from
        // scratch on each pass.
        for (int i = 0; i < getChildCount(); i++) {
            mRecycler.add(getChildAt(i));
        }
        removeAllViewsInLayout();
        // Stays null when no item falls in the middle row.
        mSelectedView = null;
        int width = r - l;
        int itemHeight = itemHeight(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY));
        // Middle of the view moved by the current drag.
        float center = (b - t) / 2f + mOffset;
        // Seven rows, -3 to 3. At an offset of half a row, row -3 spans from half a row above the
        // top edge to half a row below it, so it is half visible.
        for (int rows = -SIDE_ROWS - 1; rows <= SIDE_ROWS + 1; rows++) {
            int position = positionAt(rows);
            if (position == INVALID_POSITION) {
                continue;
            }
            // The oldest recycled view is handed over, whatever position it showed before, so the
            // adapter has to bind it fully.
            View convertView = mRecycler.isEmpty() ? null : mRecycler.remove(0);
            View child = mAdapter.getView(position, convertView, this);
            LayoutParams lp = child.getLayoutParams();
            // addViewInLayout does not request another layout during this pass.
            addViewInLayout(child, -1, lp != null ? lp : generateDefaultLayoutParams(), true);
            // AT_MOST caps every item at the row height taken from item 0.
            child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.AT_MOST));
            // Centres the child in its row. For a 400px view, 80px rows, offset 0 and a 60px
            // child: centre 200; row 0 top = 200 - 40 + 10 = 170, so the child spans 170 to 230
            // around 200. Row -1 starts at 90.
            int top = (int) (center + (rows - 0.5f) * itemHeight) + (itemHeight - child.getMeasuredHeight()) / 2;
            child.layout(0, top, width, top + child.getMeasuredHeight());
            // Set on every pass because a recycled view keeps the alpha it had in another row.
            child.setAlpha(rows == 0 ? 1f : mUnselectedAlpha);
            if (rows == 0) {
                mSelectedView = child;
            }
        }
        // Drops the old children that were not reused, for example the rows past the end of a list
        // without cycle.
        mRecycler.clear();
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Rows fill the width and take the height of their content.
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // No lines are drawn until a measure or layout pass has filled mItemHeight.
        if (mItemHeight > 0) {
            mPaint.setColor(Color.LTGRAY);
            float center = getHeight() / 2f;
            // Two 2px bands on the top and bottom edges of the middle row; they stay still while
            // the rows move by mOffset. For height 400 and 80px rows: 159 to 161 and 239 to 241.
            canvas.drawRect(0, center - mItemHeight / 2f - 1, getWidth(), center - mItemHeight / 2f + 1, mPaint);
            canvas.drawRect(0, center + mItemHeight / 2f - 1, getWidth(), center + mItemHeight / 2f + 1, mPaint);
        }
    }

    /**
     * Turns the wheel by rows (positive turns to later items); false if the wheel ends there.
     */
    private boolean turn(int rows) {
        // Uses the same wrap and end rules as layout. When the result is INVALID_POSITION the
        // selection stays as it was. Nothing is reported here; the gesture reports on lift.
        int position = positionAt(rows);
        if (position == INVALID_POSITION) {
            return false;
        }
        mSelectedPosition = position;
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With an empty adapter the gesture is not taken, so the parent or views below can have
        // it.
        if (getCount() == 0) {
            return false;
        }
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = mDownY = y;
                // Keeps a scrolling parent from taking over the vertical drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                mOffset += y - mLastY;
                mLastY = y;
                // Once the rows have moved more than half a row down, the item above becomes the
                // middle one and the offset loses one row. With 80px rows, an offset of 50 becomes
                // -30 after turn(-1). The loop covers fast moves of several rows and stops at the
                // first item of a list without cycle.
                while (mOffset > mItemHeight / 2f && turn(-1)) {
                    mOffset -= mItemHeight;
                }
                // Same as above for upward moves.
                while (mOffset < -mItemHeight / 2f && turn(1)) {
                    mOffset += mItemHeight;
                }
                // The ends of a wheel without cycle do not move past the middle row.
                mOffset = Math.max(-mItemHeight / 2f, Math.min(mItemHeight / 2f, mOffset));
                // The offset only takes effect when onLayout places the rows again.
                requestLayout();
                break;
            case MotionEvent.ACTION_UP:
                // A lift within the touch slop of the down point counts as a tap.
                if (Math.abs(y - mDownY) < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    // Turns to the tapped row, measured from the middle of the view. For a 400px
                    // view and 80px rows, a tap at y = 330 gives (330 - 200) / 80 = 1.625, which
                    // rounds to 2 rows later. A tap on the middle row gives 0 and changes nothing.
                    // A row past the end of a list without cycle is refused by turn.
                    turn(Math.round((y - getHeight() / 2f) / mItemHeight));
                }
                // fall through
            case MotionEvent.ACTION_CANCEL:
                // Lift and cancel both snap the rows back to rest and report the selection once.
                mOffset = 0;
                requestLayout();
                checkSelectionChanged();
                break;
        }
        // Takes every action of the gesture so that move and up events keep arriving.
        return true;
    }
}
