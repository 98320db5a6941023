/*
 * Shows one collaborator's timeline with pull-to-refresh and cursor-based paging. loadTimeline
 * sends maxId as a cursor; each success appends the items and moves maxId to the last id. A
 * refresh empties the cursor and sets refreshing, so the next success replaces the list instead of
 * extending it. Likes go from the adapter's listener to toggleLike, which calls the API and then
 * updateLikeState. updateLikeState changes the model and any visible row. The fragment is
 * registered on EventBus from onCreate to onDestroy, so like and comment counts changed elsewhere
 * are copied into matching items.
 */
package com.renreto.boombox.module.recom.collaborator;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renreto.boombox.R;
import com.renreto.boombox.api.ApiClient;
import com.renreto.boombox.api.BoomboxApi;
import com.renreto.boombox.base.BaseFragment;
import com.renreto.boombox.entity.Collaborator;
import com.renreto.boombox.entity.Timeline;
import com.renreto.boombox.event.TimelineLikeEvent;
import com.renreto.boombox.utils.DataChangeListener;
import com.renreto.boombox.utils.DialogUtils;
import com.renreto.boombox.utils.FindRefreshListener;
import com.renreto.boombox.utils.LinearMarginDecoration;
import com.renreto.boombox.utils.StateViewHelper;
import com.boombox.seabox.client.RetrofitCallback;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

public class TimelineFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, FindRefreshListener {

    @ViewInject(R.id.swipe_refresh)
    private SwipeRefreshLayout swipeRefresh;
    @ViewInject(2131558734)
    private RecyclerView recyclerView;

    /**
     * Built once in onCreate from the collaborator's id and sent with every timeline request.
     */
    private String collaboratorId;
    private Collaborator collaborator;

    List<Timeline> timelines = new ArrayList<>();
    TimelineAdapter adapter;
    /**
     * True from onRefresh until its request completes; while it is set, scroll paging is
     * suppressed and the next success clears the old items.
     */
    boolean refreshing;
    StateViewHelper stateHelper;
    boolean loading = false;
    int totalPages;
    /**
     * The id of the last timeline loaded, sent as the cursor for the next page. It is empty before
     * the first load, on a refresh and after an empty page, and scrolling then requests no more.
     */
    String maxId = "";

    public TimelineFragment() {

    }

