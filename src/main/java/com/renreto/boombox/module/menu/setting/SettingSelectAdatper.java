package com.renreto.boombox.module.menu.setting;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.renreto.boombox.R;
import com.renreto.boombox.base.BaseRecycleAdapter;
import com.renreto.boombox.base.BaseRecycleViewHolder;
import com.renreto.boombox.base.OnItemClickListener;

import java.util.List;

/**
 * Single-layout list; every option row uses the same view type and layout.
 */
public class SettingSelectAdatper extends BaseRecycleAdapter {
    public SettingSelectAdatper(Context context, List<SettingOption> data, OnItemClickListener listener) {
        super(context, data, listener);
    }

    @Override protected BaseRecycleViewHolder createViewHolder(ViewGroup parent, View inflaterView, int viewType, OnItemClickListener clickListener) {
        return new SettingSelectAdatper$SettingSelectViewHolder(inflaterView, viewType, clickListener);
    }

    @Override protected int getLayoutId(int viewType) {
        return R.layout.item_setting_item;
    }
}
