/*
 * Reveals its children one at a time by pulling the whole layout down through its top margin.
 * initViews must run once after layout. It hides every child, records the top margin at which each
 * child is fully shown, and lifts the layout by the total height of all children. preparePullItem
 * then picks the next item, starting from the last child, and updatePull moves the margin and
 * clamps it. prepareRevertPullItem hides an item again and lifts the layout by that item's height.
 * mLastTopMargin holds the last clamped position: updateDamp overshoots it and onReleaseTouch
 * restores it.
 */
package com.torvator.offlinegambling.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.torvator.offlinegambling.util.L;

import java.util.ArrayList;
import java.util.List;

public class PullItemLayout extends LinearLayout {
	private List<ViewWrapper> mViews = new ArrayList<ViewWrapper>();
	private LinearLayout.LayoutParams mLayoutParams;
	private int mCurrentIndex = 0;
	private ViewWrapper mCurrentPullView;
	private float mTotalHeight = 0;
	private float mTotalWidth = 0;
	private int mTotalTopMargin = 0;
	private int mOriginTopMargin = 0;
	private int mLastTopMargin;

	private float mMaxDampDistance = 150f;
	private MultiplePullLayout mPullLayout;

	public PullItemLayout(Context context) {
		this(context, null);
	}

	public PullItemLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void initViews() {
		// The parent must supply LinearLayout.LayoutParams, or this cast throws.
		mLayoutParams = (LinearLayout.LayoutParams) getLayoutParams();
		mOriginTopMargin = mLayoutParams.topMargin;
		int count = getChildCount();
		View v;
		ViewWrapper vw;
		// For two children 40 and 60 high with no margins and an original margin of 0, the first
		// is shown at 0 and the second at -40, and the layout ends at -100.
		for (int i = 0; i < count; i++) {
			v = getChildAt(i);
			vw = new ViewWrapper(v);
			mViews.add(vw);
			mTotalHeight += vw.getHeightWithMargin();
			mTotalWidth += vw.getWidthWithMargin();
			vw.view.setVisibility(View.INVISIBLE);
			vw.showTopMargin = mLayoutParams.topMargin;
			mLayoutParams.topMargin -= vw.getHeightWithMargin();
		}
		mTotalTopMargin = mLayoutParams.topMargin;
		mLastTopMargin = mLayoutParams.topMargin;
		setLayoutParams(mLayoutParams);
		L.e("总高度:" + mTotalHeight + ",height=" + mLayoutParams.height);
	}

	/**
	 * Keeps the margin no lower than the fully hidden margin and no higher than both the current
	 * item's show margin and the original margin.
	 */
	public void constraint() {
		// NOTE 约束
		if (mCurrentPullView != null && mCurrentPullView.showTopMargin < mLayoutParams.topMargin) {
			L.e("约束子项");
			mLayoutParams.topMargin = mCurrentPullView.showTopMargin;
		}
		if (mLayoutParams.topMargin < mTotalTopMargin) {
			mLayoutParams.topMargin = mTotalTopMargin;
			L.e("约束边界===>");
		}
		if (mLayoutParams.topMargin >= mOriginTopMargin) {
			mLayoutParams.topMargin = mOriginTopMargin;
		}
	}

	/**
	 * Compares magnitudes: with an original margin of 0 and a hidden margin of -100, this is true
	 * for margins from -1 down to -100 and false at 0.
	 */
	public boolean canPull() {
		boolean result = (Math.abs(mOriginTopMargin) < Math.abs(mLayoutParams.topMargin) && Math
				.abs(mLayoutParams.topMargin) <= Math.abs(mTotalTopMargin));
		if (!result)
			L.e("topmargin=" + mLayoutParams.topMargin);
		return result;
	}

	public boolean currentCanPull() {
		return mCurrentPullView != null && mCurrentPullView.pullState != PullState.Completed;
	}

	public boolean currentCanRevert() {
		return mCurrentPullView != null && mCurrentPullView.pullState == PullState.Completed;
	}

