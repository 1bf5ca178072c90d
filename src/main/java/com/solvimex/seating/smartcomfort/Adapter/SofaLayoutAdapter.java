/*
 * Pages through a caller-supplied list of prebuilt views. Each page's view is added to the
 * container when it is instantiated, removed when it is destroyed, and used as its own page key.
 * After notifyDataSetChanged, every page is reported as POSITION_NONE, so the pager drops all
 * pages and builds them again from the current list, including a list swapped in through
 * setViewList.
 */
package com.solvimex.seating.smartcomfort.Adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class SofaLayoutAdapter extends PagerAdapter {
    private List<View> mViewList;
    /**
     * Set to the page count on each notifyDataSetChanged and counted down by getItemPosition.
     */
    private int mChildCount = 0;

    public SofaLayoutAdapter(List<View> list) {
        mViewList = list;
    }

    public void setViewList(List<View> list) {
        mViewList = list;
    }

    @Override
    public int getCount() {
        return mViewList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The same view object that is added is returned, which is what lets isViewFromObject
        // match it by identity.
        container.addView(mViewList.get(position));
        return mViewList.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public void notifyDataSetChanged() {
        mChildCount = getCount();
        super.notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        // Both branches return POSITION_NONE, so every page is recreated; the counter only records
        // how many position queries remain since the last notify.
        if (mChildCount > 0) {
            mChildCount--;
            return POSITION_NONE;
        }
        return POSITION_NONE;
    }

    @Override
    protected void finalize() {
        // The list is stored without a copy, so this empties the caller's own list.
        mViewList.clear();
    }

    @Override
    public float getPageWidth(int position) {
        // Each page fills the full pager width.
        return 1.0f;
    }
}
