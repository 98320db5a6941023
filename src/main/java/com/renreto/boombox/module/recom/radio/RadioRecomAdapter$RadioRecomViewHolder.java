package com.renreto.boombox.module.recom.radio;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.renreto.boombox.R;
import com.facebook.drawee.view.SimpleDraweeView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * Row views for a radio item. The name view is looked up by a raw numeric resource id, not an R
 * constant.
 */
public class RadioRecomAdapter$RadioRecomViewHolder extends RecyclerView.ViewHolder {

    @ViewInject(2131558795)
    TextView name;

    @ViewInject(R.id.pic_radio_cover)
    SimpleDraweeView cover;

    @ViewInject(R.id.item_click_region)
    View clickTarget;

    /**
     * Injection fills all three fields from item_radio_recom.
     */
    public RadioRecomAdapter$RadioRecomViewHolder(View itemView) {
        super(itemView);
        ViewUtils.inject(this, itemView);


    }
}
