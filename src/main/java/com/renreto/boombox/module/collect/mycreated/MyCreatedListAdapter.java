/*
 * Shows the user's created play lists as rows of cover, name and a track count line that includes
 * how many of each list's tracks are downloaded. The host passes the list in the constructor or
 * replaces it with setPlayLists, and sets an OnItemActionListener on this adapter. Each row's
 * MoreClickListener and MoreLongClickListener are constructed with this adapter, which holds that
 * listener.
 */
package com.renreto.boombox.module.collect.mycreated;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renreto.boombox.R;
import com.renreto.boombox.dao.DownloadDao;
import com.renreto.boombox.entity.PlayList;
import com.renreto.boombox.utils.ImageUrlUtils;
import com.renreto.boombox.utils.OnItemActionListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;

public class MyCreatedListAdapter extends RecyclerView.Adapter {
    Context context;
    private List<PlayList> playLists;
    private int viewMode;
    OnItemActionListener actionListener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder itemHolder, int position) {
        // The cast holds because every holder comes from createItemViewHolder.
        bindPlayList((MyCreateListViewHolder) itemHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    public MyCreatedListAdapter(List<PlayList> playLists, Context context, int viewMode) {
        this.context = context;
        this.playLists = playLists;
        this.viewMode = viewMode;
    }

    /**
     * Keeps the passed list itself as the backing data and redraws every row.
     */
    public void setPlayLists(List<PlayList> playLists) {
        this.playLists = playLists;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so setPlayLists(null) shows no rows.
        return playLists == null ? 0 : playLists.size();
    }

    public MyCreateListViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.listitem_my_created_list, parent, false);
        return new MyCreateListViewHolder(view);
    }

    public void bindPlayList(MyCreateListViewHolder holder, int position) {

        PlayList playList = playLists.get(position);
        holder.cover.setImageURI(ImageUrlUtils.getUri(playList.getCover(), "!playlist"));

        holder.nameView.setText(playList.getName());

        // The download count is queried from DownloadDao on every bind, so calling
        // notifyDataSetChanged refreshes it without a new list.
        int downloadCount = DownloadDao.getInstance().countDownloaded(playList.getTrack_ids());

        // For example a list with 12 tracks, 3 of them downloaded, fills the text_song_count
        // pattern with 12 and 3 in that order.
        String infoText = String.format(context.getResources().getString(R.string.text_song_count),
                playList.getTracks_count(), downloadCount);
        holder.infoView.setText(infoText);

        // Listeners are created on every bind because recycled holders move between play lists;
        // the long click also gets the position as it was at bind time.
        holder.moreView.setOnClickListener(new MoreClickListener(this, playList));
        holder.moreView.setOnLongClickListener(new MoreLongClickListener(this, playList, position));

    }

    public void setActionListener(OnItemActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public static class MyCreateListViewHolder extends RecyclerView.ViewHolder {

        @ViewInject(R.id.cover)
        SimpleDraweeView cover;

        @ViewInject(R.id.name)
        TextView nameView;
        @ViewInject(R.id.info)
        TextView infoView;

        @ViewInject(R.id.more)
        View moreView;

        public MyCreateListViewHolder(View itemView) {
            super(itemView);
            // Fills the annotated fields from the row view, so the row layout must contain all
            // four ids.
            ViewUtils.inject(this, itemView);
        }
    }
}
