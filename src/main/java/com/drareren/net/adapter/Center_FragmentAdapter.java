/*
 * Serves ViewPager pages straight from the caller's fragment list, so the page count and page
 * order follow that list as it stands on each call.
 */
package com.drareren.net.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * ViewPager的Fragment适配器；notifyDataSetChanged时重建页面
 */
public class Center_FragmentAdapter extends FragmentPagerAdapter {
    private ArrayList<Fragment> list;

    public Center_FragmentAdapter(FragmentManager fm, ArrayList<Fragment> list) {
        super(fm);
        this.list = list;
    }

    @Override
    public Fragment getItem(int position) {
        return list.get(position);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    /**
     * Answering POSITION_NONE for every page makes notifyDataSetChanged treat all pages as gone,
     * so the pager re-instantiates each current page instead of keeping it.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
