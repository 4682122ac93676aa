/*
 * A date dialog whose title and visible spinners follow three flags set at construction. The title
 * is rebuilt from those flags when the dialog is built and on every date change. After show(), the
 * code searches the window's view tree for the DatePicker. It then uses reflection to hide the
 * day, month and year spinners whose flag is false.
 */
package com.torvator.offlinegambling.widget;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.NumberPicker;

import java.lang.reflect.Field;

/**
 * 弹出时间选择
 */
public class AlertDatePicker extends DatePickerDialog {
	/**
	 * These flags decide both which parts go into the title and which spinners show() hides. They
	 * cannot change after construction.
	 */
	private boolean isShowYear = false, isShowMonth = false, isShowDay = false;

	public AlertDatePicker(Context context,
			OnDateSetListener callBack, boolean isShowYear, boolean isShowMonth,
			boolean isShowDay, int year, int month,
			int day) {
		super(context,THEME_HOLO_LIGHT, callBack, year, month, day);
		
		this.isShowYear = isShowYear;
		this.isShowMonth = isShowMonth;
		this.isShowDay = isShowDay;
		
		// The month arrives zero-based from DatePickerDialog, so 1 is added. With only month and
		// day shown, month 0 and day 5 give the title "1月5日".
		setTitle((isShowYear ? year + "年" : "")
				+ (isShowMonth ? (month + 1) + "月" : "")
				+ (isShowDay ? (day + "日" ): ""));
	}
	
	/* 
	 * 修改标题 
	 */
	@Override
	public void onDateChanged(DatePicker view, int year, int month, int day) {
		super.onDateChanged(view, year, month, day);
		setTitle((isShowYear ? year + "年" : "")
				+ (isShowMonth ? (month + 1) + "月" : "")
				+ (isShowDay ? (day + "日" ) : ""));
	}

	@Override
	public void show() {
		super.show();
		// The search has to follow super.show(), because the picker is only found in the window
		// once the dialog has been shown.
		DatePicker dp = findDatePicker((ViewGroup) this.getWindow()
				.getDecorView());
		if (dp != null) {
			Object spinners = dp;
			Field f;
			try {
				// Newer platforms keep the spinner fields in the picker's delegate.
				f = DatePicker.class.getDeclaredField("mDelegate");
				f.setAccessible(true);
				spinners = f.get(dp);
			} catch (NoSuchFieldException | IllegalAccessException e) {
				// older platforms keep them in the picker itself
			}
			// c is the class of whichever object holds the spinners, the delegate or the picker,
			// so the field lookups below go to that class.
			Class c = spinners.getClass();

			try {

				if (!isShowDay) {
					// The spinner fields are read by name from the class that holds them. If one
					// name is absent, NoSuchFieldException skips the hides that follow, and those
					// spinners stay visible.
					f = c.getDeclaredField("mDaySpinner");

					f.setAccessible(true);

					NumberPicker picker = (NumberPicker) f.get(spinners);
					picker.setVisibility(View.GONE);
				}

				if (!isShowMonth) {
					f = c.getDeclaredField("mMonthSpinner");
					f.setAccessible(true);
					NumberPicker picker = (NumberPicker) f.get(spinners);
					picker.setVisibility(View.GONE);
				}

				if (!isShowYear) {

					f = c.getDeclaredField("mYearSpinner");

					f.setAccessible(true);

					NumberPicker picker = (NumberPicker) f.get(spinners);

					picker.setVisibility(View.GONE);
				}

			} catch (SecurityException e) {

				e.printStackTrace();

			} catch (NoSuchFieldException e) {

				e.printStackTrace();

			} catch (IllegalArgumentException e) {

				e.printStackTrace();

			} catch (IllegalAccessException e) {

				e.printStackTrace();

			}

		}

	}

	/**
	 * 从当前Dialog中查找DatePicker子控件
	 */

	private DatePicker findDatePicker(ViewGroup group) {

		// Depth-first search that returns the first DatePicker found. It returns null for a null
		// group or when no descendant is a DatePicker.
		if (group != null) {

			for (int i = 0, j = group.getChildCount(); i < j; i++) {

				View child = group.getChildAt(i);

				if (child instanceof DatePicker) {

					return (DatePicker) child;

				} else if (child instanceof ViewGroup) {

					DatePicker result = findDatePicker((ViewGroup) child);

					if (result != null)

						return result;

				}

			}

		}

		return null;

	}

}
