/*
 * Supplies the settings list with its eight rows in a fixed order, chosen by position rather than
 * by a data list. getItemViewType maps each position to a row kind, onCreateViewHolder inflates
 * the layout for that kind, and SettingViewHolder.bindText fills the row from the adapter's three
 * strings or from stored booleans. Taps go to the OnItemClickListener given to the constructor.
 * Switch changes go to the SettingEventListener set with setListener.
 */
package com.renreto.boombox.module.menu.setting;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.renreto.boombox.R;
import com.renreto.boombox.base.BaseRecycleViewHolder;
import com.renreto.boombox.base.OnItemClickListener;
import com.renreto.boombox.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

public class SettingAdapter extends RecyclerView.Adapter<SettingAdapter.SettingViewHolder>
{
    /**
     * Positions whose rows are bound as invisible. Duplicate entries are harmless because only
     * contains is checked.
     */
    private List<Integer> hiddenPositions = null;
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
        // getItemCount is a constant 8, so it can be used here as the initial capacity.
        hiddenPositions = new ArrayList<Integer>(getItemCount());
    }

    /**
     * 更新设置项，传入null则保留原值
     */
    public void setValues(String playQuality, String downloadQuality, String cacheSize)
    {
        // A null argument leaves the current value in place, which lets a caller update one label
        // alone. An empty string is not null, so it does replace the old value.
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

    @Override public int getItemViewType(int pos)
    {
        // Kinds: 1 is a title with subtitle (0, 1), 2 is a switch (2, 3, 5), 3 is the cache row
        // with a size label (4), 5 is the same layout with the size label hidden (7), and 6 is row
        // 6's own layout.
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

    @Override public SettingViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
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
        // Kinds 3 and 5 share one layout. initView then shows or hides its second text to tell
        // them apart.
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
        return new SettingViewHolder(view, viewType, clickListener, this);
    }

    @Override
    public void onBindViewHolder(SettingViewHolder holder, int position) {
        holder.bindText(context, position);
        // Invisible rather than gone, so the row keeps its space in the list.
        if (hiddenPositions.contains(position))
        {
            holder.setItemVisibility(View.INVISIBLE);
        }
    }

    @Override public int getItemCount()
    {
        // Fixed at eight rows, matching the cases in getItemViewType and the position checks in
        // SettingActivity.
        return 8;
    }

    public void addHiddenPosition(int position){
        hiddenPositions.add(position);
    }

    public void setListener(SettingEventListener listener) {
        this.listener = listener;
    }

    public SettingEventListener getListener() {
        return this.listener;
    }

    /**
     * Keeps the adapter so it can read the current labels and the event listener when binding or
     * when a switch changes.
     */
    public static class SettingViewHolder extends BaseRecycleViewHolder implements CompoundButton.OnCheckedChangeListener {
        private int viewType;
        private TextView title;
        private TextView subtitle;
        private TextView switchLabel;
        private SwitchCompat toggle;
        private TextView primaryText;
        private TextView secondaryText;
        private SettingAdapter adapter;

        public SettingViewHolder(View view, int viewType
                , OnItemClickListener itemClickListener
                , SettingAdapter adapter) {
            super(view, viewType, itemClickListener);
            this.adapter = adapter;
        }

        @Override public void initView(View view, int viewType) {
            this.viewType = viewType;
            // Only the views needed for this row kind are looked up. Fields for the other kinds
            // stay null, so bindText must only touch fields that match the position's kind.
            switch (viewType) {
                case 2:
                    switchLabel = (TextView) view.findViewById(R.id.tv_switch_label);
                    toggle = (SwitchCompat) view.findViewById(R.id.switch_button);
                    toggle.setOnCheckedChangeListener(this);
                    break;
                case 1:
                    title = (TextView) view.findViewById(R.id.tv_title_n1);
                    subtitle = (TextView) view.findViewById(R.id.tv_subtitle_n1);
                    break;
                case 3:
                    primaryText = (TextView) view.findViewById(R.id.tv_primary_text);
                    secondaryText = (TextView) view.findViewById(R.id.tv_secondary_text);
                    // The cache row (kind 3) shows its size text. The sign-out row (kind 5) uses
                    // the same layout with that text hidden.
                    secondaryText.setVisibility(View.VISIBLE);
                    break;
                case 5:
                    primaryText = (TextView) view.findViewById(R.id.tv_primary_text);
                    secondaryText = (TextView) view.findViewById(R.id.tv_secondary_text);
                    secondaryText.setVisibility(View.INVISIBLE);
                    break;
                case 4:
                    primaryText = (TextView) view.findViewById(R.id.tv_primary_text);
                    break;
            }
        }

        @Override public void bindData(Object data, int position) {
        }

        public void bindText(Context context, int position) {

            // Cases follow the same position-to-kind mapping as getItemViewType. Position 6 gets
            // no text here.
            switch (position) {
                // n1
                case 0:
                    title.setText(getString(context, R.string.play_quality));
                    subtitle.setText(adapter.getPlayQuality());
                    break;
                case 1:
                    title.setText(getString(context, R.string.datasave_download));
                    subtitle.setText(adapter.getDownloadQuality());
                    break;
                // switch
                case 2: {
                    switchLabel.setText(getString(context, R.string.switch_play_in_gprs));
                    boolean playInGprs = DisplayUtils.getBoolean("play_in_gprs", false);
                    // Changing the checked state here can fire onCheckedChanged, which passes the
                    // position to the listener. SettingActivity then stores back the value just
                    // read.
                    toggle.setChecked(playInGprs);
                    break;
                }
                case 3: {
                    switchLabel.setText(getString(context, R.string.switch_download_in_gprs));
                    boolean downloadInGprs = DisplayUtils.getBoolean("download_in_gprs", false);
                    toggle.setChecked(downloadInGprs);
                    break;
                }
                case 4:
                    primaryText.setText(getString(context, R.string.setting_clear_cache));
                    secondaryText.setText(adapter.getCacheSize());
                    break;
                case 5: {
                    switchLabel.setText(getString(context, R.string.consume_reminder));
                    // The default of true matches the one SettingActivity.onStop uses for the same
                    // key.
                    boolean messageNotify = DisplayUtils.getBoolean("message_notify", true);
                    toggle.setChecked(messageNotify);
                    break;
                }
                case 7:
                    primaryText.setText(getString(context, R.string.setting_logout));
                    break;
                default:
                    break;
            }
        }

        public void setItemVisibility(int visibility) {
            getRootView().setVisibility(visibility);
        }

        private String getString(Context context, int resId) {
            return context.getResources().getString(resId);
        }


        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The listener may not be set yet, so the event is dropped in that case.
            // getAdapterPosition tells the listener which switch row changed.
            if (adapter.getListener() != null) {
                adapter.getListener().onSwitchChanged(isChecked, getAdapterPosition(), this);
            }
        }
    }
}
