/*
 * Lists one collaborator's tracks page by page and plays them through PlayService. The tracks list
 * is shared with the adapter and handed to the player. Tapping a row, or the favorite checkbox
 * when tracks exist, starts playback at that track, and every playback marks the collaborator as
 * collected through CollectionUtils. loadTracks sets loading before each request and clears it on
 * success or failure. The scroll listener checks that flag before fetching the next page near the
 * end of the list. The empty view is shown only when a completed load leaves the list empty.
 */
package com.renreto.boombox.module.recom.collaborator;

import android.os.Bundle;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renreto.boombox.R;
import com.renreto.boombox.api.ApiClient;
import com.renreto.boombox.base.BaseFragment;
import com.renreto.boombox.entity.Collaborator;
import com.renreto.boombox.entity.Track;
import com.renreto.boombox.module.recom.today.TracksAddibleAdapter;
import com.renreto.boombox.player.service.PlayService;
import com.renreto.boombox.player.utils.CollectionUtils;
import com.renreto.boombox.utils.DialogUtils;
import com.renreto.boombox.utils.FindRefreshListener;
import com.renreto.boombox.utils.StateViewHelper;
import com.boombox.seabox.client.RetrofitCallback;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

public class TracksFragment extends BaseFragment implements FindRefreshListener {

    @ViewInject(2131558879)
    private RecyclerView recyclerView;
    @ViewInject(R.id.favor_checkbox)
    AppCompatCheckBox favoriteCheckBox;

    /**
     * Held by the fragment rather than the view, so it survives view re-creation; onCreateView
     * relies on this.
     */
    List<Track> tracks = new ArrayList<>();
    TracksAddibleAdapter adapter;
    private Collaborator collaborator;

    @ViewInject(R.id.empty_view)
    View emptyView;

    int page = 1;
    boolean loading;
    StateViewHelper stateHelper;
    /**
     * Stays 0 until the first success, so page <= totalPages blocks scroll loading until then.
     */
    int totalPages;

    public TracksFragment() {
    }

    public static TracksFragment newInstance(Collaborator collaborator) {
        TracksFragment fragment = new TracksFragment();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(2130968676, container, false);
        ViewUtils.inject(this, rootView);
        stateHelper = new StateViewHelper(rootView);
        stateHelper.setEmptyImage(2130903128);
        stateHelper.setEmptyText(2131099972, null);
        stateHelper.setButtonText(2131099827, null);
        stateHelper.setRefreshListener(this);

        setupViews();
        // A recreated view shows the tracks already loaded; only an empty list is fetched.
        if (tracks.isEmpty()) {
            loadTracks(false);
        }
        return rootView;
    }

    private void loadTracks(boolean showDialog) {
        String collaboratorId = String.valueOf(collaborator.getId());
        // Set before the request is made, so a scroll event cannot start a second request while
        // this one is pending.
        loading = true;
        if (showDialog) {
            DialogUtils.showLoadingDialog(getActivity());
        }
        ApiClient.getCollaboratorTracks(null, collaboratorId, String.valueOf(page), true, new RetrofitCallback<List<Track>>() {

            @Override
            public void onFailure(Throwable t) {
                super.onFailure(t);

                loading = false;
            }

            @Override
            public void onSuccess(List<Track> loadedTracks, String totalPages) {
                super.onSuccess(loadedTracks, totalPages);

                loading = false;
                if (loadedTracks == null) {
                    loadedTracks = new ArrayList<Track>();
                }
                // Throws NumberFormatException on a non-numeric count; it runs after loadedTracks is
                // defaulted to an empty list but before the tracks are appended.
                TracksFragment.this.totalPages = Integer.parseInt(totalPages);
                tracks.addAll(loadedTracks);
                // page is the next one to fetch, advanced only once a page has arrived, so a
                // failed page is asked for again.
                page++;
                adapter.notifyDataSetChanged();

                // The check uses the whole list, so the empty view appears only when no track has
                // been loaded at all.
                if (tracks.size() <= 0) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
            }
        });
    }

    private void setupViews() {
        // Hidden until a load completes and decides whether anything is shown.
        emptyView.setVisibility(View.GONE);
        // The checkbox mirrors whether the collaborator is already collected.
        if (CollectionUtils.isCollected(collaborator)) {
            favoriteCheckBox.setChecked(true);
        } else {
            favoriteCheckBox.setChecked(false);
        }

        favoriteCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With tracks present, a tap plays the first one, which also collects the
                // collaborator.
                if (!tracks.isEmpty()) {
                    playTrack(0);
                }
                // The click's own toggle is overwritten with the collected state, so the box
                // cannot be unchecked by tapping.
                favoriteCheckBox.setChecked(CollectionUtils.isCollected(collaborator));
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new TracksAddibleAdapter(tracks, getActivity());
        adapter.setListener(new TracksAddibleAdapter.AddibleListener() {
            @Override
            public void onClicked(int position) {
                playTrack(position);
            }
        });
        recyclerView.setAdapter(adapter);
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

                // Example: with 20 rows, a last visible position of 18 or more triggers a load.
                // With totalPages 3 and page 3, page 3 is fetched; page then becomes 4 and loading
                // stops.
                if (lastVisibleItemPos >= (layoutManager.getItemCount() - 2) && page <= totalPages) {
                    loadTracks(true);
                }
            }
        });
    }


    final void playTrack(final int position) {
        // The whole list becomes the player's track list before the chosen track is played.
        PlayService.getInstance().setTracks(tracks);
        PlayService.getInstance().getPlayer().play(tracks.get(position), 0);
        CollectionUtils.collect(collaborator);
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onReload(int source) {
        // Only a source value of 3 triggers a request, for the page not yet loaded.
        if (source == 3) {
            loadTracks(true);
        }
    }
}
