/*
 * Hosts a two-page friends screen where a ViewPager and a RadioGroup are kept in step: swiping to
 * a page checks the matching radio button, and checking a button moves the pager. findview must
 * run before initData, because the adapter serves fragments straight from mFragments, which
 * findview fills with the stalled page at index 0 and the all page at index 1. When started with
 * the invite-to-table action, the activity keeps the TableId extra and hides the header buttons
 * and the avatar. The static instance field points at the live activity from onCreate until
 * onDestroy.
 */
package com.torvator.offlinegambling.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.torvator.offlinegambling.R;
import com.torvator.offlinegambling.fragment.AllFriendsFragment;
import com.torvator.offlinegambling.fragment.StalledFriendsFragment;
import com.torvator.offlinegambling.model.Me;
import com.torvator.offlinegambling.util.Utils;
import com.torvator.offlinegambling.util.ViewHelper;
import com.torvator.offlinegambling.widget.AsyncRoundedImageView;
import com.torvator.offlinegambling.widget.HeaderView;

import java.util.ArrayList;
import java.util.List;

public class NewFriendsActivity extends BaseActivity implements View.OnClickListener,
        RadioGroup.OnCheckedChangeListener {
    public static final String TAG = "FriendsActivity";
    /**
     * Intent action compared in initData and, through tabDtailAction, in onBackPressed; with it
     * the screen reads the TableId extra and hides its header controls and avatar.
     */
    public static final String ACTION_INVITE_FRIEND_JOIN_TABLE = "com.torvator.offlinegambing.table.join";
    private HeaderView headerview;
    private RadioButton is_stalled, all;// 可用、全部
    private AsyncRoundedImageView ari_avatar;

    private RadioGroup radioGroup;
    private ViewPager view_pager;
    private List<Fragment> mFragments = new ArrayList<Fragment>();
    private FragmentPagerAdapter mAdapter;
    private Intent tabDtailIntent;
    private String tabDtailAction;
    /**
     * Time of the last back press that showed the exit hint; because it starts at 0, the first
     * press is always more than 2000 ms later.
     */
    private long mExitTime = 0;
    private String mTableId;
    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever this screen is not alive.
     */
    public static NewFriendsActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_friends);
        instance = this;
        findview();
        setListener();
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
    }

    private void initData() {
        // The adapter reads mFragments on every call, so its page count and order follow that
        // list; index 0 is the stalled page and 1 the all page, matching showStalled and showAll.
        mAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return mFragments.get(position);
            }

            @Override
            public int getCount() {
                return mFragments.size();
            }
        };
        view_pager.setAdapter(mAdapter);
        view_pager.setCurrentItem(0);

        tabDtailIntent = getIntent();
        tabDtailAction = tabDtailIntent.getAction();

        // Only the invite action changes the screen; any other action, or none, keeps the header
        // and avatar visible.
        if (tabDtailAction != null && ACTION_INVITE_FRIEND_JOIN_TABLE.equals(tabDtailAction)) {
            mTableId = getIntent().getStringExtra("TableId");
            headerview.setLeftVisible(false);
            headerview.setRightVisible(false);
            ari_avatar.setVisibility(View.INVISIBLE);
        }
        // Loads the signed-in user's photo into the avatar through ViewHelper.getBitmapUtils with
        // default_avatar; this runs even when the avatar was hidden above.
        ViewHelper.getBitmapUtils(R.drawable.default_avatar).display(ari_avatar, Me.getInstance().getPhotoUrl());
    }

    private void findview() {
        view_pager = (ViewPager) findViewById(R.id.view_pager);
        radioGroup = (RadioGroup) find(R.id.radio_group);
        headerview = (HeaderView) find(R.id.headerview);
        ari_avatar = (AsyncRoundedImageView) find(R.id.ari_avatar);
        is_stalled = (RadioButton) find(R.id.is_stalled);// 可用
        all = (RadioButton) find(R.id.all);// 全部

        // The order of these two adds fixes the page indexes used by the radio buttons and the
        // page listener.
        mFragments.add(new StalledFriendsFragment());
        mFragments.add(new AllFriendsFragment());
    }

    private void setListener() {
        view_pager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets the ViewPager handle touches and swipes as usual.
                return false;
            }
        });
        view_pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Any page other than 0 checks the all button; with two pages that is page 1.
                if (position == 0) {
                    is_stalled.setChecked(true);
                    all.setChecked(false);

                } else {
                    is_stalled.setChecked(false);
                    all.setChecked(true);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        radioGroup.setOnCheckedChangeListener(this);
        // The header and the avatar share onClick, which tells them apart by view id.
        headerview.setOnHeaderClickListener(this);
        ari_avatar.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ari_avatar:
                startActivity(new Intent(this, MyCenterActivity.class));
                break;
            case R.id.tv_header_right:
                // Opens the add-friends screen with request code 1.
                startActivityForResult(new Intent(this, AddFriendsActivity.class), 1);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Fires both when the user taps a button and when onPageSelected checks one, so each page
        // maps to exactly one button id here.
        switch (checkedId) {
            case R.id.is_stalled:
                showStalled();// 可用
                break;
            case R.id.all:
                showAll();// 全部
                break;

            default:
                break;
        }
    }

    private void showStalled() {
        view_pager.setCurrentItem(0);
    }

    private void showAll() {
        view_pager.setCurrentItem(1);
    }

    @Override
    public void onBackPressed() {
        // A non-null launch action, the invite action included, skips the double-press rule and
        // closes at once. Otherwise the first press records the time and shows a hint; a second
        // press 1500 ms later falls through to super.onBackPressed, while one 2500 ms later only
        // resets the time and shows the hint again.
        if (tabDtailAction == null) {
            if ((System.currentTimeMillis() - mExitTime) > 2000) {
                mExitTime = System.currentTimeMillis();
                Utils.toast("再按一次返回键退出");
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }
}
