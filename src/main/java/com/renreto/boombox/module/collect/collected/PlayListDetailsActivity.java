/*
 * Shows one playlist: cover and blurred backdrop, title, collaborator, public and favorite
 * checkboxes, and its track list. onCreate reads the playlist from the intent, either as a
 * serialized PlayList or as an int id. It builds the views right away only when a full PlayList
 * arrived, then requests a page of tracks from PlayListDetailApi with a callback bound to this
 * activity. Tracks are wrapped as TrackItem in trackItems, which is handed to the tracks adapter,
 * and a PlayListUpdateEvent updates the matching items. The app bar offset drives the fading of
 * the title and toolbar, and playerHelper is attached in onResume and detached in onStop.
 */
package com.renreto.boombox.module.collect.collected;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.renreto.boombox.R;
import com.renreto.boombox.api.BoomboxApi;
import com.renreto.boombox.api.PlayListDetailApi;
import com.renreto.boombox.base.BaseActivity;
import com.renreto.boombox.entity.Collaborator;
import com.renreto.boombox.entity.PlayList;
import com.renreto.boombox.entity.Track;
import com.renreto.boombox.event.PlayListUpdateEvent;
import com.renreto.boombox.model.item.TrackItem;
import com.renreto.boombox.module.recom.today.TracksCollectedPlaylistAdapter;
import com.renreto.boombox.player.service.PlayService;
import com.renreto.boombox.player.utils.CollectionUtils;
import com.renreto.boombox.player.utils.PlayActivityHelperUtils;
import com.renreto.boombox.utils.ActivityUtils;
import com.renreto.boombox.utils.DialogUtils;
import com.renreto.boombox.utils.ImageUrlUtils;
import com.renreto.boombox.utils.UserSession;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

public class PlayListDetailsActivity extends BaseActivity implements AppBarLayout.OnOffsetChangedListener {
    @ViewInject(R.id.toolbar)
    private Toolbar toolbar;
    @ViewInject(R.id.blurred_poster)
    private SimpleDraweeView blurredPoster;
    @ViewInject(R.id.poster_image)
    private SimpleDraweeView posterImage;
    @ViewInject(R.id.app_bar_layout)
    private AppBarLayout appBarLayout;
    @ViewInject(2131558588)
    private TextView titleText;
    @ViewInject(R.id.toolbar_title)
    private TextView toolbarTitle;
    @ViewInject(R.id.title_background)
    private View titleBackground;
    @ViewInject(R.id.tracks_recycler_view)
    private RecyclerView tracksRecycler;
    @ViewInject(R.id.btn_collector)
    private SimpleDraweeView collaboratorAvatar; // Collaborator 头像
    @ViewInject(R.id.public_check_box)
    AppCompatCheckBox publicCheckBox; // public checkbox
    @ViewInject(R.id.favorite_check_box)
    AppCompatCheckBox favoriteCheckBox; // playlist checkbox
    @ViewInject(R.id.tracks_layout)
    View tracksContainer;

    @ViewInject(R.id.collaborator_name)
    private TextView collaboratorName;
    TracksCollectedPlaylistAdapter tracksAdapter;

    /**
     * This is null when the activity was started with only an id, so initViews and
     * showCollaborator, which dereference it, must not run until it is set.
     */
    PlayList playList;
    private PlayActivityHelperUtils playerHelper;
    private boolean collaboratorShown;

    List<TrackItem> trackItems = new ArrayList<>();
    int pendingTrackIndex;
    boolean loadingTracks; // 正在加载tracks的标记

    /**
     * Stays null when neither a positive playlist id nor a positive "id" extra is given, and in
     * that case loadTracks does nothing.
     */
    private String playListId = null;

    int page = 1;
    /**
     * Makes initViews run only once, so listeners and the adapter are not attached twice.
     */
    private boolean detailsInitialized = false;

    /**
     * The playlist goes in as the serializable extra "play_list", which readIntent reads back.
     */
    public static void start(Activity activity, PlayList playList) {
        Intent intent = new Intent(activity, PlayListDetailsActivity.class);
        intent.putExtra("play_list", playList);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.a().a(this);
        setContentView(R.layout.activity_play_list_details);
        ViewUtils.inject(this);
        ActivityUtils.init(this);
        // readIntent must run before loadTracks, because loadTracks needs playListId.
        readIntent();
        loadTracks();
        View bottomBar = findViewById(R.id.bottom_bar);
        // Created in onCreate, so it is set before onResume calls attach.
        playerHelper = new PlayActivityHelperUtils(this, bottomBar);
    }

    @Override
    protected void onResume() {
        super.onResume();
        playerHelper.attach();
    }

    @Override
    protected void onStop() {
        super.onStop();
        playerHelper.detach();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.a().b(this);
    }

    public void onEvent(PlayListUpdateEvent event) {
        // 更新某个Item
        if (event.shouldUpdate()) {
            for (TrackItem item : trackItems) {
                // Ids are compared as long values, and every item whose track matches is updated,
                // including duplicates.
                if (item.getTrack().getId().longValue() == event.trackId) {
                    item.update();
                }
            }
        }
    }

    private void readIntent() {
        playList = (PlayList) getIntent().getSerializableExtra("play_list");
        // The id must be positive; for example, a PlayList with id 0 falls back to the int extra
        // "id".
        if (playList != null && playList.getId() > 0) {
            playListId = String.valueOf(playList.getId());
            initViews();
        } else {
            int id = getIntent().getIntExtra("id", 0);
            if (id > 0) {
                // For example, id 57 becomes "57".
                playListId = "" + id;
            }
        }
    }

