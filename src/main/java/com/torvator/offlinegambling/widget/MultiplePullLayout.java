/*
 * A vertical LinearLayout that takes over downward drags from an AdapterView once the list is at
 * its top, and passes the drag distances to a PullItemLayout. onInterceptTouchEvent watches moves
 * and starts intercepting when the finger moves down, the first item is visible and the pull
 * layout allows it. From then on, onTouchEvent sends each move's delta to updatePull or updateDamp
 * and calls onReleaseTouch on lift. onTouchEvent uses mPullLayout without a null check, so
 * setPullItemLayout must be called before touches arrive.
 */
package com.torvator.offlinegambling.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.torvator.offlinegambling.util.L;

/**
 * 拉伸的布局
 */
public class MultiplePullLayout extends LinearLayout {
    private AdapterView mAdapterView;
    private PullItemLayout mPullLayout;
    private int mAction = -1;
    /**
     * origin holds the down point, move holds the previous point used for deltas, and interceptY
     * holds the last y seen while deciding to intercept.
     */
    private float originX = 0, originY = 0, moveX, moveY, interceptY = 0;
    /**
     * Once true, every event is intercepted without being inspected, so the rest of the gesture
     * reaches onTouchEvent. It is reset on up or cancel.
     */
    private boolean intercept = false;

    public MultiplePullLayout(Context context) {
        this(context, null);
    }

    public MultiplePullLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    void init() {
        L.e("初始化Init");
        mPullLayout = (PullItemLayout) getChildAt(0);
    }

    public void setPullItemLayout(PullItemLayout pullItemLayout) {
        mPullLayout = pullItemLayout;
        // post defers initViews to a later pass of the UI thread's message queue, after this call
        // returns.
        mPullLayout.post(new Runnable() {
            @Override
            public void run() {
                mPullLayout.initViews();
            }
        });
    }

    public void setAdapterView(AdapterView adapterView) {
        mAdapterView = adapterView;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean result = true;
        L.e("onInterceptTouchEvent:Action=" + ev.getAction());
        if (!intercept) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    intercept = false;
                    interceptY = ev.getY();
                    originX = ev.getX();
                    originY = ev.getY();
                    moveX = originX;
                    moveY = originY;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // dy is measured from the previous move, not from the down point, because
                    // interceptY is updated on each move. A move from y 100 to 104 gives dy 4.
                    float dy = ev.getY() - interceptY;
                    // The null check on mAdapterView comes first in the condition, so a missing
                    // AdapterView never starts a pull.
                    if (dy > 0 && mAdapterView != null && mAdapterView.getFirstVisiblePosition() == 0 && mPullLayout.canPull()) {
                        intercept = true;
                        if (!mPullLayout.currentCanPull()) {
                            mPullLayout.preparePullItem();
                        }
                        return true;
                    }
                    interceptY = ev.getY();
                    L.e("距离Y:" + dy);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    intercept = false;
                    break;
                default:
                    break;
            }
            // When no pull starts, LinearLayout's default decides whether to intercept.
            result = super.onInterceptTouchEvent(ev);
        }

        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                originX = event.getX();
                originY = event.getY();
                moveX = originX;
                moveY = originY;
                if (!mPullLayout.currentCanPull()) {
                    mPullLayout.preparePullItem();
                }
                L.e("currentCanPull=" + mPullLayout.currentCanPull());
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                mPullLayout.onReleaseTouch();
                intercept = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (getOrientation() == LinearLayout.VERTICAL) {//保证为垂直方向
                    float x = event.getX();
                    float y = event.getY();
                    // Deltas are previous minus current, so dragging down from y 200 to 210 gives
                    // dy -10.
                    float dx = moveX - x;
                    float dy = moveY - y;
                    moveX = x;
                    moveY = y;
                    // currentCanPull decides which call gets the delta: updatePull when it is
                    // true, updateDamp otherwise.
                    if (mPullLayout.currentCanPull()) {
                        mPullLayout.updatePull(dx, dy);
                    } else {
                        mPullLayout.updateDamp(dx, dy);
                    }
                    L.e("distanceY=" + dy);
                }
                break;
        }
        // Returning true for every event keeps this layout receiving the rest of the gesture after
        // ACTION_DOWN.
        return true;
    }
}
