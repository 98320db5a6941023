/*
 * Binds a list of PlayList entities to item_list_collect rows: cover image, name, track count and
 * a more button, with the row checkbox hidden. The list is kept by reference as given, a null list
 * counts as zero rows, and setPlayLists swaps the list and redraws every row. onCreateViewHolder
 * and onBindViewHolder delegate to newViewHolder and bindPlayList.
 */
package com.renreto.boombox.module.collect.collected;

import android.content.Context;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renreto.boombox.R;
import com.renreto.boombox.entity.PlayList;
import com.renreto.boombox.utils.ImageUrlUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;

/**
 * 已收藏列表的 Adapter
 */
public class CollectedListAdapter extends RecyclerView.Adapter {

    Context context;
    private List<PlayList> playLists;
    private int layoutMode; // 布局模式

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because newViewHolder only ever creates CollectedListViewHolder.
        bindPlayList((CollectedListViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newViewHolder(parent, viewType);
    }

    public CollectedListAdapter(List<PlayList> playLists, Context context, int layoutType) {
        this.context = context;
        this.playLists = playLists;
        this.layoutMode = layoutType;
    }

    public void setPlayLists(List<PlayList> list) {
        this.playLists = list;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list, as set by showPlayLists(null), gives 0 rows instead of throwing.
        return playLists == null ? 0 : playLists.size();
    }

    public CollectedListViewHolder newViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_list_collect, parent, false);
        return new CollectedListViewHolder(view);
    }

    public void bindPlayList(CollectedListViewHolder holder, final int position) {
        // position must be below getItemCount, so the list must not change without a notify call.
        PlayList playList = playLists.get(position);
        holder.cover.setImageURI(ImageUrlUtils.getUri(playList.getCover(), "!playlist"));
        holder.title.setText(playList.getName());
        holder.checkBox.setVisibility(View.GONE);
        // The count is followed by "首"; for example, 12 tracks shows "12首".
        holder.tracksCount.setText(playList.getTracks_count() + "首");
        // More
        holder.moreButton.setOnClickListener(new CollectedItemClickListener(this, playList));
    }

    public static class CollectedListViewHolder extends RecyclerView.ViewHolder {

        @ViewInject(R.id.cover_image)
        SimpleDraweeView cover;
        @ViewInject(R.id.title_text)
        TextView title;
        @ViewInject(R.id.check_box)
        AppCompatCheckBox checkBox;
        @ViewInject(R.id.tracks_count)
        TextView tracksCount;
        @ViewInject(R.id.btn_more)
        View moreButton;

        public CollectedListViewHolder(View itemView) {
            super(itemView);
            // The annotated fields are filled once per holder from itemView and reused each time
            // the holder is bound again.
            ViewUtils.inject(this, itemView);
        }
    }
}
