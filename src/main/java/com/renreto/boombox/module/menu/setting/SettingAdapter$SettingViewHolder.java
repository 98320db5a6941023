package com.renreto.boombox.module.menu.setting;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.renreto.boombox.R;
import com.renreto.boombox.base.BaseRecycleViewHolder;
import com.renreto.boombox.base.OnItemClickListener;
import com.renreto.boombox.utils.DisplayUtils;

/**
 * One holder class serves every setting row; which view fields are non-null depends on the
 * viewType set in initView.
 */
public class SettingAdapter$SettingViewHolder extends BaseRecycleViewHolder implements CompoundButton.OnCheckedChangeListener {
    private int viewType;
    private TextView title;
    private TextView subtitle;
    private TextView switchLabel;
    private SwitchCompat toggle;
    private TextView primaryText;
    private TextView secondaryText;
    private SettingAdapter adapter;

    public SettingAdapter$SettingViewHolder(View view, int viewType
            , OnItemClickListener itemClickListener
            , SettingAdapter adapter) {
        super(view, viewType, itemClickListener);
        this.adapter = adapter;
    }

    /**
     * Only the fields for this viewType are looked up, so bindText must be called with a position
     * whose type matches, or it will hit a null field.
     */
    @Override public void initView(View view, int viewType) {
        this.viewType = viewType;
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
                secondaryText.setVisibility(View.VISIBLE);
                break;
            case 5:
                primaryText = (TextView) view.findViewById(R.id.tv_primary_text);
                secondaryText = (TextView) view.findViewById(R.id.tv_secondary_text);
                // The logout row reuses the cache layout but hides the size text, keeping its
                // space in the layout.
                secondaryText.setVisibility(View.INVISIBLE);
                break;
            case 4:
                primaryText = (TextView) view.findViewById(R.id.tv_primary_text);
                break;
        }
    }

    @Override public void bindData(Object data, int tagback) {
    }

    /**
     * The position must map, through getItemViewType, to the same type this holder was built with.
     */
    public void bindText(Context context, int position) {

        switch (position) {
            // n1
            case 0:
                title.setText(getString2(context, R.string.play_quality));
                subtitle.setText(adapter.getPlayQuality());
                break;
            case 1:
                title.setText(getString2(context, R.string.datasave_download));
                subtitle.setText(adapter.getDownloadQuality());
                break;
            // switch
            case 2: {
                switchLabel.setText(getString2(context, R.string.switch_play_in_gprs));
                boolean playInGprs = DisplayUtils.getBoolean("play_in_gprs", false);
                // setChecked on a bound toggle fires onCheckedChanged, which writes the same value
                // back through the listener, so binding also saves that preference.
                toggle.setChecked(playInGprs);
                break;
            }
            case 3: {
                switchLabel.setText(getString2(context, R.string.switch_download_in_gprs));
                boolean downloadInGprs = DisplayUtils.getBoolean("download_in_gprs", false);
                toggle.setChecked(downloadInGprs);
                break;
            }
            case 4:
                primaryText.setText(getString2(context, R.string.setting_clear_cache));
                secondaryText.setText(adapter.getCacheSize());
                break;
            case 5: {
                switchLabel.setText(getString2(context, R.string.consume_reminder));
                // Defaults to true, matching the check in SettingActivity.onStop.
                boolean messageNotify = DisplayUtils.getBoolean("message_notify", true);
                toggle.setChecked(messageNotify);
                break;
            }
            case 7:
                primaryText.setText(getString2(context, R.string.setting_logout));
                break;
            default:
                break;
        }
    }

    public void setItemVisibility(int visibility) {
        getRootView().setVisibility(visibility);
    }

    private String getString2(Context context, int resId) {
        return context.getResources().getString(resId);
    }


    /**
     * getAdapterPosition may be NO_POSITION while layout is pending; the listener's switch falls
     * to its default case and ignores it.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (adapter.getListener() != null) {
            adapter.getListener().onSwitchChanged(isChecked, getAdapterPosition(), this);
        }
    }
}
