package com.renreto.boombox.module.recom.today;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renreto.boombox.R;
import com.facebook.drawee.view.SimpleDraweeView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * Row views for an addible track, with public fields and an add button.
 */
public class TracksAddibleAdapter$TracksViewHolder extends RecyclerView.ViewHolder {
    @ViewInject(R.id.pic_track_cover)
    public SimpleDraweeView cover;

    @ViewInject(R.id.tv_track_duration)
    public TextView duration;

    @ViewInject(R.id.track_name)
    public TextView name;

    @ViewInject(R.id.tv_track_artist)
    public TextView artist;

    @ViewInject(R.id.btn_add)
    public ImageView addButton;

    @ViewInject(R.id.item_click_region)
    public View clickTarget;


    /**
     * Injection fills the fields from item_tracks_addible.
     */
    public TracksAddibleAdapter$TracksViewHolder(View itemView) {
        super(itemView);
        ViewUtils.inject(this, itemView);

    }
}
