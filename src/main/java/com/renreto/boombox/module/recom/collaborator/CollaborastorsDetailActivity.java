/*
 * Shows a collaborator page with a collapsing header, a follow checkbox, four tabbed fragments,
 * and a bottom play bar driven by PlayActivityHelperUtils. The id comes from a Serializable
 * Collaborator extra or, failing that, an int "id" extra; onCreate then requests the full
 * collaborator with the session token, and CollaboratorLoadCallback receives the reply.
 * setupViews, toggleFollow and updateFollowState are package-private, within reach of the callback
 * and click-listener classes of this package. setupViews needs collaborator set. It registers the
 * offset listener just before setupTabs creates pagerAdapter, which that listener reads.
 */
package com.renreto.boombox.module.recom.collaborator;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.renreto.boombox.R;
import com.renreto.boombox.api.ApiClient;
import com.renreto.boombox.api.BoomboxApi;
import com.renreto.boombox.base.BaseActivity;
import com.renreto.boombox.entity.Collaborator;
import com.renreto.boombox.player.utils.PlayActivityHelperUtils;
import com.renreto.boombox.utils.ActivityUtils;
import com.renreto.boombox.utils.DialogUtils;
import com.renreto.boombox.utils.FindRefreshListener;
import com.renreto.boombox.utils.ImageUrlUtils;
import com.renreto.boombox.utils.StateViewHelper;
import com.renreto.boombox.utils.TabLayoutUtils;
import com.renreto.boombox.utils.UserSession;
import com.facebook.drawee.view.SimpleDraweeView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

public class CollaborastorsDetailActivity extends BaseActivity implements AppBarLayout.OnOffsetChangedListener, FindRefreshListener {

    @ViewInject(R.id.tabs)
    private TabLayout tabLayout;
    @ViewInject(R.id.viewpager)
    private ViewPager viewPager;

    //设置滚动条的数据
    @ViewInject(R.id.cover)
    private SimpleDraweeView coverImage;
    @ViewInject(R.id.overlay_view)
    private View overlayView;
    @ViewInject(R.id.collapsed_name)
    private TextView titleView;
    @ViewInject(R.id.name)
    private TextView nameView;
    @ViewInject(R.id.checkbox_follow)
    AppCompatCheckBox followCheckBox;

    @ViewInject(R.id.app_bar)
    private AppBarLayout appBarLayout;
    @ViewInject(R.id.toolbar_background_view)
    private View toolbarBackgroundView;
    @ViewInject(R.id.toolbar)
    private Toolbar toolbar;

    Collaborator collaborator;
    StateViewHelper loadingHelper;
    private PlayActivityHelperUtils playHelper;

    private FragmentPagerAdapter pagerAdapter;

    /**
     * Stays 0 when neither extra supplies an id.
     */
    private int collaboratorId = 0;

