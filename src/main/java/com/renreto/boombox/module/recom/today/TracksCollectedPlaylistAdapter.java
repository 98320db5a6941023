/*
 * Shows the tracks of a collected playlist as RecyclerView rows built from TrackItem wrappers.
 * Each bind hands the item its play and menu icons and a TrackPlaybackListener, then refreshes its
 * state. It also attaches listeners for the more button, a click and a long click. The menu
 * listener and the item listener are stored through setters, and getTracks unwraps the rows into
 * plain Track objects.
 */
package com.renreto.boombox.module.recom.today;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renreto.boombox.R;
import com.renreto.boombox.model.item.TrackItem;
import com.renreto.boombox.entity.PlayList;
import com.renreto.boombox.entity.Track;
import com.renreto.boombox.utils.DisplayUtils;
import com.renreto.boombox.utils.ImageUrlUtils;
import com.renreto.boombox.utils.ItemActionListener;
import com.renreto.boombox.utils.OnItemActionListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

public class TracksCollectedPlaylistAdapter extends RecyclerView.Adapter {

    private List<TrackItem> tracks;
    Context context;
    PlayList playList;
    OnItemActionListener menuListener;
    ItemActionListener listener;
    /**
     * The -1 default is always overwritten by the constructor argument.
     */
    int selectedPosition = -1;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((TracksViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    /**
     * tracks is kept by reference, not copied, so later changes to that list show up after the
     * next notify.
     */
    public TracksCollectedPlaylistAdapter(List<TrackItem> tracks, Context context, PlayList playList, int selectedPosition) {
        this.context = context;
        this.tracks = tracks;
        this.playList = playList;
        this.selectedPosition = selectedPosition;
    }

    public TracksViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(context).inflate(R.layout.item_tracks_collected, parent, false);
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
        // The more-button field is injected from R.id.btn_add; its listener receives the adapter
        // and the track.
        holder.moreButton.setOnClickListener(new CollectedTrackMenuClickListener(this, track));
        trackItem.setIcons(context, holder.playIcon, holder.menuIcon);
        // The playback listener is set before updateState, so the state refresh that follows runs
        // with this listener and these icons in place.
        trackItem.setPlaybackListener(new TrackPlaybackListener(this, trackItem));
        trackItem.updateState();
        // Click and long click both take the row's position at bind time; the long-click listener
        // gets the TrackItem, while the click listener gets the bare Track.
        holder.clickTarget.setOnClickListener(new CollectedTrackClickListener(this, track, position));
        holder.clickTarget.setOnLongClickListener(new CollectedTrackLongClickListener(this, trackItem, position));
    }

    public List<Track> getTracks() {
        // Builds a new list on each call, so adding or removing entries does not affect the
        // adapter. tracks must be non-null here, unlike in getItemCount.
        List<Track> tracks = new ArrayList<>();
        for(TrackItem trackItem : this.tracks) {
            tracks.add(trackItem.getTrack());
        }
        return tracks;
    }

    public void setPlayList(PlayList playList) {
        // Swaps the playlist without notifying; bindViewHolder reads nothing from playList.
        this.playList = playList;
    }

    public void setListener(ItemActionListener listener) {
        this.listener = listener;
    }

    public void setMenuListener(OnItemActionListener listener) {
        this.menuListener = listener;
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

        @ViewInject(R.id.btn_add)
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
