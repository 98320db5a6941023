/*
 * Screen listing one category of search results for a keyword (collaborators, tracks, playlists or
 * events), paging on scroll. The category comes as a string resource id in the "type" extra and
 * chooses both the adapter in getAdapter and the SearchApi call in loadData and checkLoadMore. The
 * first page is requested in onCreate; the scroll listener calls checkLoadMore, which raises page
 * and sets loadingMore before asking for the next page with a "More" callback. Track taps set the
 * tapped list as the playback service playlist and play it.
 */
package com.renreto.boombox.module.style;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.renreto.boombox.R;
import com.renreto.boombox.api.BoomboxApi;
import com.renreto.boombox.api.SearchApi;
import com.renreto.boombox.base.BaseActivity;
import com.renreto.boombox.entity.Activity;
import com.renreto.boombox.entity.Collaborator;
import com.renreto.boombox.entity.PlayList;
import com.renreto.boombox.entity.Track;
import com.renreto.boombox.module.recom.collaborator.CollaboratorListAdapter;
import com.renreto.boombox.module.recom.playlist.CollaborastorCreatedPlayListAdapter;
import com.renreto.boombox.module.recom.today.TracksAddibleAdapter;
import com.renreto.boombox.player.controller.PlaybackController;
import com.renreto.boombox.player.service.PlayService;
import com.renreto.boombox.player.utils.CollectionUtils;
import com.renreto.boombox.player.utils.PlayActivityHelperUtils;
import com.renreto.boombox.utils.ActivityUtils;
import com.renreto.boombox.utils.DialogUtils;
import com.renreto.boombox.utils.ItemActionListener;
import com.renreto.boombox.utils.LogUtils;
import com.renreto.boombox.utils.UserSession;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;

/**
 * Gets track taps from the tracks adapter, which registers this activity as its listener in
 * getAdapter.
 */
public class SearchResultSeeAllActivity extends BaseActivity implements ItemActionListener<List<Track>> {

    @ViewInject(R.id.title_textview)
    private TextView titleView;

