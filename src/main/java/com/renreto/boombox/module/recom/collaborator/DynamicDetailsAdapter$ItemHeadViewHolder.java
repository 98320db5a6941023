package com.renreto.boombox.module.recom.collaborator;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.renreto.boombox.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * Holder for the sticky section header above the comments.
 */
public class DynamicDetailsAdapter$ItemHeadViewHolder extends RecyclerView.ViewHolder {
    @ViewInject(R.id.tv_head_title)
    TextView titleView;
    public DynamicDetailsAdapter$ItemHeadViewHolder(View itemView) {
        super(itemView);
        // Fills the @ViewInject fields from itemView, so they stay null if the layout has no
        // matching ids.
        ViewUtils.inject(this, itemView);
    }
}
