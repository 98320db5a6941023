/*
 * Shows the tracks of one playlist as RecyclerView rows and lets the user remove a track through a
 * popup menu with a single entry. Rows are bound from TrackItem wrappers, which also receive the
 * row's play and menu icons. Each row gets a more-button listener and a click listener that carry
 * its position. createPopupMenu builds the popup with this adapter as its item listener, and
 * onItemClick sends a remove request for the track at selectedPosition in playlistId. This class
 * never assigns tracks, context, playlistId or selectedPosition, so code in its package must set
 * them before rows are built or the menu is used.
 */
package com.renreto.boombox.module.recom.today;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renreto.boombox.R;
import com.renreto.boombox.api.BoomboxApi;
import com.renreto.boombox.base.BaseRecycleViewHolder;
import com.renreto.boombox.base.OnItemClickListener;
import com.renreto.boombox.model.item.TrackItem;
import com.renreto.boombox.entity.Track;
import com.renreto.boombox.player.utils.PopupMenuBuilder;
import com.renreto.boombox.player.utils.PopupMenuItem;
import com.renreto.boombox.utils.DisplayUtils;
import com.renreto.boombox.utils.ImageUrlUtils;
import com.renreto.boombox.utils.ItemActionListener;
import com.renreto.boombox.utils.UserSession;
import com.facebook.drawee.view.SimpleDraweeView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

public class TracksAddedAdapter extends RecyclerView.Adapter implements OnItemClickListener {

    List<TrackItem> tracks;
    Context context;
    public ItemActionListener actionListener;
    /**
     * The popup built by createPopupMenu; it stays null until that method runs.
     */
    PopupWindow pop;

    private List<PopupMenuItem> menuItems;
    String playlistId;
    int selectedPosition;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((TracksViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    final void createPopupMenu() {
        // Requires context to be set. The menu list is rebuilt on every call, so repeated calls
        // replace both menuItems and pop.
        menuItems = new ArrayList<>();
        menuItems.add(new PopupMenuItem(0, R.string.remove_from_playlist, null));
        PopupMenuBuilder builder = new PopupMenuBuilder(context);
        builder.setMenuItems(menuItems);
        builder.setListener(this);
        builder.setCancelable(false);
        pop = builder.build();
    }


    public TracksViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(context).inflate(R.layout.item_tracks_added, parent, false);
        return new TracksViewHolder(root);
    }

    @Override
    public int getItemCount() {
        return tracks == null ? 0 : tracks.size();
    }

    public void bindViewHolder(TracksViewHolder holder, int position) {
        TrackItem trackItem = tracks.get(position);
        Track track = trackItem.getTrack();
        holder.name.setText(track.getName());
        holder.artist.setText(track.getArtists());
        holder.duration.setText(DisplayUtils.formatDuration((long) track.getTrackDuration()));
        holder.cover.setImageURI(ImageUrlUtils.getUrl(track.getAblumnUrl(), "!avatar"));
        holder.moreButton.setOnClickListener(new TrackMoreClickListener(this, position));
        // setIcons runs on every bind because a recycled holder brings other icon views;
        // updateState follows once the item holds this row's icons.
        trackItem.setIcons(context, holder.playIcon, holder.menuIcon);
        trackItem.updateState();
        holder.clickTarget.setOnClickListener(new TrackItemClickListener(this, track, position));
    }

    @Override
    public void onItemClick(View view, int position, BaseRecycleViewHolder holder) {
        // The menu holds one entry, so its position is not read. The track comes from
        // selectedPosition, which must index tracks when the menu item is chosen.
        TrackItem trackItem = tracks.get(selectedPosition);
        Track track = trackItem.getTrack();
        String trackId = String.valueOf(track.getId());
        // The request carries the signed-in user id, the playlist id, the track id as a string and
        // the "remove" action. RemoveTrackCallback gets the adapter, the item and the track to act
        // on the reply.
        BoomboxApi.updatePlaylistTracks(UserSession.getUserId(), playlistId, trackId, "remove", new RemoveTrackCallback(this, trackItem, track));
    }

    public static class TracksViewHolder extends RecyclerView.ViewHolder {
        @ViewInject(R.id.pic_track_cover)
        SimpleDraweeView cover;

        @ViewInject(R.id.tv_track_duration)
        TextView duration;

        @ViewInject(R.id.iv_playing)
        ImageView playIcon;

        @ViewInject(R.id.iv_playing_menu)
        ImageView menuIcon;

        @ViewInject(R.id.btn_track_more)
        ImageView moreButton;

        @ViewInject(R.id.track_name)
        TextView name;

        @ViewInject(R.id.tv_track_artist)
        TextView artist;

        @ViewInject(R.id.item_click_region)
        View clickTarget;



        public TracksViewHolder(View itemView) {
            super(itemView);
            ViewUtils.inject(this, itemView);

        }
    }
}
