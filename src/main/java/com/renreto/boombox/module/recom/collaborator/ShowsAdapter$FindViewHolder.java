package com.renreto.boombox.module.recom.collaborator;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.renreto.boombox.R;
import com.facebook.drawee.view.SimpleDraweeView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * Holder for a single show row; fields are filled by ViewUtils.inject from the item_byfriend_show
 * layout.
 */
public class ShowsAdapter$FindViewHolder extends RecyclerView.ViewHolder {

    @ViewInject(R.id.iv_poster)
    SimpleDraweeView posterView;

    @ViewInject(R.id.tv_mode)
    TextView modeView;

    @ViewInject(R.id.tv_name)
    TextView nameView;

    @ViewInject(R.id.tv_location_name)
    TextView locationView;

    @ViewInject(R.id.tv_show_time)
    TextView showtimeView;

    public ShowsAdapter$FindViewHolder(View v) {
        super(v);
        ViewUtils.inject(this, v);
    }
}
