/*
 * Shows one collaborator's activities as a paged list. newInstance stores the Collaborator in the
 * arguments, onCreate reads it back, and onCreateView sets up the empty-state helper and the list
 * before fetching the first page. Each page that loadData fetches is appended to the activities
 * list that the adapter reads. A scroll listener asks for the next page when the user nears the
 * end and more pages remain. The loading flag, set and cleared by the request callbacks, keeps the
 * listener from starting a second request while one is still pending.
 */
package com.renreto.boombox.module.recom.collaborator;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renreto.boombox.api.ApiClient;
import com.renreto.boombox.base.BaseFragment;
import com.renreto.boombox.entity.Activity;
import com.renreto.boombox.entity.Collaborator;
import com.renreto.boombox.module.find.FindAdapter;
import com.renreto.boombox.utils.DialogUtils;
import com.renreto.boombox.utils.FindRefreshListener;
import com.renreto.boombox.utils.LinearMarginDecoration;
import com.renreto.boombox.utils.StateViewHelper;
import com.boombox.seabox.client.RetrofitCallback;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

public class ShowsFragment extends BaseFragment implements FindRefreshListener {
    @ViewInject(2131558731)
    private RecyclerView recyclerView;

    /**
     * The same list instance is handed to FindAdapter, so appending to it and calling
     * notifyDataSetChanged is enough to show new rows.
     */
    List<Activity> activities = new ArrayList<>();
    FindAdapter adapter;
    private Collaborator collaborator;
    /**
     * Number of the page most recently requested; it starts at 1 and is incremented before each
     * further request.
     */
    int page = 1;
    StateViewHelper stateHelper;
    boolean loading = false;
    /**
     * Stays 0 until the first successful response, so until then the scroll listener's page <
     * totalPages test blocks any further loading.
     */
    int totalPages;

    public ShowsFragment() {

    }

    /**
     * The collaborator is stored under the key "collaborator", which onCreate reads back;
     * arguments are kept when the fragment is recreated.
     */
    public static ShowsFragment newInstance(Collaborator collaborator) {
        ShowsFragment fragment = new ShowsFragment();
        Bundle args = new Bundle();
        args.putSerializable("collaborator", collaborator);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // loadData dereferences collaborator, so the fragment has to be created through
            // newInstance or with an equivalent argument.
            collaborator = (Collaborator) getArguments().getSerializable("collaborator");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(2130968672, container, false);
        ViewUtils.inject(this, rootView);
        stateHelper = new StateViewHelper(rootView);
        stateHelper.setEmptyImage(2130903125);
        stateHelper.setEmptyText(2131099970, null);
        stateHelper.setButtonText(2131099827, null);
        stateHelper.setRefreshListener(this);

        // The adapter must exist before loadData runs, because the success callback calls
        // adapter.notifyDataSetChanged.
        setupRecyclerView();
        loadData(false);
        return rootView;
    }

    private void loadData(boolean showDialog) {
        String collaboratorId = String.valueOf(collaborator.getId());
        if (showDialog) {
            DialogUtils.showLoadingDialog(getActivity());
        }
        ApiClient.getCollaboratorShows(collaboratorId, String.valueOf(page), new RetrofitCallback<List<Activity>>() {
            @Override
            public void onStart() {
                super.onStart();
                loading = true;
            }

            @Override
            public void onFailure(Throwable t) {
                super.onFailure(t);
                loading = false;
            }

            @Override
            public void onSuccess(List<Activity> loadedActivities, String totalPages) {
                super.onSuccess(loadedActivities, totalPages);
                loading = false;
                // The total page count arrives as a string; a non-numeric value throws
                // NumberFormatException before the new items are appended.
                ShowsFragment.this.totalPages = Integer.parseInt(totalPages);
                activities.addAll(loadedActivities);
                adapter.notifyDataSetChanged();
            }
        });


    }

    private void setupRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new FindAdapter(activities, getActivity());
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new LinearMarginDecoration(1));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (loading) {
                    return;
                }
                int lastVisibleItemPos = 0;
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView
                        .getLayoutManager();
                lastVisibleItemPos = layoutManager.findLastVisibleItemPosition();

                // With 20 rows, a last visible position of 15 or more triggers a load; with
                // totalPages 3, pages 2 and 3 are requested and then loading stops.
                if (lastVisibleItemPos >= (layoutManager.getItemCount() - 5) && page < totalPages) {
                    page++;
                    loadData(true);
                }
            }
        });
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onReload(int source) {
        // Only a source value of 3 triggers a request; it fetches the current page again and
        // appends the result.
        if (source == 3) {
            loadData(true);
        }
    }


}
