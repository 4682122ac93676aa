package com.torvator.offlinegambling.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The letter bar of the country list. Its letters are the static field letters, which the list
 * screen replaces with the letters its entries start with and then redraws the bar.
 */
public class AreaSideBar extends Sidebar {

    public static String[] letters = LETTERS;

    public AreaSideBar(Context context) {
        super(context);
    }

    public AreaSideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AreaSideBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected String[] getLetters() {
        return letters;
    }
}
