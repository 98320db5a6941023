package com.renreto.boombox.module.recom.playlist;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.renreto.boombox.R;
import com.facebook.drawee.view.SimpleDraweeView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * Row views for the user's own playlists, bound package-privately by MyCreatedPlayListAdapter.
 */
public class MyCreatedPlayListAdapter$PlayListRecomViewHolder extends RecyclerView.ViewHolder {

    @ViewInject(R.id.tv_name)
    TextView name;

    @ViewInject(R.id.btn_tracks_count)
    TextView tracksCount;

    @ViewInject(R.id.pic_playlist_cover)
    SimpleDraweeView cover;


    /**
     * Fields are filled by injection from this item view. Ids missing from item_playlist_recom
     * leave them null.
     */
    public MyCreatedPlayListAdapter$PlayListRecomViewHolder(View itemView) {
        super(itemView);
        ViewUtils.inject(this, itemView);

    }
}