	public void updatePull(float distanceX, float distanceY) {
		// topMargin is an int, so the float result is truncated: -100 minus -2.7 becomes -97. A
		// negative distanceY lowers the layout.
		mLayoutParams.topMargin -= distanceY;
		constraint();
		if (mCurrentPullView != null) {
			// Only landing exactly on the item's show margin, which constraint clamps to, marks
			// the item Completed.
			if (mCurrentPullView.showTopMargin == mLayoutParams.topMargin) {
				mCurrentPullView.pullState = PullState.Completed;
				L.e("下拉完成");
			}
		}

		setLayoutParams(mLayoutParams);
		mLastTopMargin = mLayoutParams.topMargin;
	}

	public void updateDamp(float distanceX, float distanceY) {
		// Positive distances raise the layout and are applied in full, with no clamping.
		if (distanceY > 0) {
			mLayoutParams.topMargin -= distanceY;
		} else {
			// Overshoot past the last clamped margin, capped at mMaxDampDistance. For example, 75
			// px past gives a factor of 1 - 75/150 = 0.5, so a move of -10 lowers the layout by 5.
			float canPullDis = Math.abs(Math.abs(mLayoutParams.topMargin) - Math.abs(mLastTopMargin));
			if (canPullDis > mMaxDampDistance)
				canPullDis = mMaxDampDistance;
			float percent = 1 - canPullDis / mMaxDampDistance;
			mLayoutParams.topMargin -= percent * distanceY;
		}
		setLayoutParams(mLayoutParams);
	}

	public void onReleaseTouch() {
		mLayoutParams.topMargin = mLastTopMargin;
		setLayoutParams(mLayoutParams);
	}

	public boolean currentIsPullCompleted() {
		// True when no item is prepared or the margin has left the pullable range.
		return mCurrentPullView == null || !canPull();
	}

	public View preparePullItem(int index) {
		L.e("Current Index = " + index);
		View result = null;
		// An out-of-range index, such as after every item was prepared, returns null and leaves
		// the current item unchanged.
		if (index >= 0 && index < mViews.size()) {
			mCurrentPullView = mViews.get(index);
			mCurrentPullView.view.setVisibility(View.VISIBLE);
			result = mCurrentPullView.view;
		}
		return result;
	}

	public View preparePullItem() {
		// mCurrentIndex is incremented first, so starting from 0 the first call prepares the last
		// child and each later call the child above it.
		return preparePullItem(mViews.size() - (++mCurrentIndex));
	}

	public View prepareRevertPullItem(int index) {
		L.e("Current Index = " + index);
		View result = null;
		if (index >= 0 && index < mViews.size()) {
			mCurrentPullView = mViews.get(index);
			mCurrentPullView.view.setVisibility(View.INVISIBLE);
			mCurrentPullView.pullState = PullState.None;
			// Lifts the layout by the item's height so that the item is hidden again.
			mLayoutParams.topMargin -= mCurrentPullView.getHeightWithMargin();
			setLayoutParams(mLayoutParams);
			result = mCurrentPullView.view;
		}
		return result;
	}

	public View prepareRevertPullItem() {
		// Reverts the item that preparePullItem() showed last.
		return prepareRevertPullItem(mViews.size() - (mCurrentIndex--));
	}

	private enum PullState {
		None, Start, Completed,
	}

	private class ViewWrapper {
		public View view; // 数据源
		public PullState pullState = PullState.None; // 当前状态
		public int showTopMargin; // 该项拉伸到完全展现所需的topMargin
		public LayoutParams params;
		public float distanceX;
		public float distanceY;

		public ViewWrapper(View view) {
			super();
			this.view = view;
			params = (LayoutParams) view.getLayoutParams();
		}

		public int getHeightWithMargin() {
			L.e("Item:height=" + view.getHeight() + ",bM=" + params.bottomMargin + ",bT=" + params.topMargin);
			// Uses the laid-out height, which is 0 before layout, so initViews must run after it.
			return view.getHeight() + params.bottomMargin + params.topMargin;
		}

		public int getWidthWithMargin() {
			return view.getWidth() + params.leftMargin + params.rightMargin;
		}
	}

	public void setMultiplePullLayout(MultiplePullLayout mPullLayout) {
		this.mPullLayout = mPullLayout;
	}

}
