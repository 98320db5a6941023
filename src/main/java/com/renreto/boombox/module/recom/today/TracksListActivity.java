/*
 * Screen that loads the day's recommended tracks for the user's token into a pull-to-refresh list
 * and can hand the whole list to the playback service. The same tracks list object is given to the
 * adapter and, when a track plays, to the service playlist. The playlist checkbox stays hidden
 * until showCount reveals it with the number of loaded tracks. The player bar helper is built
 * after the views and attached on resume and detached on stop.
 */
package com.renreto.boombox.module.recom.today;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.renreto.boombox.R;
import com.renreto.boombox.api.TracksApi;
import com.renreto.boombox.base.BaseActivity;
import com.renreto.boombox.entity.Track;
import com.renreto.boombox.player.service.PlayService;
import com.renreto.boombox.player.utils.CollectionUtils;
import com.renreto.boombox.player.utils.PlayActivityHelperUtils;
import com.renreto.boombox.utils.ActivityUtils;
import com.renreto.boombox.utils.UserSession;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

public class TracksListActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    @ViewInject(R.id.list_refresh_container)
    private SwipeRefreshLayout refreshLayout;
    @ViewInject(R.id.tracks_list_view)
    private RecyclerView recyclerView;
    @ViewInject(R.id.playlist_checkbox)
    AppCompatCheckBox playlistCheckBox;
    /**
     * This same list object is handed to the adapter in initViews and later to the service in
     * playTrackAt.
     */
    List<Track> tracks = new ArrayList<>();
    TracksAddibleAdapter adapter;
    private PlayActivityHelperUtils playActivityHelper;

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, TracksListActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tracks_list);

        ViewUtils.inject(this);
        ActivityUtils.setupTitle(this);

        initViews();
        // Both onCreate and onRefresh go through loadTracks, and the callback is given this
        // activity.
        loadTracks();
        //播放栏
        View root = findViewById(R.id.lyt_tabhost);
        // The helper is built at the end of onCreate, so it already exists when onResume calls
        // attach on it.
        playActivityHelper = new PlayActivityHelperUtils(this, root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        playActivityHelper.attach();
    }

    @Override
    protected void onStop() {
        super.onStop();
        playActivityHelper.detach();
    }

    private void loadTracks() {
        TracksApi.loadTodayTracks(UserSession.getToken(), new TracksLoadCallback(this));
    }


    private void setLoading(boolean loading) {
        refreshLayout.setRefreshing(loading);
    }

    private void initViews() {
        refreshLayout.setOnRefreshListener(this);
        playlistCheckBox.setVisibility(View.GONE);
        // The checkbox starts checked only when the flag is set, as playTrackAt does after
        // playing; it stays hidden here until showCount.
        if (CollectionUtils.hasFlag("TODAY_RECOMMENT_PLAYLIST")) {
            playlistCheckBox.setChecked(true);
        } else {
            playlistCheckBox.setChecked(false);
        }
        playlistCheckBox.setOnClickListener(new PlaylistCheckListener(this));
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new TracksAddibleAdapter(tracks, this);
        adapter.setListener(new TrackItemListener(this));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Shows the checkbox and fills the format string with the current list size, e.g. 12 loaded
     * tracks put 12 into the label.
     */
    final void showCount() {
        playlistCheckBox.setVisibility(View.VISIBLE);
        playlistCheckBox.setText(String.format(getString(R.string.playlist_tracks), tracks.size()));
    }

    /**
     * Checks the box, makes the whole list the service playlist, plays the chosen track with its
     * index, then sets the flag that initViews reads; position must be a valid index into tracks
     * or get throws.
     */
    private void playTrackAt(int position) {
        playlistCheckBox.setChecked(true);

        PlayService.buffering().setPlaylist(tracks);
        PlayService.buffering().getPlayerControls().play(tracks.get(position), position);
        CollectionUtils.setFlag("TODAY_RECOMMENT_PLAYLIST");
    }

    @Override
    public void onRefresh() {
        // The spinner is switched on here for a refresh, while the first load from onCreate does
        // not call setLoading.
        setLoading(true);
        loadTracks();
    }

}
