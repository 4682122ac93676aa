/*
 * Builds one equal-width TextView tab per adapter page when setViewPager is called, then follows
 * the pager through a page change listener. select colours the chosen tab's text and stores its
 * index, and dispatchDraw draws a 3dp underline beneath that tab, on top of the children. The
 * adapter's count is read only in setViewPager, so the tabs follow later adapter changes only if
 * it is called again.
 */
package com.torvator.offlinegambling.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs, one per page of a ViewPager, titled with the pages' titles. Tapping a tab shows
 * its page, and the tab of the shown page is underlined.
 */
public class TabView extends LinearLayout {

    private static final int COLOR_SELECTED = Color.rgb(0x33, 0x99, 0xFF);
    private int mSelected = -1;
    private Paint mPaint = new Paint();

    public TabView(Context context) {
        this(context, null);
    }

    public TabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setWillNotDraw(false);
    }

    public void setViewPager(final ViewPager pager) {
        removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        // Converts 12dp of vertical padding to pixels, which is 24 px at density 2.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            // A final copy lets each click listener capture its own page index.
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(0, padding, 0, padding);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });
            // A width of 0 with weight 1 shares the row equally among the tabs.
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                select(position);
            }
        });
        // Marks the starting page, since the listener above hears only of later page changes.
        select(pager.getCurrentItem());
    }

    private void select(int position) {
        mSelected = position;
        for (int i = 0; i < getChildCount(); i++) {
            ((TextView) getChildAt(i)).setTextColor(i == position ? COLOR_SELECTED : Color.DKGRAY);
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // getChildAt returns null for -1 or an index past the last tab, so no line is drawn before
        // the first select or for a page without a tab.
        View tab = getChildAt(mSelected);
        if (tab != null) {
            mPaint.setColor(COLOR_SELECTED);
            float line = 3 * getResources().getDisplayMetrics().density;
            // Drawn after the children so the line lies over them, along the bottom edge from the
            // selected tab's left to its right.
            canvas.drawRect(tab.getLeft(), getHeight() - line, tab.getRight(), getHeight(), mPaint);
        }
    }
}
