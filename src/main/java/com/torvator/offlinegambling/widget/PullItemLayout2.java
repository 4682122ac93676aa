/*
 * Reveals its children one by one, bottom child first, by moving the whole layout down through its
 * top margin. After construction it hides every child and lifts the layout by their total height.
 * mPosition then measures how far the layout has been pulled back down, and updateLayout applies
 * it as a margin offset. MultiplePullLayout2 sets up the next entity on each press and feeds
 * distances to pull. On lift it calls onReleaseTouch, which completes the entity, snaps back to an
 * earlier one, or hides it again. A pull past an entity's show position is damped and springs back
 * on release.
 */
package com.torvator.offlinegambling.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class PullItemLayout2 extends LinearLayout {
	private List<ViewEntity> mEntities = new ArrayList<ViewEntity>();
	private int mCurrentIndex;
	private ViewEntity mCurrentEntity;

	private int mOriginPosition = 0;
	private int mOriginTopMargin = 0;
	private int mPosition;
	private int mShowPosition;
	private boolean isInit = false;
	/**
	 * Overshoot at which the damping factor reaches 0, so further pulling no longer moves the
	 * layout.
	 */
	public static final float MaxDampDistance = 250f;

	private boolean isPuling = false;
	private Direction mDirect;

	/**
	 * Beyond marks an entity pulled past its show position; release returns it to Completed.
	 */
	private enum EntityState {
		None, Pulling, Completed, Beyond,
	}

	private enum Direction {
		Up, Down,
	}

	private class ViewEntity {
		public View view; // 数据源
		public EntityState state = EntityState.None; // 当前状态
		public int showPosition; // 该项拉伸到完全展现所需的position

		public ViewEntity(View view) {
			super();
			this.view = view;
		}
	}

	public PullItemLayout2(Context context) {
		this(context, null);
	}

	public PullItemLayout2(Context context, AttributeSet attrs) {
		super(context, attrs);
		// init reads measured heights, which are 0 until measuring, so it is posted instead of
		// called here.
		post(new Runnable() {
			@Override
			public void run() {
				init();
			}
		});
	}

	private void init() {
		int count = getChildCount();
		int totalHeight = 0;
		View view;
		// Walking from the last child makes entity 0 the bottom child, and each showPosition is
		// the running height. For example, children 40 (top) and 60 (bottom) give 60 for the
		// bottom one and 100 for the top one.
		for (int i = count - 1; i >= 0; i--) {
			view = getChildAt(i);
			view.setVisibility(View.INVISIBLE);
			int h = view.getMeasuredHeight();
			ViewEntity e = new ViewEntity(view);
			totalHeight += h;
			e.showPosition = totalHeight;
			mEntities.add(e);
		}
		MarginLayoutParams lps = (MarginLayoutParams) getLayoutParams();
		// With the layout lifted by every child, mPosition 0 hides all of them and mPosition equal
		// to totalHeight shows all of them.
		lps.topMargin -= totalHeight;
		mShowPosition = totalHeight;
		mOriginTopMargin = lps.topMargin;
		mPosition = mOriginPosition;
		updateLayout();
		Log.e("PullItemLayout2", "totalHeight=" + totalHeight + ",mOriginTopMargin=" + mOriginTopMargin);
	}

	public boolean canPullDown() {
		return mCurrentEntity != null
				&& (mCurrentEntity.state == EntityState.None || mCurrentEntity.state == EntityState.Pulling);
	}

	public boolean canPullDownDamp() {
		return mCurrentEntity == null || mCurrentEntity.state == EntityState.Beyond;
	}

	public boolean canPullUp() {
		return mCurrentEntity != null;
	}

	public boolean canPull() {
		return canPullDown() || canPullUp();
	}

	public boolean isPullDown() {
		return false;
	}

	public boolean isReadyForPullDown() {
		return false;
	}

	public float pull(float distance) {
		float pullDistance = 0;
		isPuling = true;
		if (distance > 0) {
			mDirect = Direction.Down;
		} else {
			mDirect = Direction.Up;
		}
		if (mCurrentEntity != null) {

			float position = mPosition + distance;
			// Overshoot is measured at the undamped target. From 60 with show position 60, a move
			// of 125 overshoots by 125, giving a factor of 0.5. The layout moves 62.5, which the
			// int position truncates to 122.
			float beyond = position - mCurrentEntity.showPosition;
			if (beyond > 0) {
				if (beyond > MaxDampDistance) {
					beyond = MaxDampDistance;
				}
				float percent = 1f - beyond / MaxDampDistance;
				distance *= percent;
				// Any move ending past the show position is damped and marks the entity Beyond,
				// even an upward one.
				if (mCurrentEntity.state != EntityState.Beyond)
					mCurrentEntity.state = EntityState.Beyond;
			} else {
				if (mCurrentEntity.state != EntityState.Pulling) {
					// A move ending at or short of the show position sets Pulling, even for an
					// entity already Completed.
					mCurrentEntity.state = EntityState.Pulling;
				}
			}
			mPosition += distance;
			pullDistance = distance;
			Log.e("PullItemLayout2", "distance=" + distance + ",showPosition=" + mCurrentEntity.showPosition
					+ ",mPosition=" + mPosition);
			updateLayout();
		}
		// Returns the distance actually applied, or 0 when no entity is set up.
		return pullDistance;
	}

	public boolean setupNextPullDownItem() {
		boolean result = false;
		// Returns false once every entity is set up; a fall-back in onReleaseTouch lowers
		// mCurrentIndex so the same entity is offered again.
		if (mCurrentIndex < mEntities.size()) {
			mCurrentEntity = mEntities.get(mCurrentIndex);
			mCurrentEntity.view.setVisibility(View.VISIBLE);
			++mCurrentIndex;
			result = true;
		}
		return result;
	}

	public boolean setupPreviousPullUpItem() {
		boolean result = false;
		// Takes the last entity set up, at mCurrentIndex - 1; a fall-back on release counts it off.
		if (mCurrentIndex > 0) {
			mCurrentEntity = mEntities.get(mCurrentIndex - 1);
			mCurrentEntity.view.setVisibility(View.VISIBLE);
			result = true;
		}
		return result;
	}

	public void onReleaseTouch() {
		isPuling = false;

		if (mCurrentEntity != null) {
			if (mCurrentEntity.state == EntityState.Pulling) {
				int viewHeight = mCurrentEntity.view.getMeasuredHeight();
				int PullingDistance = mCurrentEntity.showPosition - mPosition;
				Log.e("PullItemLayout2", "PullingDistance=" + PullingDistance + ",showPosition="
						+ mCurrentEntity.showPosition + ",mPosition=" + mPosition + ",height=" + viewHeight);
				// For an entity 60 high shown at 60: released at 35, the remaining 25 is under 30,
				// so it completes. Released at 20, the remaining 40 falls back to the entity's top
				// at 0.
				if (PullingDistance < viewHeight / 2f) {
					mPosition = mCurrentEntity.showPosition;
					mCurrentEntity.state = EntityState.Completed;
				} else if (PullingDistance > viewHeight) {
					int totalPosition = mCurrentEntity.showPosition;
					int c = mCurrentIndex;
					for (int i = c - 1; i >= 0; i--) {
						mCurrentEntity = mEntities.get(i);
						if (mPosition >= mCurrentEntity.showPosition - mCurrentEntity.view.getMeasuredHeight()
								&& mPosition <= totalPosition) {
							mPosition = mCurrentEntity.showPosition;
							break;
						} else {
							--mCurrentIndex;
							mCurrentEntity.state = EntityState.None;
							mCurrentEntity.view.setVisibility(View.INVISIBLE);
						}
					}
				} else {
					mPosition = mCurrentEntity.showPosition - mCurrentEntity.view.getMeasuredHeight();
					mCurrentEntity.state = EntityState.None;
					mCurrentEntity.view.setVisibility(View.INVISIBLE);
					--mCurrentIndex;
				}
			} else if (mCurrentEntity.state == EntityState.Beyond) {
				// Overshoot always settles at the show position and completes the entity.
				mPosition = mCurrentEntity.showPosition;
				mCurrentEntity.state = EntityState.Completed;
			} else {
				Log.e("PullItemLayout2", "状态不对" + mCurrentEntity.state);
			}

			// With nothing revealed, clearing the entity makes canPullDown and canPullUp false
			// until the next setup.
			if (mCurrentIndex == 0 && mEntities.get(mCurrentIndex).state == EntityState.None) {
				mCurrentEntity = null;
			}

			updateLayout();
		}
	}

	protected void updateLayout() {
		MarginLayoutParams lps = (MarginLayoutParams) getLayoutParams();
		lps.topMargin = mOriginTopMargin + mPosition;
		// The params are changed in place, so requestLayout is needed for the new margin to take
		// effect.
		requestLayout();
	}
}