    public static void start(Activity activity, Collaborator collaborator) {
        Intent intent = new Intent(activity, CollaborastorsDetailActivity.class);
        intent.putExtra("collaborator", collaborator);
        activity.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The root view is inflated by hand so the same view can be given to StateViewHelper after
        // setContentView attaches it.
        View rootView = LayoutInflater.from(this).inflate(R.layout.activity_collaborastors_detail, null);
        setContentView(rootView);
        ViewUtils.inject(this);
        loadingHelper = new StateViewHelper(rootView);
        loadingHelper.setEmptyLayout(R.string.loading_error, null);
        loadingHelper.setRefreshListener(this);
        ActivityUtils.initialize(this);
        readArguments();
        loadCollaborator();
        View bottomBar = findViewById(R.id.bottom_bar);
        // The bottom bar helper is attached in onResume and detached in onStop.
        playHelper = new PlayActivityHelperUtils(this, bottomBar);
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
    // 是通过 intent传送过来的这个对象,还是id 需要处理下
    private void readArguments() {
        // A passed Collaborator takes precedence over an id extra. A start() call supplies the
        // object, so its getId() is used; with neither extra present the id stays 0.
        collaborator = (Collaborator) getIntent().getSerializableExtra("collaborator");
        if (collaborator == null) {
            collaboratorId = getIntent().getIntExtra("id", 0);
        } else {
            collaboratorId = collaborator.getId();
        }
    }


    private void loadCollaborator() {
        // No request is sent once the helper reports loaded, so repeated page-3 notifications
        // after a successful load do nothing.
        if (!loadingHelper.isLoaded()) {
            DialogUtils.showLoadingDialog(this);
            ApiClient.getCollaborator(UserSession.getToken(),
                    String.valueOf(collaboratorId),
                    new CollaboratorLoadCallback(this));
        }
    }

    private void setupTabs() {
        // Tab order matches the fragment slots 0 to 3 in CollaborastorsPageTagAdapter: timeline,
        // playlists, tracks, shows.
        tabLayout.addTab(tabLayout.newTab().setText(R.string.timeline));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.playlists));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.tracks));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.shows));
        // A limit of 3 keeps all four pages alive from any position, so switching tabs does not
        // recreate their views.
        viewPager.setOffscreenPageLimit(3);
        pagerAdapter = new CollaborastorsPageTagAdapter(getSupportFragmentManager(), collaborator);
        viewPager.setAdapter(pagerAdapter);
        TabLayoutUtils.bind(viewPager, tabLayout);
    }

    final void setupViews() {
        appBarLayout.addOnOffsetChangedListener(this); // 滚动监听
        setupTabs();
        nameView.setText(collaborator.getName());
        nameView.setOnClickListener(new NameClickListener(this));
        coverImage.setOnClickListener(new CoverClickListener(this));
        updateFollowState();
        followCheckBox.setOnClickListener(new FollowClickListener(this));
        titleView.setText(collaborator.getName());
        coverImage.setImageURI(ImageUrlUtils.buildUrl(collaborator.getCover(), ""));

    }

    /**
     * Sends the opposite of the current followed flag: a follow request when not followed, an
     * unfollow request when followed. The local flag and the checkbox are not changed here.
     */
    final void toggleFollow() {
        BoomboxApi.follow(
                UserSession.getToken(),
                "Collaborator",
                String.valueOf(collaboratorId),
                !collaborator.is_followed(),
                new FollowCallback(this));
    }

    final void updateFollowState() {
        if (collaborator.is_followed()) {
            followCheckBox.setChecked(true);
        } else {
            followCheckBox.setChecked(false);
        }
    }

    //解析滚动条要做的动画
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // percent runs from 0 when expanded to 1 when collapsed. For example, offset -60 on a 240
        // range gives 0.25: the title is at alpha 0.25, the overlay at 0.75, and the toolbar
        // drawable gets (int)(255*0.75) = 191.
        float percent = (float) Math.abs(verticalOffset) / appBarLayout.getTotalScrollRange();
        float invertedPercent = 1f - percent;
        titleView.setAlpha(percent);
        overlayView.setAlpha(invertedPercent);
        toolbarBackgroundView.setAlpha(percent);
        toolbar.getBackground().setAlpha((int) (255 * invertedPercent));
        updateTimelineVisibility(appBarLayout, verticalOffset);
    }

    private void updateTimelineVisibility(AppBarLayout appBarLayout, int verticalOffset) {
        // getItem returns the fragment built in the adapter's constructor, so this reads the same
        // instance every time; isAdded covers the period before it is attached.
        TimelineFragment fragment = (TimelineFragment) pagerAdapter.getItem(0);
        if (fragment != null && fragment.isAdded()) {
            int totalHeight = appBarLayout.getTotalScrollRange();
            int offset = Math.abs(verticalOffset);
            // Swipe stays enabled only near the fully expanded state. With a 400 px range the
            // threshold is (int)(400*0.05) = 20, so offsets 0 to 20 enable it and 21 or more
            // disable it.
            int threshold = (int) (totalHeight * 0.05); // 5% of the height
            if (offset <= threshold) {
                fragment.setSwipeEnabled(true);
            } else {
                fragment.setSwipeEnabled(false);
            }
        }
    }


    @Override
    public void onEmptyClick() {

    }

    @Override
    public void onPageChanged(int position) {
        // Only position 3 reloads, and loadCollaborator itself skips the request once loaded.
        if (position == 3) {
            loadCollaborator();
        }
    }
}
