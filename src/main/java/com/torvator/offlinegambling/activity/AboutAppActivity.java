/*
 * Shows the about-app screen, whose only behaviour is going back. The header view sends its clicks
 * to this activity's onClick, which reacts to the header's left item and ignores every other view
 * id.
 */
package com.torvator.offlinegambling.activity;

import android.os.Bundle;
import android.view.View;

import com.torvator.offlinegambling.R;
import com.torvator.offlinegambling.widget.HeaderView;

/**
 * 关于我们界面
 */
public class AboutAppActivity extends BaseActivity implements View.OnClickListener {

    private HeaderView hv_header;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_about_app);
        hv_header=(HeaderView)findViewById(R.id.hv_header);
        hv_header.setOnHeaderClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_header_left:
                onBackPressed();
                break;
            default:
                break;
        }
    }
}
