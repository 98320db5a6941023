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
 * Row views for a collected-playlist track. The menu button is injected from the btn_add id.
 */
public class TracksCollectedPlaylistAdapter$TracksViewHolder extends RecyclerView.ViewHolder {
    @ViewInject(R.id.pic_track_cover)
    SimpleDraweeView cover;

    @ViewInject(R.id.tv_track_duration)
    TextView duration;

    @ViewInject(R.id.iv_playing)
    ImageView playIcon;

    @ViewInject(R.id.iv_playing_menu)
    ImageView menuIcon;

    @ViewInject(R.id.btn_add)
    ImageView moreButton;

    @ViewInject(R.id.track_name)
    TextView name;

    @ViewInject(R.id.tv_track_artist)
    TextView artist;

    @ViewInject(R.id.item_click_region)
    View clickTarget;



    /**
     * Injection fills the fields from item_tracks_collected.
     */
    public TracksCollectedPlaylistAdapter$TracksViewHolder(View itemView) {
        super(itemView);
        ViewUtils.inject(this, itemView);

    }
}
