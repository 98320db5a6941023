package com.renreto.boombox.module.menu.setting;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renreto.boombox.R;
import com.renreto.boombox.base.OnItemClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Fixed eight-row adapter. The screen holds no data list; each row's content comes from its
 * position.
 */
public class SettingAdapter extends RecyclerView.Adapter<SettingAdapter$SettingViewHolder>
{
    private List<Integer> highlightedItems = null;
    private OnItemClickListener clickListener;
    private SettingEventListener listener;
    private Context context;

    private String playQuality;
    private String downloadQuality;
    private String cacheSize;

    public SettingAdapter(Context context, OnItemClickListener listener)
    {
        this.context = context;
        this.clickListener = listener;
        // The capacity is only a size hint; the list holds the positions to hide and begins empty.
        highlightedItems = new ArrayList<Integer>(getItemCount());
    }

    /**
     * 更新设置项，传入null则保留原值
     */
    public void setValues(String playQuality, String downloadQuality, String cacheSize)
    {
        this.playQuality = playQuality == null ? this.playQuality : playQuality;
        this.downloadQuality = downloadQuality == null ? this.downloadQuality : downloadQuality;
        this.cacheSize = cacheSize == null ? this.cacheSize : cacheSize;
    }


    public String getPlayQuality()
    {
        return playQuality;
    }

    public String getDownloadQuality()
    {
        return downloadQuality;
    }

    public String getCacheSize()
    {
        return cacheSize;
    }

    /**
     * Positions 4 and 7 share the cache-row layout in onCreateViewHolder but get separate types
     * because the holder shows the secondary text only for type 3.
     */
    @Override public int getItemViewType(int pos)
    {
        switch (pos)
        {
        case 0:
        case 1:
            return 1;
        case 2:
        case 3:
        case 5:
            return 2;
        case 4:
            return 3;
        case 7:
            return 5;
        case 6:
            return 6;
        default:
            return -1;
        }
    }

    @Override public SettingAdapter$SettingViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = null;
        switch (viewType)
        {
        case 2:
            view = LayoutInflater.from(context).inflate(R.layout.switch_row, parent, false);
            break;
        case 1:
            view = LayoutInflater.from(context).inflate(R.layout.item_setting_n1, parent, false);
            break;
        case 3:
        case 5:
            view = LayoutInflater.from(context).inflate(R.layout.item_setting_cache, parent, false);
            break;
        case 4:
            view = LayoutInflater.from(context).inflate(2130968704, parent, false);
            break;
        case 6:
            view = LayoutInflater.from(context).inflate(2130968700, parent, false);
            break;
        }
        return new SettingAdapter$SettingViewHolder(view, viewType, clickListener, this);
    }

    @Override
    public void onBindViewHolder(SettingAdapter$SettingViewHolder holder, int position) {
        holder.bindText(context, position);
        if (highlightedItems.contains(position))
        {
            // Rows are only ever hidden, never shown again. A recycled holder keeps the visibility
            // from its last bind, so a hidden row's view can appear hidden at another position.
            holder.setItemVisibility(View.INVISIBLE);
        }
    }

    @Override public int getItemCount()
    {
        // Must agree with the highest position that getItemViewType maps (7); changing it means
        // updating every position switch.
        return 8;
    }

    /**
     * Call before the RecyclerView binds rows; positions added later show up only after a rebind.
     */
    public void addHighlight(int location){
        highlightedItems.add(location);
    }

    public void setListener(SettingEventListener listener) {
        this.listener = listener;
    }

    public SettingEventListener getListener() {
        return this.listener;
    }
}