    final void loadTracks() {
        if (!TextUtils.isEmpty(playListId)) {
            DialogUtils.showLoadingDialog(this);
            // The page goes out as a string; for example, page 1 is sent as "1".
            String pageString = String.valueOf(page);
            loadingTracks = true;
            PlayListDetailApi.getPlayListDetail(UserSession.getToken(), playListId, pageString, true, new PlayListTracksCallback(this));
        }
    }

    private void addTracks(List<Track> tracks) {
        // Tracks are appended without clearing, so successive pages build up in trackItems.
        for (Track track : tracks) {
            TrackItem item = new TrackItem(track);
            trackItems.add(item);
        }
    }

    final void showCollaborator() {
        // The flag is set only in the visible branch. When the playlist has no collaborator it
        // stays false, so later calls check again.
        if (!collaboratorShown) {
            Collaborator collaborator = playList.getCollaborator();
            if (collaborator != null) {
                collaboratorName.setVisibility(View.VISIBLE);
                collaboratorName.setText(collaborator.getName());
                collaboratorAvatar.setVisibility(View.VISIBLE);
                collaboratorAvatar.setImageURI(ImageUrlUtils
                        .getUri(collaborator.getCover(), "!avatar"));
                collaboratorName.setOnClickListener(new CollaboratorClickListener(this, collaborator));
                collaboratorShown = true;
            } else {
                collaboratorAvatar.setVisibility(View.GONE);
                collaboratorName.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 加载封面图和背景海报
     */
    private void loadPoster(String poster) {
        posterImage.setImageURI(ImageUrlUtils.getUri(poster, "!playlist"));
        PosterLoadListener listener = new PosterLoadListener(this);
        // The cover URL is used twice with different suffixes: "!playlist" goes straight to
        // posterImage, and "!poster" is built into a request with PosterLoadListener for the
        // blurred backdrop.
        ImageRequest request = ImageRequestBuilder.a(ImageUrlUtils.getUri(poster, "!poster"))
                .a(listener).l();
        PipelineDraweeController controller = (PipelineDraweeController) Fresco.a()
                .b(request)
                .a(blurredPoster.getController())
                .h();
        blurredPoster.setController(controller);
    }

    /**
     * 初始化界面元素
     */
    final void initViews() {
        if (detailsInitialized) {
            return;
        }
        detailsInitialized = true;
        // initViews runs only once, so this visibility reflects whatever tracks were loaded when
        // it ran.
        if (trackItems.isEmpty()) {
            tracksContainer.setVisibility(View.GONE);
        } else {
            tracksContainer.setVisibility(View.VISIBLE);
        }
        // AppBarLayout.OnOffsetChangedListener
        appBarLayout.addOnOffsetChangedListener(this);
        // 设置标题
        titleText.setText(playList.getName());
        toolbarTitle.setText(playList.getName());

        // 封面图
        loadPoster(playList.getCover());
        publicCheckBox.setOnClickListener(new PublicCheckListener(this));
        tracksRecycler.setLayoutManager(new LinearLayoutManager(this));
        tracksAdapter = new TracksCollectedPlaylistAdapter(trackItems, this, playList, 2);
        tracksRecycler.setAdapter(tracksAdapter);
        tracksAdapter.setListener(new TrackSelectListener(this));
        tracksRecycler.addOnScrollListener(new TracksScrollListener(this));
        // The favorite state comes from CollectionUtils.isSelected, and playTrack calls
        // CollectionUtils.select on the same playlist.
        if (CollectionUtils.isSelected(playList)) {
            favoriteCheckBox.setChecked(true);
        } else {
            favoriteCheckBox.setChecked(false);
        }
        // The track count is formatted into play_list_track_count; for example, 20 is placed into
        // that string's pattern.
        favoriteCheckBox.setText(String.format(getResources().getString(R.string.play_list_track_count), playList.getTracks_count()));
        favoriteCheckBox.setOnClickListener(new FavoriteClickListener(this));
    }

    /**
     * 保存Public状态
     */
    final void savePublicState() {
        String playlistId = String.valueOf(playList.getId());
        // Sends the checkbox's checked state as it stands when this runs, under the type
        // "BoomPlaylist".
        BoomboxApi.updateState(UserSession.getToken(), "BoomPlaylist", playlistId,
                publicCheckBox.isChecked(), new PublicStateCallback(this));
    }

    private void playTrack(int position) {
        // The whole track list is handed to PlayService before the track at position is played, so
        // position must be a valid index in that list.
        List<Track> tracks = tracksAdapter.getTracks();
        PlayService.buffering().setTracks(tracks);
        PlayService.buffering().getPlayer().play(tracks.get(position), position);
        CollectionUtils.select(playList);
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
        // ratio is |offset| divided by the total scroll range, from 0 when expanded to 1 when
        // collapsed. For example, offset -150 of 300 gives 0.5: the title and its background are
        // half opaque, and the toolbar background alpha is (int)(255 * 0.5) = 127.
        float ratio = (float) Math.abs(offset) / appBarLayout.getTotalScrollRange();
        toolbarTitle.setAlpha(ratio);
        titleBackground.setAlpha(ratio);
        toolbar.getBackground().setAlpha((int) (255 * (1 - ratio)));
    }
}
