/*
 * Feeds the discover page list. When the banner ViewPager has pages, row 0 is the banner container
 * and the other rows are music tracks shifted by one. The constructor opens the
 * DiscoverPageNewMusicHelper database and builds one new-icon flag per track. The flags are all
 * false on the first open of a city, or otherwise come from queryData; the list and flags are then
 * written back with insertDataforList. getView binds text, two covers loaded through ImageLoader
 * and the flag for the same track index. A location tap opens SubjectActivity, and setGoneNewIcon
 * clears a flag in memory, in the database and on the row.
 */
package com.renreto.boombox.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renreto.boombox.R;
import com.renreto.boombox.SubjectActivity;
import com.renreto.boombox.helper.DiscoverPageNewMusicHelper;
import com.renreto.boombox.proto.BBAPIMessageProtoc.MessageLocation;
import com.renreto.boombox.proto.BBAPIMessageProtoc.MessageMusic;
import com.renreto.boombox.util.DisplayImageOptionsUtil;
import com.renreto.boombox.util.MessageMusicUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 发现页面音乐列表Adapter
 */
public class DiscoverListViewAdapter extends BaseAdapter {
    /**
     * The banner and music rows use different view types, so the list keeps them in separate
     * recycle pools and never hands the banner container to a music row.
     */
    private final int FIRST_ITEM = 0;       // 第一项
    private final int OTHER_ITEM = 1;       // 其它项
    private final int ITEM_TPYE_COUNT = 2;  // ItemViewType数目

    private Context mContext;
    private List<MessageMusic> musicList;
    /**
     * This list runs parallel to musicList: entry i says whether track i shows the new icon. It
     * must be as long as musicList, because getView and setGoneNewIcon index it by track index.
     */
    private List<Boolean> showNewIconList;
    /**
     * setBannerItemCount casts the first child of this container to ViewPager, so the ViewPager
     * must sit at child index 0.
     */
    private ViewGroup mViewPager;           // 轮播广告
    /**
     * Holds only 0 or 1: the number of rows that come before the first track.
     */
    private int bannerItem = 0; // viewpager作为listView的第一个item

    private DiscoverPageNewMusicHelper dBHelper;

    public DiscoverListViewAdapter(Context context, List<MessageMusic> musicList, ViewGroup vpager, boolean isFristOpenCity) {
        this.mContext = context;
        this.musicList = musicList;
        this.mViewPager = vpager;

        // The helper is built with a fixed database file name and version 1. getWritableDatabase
        // is called before any queryData or insertDataforList call below.
        dBHelper = new DiscoverPageNewMusicHelper(mContext, "DiscoverMusicData.db", null, 1);
        dBHelper.getWritableDatabase();
        if (isFristOpenCity) {
            setAllfalseValue(musicList);
        } else {
            showNewIconList = dBHelper.queryData(musicList);
        }

        // This runs on both branches, so the current tracks and their flags are stored whichever
        // way the flags were built.
        dBHelper.insertDataforList(musicList, showNewIconList);
        // This must come after mViewPager is assigned, because it reads the pager through that
        // container.
        setBannerItemCount();
    }

    // 设置所有的item都不显示newIcon
    private void setAllfalseValue(List<MessageMusic> pMusicList) {

        // One false is added per track, so flag indices line up with track indices.
        int musicListCount = pMusicList.size();
        showNewIconList = new ArrayList<Boolean>();
        for (int i = 0; i < musicListCount; i++) {
            showNewIconList.add(false);
        }
    }

    // 关闭数据库
    public void colseDB() {
        // setMusicList and setGoneNewIcon also go through dBHelper, so call this only once the
        // adapter no longer needs them.
        dBHelper.closeDB();
        dBHelper.close();
    }

    private void setBannerItemCount() {
        ViewPager viewPager = (ViewPager) mViewPager.getChildAt(0);
        // Only the presence of pages matters. For example, 3 pages give bannerItem 1, and 0 pages
        // give 0, so tracks start at row 0.
        bannerItem = viewPager.getAdapter().getCount();
        if (bannerItem > 0)
            bannerItem = 1;
    }

    @Override
    public int getCount() {
        // For example, 10 tracks with a banner give 11 rows; a null list gives 0 rows.
        return musicList == null ? 0 : musicList.size() + bannerItem;
    }