    public static TimelineFragment newInstance(Collaborator collaborator) {
        TimelineFragment fragment = new TimelineFragment();
        Bundle args = new Bundle();
        args.putSerializable("collaborator", collaborator);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration here is paired with unregister in onDestroy, so onEvent receives events
        // across view re-creation until the fragment is destroyed.
        EventBus.getDefault().register(this);
        if (getArguments() != null) {
            collaborator = (Collaborator) getArguments().getSerializable("collaborator");
            collaboratorId = String.valueOf(collaborator.getId());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Matches items by id and copies the like count, liked flag and comment count from the event's
     * timeline, then redraws the list.
     */
    public void onEvent(TimelineLikeEvent event) {
        for (Timeline timeline : timelines) {
            if (timeline.getId() == event.timeline.getId()) {
                timeline.setLikes_count(event.timeline.getLikes_count());
                timeline.setIs_liked(event.timeline.is_liked());
                timeline.setComments_count(event.timeline.getComments_count());
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(2130968674, container, false);
        ViewUtils.inject(this, rootView);
        stateHelper = new StateViewHelper(rootView);
        stateHelper.setEmptyImage(2130903126);
        stateHelper.setEmptyText(2131099971, null);
        stateHelper.setButtonText(2131099827, null);
        stateHelper.setRefreshListener(this);

        setupRecyclerView();
        loadTimeline(false);
        return rootView;
    }

    final void loadTimeline(boolean showDialog) {
        if (!showDialog) {
            DialogUtils.showLoadingDialog(getActivity());
        }

        // An empty maxId requests the newest page; otherwise it asks for items after the last one
        // loaded.
        ApiClient.getCollaboratorTimeline(getToken(), collaboratorId, maxId, new RetrofitCallback<List<Timeline>>() {

            @Override
            public void onStart() {
                super.onStart();
                loading = true;
            }

            @Override
            public void onFailure(Throwable t) {
                super.onFailure(t);

                loading = false;
                refreshing = false;
                // The refresh spinner is hidden after a failure as well as after a success.
                setRefreshing(false);
            }

            @Override
            public void onSuccess(List<Timeline> loadedTimelines, String totalPages) {
                super.onSuccess(loadedTimelines, totalPages);
                loading = false;
                // The old list is cleared only once new data has arrived, so a failed refresh
                // leaves the previous items on screen.
                if (refreshing) {
                    TimelineFragment.this.timelines.clear();
                }
                refreshing = false;
                setRefreshing(false);
                if (loadedTimelines == null) {
                    loadedTimelines = new ArrayList<Timeline>();
                }
                TimelineFragment.this.timelines.addAll(loadedTimelines);
                // Example: a page with ids 12, 9, 7 sets maxId to "7". An empty page sets it to
                // "", which stops scroll paging.
                maxId = loadedTimelines.isEmpty() ? "" : String.valueOf(loadedTimelines.get(loadedTimelines.size() - 1).getId());
                adapter.notifyDataSetChanged();
            }
        });
    }

    final void setRefreshing(boolean refresh) {
        swipeRefresh.setRefreshing(refresh);
    }

    private void setupRecyclerView() {
        swipeRefresh.setOnRefreshListener(this);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new TimelineAdapter(timelines, getActivity(), collaborator);
        adapter.setListener(new DataChangeListener() {
            @Override
            public void onLiked(int position, boolean toLike) {
                // The adapter's position indexes the same timelines list the adapter shows.
                toggleLike(toLike, timelines.get(position), position);
            }

        });

        recyclerView.setAdapter(adapter);

        recyclerView.addItemDecoration(new LinearMarginDecoration(context, 2131165357));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(android.support.v7.widget.RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (loading || refreshing) {
                    return;
                }
                int lastVisibleItemPos = 0;
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView
                        .getLayoutManager();
                lastVisibleItemPos = layoutManager.findLastVisibleItemPosition();

                // A request starts within five rows of the end, and only while a cursor is
                // present.
                if (lastVisibleItemPos >= (layoutManager.getItemCount() - 5) && !TextUtils
                        .isEmpty(maxId)) {
                    loadTimeline(true);
                }
            }
        });
    }


    @Override
    public void onRefresh() {
        // Clearing loading and maxId lets this request start from the first page even if a paging
        // request was in progress.
        loading = false;
        maxId = "";
        refreshing = true;
        setRefreshing(true);
        loadTimeline(true);
    }

    public void setSwipeEnabled(boolean enabled) {
        swipeRefresh.setEnabled(enabled);
    }

    final void toggleLike(final boolean liked, final Timeline timeline, final int position) {
        // Without a token, the like is applied only locally and no API call is made.
        if (TextUtils.isEmpty(getToken())) {
            updateLikeState(liked, timeline, position);
            return;
        }

        String id = String.valueOf(timeline.getId());
        // The model and row change only after the API reports success.
        BoomboxApi.like(getToken(), "BoomTopic", id, liked, new RetrofitCallback<String>() {
            @Override
            public void onSuccess(String bean, int errCode, String response) {
                super.onSuccess(bean, errCode, response);
                updateLikeState(liked, timeline, position);
            }
        });

    }

    /**
     * The count moves by one in the requested direction, for example from 10 to 11 on a like, and
     * the liked flag is set to match.
     */
    final void updateLikeState(final boolean liked, final Timeline timeline, final int position) {
        if (liked) {
            timeline.setLikes_count(timeline.getLikes_count() + 1);
            timeline.setIs_liked(true);
        } else {
            timeline.setLikes_count(timeline.getLikes_count() - 1);
            timeline.setIs_liked(false);
        }

        // The holder is null when the row is off screen; the changed model then shows at its next
        // bind.
        TimelineAdapter.FindViewHolder holder = (TimelineAdapter.FindViewHolder) recyclerView
                .findViewHolderForAdapterPosition(position);
        if (holder != null) {
            holder.updateLikes(timeline.getLikes_count(), liked);
        }
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onReload(int source) {
        // Only a source value of 3 triggers a request, using the current cursor.
        if (source == 3) {
            loadTimeline(true);
        }
    }
}
