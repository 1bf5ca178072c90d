package com.solvimex.seating.smartcomfort.Adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * The control screen's pages. The list may gain or lose its last page (the cup holder), so each
 * fragment is known by its own id and a fragment no longer in the list leaves the pager.
 */
public class FunctionPagerAdapter extends FragmentPagerAdapter {
    private List<Fragment> mFragmentList;

    public FunctionPagerAdapter(FragmentManager fm, List<Fragment> fragmentList) {
        super(fm);
        mFragmentList = fragmentList;
    }

    public void setFragmentList(List<Fragment> fragmentList) {
        mFragmentList = fragmentList;
    }

    @Override
    public Fragment getItem(int position) {
        return mFragmentList.get(position);
    }

    @Override
    public int getCount() {
        return mFragmentList.size();
    }

    @Override
    public long getItemId(int position) {
        // a new cup page must not be taken for the one that was dropped at the same position
        return System.identityHashCode(mFragmentList.get(position));
    }

    @Override
    public int getItemPosition(Object object) {
        int position = mFragmentList.indexOf(object);
        return position < 0 ? POSITION_NONE : position;
    }
}