    @ViewInject(R.id.container_list)
    RecyclerView recyclerView;
    CollaboratorListAdapter collaboratorAdapter;
    TracksAddibleAdapter tracksAdapter;
    CollaborastorCreatedPlayListAdapter playlistAdapter;
    EventsAdapter eventsAdapter;
    List<Collaborator> collaborators;
    List<Track> tracks;
    List<PlayList> playLists;
    List<Activity> activities;
    LinearLayoutManager linearLayoutManager;
    GridLayoutManager gridLayoutManager;
    private PlayActivityHelperUtils playActivityHelper;
    /**
     * String resource id of the category, used both as title text and as the switch key; a missing
     * extra gives 0, which falls to the default branches.
     */
    int type;
    /**
     * One-based page number sent with each search request; only checkLoadMore raises it.
     */
    private int page = 1;
    private String keyword = null;
    /**
     * checkLoadMore reads both flags: loadingMore keeps one page request in flight, hasMore stops
     * paging.
     */
    boolean loadingMore = false;
    boolean hasMore = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_see_all_list);
        ViewUtils.inject(this);

        type = getIntent().getIntExtra("type", 0);
        keyword = getIntent().getStringExtra("keyword");
        // setText with an int treats it as a string resource, so the category's own label becomes
        // the title.
        titleView.setText(type);
        ActivityUtils.setupTitle(this, keyword, true);
        // The first page is requested before the scroll listener is set, so loading does not wait
        // for any scrolling.
        loadData();
        recyclerView.setOnScrollListener(new ScrollListener(this));
        //播放栏
        View root = findViewById(R.id.lyt_tabhost);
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Builds each category's adapter on first use with a null list and keeps it in its own field,
     * so later calls return the same instance; an id outside the four categories gives null.
     */
    public RecyclerView.Adapter getAdapter(int type) {
        RecyclerView.Adapter adapter = null;
        switch (type) {
            case R.string.search_result_collaborator:
                if (collaboratorAdapter == null) {
                    collaboratorAdapter = new CollaboratorListAdapter(null, this);
                }
                adapter = collaboratorAdapter;
                break;
            case R.string.search_result_tracks:
                if (tracksAdapter == null) {
                    tracksAdapter = new TracksAddibleAdapter(null, this);
                    tracksAdapter.setListener(this);
                }
                adapter = tracksAdapter;
                break;
            case R.string.search_result_playlist:
                if (playlistAdapter == null) {
                    playlistAdapter = new CollaborastorCreatedPlayListAdapter(null, this);
                }
                adapter = playlistAdapter;
                break;
            case R.string.search_result_events:
                if (eventsAdapter == null) {
                    eventsAdapter = new EventsAdapter(null, this);
                }
                adapter = eventsAdapter;
                break;
        }
        return adapter;
    }

    private void showProgress() {
        DialogUtils.showLoadingDialog(this);
    }

    private void hideProgress(boolean hasData, int type) {
        DialogUtils.dismissLoadingDialog();
    }

    private void loadData() {
        showProgress();
        switch (type) {
            case R.string.search_result_collaborator:
                // Collaborators, playlists and events take the page as a string, tracks take it as
                // an int.
                SearchApi.searchCollaborators(keyword, UserSession.getToken(), page + "", new CollaboratorsCallback(this));
                break;
            case R.string.search_result_tracks:
                SearchApi.searchTracks(keyword, UserSession.getToken(), page, new TracksCallback(this));
                break;
            case R.string.search_result_playlist:
                SearchApi.searchPlaylists(keyword, UserSession.getToken(), page + "", new PlaylistsCallback(this));
                break;
            case R.string.search_result_events:
                SearchApi.searchEvents(keyword, UserSession.getToken(), page + "", new EventsCallback(this));
                break;
            // For an unknown type nothing is requested, so the dialog just shown is closed at
            // once.
            default:
                hideProgress(false, -1);
                break;
        }
    }

    /**
     * Asks for the next page once the last visible row is within four of the end and the scroll is
     * not upward: with 20 items, a last visible position of 16 passes since 16 >= 16, while 15
     * does not. Collaborators read the grid manager, every other type the linear manager.
     */
    final void checkLoadMore(int dy) {
        int lastVisibleItem = type == R.string.search_result_collaborator ? gridLayoutManager.findLastVisibleItemPosition() : linearLayoutManager.findLastVisibleItemPosition();
        int totalItemCount = type == R.string.search_result_collaborator ? gridLayoutManager.getItemCount() : linearLayoutManager.getItemCount();
        LogUtils.log(getClass().getName(), "scroll: totalItemCount=" + totalItemCount);
        LogUtils.log(getClass().getName(), "scroll: lastVisibleItem=" + lastVisibleItem);
        if (lastVisibleItem >= totalItemCount - 4 && dy >= 0) {
            LogUtils.log(getClass().getName(), "load more");
            // The threshold test runs on each scroll event, so without these flags one swipe near
            // the end could send several requests.
            if (loadingMore || !hasMore)
                return;
            showProgress();
            LogUtils.log(getClass().getName(), "start loading more");
            // The page is raised before the call, so the request already asks for the next page.
            page++;
            loadingMore = true;
            switch (type) {
                case R.string.search_result_collaborator:
                    SearchApi.searchCollaborators(keyword, UserSession.getToken(), page + "", new MoreCollaboratorsCallback(this));
                    break;
                case R.string.search_result_tracks:
                    SearchApi.searchTracks(keyword, UserSession.getToken(), page, new MoreTracksCallback(this));
                    break;
                case R.string.search_result_playlist:
                    SearchApi.searchPlaylists(keyword, UserSession.getToken(), page + "", new MorePlaylistsCallback(this));
                    break;
                case R.string.search_result_events:
                    SearchApi.searchEvents(keyword, UserSession.getToken(), page + "", new MoreEventsCallback(this));
                    break;
                default:
                    hideProgress(false, -1);
                    break;
            }
        }
    }

    /**
     * Sends the playlist id as a string with the fixed type "BoomPlaylist"; the callback gets the
     * fav flag and the playlist.
     */
    private void setPlaylistFavorite(PlayList playlist, boolean fav) {
        String id = String.valueOf(playlist.getId());
        BoomboxApi.favoritePlaylist(UserSession.getToken(), "BoomPlaylist", id, fav, new PlaylistCallback(this, fav, playlist));
    }

    @Override
    public void onTrackClick(List<Track> tracks, int position, View view) {
        // A null list is ignored; position must index into it or get throws.
        if (tracks != null) {
            Track track = tracks.get(position);
            PlaybackController playback = PlayService.buffering();
            // When the service gives no controller, nothing plays and no flag is set.
            if (playback != null) {
                playback.setPlaylist(tracks);
                playback.getPlayerControls().play(track, position);
                // The search keyword is stored as the flag, just as TracksListActivity stores its
                // own key after playing.
                CollectionUtils.setFlag(keyword);
            }
        }
    }
}
