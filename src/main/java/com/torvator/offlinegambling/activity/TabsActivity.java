/*
 * Base for pages built from titled fragment tabs. Its final onCreate inflates the shared layout
 * and clears the fragment list. It then lets the subclass register tabs in init through addTab,
 * and only after that binds the pager adapter and the TabView. Tabs therefore have to be added
 * during init, before the adapter is built from the list.
 */
package com.torvator.offlinegambling.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.torvator.offlinegambling.R;
import com.torvator.offlinegambling.adapter.SimpleFragmentPagerAdapter;
import com.torvator.offlinegambling.fragment.BaseFragment;
import com.torvator.offlinegambling.widget.TabView;

import java.util.ArrayList;
import java.util.List;

public abstract class TabsActivity extends BaseActivity {

    private TabView mTab;
    private ViewPager mViewPager;
    private List<BaseFragment> fragments = new ArrayList<BaseFragment>();

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_tabs);

        mTab = (TabView) find(R.id.tabs);
        mViewPager = (ViewPager) find(R.id.view_pager);

        // The list is cleared so tabs added in an earlier init do not stay in the list.
        fragments.clear();
        init(savedInstanceState);

        mViewPager.setAdapter(new SimpleFragmentPagerAdapter(getSupportFragmentManager(),
                fragments));
        mTab.setViewPager(mViewPager);

    }

    public abstract void init(Bundle savedInstanceState);

    public void hideTabs() {
        mTab.setVisibility(View.GONE);
    }

    public TabView getTab() {
        return mTab;
    }

    public ViewPager getViewPager() {
        return mViewPager;
    }

    public void addTab(CharSequence title, BaseFragment fragment) {
        // The title is set on the fragment before it joins the list the adapter is built from.
        fragment.setTitle(title);
        fragments.add(fragment);
    }
}
