/*
 * Serves a fixed list of BaseFragment pages to a ViewPager, and takes each tab title from the
 * fragment's getTitle.
 */
package com.torvator.offlinegambling.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.torvator.offlinegambling.fragment.BaseFragment;

import java.util.List;

/**
 * Pages of a ViewPager, one fragment each; the page title is the fragment's title.
 */
public class SimpleFragmentPagerAdapter extends FragmentPagerAdapter {

    private List<BaseFragment> mFragments;

    public SimpleFragmentPagerAdapter(FragmentManager fm, List<BaseFragment> fragments) {
        super(fm);
        mFragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when the page's fragment is not yet in the manager,
        // so the list order must stay fixed.
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The title comes from the fragment itself, so a null title gives an empty tab.
        return mFragments.get(position).getTitle();
    }
}
