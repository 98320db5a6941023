/*
 * Shows playlists as RecyclerView rows with a cover, a name and a track count, and gives each row
 * a click listener built from the adapter and that row's playlist. onCreateViewHolder and
 * onBindViewHolder hand off to the typed inflateViewHolder and bindViewHolder. setPlayLists swaps
 * the backing list and redraws every row, and setClickListener stores a DataChangeListener on the
 * adapter.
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
import com.renreto.boombox.utils.DataChangeListener;
import com.renreto.boombox.utils.ImageUrlUtils;

import java.util.List;

public class CollaborastorCreatedPlayListAdapter extends RecyclerView.Adapter {

    private List<PlayList> playLists;
    Context context;
    private DataChangeListener clickListener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because inflateViewHolder, the only creator of holders here, returns this
        // type for every viewType.
        bindViewHolder((PlayListRecomViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public CollaborastorCreatedPlayListAdapter(List<PlayList> playLists, Context context) {
        this.context = context;
        this.playLists = playLists;
    }

    public void setPlayLists(List<PlayList> playLists) {
        this.playLists = playLists;
        notifyDataSetChanged();
    }

    public PlayListRecomViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false gives the row the parent's layout params while
        // leaving the attaching to RecyclerView.
        View v = LayoutInflater.from(context).inflate(R.layout.item_playlist_collaborastor, parent, false);
        return new PlayListRecomViewHolder(v);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can exist before data arrives.
        return playLists == null ? 0 : playLists.size();
    }

    public void bindViewHolder(PlayListRecomViewHolder holder, int position) {
        PlayList playList = playLists.get(position);
        holder.cover.setImageURI(ImageUrlUtils.getUrl(playList.getCover(), "!playlist"));
        holder.name.setText(playList.getName());
        // A count of 12 is shown as "12首".
        holder.tracksCount.setText(playList.getTracks_count() + "首");
        // A fresh listener is made on each bind, so a recycled row acts on the playlist now at its
        // position, not on the one it showed before.
        holder.clickTarget.setOnClickListener(new CollaborastorPlayListClickListener(this, playList));
    }

    public void setClickListener(DataChangeListener clickListener) {
        this.clickListener = clickListener;
    }

    public static class PlayListRecomViewHolder extends RecyclerView.ViewHolder {

        @ViewInject(R.id.tv_name)
        public TextView name;

        @ViewInject(R.id.btn_tracks_count)
        public TextView tracksCount;

        @ViewInject(R.id.pic_playlist_cover)
        public SimpleDraweeView cover;

        @ViewInject(R.id.item_click_region)
        public View clickTarget;


        public PlayListRecomViewHolder(View itemView) {
            super(itemView);
            ViewUtils.inject(this, itemView);
        }
    }
}
