/*
 * Lists tracks that can be added to a playlist, and handles the choice made in a playlist chooser.
 * Each row binds a cover, a name, an artist and a duration. The add button gets an
 * AddTrackClickListener and the row gets a TrackRowClickListener, and both are given the adapter
 * and the row position. When a chooser entry is picked, onItemClick pairs the entry at that
 * position with the track at selectedPosition, then either opens the create-playlist dialog or
 * sends an add request. setTracks replaces the list and redraws all rows.
 */
package com.renreto.boombox.module.recom.today;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.renreto.boombox.R;
import com.renreto.boombox.api.BoomboxApi;
import com.renreto.boombox.base.BaseActivity;
import com.renreto.boombox.base.BaseRecycleViewHolder;
import com.renreto.boombox.base.OnItemClickListener;
import com.renreto.boombox.entity.Track;
import com.renreto.boombox.utils.DialogUtils;
import com.renreto.boombox.utils.DisplayUtils;
import com.renreto.boombox.utils.ImageUrlUtils;
import com.renreto.boombox.utils.ItemActionListener;
import com.renreto.boombox.utils.PlaylistInfo;
import com.renreto.boombox.utils.UserSession;

import java.util.List;

public class TracksAddibleAdapter extends RecyclerView.Adapter implements OnItemClickListener {


    Context context;
    List<Track> tracks;
    // The chooser's entries; package-private like the other fields, so the add listener that
    // opens the chooser can fill it.
    List<PlaylistInfo> playlists;
    ItemActionListener listener;
    /**
     * -1 until a row is chosen; onItemClick uses it as an index into tracks.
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

    public TracksAddibleAdapter(List<Track> tracks, Context context) {
        this.context = context;
        this.tracks = tracks;
    }

    public void setTracks(List<Track> tracks) {
        this.tracks = tracks;
        // Redraws every row, since the whole list may have changed.
        notifyDataSetChanged();
    }

    public TracksViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(context).inflate(R.layout.item_tracks_addible, parent, false);
        return new TracksViewHolder(root);
    }

    @Override
    public int getItemCount() {
        return tracks == null ? 0 : tracks.size();
    }

    public void bindViewHolder(TracksViewHolder holder, int position) {
        final Track track = tracks.get(position);
        holder.name.setText(track.getName());
        holder.artist.setText(track.getArtists());
        holder.duration.setText(DisplayUtils.formatDuration((long) track.getTrackDuration()));
        holder.cover.setImageURI(ImageUrlUtils.getUrl(track.getAblumnUrl(), "!avatar"));
        holder.addButton.setOnClickListener(new AddTrackClickListener(this, track, position));
        holder.clickTarget.setOnClickListener(new TrackRowClickListener(this, position));
    }

    public void setListener(ItemActionListener listener) {
        this.listener = listener;
    }




    @Override
    public void onItemClick(View view, int position, BaseRecycleViewHolder holder) {
        // All three ids are read before the login check, so playlists must hold this position and
        // selectedPosition must index tracks even when no user is signed in.
        final String playlistId = String.valueOf(playlists.get(position).getId());
        final String userId = UserSession.getUserId();
        final String trackId = String.valueOf(tracks.get(selectedPosition).getId());
        // An empty or null user id means nobody is signed in, and the default dialog is shown
        // instead of any playlist change.
        if (TextUtils.isEmpty(UserSession.getUserId())) {
            DialogUtils.showDefaultDialog((BaseActivity) context);
        } else {
            // Entry 0 of the chooser does nothing here.
            if (position != 0) {
                // An entry whose id is 0 opens the create-playlist dialog for this track and
                // dismisses the tip dialog. Any other id, such as 57, sends an "add" request for
                // playlist "57".
                if (playlistId.equals("0")) {
                    DisplayUtils.showCreatePlaylistDialog((BaseActivity) context, trackId);
                    DialogUtils.dismissTipDialog();
                } else {
                    // AddTrackCallback receives the adapter and both ids to handle the reply.
                    BoomboxApi.updatePlaylistTracks(userId, playlistId, trackId, "add", new AddTrackCallback(this, playlistId, trackId));
                }
            }
        }
    }

    public static class TracksViewHolder extends RecyclerView.ViewHolder {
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


        public TracksViewHolder(View itemView) {
            super(itemView);
            ViewUtils.inject(this, itemView);

        }
    }
}
