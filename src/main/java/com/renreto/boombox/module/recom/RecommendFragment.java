/*
 * Builds the recommendation page by fetching a Recommend object and stacking the views of five
 * section adapters, plus a spacer, in one container. loadRecommend shows a loading dialog and
 * sends the request with the session token, and RecommendLoadCallback handles the reply.
 * showRecommend rebuilds the whole container from a loaded object. The fragment is on the event
 * bus from onCreate to onDestroy and reloads on a CollectEvent of type 0; it also reloads when
 * page 3 is reported. The banner's auto play follows onResume and onStop.
 */
package com.renreto.boombox.module.recom;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renreto.boombox.R;
import com.renreto.boombox.api.TracksApi;
import com.renreto.boombox.base.BaseFragment;
import com.renreto.boombox.event.CollectEvent;
import com.renreto.boombox.entity.Recommend;
import com.renreto.boombox.module.recom.banner.BannerAdapter;
import com.renreto.boombox.module.recom.collaborator.CollaboratorAdapter;
import com.renreto.boombox.module.recom.playlist.PlaylistAdapter;
import com.renreto.boombox.module.recom.radio.RadioAdapter;
import com.renreto.boombox.module.recom.today.TrackAdapter;
import com.renreto.boombox.utils.DialogUtils;
import com.renreto.boombox.utils.FindRefreshListener;
import com.renreto.boombox.utils.StateViewHelper;
import com.renreto.boombox.utils.UserSession;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import de.greenrobot.event.EventBus;

/**
 *
 * 推荐页主页Fragment
 * 使用XMLView拼接
 */
public class RecommendFragment extends BaseFragment implements FindRefreshListener {

    @ViewInject(R.id.container)
    private ViewGroup container;

    StateViewHelper loadingHelper;

    private BannerAdapter bannerAdapter;
    private TrackAdapter trackAdapter;
    private CollaboratorAdapter collaboratorAdapter;
    private RadioAdapter radioAdapter;
    private PlaylistAdapter playlistAdapter;

    Recommend recommend = null;

    public static RecommendFragment newInstance() {
        return new RecommendFragment();
    }


    /**
     * bannerAdapter is null until the first load has been shown, so auto play resumes only once a
     * banner exists.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (bannerAdapter != null)
            bannerAdapter.startAutoPlay();
    }

    /**
     * Auto play stops in onStop rather than onPause, so the banner keeps running while the
     * fragment is paused but still visible.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (bannerAdapter != null)
            bannerAdapter.stopAutoPlay();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /**
         * 注册到事件总线
         */
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }


    /**
     * EventBus calls this for each posted CollectEvent. Only type 0 triggers a full reload; other
     * types are ignored.
     */
    public void onEvent(CollectEvent e) {
        if (e.type == 0) {
            loadRecommend();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_recommend, container, false);
        // The views are injected before loadRecommend runs, so container exists by the time the
        // reply is shown.
        ViewUtils.inject(this, rootView);
        loadingHelper = new StateViewHelper(rootView);
        loadingHelper.setRefreshListener(this);
        loadingHelper.setEmptyLayout(R.string.loading_error, null);
        loadRecommend();//获取信息
        return rootView;
    }


    /**
     * Each call shows the loading dialog and sends a request with the current session token. The
     * reply goes to RecommendLoadCallback, which is given this fragment.
     */
    private void loadRecommend() {
        DialogUtils.showLoadingDialog(getActivity());
        TracksApi.getRecommend(UserSession.getToken(), new RecommendLoadCallback(this));
    }


    
    /**
     * A null recommend throws instead of showing an empty page. Every section adapter is
     * recreated, so a reload replaces the whole page, and the new banner starts auto play at once.
     */
    private void showRecommend(Recommend recommend) {
        if (recommend == null) {
            throw new RuntimeException("推荐对象为空,无法加载Fragment");
        }

        bannerAdapter = new BannerAdapter(recommend.getBanners(), getActivity());
        bannerAdapter.startAutoPlay();

        trackAdapter = new TrackAdapter(recommend.getTracks(), getActivity());

        collaboratorAdapter = new CollaboratorAdapter(recommend.getCollaborators(), getActivity());
        radioAdapter = new RadioAdapter(recommend.getRadios(), getActivity());
        playlistAdapter = new PlaylistAdapter(recommend.getPlaylists(), getActivity());

        // Clearing first keeps a reload from appending a second copy of every section.
        container.removeAllViews();
        container.addView(bannerAdapter.getView()); // 顶栏的滚动图
        container.addView(trackAdapter.getView());  // 音乐
        container.addView(collaboratorAdapter.getView()); // 小编推荐
        container.addView(radioAdapter.getView());
        container.addView(playlistAdapter.getView());
        // The spacer goes last, leaving spacing_normal of empty height below the final section.
        container.addView(createSpacerView());
    }


    private View createSpacerView() {
        View spacer = new View(context);
        int spacerSize = context.getResources().getDimensionPixelSize(R.dimen.spacing_normal);
        spacer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, spacerSize));
        return spacer;
    }



    @Override
    public void onEmptyClick() {

    }

    @Override
    public void onPageChanged(int position) {
        // Only position 3 triggers a reload; other positions are ignored.
        if (position ==3) loadRecommend();
    }
}
