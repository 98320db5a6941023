/*
 * Lists the playlists created by one collaborator, who is passed in through newInstance as a
 * serializable argument. onCreateView sets up a StateViewHelper for the empty and retry states and
 * builds the list with CollaborastorCreatedPlayListAdapter over the fragment's playLists list. It
 * then requests the first page without a loading dialog. Responses go to PlayListResponseHandler
 * and scroll events to PlayListScrollListener, both built with this fragment. page starts at 1 and
 * is sent with each request; page, hasMore and totalPages are not changed within this class.
 */
package com.renreto.boombox.module.recom.collaborator;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renreto.boombox.R;
import com.renreto.boombox.api.ApiClient;
import com.renreto.boombox.base.BaseFragment;
import com.renreto.boombox.entity.Collaborator;
import com.renreto.boombox.entity.PlayList;
import com.renreto.boombox.module.recom.playlist.CollaborastorCreatedPlayListAdapter;
import com.renreto.boombox.utils.DialogUtils;
import com.renreto.boombox.utils.FindRefreshListener;
import com.renreto.boombox.utils.LinearMarginDecoration;
import com.renreto.boombox.utils.StateViewHelper;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

public class PlayListFragment extends BaseFragment implements FindRefreshListener {

    int page =1;
    boolean hasMore;
    int totalPages;
    @ViewInject(R.id.recyclerView)
    private RecyclerView recyclerView;
    List<PlayList> playLists = new ArrayList<>();
    CollaborastorCreatedPlayListAdapter adapter;
    StateViewHelper stateHelper;
    private Collaborator collaborator;

    /**
     * The collaborator is stored in the arguments Bundle, so onCreate reads it back from there.
     */
    public static PlayListFragment newInstance(Collaborator collaborator) {
        PlayListFragment fragment = new PlayListFragment();
        Bundle args = new Bundle();
        args.putSerializable("collaborator", collaborator);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            collaborator = (Collaborator) getArguments().getSerializable("collaborator");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View view = inflater.inflate(R.layout.fragment_playlist_recyclerview, container, false);
        ViewUtils.inject(this, view);

        stateHelper = new StateViewHelper(view);
        stateHelper.setEmptyImage(R.drawable.ic_default_playlist);
        stateHelper.setEmptyTitle(R.string.empty_playlist_title, null);
        stateHelper.setRetryText(R.string.reload, null);
        stateHelper.setRefreshListener(this);

        initRecyclerView();
        // initRecyclerView runs before the first request, so the adapter and scroll listener exist
        // before any response arrives.
        loadData(false);
        return view;
    }

    /**
     * showDialog is false for the first load and true for reloads started from the state helper.
     */
    private void loadData(final boolean showDialog) {
        String collaboratorId = String.valueOf(collaborator.getId());
        if (showDialog) {
            DialogUtils.showLoading(getActivity());
        }
        // Both the collaborator id and the page number are sent as strings.
        ApiClient.getCollaboratorPlayLists(getRequestTag(), collaboratorId, String.valueOf(page), new PlayListResponseHandler(this));
    }

    private void initRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // The adapter is given the fragment's own playLists list rather than a copy.
        adapter = new CollaborastorCreatedPlayListAdapter(playLists, getActivity());
        recyclerView.setAdapter(adapter);
        LinearMarginDecoration itemDecoration = new LinearMarginDecoration(getActivity(), R.dimen.playlist_item_spacing);
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.addOnScrollListener(new PlayListScrollListener(this));
    }

    @Override
    public void onRetry() {

    }

    @Override
    public void onStateChanged(int state) {
        // Only state 3 starts a reload, which requests the current page again with a loading
        // dialog.
        if (state == 3) {
            loadData(true);
        }
    }
}
