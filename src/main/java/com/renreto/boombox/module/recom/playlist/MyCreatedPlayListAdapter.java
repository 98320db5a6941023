/*
 * Binds a list of playlists to RecyclerView rows showing a cover, a name and a track count, using
 * the item_playlist_recom layout. The framework callbacks hand off to the typed inflateViewHolder
 * and bindViewHolder. The list is fixed at construction because the class has no setter for it.
 */
package com.renreto.boombox.module.recom.playlist;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.renreto.boombox.R;
import com.renreto.boombox.entity.PlayList;
import com.renreto.boombox.utils.ImageUrlUtils;

import java.util.List;

/**
 * Lists the user's own playlists with no click handling.
 */
public class MyCreatedPlayListAdapter extends RecyclerView.Adapter {

    private List<PlayList> playLists;
    private Context context;

    public MyCreatedPlayListAdapter(List<PlayList> playLists, Context context) {
        this.context = context;
        this.playLists = playLists;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only PlayListRecomViewHolder instances are created by inflateViewHolder, so this cast
        // matches every holder given back here.
        bindViewHolder((PlayListRecomViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public PlayListRecomViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_playlist_recom, parent, false);
        return new PlayListRecomViewHolder(v);
    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows instead of failing.
        return playLists == null ? 0 : playLists.size();
    }

    public void bindViewHolder(PlayListRecomViewHolder holder, int position) {
        // position comes from RecyclerView and is below getItemCount, so the lookup stays inside
        // the list.
        PlayList playList = playLists.get(position);
        holder.cover.setImageURI(ImageUrlUtils.getUrl(playList.getCover(), ""));
        holder.name.setText(playList.getName());
        // The track count is followed by "首", so 8 tracks show as "8首".
        holder.tracksCount.setText(playList.getTracks_count() + "首");
    }

    public static class PlayListRecomViewHolder extends RecyclerView.ViewHolder {

        @ViewInject(R.id.tv_name)
        TextView name;

        @ViewInject(R.id.btn_tracks_count)
        TextView tracksCount;

        @ViewInject(R.id.pic_playlist_cover)
        SimpleDraweeView cover;


        public PlayListRecomViewHolder(View itemView) {
            super(itemView);
            // Fills the package-private view fields from the row's layout; bindViewHolder reads
            // them directly.
            ViewUtils.inject(this, itemView);

        }
    }
}
