/*
 * Lists the collected playlists for the current token in a RecyclerView, with pull-to-refresh and
 * an empty-state view. onCreateView wires the views, adapter and listeners, then calls loadData.
 * With no token, loadData shows an empty list; otherwise it requests the current page from
 * BoomboxApi with a callback bound to this fragment. showPlayLists passes a result to the adapter
 * and PlayListCache, switches the empty state and dismisses the loading dialog. A CollectEvent of
 * type 41 sets needsRefresh, and the next call to setUserVisibleHint(true), which each onResume
 * makes, reloads without the dialog.
 */
package com.renreto.boombox.module.collect.collected;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renreto.boombox.R;
import com.renreto.boombox.api.BoomboxApi;
import com.renreto.boombox.base.BaseFragment;
import com.renreto.boombox.entity.PlayList;
import com.renreto.boombox.event.CollectEvent;
import com.renreto.boombox.utils.DialogUtils;
import com.renreto.boombox.utils.FindRefreshListener;
import com.renreto.boombox.utils.LinearMarginDecoration;
import com.renreto.boombox.utils.PlayListCache;
import com.renreto.boombox.utils.StateViewHelper;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * 已收藏
 */
public class CollectedFragment extends BaseFragment implements FindRefreshListener {

    @ViewInject(R.id.recycler_view)
    private RecyclerView recyclerView;
    @ViewInject(R.id.refresh_layout)
    SwipeRefreshLayout refreshLayout;

    StateViewHelper stateLayout;
    CollectedListAdapter adapter;

    boolean loading;
    int pendingPage;
    /**
     * This list is handed to the adapter at setup, but setPlayLists later replaces the adapter's
     * reference, so after a result arrives the two can be different lists.
     */
    List<PlayList> playLists = new ArrayList<>();
    /**
     * Stays at 1 in the shown code and is set back to 1 when there is no token.
     */
    int page = 1;
    boolean needsRefresh = false; // 标记为true时，可见时自动强制刷新

    public static CollectedFragment newInstance() {
        return new CollectedFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.a().a(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.a().b(this);
    }

    /**
     * 标记需要强制刷新
     *
     * @param event 刷新标记
     */
    public void onEvent(CollectEvent event) {
        // Only type 41 marks the list as stale; every other CollectEvent type is ignored.
        if (event.type == 41) {
            needsRefresh = true;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_collected, container, false);
        ViewUtils.inject(this, view);
        stateLayout = new StateViewHelper(view);
        // stateLayout is configured before loadData runs, because with no token loadData calls
        // showPlayLists at once, and that uses both stateLayout and adapter.
        stateLayout.setImage(2130903122);
        stateLayout.setEmptyTitle(2131099758, null);
        stateLayout.setEmptyHint(R.string.hint_empty_collected, null);
        stateLayout.setListener(this);
        setupRecyclerView();
        // The first load passes false, so a loading dialog is shown unless there is no token.
        loadData(false);
        return view;
    }

    private void setupRecyclerView() {
        // 设置 layoutManager 和 adapter
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter starts with this fragment's own playLists, which is still empty at this
        // point.
        adapter = new CollectedListAdapter(playLists, getActivity(), 2);
        recyclerView.setAdapter(adapter);
        // 添加分割线
        recyclerView.addItemDecoration(new LinearMarginDecoration(getActivity(), R.dimen.collected_list_divider));
        // refresh 监听
        refreshLayout.setOnRefreshListener(new CollectedRefreshListener(this));
        recyclerView.addOnScrollListener(new CollectedScrollListener(this));
        recyclerView.setOnTouchListener(new CollectedTouchListener(this));
    }

    /**
     * 加载数据
     *
     * @param refresh 为 true 时不显示加载对话框
     */
    private void loadData(boolean refresh) {
        // A null or empty token sends no request; the list is shown as empty and the paging is
        // reset.
        if (TextUtils.isEmpty(getToken())) {
            // 没有 token 时不加载数据，显示为空
            showPlayLists(null);
            // The adapter already holds null at this point, so it reports 0 items no matter what
            // this clear leaves behind.
            playLists.clear();
            page = 1;
        } else {
            if (!refresh) {
                DialogUtils.showLoadingDialog(getActivity());
            }
            // The callback gets this fragment, so the result comes back through it.
            BoomboxApi.getCollectedPlayLists(getToken(), page, new CollectedLoadCallback(this));
        }
    }

    /**
     * 显示列表
     *
     * @param lists 列表
     */
    private void showPlayLists(List<PlayList> lists) {
        stopRefreshing();
        adapter.setPlayLists(lists);
        PlayListCache.getInstance().update(lists);
        // Both null and an empty list count as empty; for example, a result with 0 playlists shows
        // the empty view.
        boolean isEmpty = lists == null || lists.size() <= 0;
        stateLayout.showEmpty(isEmpty);
        // The dialog is dismissed on every path, including refresh loads where none was shown.
        DialogUtils.dismissLoadingDialog();
    }

    /**
     * 停止刷新动画
     */
    final void stopRefreshing() {
        if (refreshLayout.a()) {
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning to the screen goes through setUserVisibleHint(true), so a refresh flagged
        // while the fragment was away runs here.
        setUserVisibleHint(true);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // A pending refresh reloads with refresh set to true, so no dialog is shown. Otherwise the
        // existing rows are redrawn, but only if the adapter exists, because this can be called
        // before onCreateView.
        if (isVisibleToUser && needsRefresh) {
            loadData(true); // 强制刷新
        } else if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onRetry(int errorCode) {
        // Only error code 3 triggers a reload, and that reload shows the dialog.
        if (errorCode == 3) {
            loadData(false);
        }
    }

    @Override
    public void onStateEmpty() {
    }
}
