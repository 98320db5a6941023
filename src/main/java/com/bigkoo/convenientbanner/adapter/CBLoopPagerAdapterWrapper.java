/*
 * Wraps another PagerAdapter so a ViewPager can scroll past either end and land on the opposite
 * page. In loop mode two extra positions are added, one before the first real page and one after
 * the last. toRealPosition maps each wrapper position onto a page of the wrapped adapter. Create,
 * destroy and lifecycle calls are forwarded to the wrapped adapter. When cacheEdges is set,
 * destroyItem keeps the pages at the first and last index in cachedItems instead of destroying
 * them, and instantiateItem hands each one back once. notifyDataSetChanged empties that cache.
 */
package com.bigkoo.convenientbanner.adapter;

import android.os.Parcelable;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

/**
 * Wraps a PagerAdapter so that its pages can loop endlessly, optionally caching the edge pages.
 */
public class CBLoopPagerAdapterWrapper extends PagerAdapter {

    private PagerAdapter wrappedAdapter;
    /**
     * Keyed by wrapper position, not real position; it holds only pages that destroyItem kept
     * while cacheEdges was true.
     */
    private SparseArray<CachedItem> cachedItems = new SparseArray<>();
    private boolean loop;
    private boolean cacheEdges;

    public CBLoopPagerAdapterWrapper(PagerAdapter wrappedAdapter, boolean loop) {
        this.wrappedAdapter = wrappedAdapter;
        this.loop = loop;
        wrappedAdapter.registerDataSetObserver(new WrapperDataObserver(this));
    }

    /**
     * 是否缓存左右边界的view
     * @param cacheEdges true 则缓存左右边界view，false 则不缓存
     */
    public void setCacheEdges(boolean cacheEdges) {
        this.cacheEdges = cacheEdges;
    }

    @Override
    public void notifyDataSetChanged() {
        // Cleared before the base notification, so instantiateItem cannot hand back a page built
        // from the old data when the pager re-creates its pages.
        cachedItems.clear();

        super.notifyDataSetChanged();
    }

    /**
     * Maps a wrapper position to a 0-based page of the wrapped adapter. With loop and 3 real
     * pages, position 0 gives (0-1)%3 = -1, corrected to 2 (the last page), and position 4 gives
     * 3%3 = 0 (the first page); an empty adapter always maps to 0.
     */
    public int toRealPosition(int position) {
        if (loop) {
            int count = getRealCount();
            if (count == 0) {
                return 0;
            }
            int realPosition = (position-1) % count;
            // Java's % keeps the sign of the dividend, so position 0 gives -1 here and needs the
            // count added back.
            if (realPosition < 0){
                realPosition += count;
            }
            return realPosition;
        }
        return position;
    }

    /**
     * Inverse of toRealPosition for in-range pages: real page 0 sits at wrapper position 1 when
     * looping.
     */
    public int toWrappedPosition(int position) {
        return loop ? position+1 : position;
    }

    private int getFirstIndex() {
        return loop ? 1:0;
    }

    /**
     * With loop and 3 real pages this gives 1 + 3 - 1 = 3, so the first and last indexes are the
     * wrapper positions of real pages 0 and 2, not the two added edge positions.
     */
    private int getLastIndex() {
        return loop ? getFirstIndex() + getRealCount() - 1 : getRealCount() - 1;
    }

    @Override
    public int getCount() {
        // Loop mode adds two positions, so an empty wrapped adapter still reports 2 pages, and
        // toRealPosition sends both of them to 0.
        return loop ? (wrappedAdapter.getCount()+2) : getRealCount();
    }

    /**
     * Returns the actual number of items in the adapter
     */
    public int getRealCount(){
        return wrappedAdapter.getCount();
    }

    public PagerAdapter getRealAdapter(){
        return wrappedAdapter;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Fragment adapters receive the position unchanged
        int realPosition = position;
        if (!(wrappedAdapter instanceof FragmentPagerAdapter) && !(wrappedAdapter instanceof FragmentStatePagerAdapter)) {
            realPosition = toRealPosition(position);
        }

        if (cacheEdges) {
            CachedItem cached = cachedItems.get(position);
            // The entry is removed as it is returned, so each kept page is reused at most once and
            // the next request at that position builds a new page.
            if (cached != null) {
                cachedItems.remove(position);
                return cached.item;
            }
        }
        return wrappedAdapter.instantiateItem(container, realPosition);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        int firstPosition = getFirstIndex();
        int lastPosition = getLastIndex();

        int realPosition = position;
        if (!(wrappedAdapter instanceof FragmentPagerAdapter) && !(wrappedAdapter instanceof FragmentStatePagerAdapter)) {
            realPosition = toRealPosition(position);
        }

        // while edge caching is on, the first and last pages are kept in the cache instead of being destroyed
        if (cacheEdges && ((position == firstPosition) || (position == lastPosition))) {
            // The page object stays alive in the cache, keyed by wrapper position, until
            // instantiateItem asks for that position or notifyDataSetChanged clears the cache.
            cachedItems.put(position, new CachedItem(object));
        } else {
            wrappedAdapter.destroyItem(container, realPosition, object);
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        wrappedAdapter.finishUpdate(container);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return wrappedAdapter.isViewFromObject(view, object);
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        wrappedAdapter.restoreState(state, loader);
    }

    @Override
    public Parcelable saveState() {
        return wrappedAdapter.saveState();
    }

    @Override
    public void startUpdate(ViewGroup container) {
        wrappedAdapter.startUpdate(container);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        wrappedAdapter.setPrimaryItem(container, position, object);
    }

}
