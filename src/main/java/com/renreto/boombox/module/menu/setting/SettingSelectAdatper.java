/*
 * Lists the quality options on the chooser screen as rows from one layout. The base adapter gets
 * its view holder from createViewHolder. Each holder shows an option's name and an optional icon
 * on the right side of the text.
 */
package com.renreto.boombox.module.menu.setting;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renreto.boombox.R;
import com.renreto.boombox.base.BaseRecycleAdapter;
import com.renreto.boombox.base.BaseRecycleViewHolder;
import com.renreto.boombox.base.OnItemClickListener;

import java.util.List;

public class SettingSelectAdatper extends BaseRecycleAdapter {
    public SettingSelectAdatper(Context context, List<SettingOption> data, OnItemClickListener listener) {
        super(context, data, listener);
    }

    @Override protected BaseRecycleViewHolder createViewHolder(ViewGroup parent, View inflaterView, int viewType, OnItemClickListener clickListener) {
        // Every row uses the same holder and the layout from getLayoutId, whatever the viewType.
        return new SettingSelectViewHolder(inflaterView, viewType, clickListener);
    }

    @Override protected int getLayoutId(int viewType) {
        return R.layout.item_setting_item;
    }

    public static class SettingSelectViewHolder extends BaseRecycleViewHolder {
        private TextView nameView;
        private int value;

        public SettingSelectViewHolder(View v, int type, OnItemClickListener listener) {
            super(v, type, listener);
        }

        @Override public void initView(View v, int viewType) {
            nameView = (TextView) v.findViewById(R.id.tv_name);
        }

        @Override public void bindData(Object data, int position) {
            SettingOption option = (SettingOption) data;
            // The option's value is kept on the holder along with what it displays.
            value = option.value;

            // The text is set only when the name is not null, so a holder reused for a row with no
            // name keeps its earlier text.
            if (option.name != null)
                nameView.setText(option.name);

            if (option.icon != null) {
                // The icon's bounds are set to its minimum size because setCompoundDrawables draws
                // a drawable using the bounds it already has.
                option.icon.setBounds(0, 0, option.icon.getMinimumWidth(), option.icon.getMinimumHeight());
            }
            // Passing a null icon removes any right-side drawable left over from a reused row.
            nameView.setCompoundDrawables(null, null, option.icon, null);
        }


    }
}
