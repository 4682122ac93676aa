/*
 * Hosts three table lists (friends, nearby and explore) in a ViewPager kept in step with a
 * RadioGroup of tabs. It also offers the user's avatar and an entry for creating a table. Tab taps
 * and page swipes both end in onCheckedChanged: a swipe makes onPageSelected check the matching
 * tab, and that handler hides the previously shown fragment, moves the pager and shows the new
 * one. mShownPage records which fragment is currently visible. onResume reloads the avatar and
 * marks the current fragment visible, or defers that until it is attached. Back must be pressed
 * twice within two seconds to leave.
 */
package com.torvator.offlinegambling.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.torvator.offlinegambling.R;
import com.torvator.offlinegambling.adapter.SimpleFragmentPagerAdapter;
import com.torvator.offlinegambling.fragment.BaseFragment;
import com.torvator.offlinegambling.fragment.ExploreTableFragment;
import com.torvator.offlinegambling.fragment.FriendTableFragment;
import com.torvator.offlinegambling.fragment.NearbyTableFragment;
import com.torvator.offlinegambling.model.Me;
import com.torvator.offlinegambling.util.L;
import com.torvator.offlinegambling.util.Utils;
import com.torvator.offlinegambling.util.ViewHelper;
import com.torvator.offlinegambling.widget.AsyncRoundedImageView;

import java.util.ArrayList;
import java.util.List;

public class TableActivity extends BaseActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener,
        ViewPager.OnPageChangeListener {

    private ViewPager viewPager;
    private TextView tv_create_table;
    private RadioGroup tabs;
    /**
     * The order sets each page's index (0 friends, 1 nearby, 2 explore), which must match tab_01
     * to tab_03 in both switches.
     */
    private List<BaseFragment> fragments = new ArrayList<BaseFragment>();
    /**
     * While tabs.check is running, this flag turns any nested onPageSelected into a no-op, so the
     * tab change and the pager change cannot feed each other.
     */
    private boolean broadCasting = false;
    /**
     * Index of the fragment last made visible. It starts at 0, matching the pager's first page.
     */
    private int mShownPage = 0;
    private AsyncRoundedImageView ari_avatar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_table);
        tv_create_table = (TextView) find(R.id.tv_create_table);
        tabs = (RadioGroup) find(R.id.rg_tabs);
        viewPager = (ViewPager) find(R.id.view_pager);
        ari_avatar = (AsyncRoundedImageView)find(R.id.ari_avatar);
        ari_avatar.setOnClickListener(this);
        tabs.setOnCheckedChangeListener(this);
        tv_create_table.setOnClickListener(this);

        fragments.add(new FriendTableFragment());
        fragments.add(new NearbyTableFragment());
        fragments.add(new ExploreTableFragment());

        viewPager.setAdapter(new SimpleFragmentPagerAdapter(getSupportFragmentManager(),
                fragments));
        // A limit of 3 pages on each side of the current one covers all three pages, so none of
        // the fragments is released while paging.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setOnPageChangeListener(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        L.i("currenttime==TableActivity=onResume===" + System.currentTimeMillis());

        // 用户的头像显示
        ViewHelper.getBitmapUtils(R.drawable.default_avatar).display(ari_avatar,
                Me.getInstance().getPhotoUrl());

        // 显示当前数据
        BaseFragment fragment = fragments.get(viewPager.getCurrentItem());
        // A fragment without an activity is not attached yet, for example on the first resume. It
        // is asked to show its data later through setDelayOnVisible instead.
        if (fragment.getActivity() != null) {
            fragment.setVisible(true);
        } else {
            fragment.setDelayOnVisible(true);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ari_avatar:
                startActivity(new Intent(this, MyCenterActivity.class));
                break;
            case R.id.tv_create_table:
                startActivity(new Intent(this, GameSelectorActivity.class));
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            // Hides the old page's data, moves the pager, then shows the new page's data. The old
            // page is the one last shown, since a swipe has already moved the pager to the target.
            case R.id.tab_01:
                // 隐藏当前fragment并显示其它fragment中的桌子数据
                fragments.get(mShownPage).setVisible(false);

                // 变化因素：currentViewPagerIndex
                viewPager.setCurrentItem(0);

                // 变化后，显示相应的fragment中的桌子数据到桌子列表
                mShownPage = viewPager.getCurrentItem();
                // mShownPage is read back from the pager, so it always equals the page actually
                // shown.
                fragments.get(mShownPage).setVisible(true);
                break;
            case R.id.tab_02:
                // 隐藏当前fragment并显示其它fragment中的桌子数据
                fragments.get(mShownPage).setVisible(false);

                // 变化因素：currentViewPagerIndex
                viewPager.setCurrentItem(1);

                // 变化后，显示相应的fragment中的桌子数据到桌子列表
                mShownPage = viewPager.getCurrentItem();
                fragments.get(mShownPage).setVisible(true);
                break;
            case R.id.tab_03:
                // 隐藏当前fragment并显示其它fragment中的桌子数据
                fragments.get(mShownPage).setVisible(false);

                // 变化因素：currentViewPagerIndex
                viewPager.setCurrentItem(2);

                // 变化后，显示相应的fragment中的桌子数据到桌子列表
                mShownPage = viewPager.getCurrentItem();
                fragments.get(mShownPage).setVisible(true);
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // tabs.check starts onCheckedChanged, which calls setCurrentItem again. The flag stops
        // that nested call from running this switch a second time.
        if (!broadCasting) {
            broadCasting = true;
            // Only positions 0 to 2 exist, matching the three fragments.
            switch (position) {
                case 0:
                    tabs.check(R.id.tab_01);
                    break;
                case 1:
                    tabs.check(R.id.tab_02);
                    break;
                case 2:
                    tabs.check(R.id.tab_03);
                    break;
            }
            broadCasting = false;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Because this starts at 0, the first back press is always more than 2000 ms after it, so the
     * first press only shows the toast.
     */
    private long mExitTime = 0;

    @Override
    public void onBackPressed() {
        // Example: a press at 10,000 ms stores that time and shows the toast. A press at 11,500 ms
        // is 1,500 ms later, so it falls through and leaves. A press at 13,000 ms would be 3,000
        // ms later, so it would show the toast again and restart the window.
        if ((System.currentTimeMillis() - mExitTime) > 2000) {
            mExitTime = System.currentTimeMillis();
            Utils.toast("再按一次返回键退出");
            return;
        }
        super.onBackPressed();
    }
}
