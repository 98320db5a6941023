/*
 * Shows a play list passed in the intent as a collapsing header with cover, poster, title and
 * creator, above a paged track list requested from PlayListDetailApi. addTracks wraps each
 * received Track as a TrackItem in trackItems, the list handed to TracksCollectedPlaylistAdapter,
 * and playTrack makes the adapter's tracks the PlayService queue. The more menu offers only
 * deletion, confirmed through a dialog, and removing a single track sends a "remove" update. A
 * PlayActivityHelperUtils built on the play bar view is attached in onResume and detached in
 * onStop.
 */
package com.renreto.boombox.module.collect.mycreated;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renreto.boombox.R;
import com.renreto.boombox.api.BoomboxApi;
import com.renreto.boombox.api.PlayListDetailApi;
import com.renreto.boombox.base.BaseActivity;
import com.renreto.boombox.base.BaseApp;
import com.renreto.boombox.base.BaseRecycleViewHolder;
import com.renreto.boombox.base.OnItemClickListener;
import com.renreto.boombox.model.item.TrackItem;
import com.renreto.boombox.entity.PlayList;
import com.renreto.boombox.entity.Track;
import com.renreto.boombox.entity.User;
import com.renreto.boombox.module.recom.today.TracksCollectedPlaylistAdapter;
import com.renreto.boombox.player.service.PlayService;
import com.renreto.boombox.player.utils.CollectionUtils;
import com.renreto.boombox.player.utils.PlayActivityHelperUtils;
import com.renreto.boombox.player.utils.PopupMenuBuilder;
import com.renreto.boombox.player.utils.PopupMenuItem;
import com.renreto.boombox.player.utils.PopupWindowUtils;
import com.renreto.boombox.utils.ActivityUtils;
import com.renreto.boombox.utils.DialogUtils;
import com.renreto.boombox.utils.ImageUrlUtils;
import com.renreto.boombox.utils.UserSession;
import com.facebook.drawee.view.SimpleDraweeView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

/**
 * 播放列表详情
 */
