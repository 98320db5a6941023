/*
 * Lists the play lists the current user created, with swipe refresh, a placeholder for empty or
 * error states, and delete handling. loadPlayLists requests the lists for the session user, and
 * onPlayListsLoaded pushes the result into the adapter, PlayListCache and the placeholder, closing
 * the loading dialog and refresh spinner. A CollectEvent only marks the data stale in
 * needsRefresh; the reload runs when setUserVisibleHint sees the fragment become visible. Deletion
 * goes from showDeleteDialog to deletePlayList, which refuses the default list.
 */
package com.renreto.boombox.module.collect.mycreated;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renreto.boombox.R;
import com.renreto.boombox.api.BoomboxApi;
import com.renreto.boombox.base.BaseApp;
import com.renreto.boombox.base.BaseFragment;
import com.renreto.boombox.event.CollectEvent;
import com.renreto.boombox.entity.PlayList;
import com.renreto.boombox.utils.DialogUtils;
import com.renreto.boombox.utils.DisplayUtils;
import com.renreto.boombox.utils.FindRefreshListener;
import com.renreto.boombox.utils.LinearMarginDecoration;
import com.renreto.boombox.utils.PlayListCache;
import com.renreto.boombox.utils.StateViewHelper;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class MyCreatedListFragment extends BaseFragment implements FindRefreshListener {

    @ViewInject(R.id.refresh_layout)
    SwipeRefreshLayout refreshLayout;

    @ViewInject(R.id.recycler_view)
    private RecyclerView recyclerView;

    @ViewInject(R.id.empty_container)
    private View emptyView;

    @ViewInject(R.id.empty_text)
    private TextView emptyTextView;

    MyCreatedListAdapter adapter;

    private StateViewHelper placeholderView;

    List<PlayList> playLists = new ArrayList<>();

    boolean needsRefresh = false;

    public static MyCreatedListFragment newInstance() {
        return new MyCreatedListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration spans the fragment's whole lifetime, matching the unregister in onDestroy,
        // so events are still recorded while the view is gone.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    public void onEvent(CollectEvent event) {
        // Only events of type 41 mark the list stale; others are ignored.
        if (event.type == 41) {
            needsRefresh = true;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_created_play_list_list, container, false);
        ViewUtils.inject(this, view);

        placeholderView = new StateViewHelper(view);
        placeholderView.setIconRes(2130903122);
        placeholderView.setEmptyText(R.string.empty_play_list, null);
        placeholderView.setRetryText(R.string.retry_text, null);
        placeholderView.setListener(this);

        // initViews must run before loadPlayLists: with an empty user id, loadPlayLists calls
        // onPlayListsLoaded straight away, which uses the adapter created here.
        initViews();

        loadPlayLists(false);

        return view;
    }

    private void setPlaceholderState(boolean empty) {
        placeholderView.setEmpty(empty);
    }

    final void updateEmptyState(boolean empty, boolean hasData) {
        // Without network the empty container is hidden before the placeholder state is applied.
        if(!DisplayUtils.isNetworkAvailable()) {
          emptyView.setVisibility(View.GONE);
        }
        placeholderView.setState(empty, hasData);
    }

    private void initViews() {

        emptyTextView.setOnClickListener(new EmptyClickListener(this));

        refreshLayout.setOnRefreshListener(new RefreshListener(this));

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter starts on this empty list; loaded results replace it through setPlayLists.
        adapter = new MyCreatedListAdapter(playLists, getActivity(), 3);
        adapter.setActionListener(new ItemActionListener(this));
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new LinearMarginDecoration(getActivity(), R.dimen.recycler_item_inner_top_margin));
    }

    @Override
    public void onPlaceholderRefresh() {
    }

    @Override
    public void onPlaceholderAction(int action) {
        // Action code 3 reloads in the foreground, with the loading dialog.
        if (action == 3) {
            loadPlayLists(false);
        }
    }

    private void loadPlayLists(boolean background) {
        final String userId = getUserId();
        // With an empty user id there is nothing to request, so the empty state is shown through
        // the same path as a loaded empty result.
        if (TextUtils.isEmpty(userId)) {
            onPlayListsLoaded(null);
            return;
        }
        // Background reloads, started when the fragment becomes visible, skip the blocking loading
        // dialog.
        if (!background) {
            DialogUtils.showLoading(getActivity());
        }
        BoomboxApi.getCreatedPlayLists(userId, true, new PlayListsLoadCallback(this));
    }

    private void stopRefreshing() {
        if (refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * A null result is passed on as is: the adapter shows zero rows, the cache receives null and
     * the placeholder switches to empty.
     */
    private void onPlayListsLoaded(List<PlayList> playLists) {
        stopRefreshing();
        adapter.setPlayLists(playLists);
        // store cache
        PlayListCache.getInstance().setPlayLists(playLists);
        // state
        setPlaceholderState(playLists == null || playLists.size() <= 0);
        // dismissLoading runs even when no dialog was shown, as after a background reload.
        DialogUtils.dismissLoading();
    }

    private void showDeleteDialog(PlayList playList) {
        String playListName = playList.getName();
        DialogUtils.showDeleteDialog(getActivity(), playListName, new DeleteDialogCallback(this, playList));
    }

    private void deletePlayList(PlayList playList) {
        // The default play list cannot be deleted; a toast explains this and the confirmation
        // dialog is closed without a request.
        if (playList.is_default()) {
            BaseApp.showShortResToast(R.string.text_easily_like_cannot_delete);
            DialogUtils.dismissDialog();
            return;
        }
        String userId = getUserId();
        int playListId = playList.getId();
        BoomboxApi.deletePlayList(userId, playListId, new DeleteRequestCallback(this, playList));
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A stale list is reloaded quietly; otherwise rows are rebound, which re-reads the
        // download counts. The adapter null check covers calls made before onCreateView.
        if (isVisibleToUser && needsRefresh) {
            loadPlayLists(true);
        } else if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume is treated as becoming visible, so a pending refresh also runs when
        // returning to this screen.
        setUserVisibleHint(true);

    }
}
