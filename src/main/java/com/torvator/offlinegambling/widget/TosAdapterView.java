package com.torvator.offlinegambling.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * Base of views that show an adapter's items and keep one of them selected. The selection stays
 * within the items when the data changes, and the listener hears of every change of the selected
 * position.
 */
public abstract class TosAdapterView<T extends Adapter> extends ViewGroup {
    public static final int INVALID_POSITION = -1;

    protected T mAdapter;
    protected int mSelectedPosition = INVALID_POSITION;
    private int mReportedPosition = INVALID_POSITION;
    private OnItemSelectedListener mOnItemSelectedListener;

    private DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            onDataChanged();
        }

        @Override
        public void onInvalidated() {
            onDataChanged();
        }
    };

    public TosAdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public T getAdapter() {
        return mAdapter;
    }

    public void setAdapter(T adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        mSelectedPosition = INVALID_POSITION;
        onDataChanged();
    }

    public int getCount() {
        return mAdapter == null ? 0 : mAdapter.getCount();
    }

    public int getSelectedItemPosition() {
        return mSelectedPosition;
    }

    public Object getSelectedItem() {
        return mSelectedPosition == INVALID_POSITION ? null : mAdapter.getItem(mSelectedPosition);
    }

    /**
     * @return the view that shows the selected item, or null while none is laid out
     */
    public abstract View getSelectedView();

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mOnItemSelectedListener = listener;
    }

    /**
     * Keeps the selection on an existing item (the first one when there was none) and redraws.
     */
    protected void onDataChanged() {
        int count = getCount();
        if (count == 0) {
            mSelectedPosition = INVALID_POSITION;
        } else if (mSelectedPosition == INVALID_POSITION) {
            mSelectedPosition = 0;
        } else {
            mSelectedPosition = Math.min(mSelectedPosition, count - 1);
        }
        requestLayout();
        invalidate();
        checkSelectionChanged();
    }

    /**
     * Tells the listener if the selected position differs from the one it heard last.
     */
    protected void checkSelectionChanged() {
        if (mSelectedPosition == mReportedPosition) {
            return;
        }
        mReportedPosition = mSelectedPosition;
        if (mOnItemSelectedListener == null) {
            return;
        }
        if (mSelectedPosition == INVALID_POSITION) {
            mOnItemSelectedListener.onNothingSelected(this);
        } else {
            mOnItemSelectedListener.onItemSelected(this, getSelectedView(), mSelectedPosition,
                    mAdapter.getItemId(mSelectedPosition));
        }
    }

    public interface OnItemSelectedListener {
        void onItemSelected(TosAdapterView<?> parent, View view, int position, long id);

        void onNothingSelected(TosAdapterView<?> parent);
    }
}