public class MyCreatedPlayListActivity extends BaseActivity implements
        AppBarLayout.OnOffsetChangedListener, OnItemClickListener {

    @ViewInject(R.id.tracks_recycler_view)
    private RecyclerView tracksRecyclerView;
    @ViewInject(R.id.like)
    AppCompatCheckBox collectCheckBox;

    @ViewInject(R.id.tracks_container)
    View tracksContainer;

    @ViewInject(R.id.playlist_cover)
    private SimpleDraweeView coverImage;
    @ViewInject(R.id.poster)
    private SimpleDraweeView posterImage;
    @ViewInject(R.id.title)
    private TextView titleText;
    @ViewInject(R.id.toolbar)
    private Toolbar toolbar;
    @ViewInject(R.id.collapsing_title)
    private TextView collapsingTitle;
    @ViewInject(R.id.user_name)
    private TextView userNameText;
    @ViewInject(R.id.app_bar)
    private AppBarLayout appBarLayout;
    @ViewInject(R.id.toolbar_overlay)
    private View toolbarOverlay;
    @ViewInject(R.id.back)
    private ImageView backButton;
    @ViewInject(R.id.avatar)
    private SimpleDraweeView avatarImage;

    private boolean userInfoLoaded;

    TracksCollectedPlaylistAdapter tracksAdapter;

    PlayList playList;
    int loadCount;
    boolean isLoading;

    /**
     * popup window 更多
     */
    PopupWindow morePopup;

    List<TrackItem> trackItems = new ArrayList<>();
    private PlayActivityHelperUtils playHelper = null;
    /**
     * Page number sent with each tracks request, starting at the first page.
     */
    int page = 1;

    public static void start(Activity activity, PlayList playList) {
        Intent intent = new Intent(activity, MyCreatedPlayListActivity.class);
        intent.putExtra("play_list", playList);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_created_playlist);

        ViewUtils.inject(this);

        // readIntent must precede initViews, which reads playList for the titles, the cover and
        // the adapter.
        readIntent();
        ActivityUtils.init(this);
        initViews();
        loadPlayListTracks();

        View header = findViewById(R.id.play_bar);

        // The helper is created here so it exists before the first onResume attaches it.
        playHelper = new PlayActivityHelperUtils(this, header);

    }

    @Override
    protected void onResume() {
        super.onResume();
        playHelper.attach();
    }

    @Override
    protected void onStop() {
        super.onStop();
        playHelper.detach();
    }

    private void readIntent() {
        playList = (PlayList) getIntent().getSerializableExtra("play_list");
    }

    final void loadPlayListTracks() {
        // Play lists with a negative id never request tracks; otherwise the current page is sent
        // and isLoading is raised before the call.
        if (playList.getId() >= 0) {
            String playListId = String.valueOf(playList.getId());
            String pageString = String.valueOf(page);
            isLoading = true;
            PlayListDetailApi.getTracks(UserSession.getUserId(), playListId, pageString, true, new TracksLoadCallback(this));
        }
    }

    /**
     * Appends rather than replaces, so successive pages accumulate in trackItems.
     */
    private void addTracks(List<Track> tracks) {
        for (Track track : tracks) {
            TrackItem trackItem = new TrackItem(track);
            trackItems.add(trackItem);
        }
    }

    private void showUserInfo() {
        // The creator shown is the session user. Once filled, the flag stops repeated work; when
        // no user is available the area is hidden and the flag stays false, so a later call tries
        // again.
        if (!userInfoLoaded) {
            User createdUser = UserSession.getUser();
            if (createdUser != null) {
                userNameText.setVisibility(View.VISIBLE);
                userNameText.setText(createdUser.getNickname());

                avatarImage.setVisibility(View.VISIBLE);
                avatarImage.setImageURI(ImageUrlUtils.getUri(createdUser.getAvatar(), "!avatar"));
                userInfoLoaded = true;
            } else {
                // hide user info area
                avatarImage.setVisibility(View.GONE);
                userNameText.setVisibility(View.GONE);
            }
        }
    }

    private void loadCover(String cover) {
        // Cover and poster both come from the same cover string, using the "!playlist" and
        // "!poster" variants.
        coverImage.setImageURI(ImageUrlUtils.getUri(cover, "!playlist"));

        // poster image request with listener
        PosterRequestListener posterListener = new PosterRequestListener(this);
        com.facebook.imagepipeline.l.b_2 imageRequest = com.facebook.imagepipeline.l.e
                .a(ImageUrlUtils.getUri(cover, "!poster"))
                .a(posterListener)
                .l();
        com.facebook.drawee.a.a.b_2 controller = (com.facebook.drawee.a.a.b_2) com.facebook.drawee.a.a.a_2.a()
                .b(imageRequest)
                .a(posterImage.getController())
                .h();
        posterImage.setController(controller);
    }

    @SuppressWarnings("all")
    private void initViews() {
        showUserInfo();
        appBarLayout.addOnOffsetChangedListener(this);
        collapsingTitle.setText(playList.getName());
        backButton.setOnClickListener(new BackClickListener(this));

        titleText.setText(playList.getName());
        collapsingTitle.setText(playList.getName());
        loadCover(playList.getCover());

        // The checkbox mirrors the collected state kept by CollectionUtils; clicks go to
        // CollectClickListener.
        if (CollectionUtils.isCollected(playList)) {
            collectCheckBox.setChecked(true);
        } else {
            collectCheckBox.setChecked(false);
        }

        // The track area stays hidden when the intent's list reports no tracks.
        if (playList == null || playList.isTracksEmpty()) {
            tracksContainer.setVisibility(View.GONE);
        } else {
            tracksContainer.setVisibility(View.VISIBLE);
        }

        collectCheckBox.setOnClickListener(new CollectClickListener(this));

        tracksRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // trackItems is handed to the adapter here, the same list addTracks appends to.
        tracksAdapter = new TracksCollectedPlaylistAdapter(trackItems, this, playList, 1);
        tracksAdapter.setListener(new ItemListener(this));
        tracksAdapter.setMenuListener(new MenuListener(this));
        tracksRecyclerView.setAdapter(tracksAdapter);
        tracksRecyclerView.addOnScrollListener(new ScrollListener(this));
    }

    private void removeTrack(TrackItem trackItem) {
        String trackId = String.valueOf(trackItem.getTrack().getId());
        final String playListId = String.valueOf(playList.getId());
        final String userId = UserSession.getUserId();
        // The same update endpoint used for adding tracks is called with the "remove" action and
        // this track's id.
        BoomboxApi.updatePlayListTrack(userId, playListId, trackId, "remove", new RemoveTrackCallback(this, trackItem, trackId));
    }

    /**
     * 隐藏列表container
     */
    @Override
    public void hideTracksContainer() {
        // Hides the whole track area, the same view initViews hides for a list without tracks.
        tracksContainer.setVisibility(View.GONE);
    }

    /**
     * 播放点击的歌曲
     */
    private void playTrack(int selectedIndex) {
        // The adapter's tracks become the player's queue, so selectedIndex must be a position in
        // that list; the same index is passed to play alongside the track.
        List<Track> tracks = tracksAdapter.getTracks();
        PlayService.getInstance().setPlayList(tracks);
        PlayService.getInstance().getPlayer().play(tracks.get(selectedIndex), selectedIndex);
        CollectionUtils.recordPlayed(playList);
    }

    /**
     * show more
     */
    final void showMoreMenu() {
        List<PopupMenuItem> menuItems = new ArrayList<>();
        // The menu has a single delete entry, so onItemClicked ignores the position.
        menuItems.add(new PopupMenuItem(R.drawable.ic_delete_white_18dp, R.string.text_delete_play_list, null));

        // show play list popup
        PopupMenuBuilder builder = new PopupMenuBuilder(this);
        builder.setItems(menuItems);
        builder.setOnItemClickListener(this);
        builder.setFocusable(false);

        morePopup = builder.show();


    }

    @Override
    public void onItemClicked(View view, int position, BaseRecycleViewHolder holder) {
        confirmDeletePlayList();
    }

    private void confirmDeletePlayList() {
        DialogUtils.showDeleteDialog(this, playList.getName(), new DeleteConfirmCallback(this));
    }

    final void deletePlayList() {
        // Same guard as the list fragment: the default list is never deleted and the confirmation
        // dialog is closed.
        if (playList.is_default()) {
            BaseApp.showShortResToast(R.string.text_easily_like_cannot_delete);
            DialogUtils.dismissDialog();
            return;
        }
        String userId = UserSession.getUserId();
        int playListId = playList.getId();
        BoomboxApi.deletePlayList(userId, playListId, new DeletePlayListCallback(this));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closing any open dialog and popup here keeps them from outliving this activity's window.
        DialogUtils.dismissDialog();
        PopupWindowUtils.dismiss();
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
        // percent runs from 0 when expanded to 1 when fully collapsed; for a scroll range of 300
        // and offset -150 it is 0.5, giving the title and overlay alpha 0.5 and the toolbar
        // background alpha (int) 127.5 = 127, so the toolbar background fades as the title
        // appears.
        float percent = (float) Math.abs(offset) / appBarLayout.getTotalScrollRange();
        collapsingTitle.setAlpha(percent);
        toolbarOverlay.setAlpha(percent);
        toolbar.getBackground().setAlpha((int) ((1.0F - percent) * 255.0F));
    }


}
