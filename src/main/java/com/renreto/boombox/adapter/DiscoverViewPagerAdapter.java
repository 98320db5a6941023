/*
 * Serves a fixed list of prebuilt RelativeLayout pages to a ViewPager for the discover banner.
 * Each page's key object is the view itself, so isViewFromObject compares identity. Pages are
 * added to and removed from the container rather than inflated or recycled.
 */
package com.renreto.boombox.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.List;

/**
 * 发现页面轮播广告Adapter
 */
public class DiscoverViewPagerAdapter extends PagerAdapter {

    private Context mContext;
    private List<RelativeLayout> mViewArray;

    public DiscoverViewPagerAdapter(Context context, List<RelativeLayout> list) {
        mContext = context;
        mViewArray = list;
    }

    @Override
    public int getCount() {
        return mViewArray.size();
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        return arg0 == arg1;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The page is inserted at child index 0, and the same view is returned as the key that
        // isViewFromObject matches.
        container.addView(mViewArray.get(position), 0);

        return mViewArray.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The view for this position is detached, but it stays in the list, so instantiateItem can
        // add it again later.
        container.removeView(mViewArray.get(position));
    }
}