    @Override
    public Object getItem(int position) {
        // The row is shifted back to a track index. For example, with a banner, row 3 returns
        // track 2.
        return musicList == null ? null : musicList.get(position - bannerItem);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mViewHolder = null;

        // With a banner, every row index is shifted by one to reach its track. Without a banner,
        // the row index is already the track index.
        if (bannerItem == 1) {
            int itemType = this.getItemViewType(position);
            if (itemType == FIRST_ITEM) {
                // 第一项作为banner,直接返回mViewPager
                return mViewPager;
            } else {
                // Row 1 maps to track 0 when the banner occupies row 0.
                MessageMusic music = musicList.get(position - bannerItem);
                if (convertView == null) {
                    if (itemType == OTHER_ITEM) {
                        mViewHolder = new ViewHolder();
                        convertView = LayoutInflater.from(mContext).inflate(R.layout.item_discover, null);

                        mViewHolder.locationText = (TextView) convertView.findViewById(R.id.discover_item_location_text);
                        mViewHolder.locationCover = (ImageView) convertView.findViewById(R.id.discover_item_location_Cover_imgView);
                        mViewHolder.itemText = (TextView) convertView.findViewById(R.id.discover_item_name_textView);
                        mViewHolder.authnameText = (TextView) convertView.findViewById(R.id.discover_item_authname_textView);
                        mViewHolder.itemCover = (ImageView) convertView.findViewById(R.id.discover_item_cover_imgView);
                        mViewHolder.updateItem = (ImageView) convertView.findViewById(R.id.discover_item_newIcon);

                        // The holder is stored under a resource key rather than the plain tag, so
                        // every read must use getTag with the same key.
                        convertView.setTag(R.string.adapter_view_tag, mViewHolder);
                    }
                } else {
                    // ListView recycles views per view type, so a view arriving here came from the
                    // music pool and carries a ViewHolder under the adapter key.
                    mViewHolder = (ViewHolder) convertView.getTag(R.string.adapter_view_tag);
                }

                String locationStr = MessageMusicUtil.getLocationName(music);

                mViewHolder.locationText.setText(locationStr);
                mViewHolder.itemText.setText(music.getName());
                mViewHolder.authnameText.setText(music.getPublisher());

                String locationCover = MessageMusicUtil.getLocationCoverUri(music);
                showLocationCover(locationCover, mViewHolder.locationCover);

                String itemCoverName = music.getCover();
                showMusicCover(itemCoverName, mViewHolder.itemCover);

                // New listeners are attached on every bind, so a recycled row opens the track it
                // now shows rather than the one it was inflated for.
                mViewHolder.locationText.setOnClickListener(new onClickLocationInfoListener(position - bannerItem));
                mViewHolder.locationCover.setOnClickListener(new onClickLocationInfoListener(position - bannerItem));

                // 根据showNewIconList中对应位置值显示是否显示NewIcon
                if (showNewIconList.get(position - bannerItem).booleanValue()) {
                    mViewHolder.updateItem.setVisibility(View.VISIBLE);
                } else {
                    mViewHolder.updateItem.setVisibility(View.GONE);
                }
            }
        } else {
            // There is no banner, so the row position is used directly as the track index for the
            // list, the flags and the listeners.
            MessageMusic music = musicList.get(position);
            if (convertView == null) {
                mViewHolder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_discover, null);

                mViewHolder.locationText = (TextView) convertView.findViewById(R.id.discover_item_location_text);
                mViewHolder.locationCover = (ImageView) convertView.findViewById(R.id.discover_item_location_Cover_imgView);
                mViewHolder.itemText = (TextView) convertView.findViewById(R.id.discover_item_name_textView);
                mViewHolder.authnameText = (TextView) convertView.findViewById(R.id.discover_item_authname_textView);
                mViewHolder.itemCover = (ImageView) convertView.findViewById(R.id.discover_item_cover_imgView);
                mViewHolder.updateItem = (ImageView) convertView.findViewById(R.id.discover_item_newIcon);

                convertView.setTag(R.string.adapter_view_tag, mViewHolder);
            } else {
                mViewHolder = (ViewHolder) convertView.getTag(R.string.adapter_view_tag);
            }

            String locationStr = MessageMusicUtil.getLocationName(music);

            mViewHolder.locationText.setText(locationStr);
            mViewHolder.itemText.setText(music.getName());
            mViewHolder.authnameText.setText(music.getPublisher());

            String locationCover = MessageMusicUtil.getLocationCoverUri(music);
            showLocationCover(locationCover, mViewHolder.locationCover);

            String itemCoverName = music.getCover();
            showMusicCover(itemCoverName, mViewHolder.itemCover);

            mViewHolder.locationText.setOnClickListener(new onClickLocationInfoListener(position));
            mViewHolder.locationCover.setOnClickListener(new onClickLocationInfoListener(position));

            // 根据showNewIconList中对应位置值显示是否显示NewIcon
            if (showNewIconList.get(position).booleanValue()) {
                mViewHolder.updateItem.setVisibility(View.VISIBLE);
            } else {
                mViewHolder.updateItem.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    // 重写该方法，使convertView能够正常复用
    @Override
    public int getItemViewType(int position) {
        // Position 0 is FIRST_ITEM even when there is no banner, so row 0 always has its own
        // recycle pool.
        return position == 0 ? FIRST_ITEM : OTHER_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        return ITEM_TPYE_COUNT;
    }

    static class ViewHolder {
        TextView itemText;
        TextView locationText;
        ImageView itemCover;
        ImageView locationCover;
        TextView authnameText;
        ImageView updateItem;
    }

    /**
     * 设置列表数据源
     *
     * @param musicList
     */
    public void setMusicList(List<MessageMusic> musicList) {
        this.musicList = musicList;
        // The flags follow the new list, as in the constructor, and its tracks are recorded.
        showNewIconList = dBHelper.queryData(musicList);
        dBHelper.insertDataforList(musicList, showNewIconList);
        // This makes the list call getCount and getView again for the new tracks and flags.
        notifyDataSetChanged();
    }

    /**
     * 获取列表数据源
     *
     * @return
     */
    public List<MessageMusic> getMusicList() {
        return musicList;
    }

    /**
     * 设置ViewPager
     *
     * @param viewpager
     */
    public void setViewPager(ViewGroup viewpager) {
        // Only the container returned for row 0 is replaced; bannerItem keeps the value computed
        // in the constructor.
        mViewPager = viewpager;
        notifyDataSetChanged();
    }

    /**
     * 置NewIcon为消失
     *
     * @param position
     * @param convertView
     */
    public void setGoneNewIcon(int position, View convertView) {

        // The position arrives as a list row and is turned into a track index here. For example,
        // with a banner, row 4 is track 3.
        position -= bannerItem; // as in getItem and getView, the banner takes row 0
        showNewIconList.set(position, false);

        // 对应位置为false
        dBHelper.upData(musicList.get(position), false);

        // convertView must be a track row built by getView, because the holder is read from the
        // adapter tag key.
        ViewHolder viewHolder = (ViewHolder) convertView.getTag(R.string.adapter_view_tag);
        viewHolder.updateItem.setVisibility(View.GONE);
    }

    class onClickLocationInfoListener implements View.OnClickListener {
        /**
         * This is a track index, already shifted past the banner row by getView.
         */
        private int position;

        public onClickLocationInfoListener(int position) {
            this.position = position;

        }

        @Override
        public void onClick(View v) {
            Intent it = new Intent();
            // The location is read from the track's first location entry.
            MessageLocation location = musicList.get(position).getLocation(0);
            if (!location.hasName()) {
                Toast.makeText(mContext, "地点数据错误!", Toast.LENGTH_LONG).show();
            }

            // The location is passed to SubjectActivity as protocol buffer bytes under the extra
            // key "data".
            it.putExtra("data", musicList.get(position).getLocation(0).toByteArray());
            it.setClass(mContext, SubjectActivity.class);
            mContext.startActivity(it);
        }
    }

    private void showLocationCover(String locationCoverName, ImageView locationCover) {
        // The cover file name is appended to a fixed cover base address.
        String lcationCoverUri = "http://www.covers.example/cover/" + locationCoverName;

        // Every listener callback is empty, so loading, placeholders and failures are handled
        // entirely by ImageLoader and the location cover options.
        ImageLoader.getInstance().displayImage(lcationCoverUri, locationCover, DisplayImageOptionsUtil.getLocationCoverOptions(),
                new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        });
    }

    private void showMusicCover(String musicCoverName, ImageView musicCover) {
        // This uses the same base address as location covers; only the display options differ.
        String musicCoverUri = "http://www.covers.example/cover/" + musicCoverName;

        ImageLoader.getInstance().displayImage(musicCoverUri, musicCover, DisplayImageOptionsUtil.getItemCoverOptions(),
                new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        });
    }
}
