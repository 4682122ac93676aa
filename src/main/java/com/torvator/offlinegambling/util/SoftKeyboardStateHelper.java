/*
 * Tells the soft keyboard's opening and closing from global layout passes, by comparing the
 * window's visible frame with the height of the root view. The constructor registers the layout
 * listener at once. mIsOpened carries state between passes, so listeners hear only of changes: one
 * call per opening or closing, not one per layout.
 */
package com.torvator.offlinegambling.util;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * 根据窗口可见区域的变化判断软键盘的打开和关闭
 */
public class SoftKeyboardStateHelper implements ViewTreeObserver.OnGlobalLayoutListener {

	public interface SoftKeyboardStateListener {
		void onSoftKeyboardOpened(int keyboardHeightInPx);

		void onSoftKeyboardClosed();
	}

	/** 可见区域比根视图矮出这么多(dp)以上时认为软键盘已打开 */
	private static final int MIN_KEYBOARD_HEIGHT_DP = 100;
	private final List<SoftKeyboardStateListener> mListeners = new ArrayList<SoftKeyboardStateListener>();
	private final View mRootView;
	private boolean mIsOpened = false;

	public SoftKeyboardStateHelper(View view) {
		mRootView = view;
		view.getViewTreeObserver().addOnGlobalLayoutListener(this);
	}

	public void addSoftKeyboardStateListener(SoftKeyboardStateListener listener) {
		mListeners.add(listener);
	}

	@Override
	public void onGlobalLayout() {
		Rect visible = new Rect();
		mRootView.getWindowVisibleDisplayFrame(visible);
		// The difference is the part of the root view's height that lies outside the visible
		// frame, which grows by the keyboard's height while it is shown.
		int heightDiff = mRootView.getRootView().getHeight() - visible.height();
		// The threshold is 100dp in pixels. At density 2.0 it is 200 px, so a difference of 150 px
		// counts as closed and one of 600 px as opened.
		int minHeight = (int) (MIN_KEYBOARD_HEIGHT_DP * mRootView.getResources().getDisplayMetrics().density);
		if (!mIsOpened && heightDiff > minHeight) {
			mIsOpened = true;
			// Looping over a copy lets a listener add listeners during its callback without a
			// ConcurrentModificationException.
			for (SoftKeyboardStateListener l : new ArrayList<SoftKeyboardStateListener>(mListeners)) {
				l.onSoftKeyboardOpened(heightDiff);
			}
		} else if (mIsOpened && heightDiff <= minHeight) {
			mIsOpened = false;
			for (SoftKeyboardStateListener l : new ArrayList<SoftKeyboardStateListener>(mListeners)) {
				l.onSoftKeyboardClosed();
			}
		}
	}
}
