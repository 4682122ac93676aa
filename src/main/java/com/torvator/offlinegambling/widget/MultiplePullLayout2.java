/*
 * Passes a vertical touch gesture to a PullItemLayout2. Each press sets up the next item, each
 * move pulls by the finger's vertical change since the previous event, and lifting or cancelling
 * lets the item settle. The pull item must be set before the first touch arrives.
 */
package com.torvator.offlinegambling.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.torvator.offlinegambling.util.L;

public class MultiplePullLayout2 extends LinearLayout {
	private AdapterView mAdapterView;
	private float moveY = 0;
	private PullItemLayout2 mPullItem;
	private boolean intercept = false;

	public MultiplePullLayout2(Context context) {
		this(context, null);
	}

	public MultiplePullLayout2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPullItemLayout(PullItemLayout2 pullItemLayout) {
		this.mPullItem = pullItemLayout;
	}

	public void setAdapterView(AdapterView mAdapterView) {
		this.mAdapterView = mAdapterView;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		float dis;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			moveY = ev.getY();
			// When every item is already set up, the press only logs and the gesture continues
			// with the current item.
			if (!mPullItem.setupNextPullDownItem()) {
				L.e("旋风卡了发动机萨克雷l");
			}
			break;
		case MotionEvent.ACTION_UP:
			mPullItem.onReleaseTouch();
			break;
		case MotionEvent.ACTION_MOVE:
			// Positive when the finger moves down the screen; for example, a last Y of 100 and a
			// current Y of 112 pull by 12.
			dis = ev.getY() - moveY;
			if (mPullItem.canPull()) {
				mPullItem.pull(dis);
			}
			// Updated even when no pull happens, so a move that was refused is never applied
			// later.
			moveY = ev.getY();
			break;
		case MotionEvent.ACTION_CANCEL:
			mPullItem.onReleaseTouch();
			break;

		default:
			break;
		}

		// Children still receive the event, but their result is ignored; returning true keeps the
		// rest of the gesture coming here.
		super.dispatchTouchEvent(ev);
		return true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// When intercept is true, every event is routed to this layout's own onTouchEvent. The
		// pull itself is driven from dispatchTouchEvent, which has already seen this event.
		if (intercept) {
			return true;
		}
		return super.onInterceptTouchEvent(event);
	}
}
