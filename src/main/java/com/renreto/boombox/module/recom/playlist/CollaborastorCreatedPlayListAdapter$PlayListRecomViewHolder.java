package com.renreto.boombox.module.recom.playlist;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.renreto.boombox.R;
import com.facebook.drawee.view.SimpleDraweeView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * Row views for collaborator playlists. Fields are public and are filled by injection from the
 * item view.
 */
public class CollaborastorCreatedPlayListAdapter$PlayListRecomViewHolder extends RecyclerView.ViewHolder {

    @ViewInject(R.id.tv_name)
    public TextView name;

    @ViewInject(R.id.btn_tracks_count)
    public TextView tracksCount;

    @ViewInject(R.id.pic_playlist_cover)
    public SimpleDraweeView cover;

    @ViewInject(R.id.item_click_region)
    public View clickTarget;


    /**
     * Injection runs against itemView, so the ids must exist in item_playlist_collaborastor.
     */
    public CollaborastorCreatedPlayListAdapter$PlayListRecomViewHolder(View itemView) {
        super(itemView);
        ViewUtils.inject(this, itemView);
    }
}
