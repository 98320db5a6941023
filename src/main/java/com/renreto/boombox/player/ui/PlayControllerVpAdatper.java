/*
 * Supplies a ViewPager with a looping ring of five album-cover pages that are inflated once and
 * reused. The constructor builds every page up front, stores a PageViewHolder in each page's tag
 * and attaches the shared click listener. The pages then stay in pageViews for the adapter's
 * lifetime. getCount reports Integer.MAX_VALUE, and every position, from the pager or a caller, is
 * reduced modulo the page count, so positions 7 and 2 reach the same page. The holder getters
 * return the holder at, after or before a position, wrapping around both ends.
 */
package com.renreto.boombox.player.ui;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.renreto.boombox.R;

import java.util.LinkedList;
import java.util.List;

public class PlayControllerVpAdatper extends PagerAdapter{

    /**
     * Index i in this list is page i; pages are never removed or replaced.
     */
    private List<RelativeLayout> pageViews = new LinkedList<>();
    private Context context;
    private View.OnClickListener clickListener;

    public PlayControllerVpAdatper(Context context, View.OnClickListener clickListener){
        this.context = context;
        this.clickListener = clickListener;

        // Pages are built eagerly, one per index, and each page forwards its own clicks to the
        // listener passed in.
        for(int page = 0; page < getPageCount(); page++) {
            RelativeLayout pageView = createPage(context);

            pageView.setOnClickListener(clickListener);
            pageViews.add(pageView);
        }
    }

    public int getDefaultPageCount(){
        return 5;
    }

    public int getPageCount(){
        return getDefaultPageCount();
    }

    // maps the virtually unbounded pager position onto the fixed set of pages
    private int wrapIndex(int index){
        // A negative index keeps a negative remainder (-1 % 5 is -1), which the bounds checks in
        // the getters below turn into a null result.
        return index % getPageCount();
    }

    public PageViewHolder getViewHolder(int pageIndex)
    {
        PageViewHolder viewHolder = null;
        pageIndex = wrapIndex(pageIndex);
        if(pageIndex < getPageCount() && pageIndex >= 0)
        {
            RelativeLayout pageView = pageViews.get(pageIndex);
            viewHolder = (PageViewHolder) pageView.getTag(R.id.playerboombox_albumcover);
        }

        return viewHolder;
    }

    public PageViewHolder getNextViewHolder(int pageIndex)
    {
        PageViewHolder viewHolder = null;
        pageIndex = wrapIndex(pageIndex);
        if(pageIndex < getPageCount() && pageIndex >= 0)
        {
            // The last page's successor is page 0: index 9 wraps to 4, so page 0's holder is
            // returned.
            if(pageIndex == getPageCount()-1)
            {
                pageIndex = 0;
            }
            else
            {
                pageIndex += 1;
            }

            RelativeLayout pageView = pageViews.get(pageIndex);
            viewHolder = (PageViewHolder) pageView.getTag(R.id.playerboombox_albumcover);
        }

        return viewHolder;
    }

    public PageViewHolder getPreviousViewHolder(int pageIndex)
    {
        PageViewHolder viewHolder = null;
        pageIndex = wrapIndex(pageIndex);
        if(pageIndex < getPageCount() && pageIndex >= 0)
        {
            // Page 0's predecessor is the last page: index 10 wraps to 0, so page 4's holder is
            // returned.
            if(pageIndex == 0)
            {
                pageIndex = getPageCount()-1;
            }
            else
            {
                pageIndex -= 1;
            }

            RelativeLayout pageView = pageViews.get(pageIndex);
            viewHolder = (PageViewHolder) pageView.getTag(R.id.playerboombox_albumcover);
        }

        return viewHolder;
    }

    private RelativeLayout createPage(Context context)
    {
        RelativeLayout pageView;
        LayoutInflater inflater = LayoutInflater.from(context);
        // album cover page layout
        pageView = (RelativeLayout)inflater.inflate(2130968710, null);

        // The holder goes under the cover id tag, the same key every getter reads back.
        PageViewHolder vh = new PageViewHolder(pageView);
        pageView.setTag(R.id.playerboombox_albumcover, vh);

        return pageView;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // For example, position 1003 becomes page 3.
        position = wrapIndex(position);

        View view = pageViews.get(position);
        // pages are reused, so detach the view from the container it was last added to
        ViewGroup parent = (ViewGroup)view.getTag(R.id.player_albumcover_parent);
        if(parent != null) {
            parent.removeView(view);
        }

        // Remembering the container lets the next placement of this page detach it first, since a
        // View can have only one parent and addView fails otherwise.
        view.setTag(R.id.player_albumcover_parent, container);
        container.addView(view);

        return view;
    }

    /**
     * Nothing is removed here; the page stays cached in pageViews and is detached from its old
     * container by instantiateItem when it is placed again.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
    }

    @Override
    public int getCount() {
        // An effectively endless count lets pager positions run far past the page count, with
        // wrapIndex folding each one back onto a real page.
        return Integer.MAX_VALUE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key object, so an identity check is
        // enough.
        return view == object;
    }

}
