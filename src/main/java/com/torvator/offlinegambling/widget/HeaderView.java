/*
 * A header bar with left, center and right TextViews, inflated from layout_header into this
 * RelativeLayout and set up from XML attributes. init reads the styled attributes, inflates the
 * layout, then applies visibility, drawables and texts. Clicks from all three views go to one
 * listener that is set later. STYLE_NORMAL fills in a default drawable and the text "返回" on the
 * left when the XML gives none. Callers tell which view was clicked by comparing v.getId() with
 * LEFT, RIGHT or CENTER.
 */
package com.torvator.offlinegambling.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvator.offlinegambling.R;

public class HeaderView extends RelativeLayout {
    /**
     * These are the ids of the three child views, so they equal the id of the View passed to the
     * header click listener.
     */
    public static final int LEFT = R.id.tv_header_left;
    public static final int RIGHT = R.id.tv_header_right;
    public static final int CENTER = R.id.tv_header_center;

    private TextView left, right, center;
    private View.OnClickListener mOnHeaderClickListener;

    /**
     * This is the single listener attached to all three views in init. It forwards to whatever
     * listener setOnHeaderClickListener last stored, so that listener can be set or replaced at
     * any time. Clicks are ignored while none is set.
     */
    private View.OnClickListener mOnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mOnHeaderClickListener != null) {
                mOnHeaderClickListener.onClick(v);
            }
        }
    };

    private boolean enableLeft, enableRight;
    /**
     * Only STYLE_NORMAL is tested anywhere, so any other attribute value behaves like STYLE_NONE.
     */
    private int mHeaderStyle = STYLE_NONE;//自定义样式
    public static final int STYLE_NONE = 0x00;//自定义样式
    public static final int STYLE_NORMAL = 0x01;//常规

    public HeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Only this constructor calls init, and the other two delegate to it, so the layout is
        // inflated exactly once on every path. defStyleRes is always 0.
        init(context, attrs, defStyleAttr, 0);
    }

    public HeaderView(Context context) {
        this(context, null);
    }

    public HeaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.HeaderView, defStyleAttr, defStyleRes);

        mHeaderStyle = a.getInt(R.styleable.HeaderView_zHeaderStyle, STYLE_NONE);
        String centerText = a.getString(R.styleable.HeaderView_centerText);
        String leftText = a.getString(R.styleable.HeaderView_leftText);
        String rightText = a.getString(R.styleable.HeaderView_rightText);
        
        // Both side views are visible unless the XML sets the attribute to false.
        enableLeft = a.getBoolean(R.styleable.HeaderView_visibleLeft, true);
        enableRight = a.getBoolean(R.styleable.HeaderView_visibleRight, true);

        Drawable drawableLeft = a.getDrawable(R.styleable.HeaderView_srcLeft);
        Drawable drawableRight = a.getDrawable(R.styleable.HeaderView_srcRight);

        // Inflating with this as root attaches the layout's children directly to this view, so the
        // lookups below find them here.
        View contentView = LayoutInflater.from(context).inflate(R.layout.layout_header, this);
        left = (TextView) contentView.findViewById(LEFT);
        right = (TextView) contentView.findViewById(RIGHT);
        center = (TextView) contentView.findViewById(CENTER);
        left.setVisibility(enableLeft?View.VISIBLE:View.GONE);
        right.setVisibility(enableRight?View.VISIBLE:View.GONE);

        // Under STYLE_NORMAL with no srcLeft, the left view gets picture_down. Otherwise it gets
        // srcLeft, which may be null and then leaves no drawable.
        if (mHeaderStyle == STYLE_NORMAL && drawableLeft == null) {
            left.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.picture_down), null, null, null);
        }else {
            left.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, null, null, null);
        }
        right.setCompoundDrawablesWithIntrinsicBounds(drawableRight, null, null, null);

        if (mHeaderStyle == STYLE_NORMAL && TextUtils.isEmpty(leftText)) {
            left.setText("返回");
        }else {
            left.setText(leftText);
        }
        right.setText(rightText);
        center.setText(centerText);

        left.setOnClickListener(mOnClickListener);
        right.setOnClickListener(mOnClickListener);
        center.setOnClickListener(mOnClickListener);

        // The TypedArray is recycled only after every attribute has been read. None of its values
        // may be read after this point.
        a.recycle();
    }

    public void setTitle(CharSequence sequence) {
        center.setText(sequence);
    }

    public int getHeaderStyle() {
        return mHeaderStyle;
    }

    public void setOnHeaderClickListener(View.OnClickListener onHeaderClickListener) {
        mOnHeaderClickListener = onHeaderClickListener;
    }

    public void setRightVisible(boolean state) {
        enableRight = state;
        right.setVisibility(enableRight?View.VISIBLE:View.GONE);
    }

    public void setLeftVisible(boolean state) {
        enableLeft = state;
        // Hiding uses INVISIBLE here, so the left view keeps its space. init and setRightVisible
        // use GONE instead.
        left.setVisibility(enableLeft?View.VISIBLE:View.INVISIBLE);
    }
}
