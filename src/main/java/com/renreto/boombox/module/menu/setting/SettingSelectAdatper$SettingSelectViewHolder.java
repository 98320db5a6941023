package com.renreto.boombox.module.menu.setting;

import android.view.View;
import android.widget.TextView;

import com.renreto.boombox.R;
import com.renreto.boombox.base.BaseRecycleViewHolder;
import com.renreto.boombox.base.OnItemClickListener;

public class SettingSelectAdatper$SettingSelectViewHolder extends BaseRecycleViewHolder {
    private TextView nameView;
    private int value;

    public SettingSelectAdatper$SettingSelectViewHolder(View v, int type, OnItemClickListener listener) {
        super(v, type, listener);
    }

    @Override public void initView(View v, int viewType) {
        nameView = (TextView) v.findViewById(R.id.tv_name);
    }

    /**
     * The value is copied out for this row, and the name is left unchanged when it is null.
     */
    @Override public void bindData(Object data, int tagback) {
        SettingOption option = (SettingOption) data;
        value = option.value;

        if (option.name != null)
            nameView.setText(option.name);

        if (option.icon != null) {
            // setCompoundDrawables draws nothing for a drawable without bounds, so bounds are set
            // from its minimum size first. A null icon clears the end drawable.
            option.icon.setBounds(0, 0, option.icon.getMinimumWidth(), option.icon.getMinimumHeight());
        }
        nameView.setCompoundDrawables(null, null, option.icon, null);
    }


}
