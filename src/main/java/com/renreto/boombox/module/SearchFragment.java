/*
 * Shows the user's recent search keywords and, after a query, the results in four sections:
 * playlists, tracks, activities and collaborators. When built with a SearchView it waits for that
 * view's listeners to start a search; when built with only a keyword it searches as soon as its
 * views are created. search() hides the history, shows the loading state and sends
 * SearchApi.search with a SearchCallback, and the show* and applyDividerMargins methods then fill
 * the sections from the shared search field. The keyword and page fields drive playTrack and
 * loadTracks, which hand tracks to PlayService or request more tracks for the same query.
 */
package com.renreto.boombox.module;

import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renreto.boombox.R;
import com.renreto.boombox.api.SearchApi;
import com.renreto.boombox.base.BaseApp;
import com.renreto.boombox.base.BaseFragment;
import com.renreto.boombox.dao.DbManager;
import com.renreto.boombox.entity.Activity;
import com.renreto.boombox.entity.Collaborator;
import com.renreto.boombox.entity.PlayList;
import com.renreto.boombox.entity.Search;
import com.renreto.boombox.entity.SearchHistory;
import com.renreto.boombox.entity.Track;
import com.renreto.boombox.player.model.PlayableTrack;
import com.renreto.boombox.player.service.PlayService;
import com.renreto.boombox.player.utils.CollectionUtils;
import com.renreto.boombox.utils.DisplayUtils;
import com.renreto.boombox.utils.StateViewHelper;
import com.renreto.boombox.utils.UserSession;
import com.facebook.drawee.view.SimpleDraweeView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

/**
 * search pannel
 */
public class SearchFragment extends BaseFragment {
  /**
   * When set, queries come from this view's listeners instead of a keyword given at creation.
   */
  SearchView searchView;

  /**
   * The last searched term. playTrack saves it as history and loadTracks sends it with the track
   * request.
   */
  private String keyword;

  /**
   * Page number sent to SearchApi.searchTracks; it starts at 1.
   */
  private int page = 1;


  /**
   * Used when the system restores the fragment; a keyword given to newInstance comes back from the
   * arguments in onCreate.
   */
  public SearchFragment() {
  }

  /**
   * The view is kept only in this field and never put into the arguments, so a fragment the system
   * re-creates through the empty constructor comes back without it.
   */
  public SearchFragment(SearchView searchView) {
    this.searchView = searchView;
  }

  /**
   * Sets the field directly; newInstance(String) also copies the keyword into the arguments so
   * onCreate can restore it.
   */
  public SearchFragment(String keyword) {
    this.keyword = keyword;
  }

  /**
   * No arguments are set, so onCreate leaves keyword null and initViews takes the listener branch.
   */
  public static SearchFragment newInstance(SearchView searchView) {
    return new SearchFragment(searchView);
  }

  /**
   * The "keyword" key must match the one onCreate reads.
   */
  public static SearchFragment newInstance(String keyword) {
    SearchFragment fragment = new SearchFragment(keyword);
    Bundle args = new Bundle();
    args.putString("keyword", keyword);
    fragment.setArguments(args);
    return fragment;
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Arguments are null for the SearchView path, so the keyword set by a constructor is kept
    // there.
    if (getArguments() != null) {
      keyword = getArguments().getString("keyword");
    }
  }

  @Nullable @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_search, container, false);
    // Binds the @ViewInject fields from the inflated view; every field use below, including
    // initViews, needs this to run first.
    ViewUtils.inject(this, rootView);
    stateHelper = new StateViewHelper(rootView);
    // The empty, error, loading and blank states use numeric resource ids passed as they are.
    stateHelper.setEmptyText(2131099919, null);
    stateHelper.setErrorText(2131099920, null);
    stateHelper.setLoadingImage(2130903124);
    stateHelper.setBlankImage(2130903127);
    stateHelper.setEmptyHint(2131099921, null);
    stateHelper.setErrorHint(2131099922, null);
    initViews();
    return rootView;
  }

  @Override public void onResume() {
    super.onResume();
    // Runs on every resume, so the player bar shows again when returning to this screen.
    MainActivity.setPlayerBarVisible(getActivity(), true);
  }

  @Override public void onDestroy() {
    super.onDestroy();
  }

  @ViewInject(R.id.history_layout) LinearLayout historyLayout;
  @ViewInject(R.id.clear_history) private TextView clearHistoryText;
  @ViewInject(R.id.history_section) LinearLayout historySection;
  @ViewInject(R.id.loading_container) FrameLayout loadingContainer;
  /**
   * Created per inflated view in onCreateView; search() hides its content while a request runs.
   */
  StateViewHelper stateHelper;

  @ViewInject(R.id.scrollview) ScrollView scrollView;

  @ViewInject(R.id.collaborators_list) LinearLayout collaboratorsList;
  @ViewInject(R.id.collaborators_section) private LinearLayout collaboratorsSection;
  @ViewInject(R.id.show_all_collaborators) private TextView collaboratorsMore;

  @ViewInject(R.id.activities_list) private LinearLayout activitiesList;
  @ViewInject(R.id.activities_section) LinearLayout activitiesSection;
  @ViewInject(R.id.show_all_activities) private TextView activitiesMore;

  @ViewInject(R.id.tracks_list) LinearLayout tracksList;
  @ViewInject(R.id.tracks_section) private LinearLayout tracksSection;
  @ViewInject(R.id.show_all_tracks) private TextView tracksMore;

  @ViewInject(R.id.playlists_list) private LinearLayout playlistsList;
  @ViewInject(R.id.playlists_section) LinearLayout playlistsSection;
  @ViewInject(R.id.show_all_playlists) private TextView playlistsMore;

  @ViewInject(R.id.collaborators_divider) private View collaboratorsDivider;
  @ViewInject(R.id.tracks_divider) private View tracksDivider;
  @ViewInject(R.id.activities_divider) private View activitiesDivider;
  @ViewInject(R.id.playlists_divider) private View playlistsDivider;
  @ViewInject(R.id.overlay) private View overlay;

  @ViewInject(R.id.loading_image) ImageView loadingImage;

  /**
   * Wires listeners and fills the history before any search starts. A SearchView takes priority: a
   * keyword is searched at once only when no view was given, and with neither, only the history
   * shows.
   */
  private void initViews() {
    clearHistoryText.setOnClickListener(new ClearHistoryListener(this));
    overlay.setOnTouchListener(new OverlayTouchListener(this));
    showHistory();
    if (searchView != null) {
      searchView.setOnQueryTextListener(new QueryTextListener(this));
      searchView.setOnQueryTextFocusChangeListener(new QueryFocusListener(this));
    } else if (keyword != null) {
      search(keyword);
    }

    loadingImage.setBackgroundResource(R.drawable.img_playing_anim);
    // The cast needs img_playing_anim to be an animation drawable; setOneShot(false) makes it loop
    // until the view is hidden.
    AnimationDrawable background = (AnimationDrawable) loadingImage.getBackground();
    background.setOneShot(false);
    background.start();
  }

  /**
   * Latest result, null until set from outside these methods. The show* methods read it without a
   * null check, so they must run only after it is set; applyDividerMargins does check.
   */
  Search search;

  /**
   * Reads the stored keywords and shows at most the first five: 8 entries give 5 rows, 3 give 3.
   */
  final void showHistory() {
    ArrayList<SearchHistory> historyList = (ArrayList<SearchHistory>) DbManager.getInstance().getSearchHistories();
    // Null or empty history makes the section INVISIBLE, keeping its space, while search() uses
    // GONE to remove it.
    if (historyList == null || historyList.size() <= 0) {
      historySection.setVisibility(View.INVISIBLE);
      return;
    }
    historySection.setVisibility(View.VISIBLE);
    historyLayout.removeAllViews();
    // The bound is min(size, 5).
    for (int i = 0; i < (historyList.size() >= 5 ? 5 : historyList.size()); i++) {
      SearchHistory searchHistory = historyList.get(i);
      // Inflated with no parent, so the row's root layout attributes are not applied and addView
      // gives it default parameters.
      TextView textView = (TextView) LayoutInflater.from(BaseApp.getAppContext())
                                                   .inflate(R.layout.item_search_history, null);
      textView.setText(searchHistory.getKeyword());
      textView.setOnClickListener(new HistoryItemClickListener(this));
      historyLayout.addView(textView);
    }
  }

  /**
   * Clears focus and disables the SearchView so no new query can start while this one runs.
   */
  final void search(String keyword) {
    if (searchView != null) {
      searchView.clearFocus();
      searchView.setEnabled(false);
    }
    historySection.setVisibility(View.GONE);
    loadingContainer.setVisibility(View.VISIBLE);
    stateHelper.setContentVisible(false);
    loadingImage.setVisibility(View.VISIBLE);
    // Stored before the request so playTrack and loadTracks use this query's keyword.
    this.keyword = keyword;
    // Tagged with the fragment's request tag; the callback also receives the keyword that was
    // searched.
    SearchApi.search(getRequestTag(), keyword, new SearchCallback(this, keyword));
  }

  /**
   * The section shows the returned playlists; the divider and "more" link appear only when the
   * total playlist_count exceeds 3, so a count of 5 shows them and a count of 3 hides them.
   */
  final void showPlaylists() {
    if (search.playlists.size() == 0) {
      playlistsSection.setVisibility(View.GONE);
    } else {
      playlistsSection.setVisibility(View.VISIBLE);
      int visibility = search.playlist_count > 3 ? View.VISIBLE : View.GONE;
      playlistsDivider.setVisibility(visibility);
      playlistsMore.setVisibility(visibility);

      playlistsList.removeAllViews();
      int index = 0;
      for (PlayList playList : search.playlists) {
        // Inflating with the section as parent but not attaching it gives the row layout
        // parameters from its XML.
        View view =
            getActivity().getLayoutInflater().inflate(R.layout.item_search_playlist, playlistsSection, false);
        ((SimpleDraweeView) view.findViewById(R.id.playlist_item_cover)).setImageURI(Uri.parse(playList.getCover()));
        ((TextView) view.findViewById(R.id.playlist_item_name)).setText(playList.getName());
        ((TextView) view.findViewById(R.id.playlist_item_tracks_count)).setText(playList.getTracks_count() + "首");
        // The tag holds the row's position in search.playlists.
        view.setTag(index);
        view.setOnClickListener(new PlaylistClickListener(this, playList));
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        ViewGroup.MarginLayoutParams params = null;
        // Parameters that are not margin parameters are wrapped so the bottom margin can be set.
        if (layoutParams != null && layoutParams instanceof ViewGroup.MarginLayoutParams) {
          params = (ViewGroup.MarginLayoutParams) layoutParams;
        } else {
          params = new ViewGroup.MarginLayoutParams(layoutParams);
        }
        // Every row, including the last, gets an 8dp bottom gap.
        params.setMargins(0, 0, 0, DisplayUtils.dp2px(8));
        view.setLayoutParams(params);
        playlistsList.addView(view);
        index++;
      }
    }
  }


  /**
   * Same threshold as playlists: the divider and "more" link show only when activity_count exceeds
   * 3.
   */
  final void showActivities(String keyword) {
    if (search.activities.size() == 0) {
      activitiesSection.setVisibility(View.GONE);
    } else {
      activitiesSection.setVisibility(View.VISIBLE);
      int visibility = search.activity_count > 3 ? View.VISIBLE : View.GONE;
      activitiesDivider.setVisibility(visibility);
      activitiesMore.setVisibility(visibility);

      activitiesList.removeAllViews();
      for (int i = 0; i < search.activities.size(); i++) {
        Activity activity = search.activities.get(i);
        View view = getActivity().getLayoutInflater().inflate(R.layout.item_search_concert, null);
        ((SimpleDraweeView) view.findViewById(R.id.concert_item_poster)).setImageURI(Uri.parse(activity.getPoster()));
        ((TextView) view.findViewById(R.id.concert_item_name)).setText(activity.getName());
        ((TextView) view.findViewById(R.id.concert_item_location_name)).setText(activity.getLocation_name());
        // With no showtime the text from the item layout stays.
        if (activity.getShowtime() != null) {
          ((TextView) view.findViewById(R.id.concert_item_showtime)).setText(activity.getShowtime());
        }
        view.setOnClickListener(new ActivityClickListener(this, activity));
        activitiesList.addView(view);
      }
    }
    // Attached whether or not the section is shown, so the link always carries the current
    // keyword.
    activitiesMore.setOnClickListener(new ActivitiesMoreListener(this, keyword));
  }

  /**
   * The "more" link here needs collaborator_count above 4, not 3.
   */
  final void showCollaborators(String keyword) {
    if (search.collaborators.size() == 0) {
      collaboratorsSection.setVisibility(View.GONE);
    } else {
      int visibility = search.collaborator_count > 4 ? View.VISIBLE : View.GONE;
      collaboratorsDivider.setVisibility(visibility);
      collaboratorsMore.setVisibility(visibility);
      collaboratorsSection.setVisibility(View.VISIBLE);
      collaboratorsList.removeAllViews();
      // each row holds two collaborators
      for (int i = 0; i < search.collaborators.size(); i++) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.item_search_artist, null);
        Collaborator collaborator = search.collaborators.get(i);
        ((SimpleDraweeView) view.findViewById(R.id.item_image_1)).setImageURI(Uri.parse(collaborator.getCover()));
        ((TextView) view.findViewById(R.id.item_text_1)).setText(collaborator.getName());
        view.findViewById(R.id.item_layout_1).setOnClickListener(new CollaboratorClickListener(this, collaborator));
        i++;
        if (search.collaborators.size() > i) {
          collaborator = search.collaborators.get(i);
          ((SimpleDraweeView) view.findViewById(R.id.item_image_2)).setImageURI(Uri.parse(collaborator.getCover()));
          ((TextView) view.findViewById(R.id.item_text_2)).setText(collaborator.getName());
          view.findViewById(R.id.item_layout_2).setOnClickListener(new CollaboratorClickListener(this, collaborator));
        } else {
          view.findViewById(R.id.item_layout_2).setVisibility(View.GONE);
        }
        collaboratorsList.addView(view);
      }
    }
    collaboratorsMore.setOnClickListener(new CollaboratorsMoreListener(this, keyword));
  }


  /**
   * The "more" threshold is 3, as for playlists and activities.
   */
  final void showTracks(final String keyword) {
    if (search.tracks.size() == 0) {
      tracksSection.setVisibility(View.GONE);
    } else {
      tracksSection.setVisibility(View.VISIBLE);
      int visibility = search.track_count > 3 ? View.VISIBLE : View.GONE;
      tracksDivider.setVisibility(visibility);
      tracksMore.setVisibility(visibility);

      tracksList.removeAllViews();
      int index = 0;
      for (Track track : search.tracks) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.item_simple_track, tracksSection, false);
        // The tag holds the row's index in search.tracks; the menu listener gets the whole row
        // view.
        view.setTag(index);
        ((SimpleDraweeView) view.findViewById(R.id.track_item_cover)).setImageURI(Uri.parse(track.getCover()));
        ((TextView) view.findViewById(R.id.track_item_name)).setText(track.getName());
        ((TextView) view.findViewById(R.id.track_item_singer)).setText(track.getArtists());
        ((TextView) view.findViewById(R.id.track_item_duration))
            .setText(DisplayUtils.formatDuration((long) track.getTrackDuration()));
        view.findViewById(R.id.track_item_menu).setOnClickListener(new TrackMenuListener(this, view));
        view.setOnClickListener(new TrackClickListener(this));
        tracksList.addView(view);
        index++;
      }
    }
    tracksMore.setOnClickListener(new TracksMoreListener(this, keyword));
    // The playlists "more" link gets its handler here, so it has one only after showTracks has
    // run.
    playlistsMore.setOnClickListener(new TracksMoreAllListener(this, keyword));
  }

  /**
   * Picks the first section with a non-zero count, in the order playlists, tracks, activities,
   * collaborators. If that count is over its threshold (3, or 4 for collaborators), its divider
   * gets a bottom margin of 20 and the others 0. With playlist_count 0 and track_count 5, the
   * tracks divider gets 20. A first count within the threshold changes no margins; all counts zero
   * set every margin to 0.
   */
  final void applyDividerMargins() {
    if(search != null) {
      DisplayUtils.dp2px(8);
      DisplayUtils.dp2px(20);
      if (search.playlist_count > 0) {
        if (search.playlist_count > 3) {
          DisplayUtils.setMargins(playlistsDivider, true, 0, 0, 0, 20);
          DisplayUtils.setMargins(tracksDivider, true, 0, 0, 0, 0);
          DisplayUtils.setMargins(activitiesDivider, true, 0, 0, 0, 0);
          DisplayUtils.setMargins(collaboratorsDivider, true, 0, 0, 0, 0);
        }
      } else if (search.track_count > 0) {
        if (search.track_count > 3) {
          DisplayUtils.setMargins(playlistsDivider, true, 0, 0, 0, 0);
          DisplayUtils.setMargins(tracksDivider, true, 0, 0, 0, 20);
          DisplayUtils.setMargins(activitiesDivider, true, 0, 0, 0, 0);
          DisplayUtils.setMargins(collaboratorsDivider, true, 0, 0, 0, 0);
        }
      } else if (search.activity_count > 0) {
        if (search.activity_count > 3) {
          DisplayUtils.setMargins(playlistsDivider, true, 0, 0, 0, 0);
          DisplayUtils.setMargins(tracksDivider, true, 0, 0, 0, 0);
          DisplayUtils.setMargins(activitiesDivider, true, 0, 0, 0, 20);
          DisplayUtils.setMargins(collaboratorsDivider, true, 0, 0, 0, 0);
        }
      } else if (search.collaborator_count > 0) {
        if (search.collaborator_count > 4) {
          DisplayUtils.setMargins(playlistsDivider, true, 0, 0, 0, 0);
          DisplayUtils.setMargins(tracksDivider, true, 0, 0, 0, 0);
          DisplayUtils.setMargins(activitiesDivider, true, 0, 0, 0, 0);
          DisplayUtils.setMargins(collaboratorsDivider, true, 0, 0, 0, 20);
        }
      } else {
        DisplayUtils.setMargins(playlistsDivider, true, 0, 0, 0, 0);
        DisplayUtils.setMargins(tracksDivider, true, 0, 0, 0, 0);
        DisplayUtils.setMargins(activitiesDivider, true, 0, 0, 0, 0);
        DisplayUtils.setMargins(collaboratorsDivider, true, 0, 0, 0, 0);
      }
    }
  }

  /**
   * The whole list becomes the player's playlist before the chosen item plays, so the position
   * indexes that list. A position outside the list throws before anything changes.
   */
  final void playTrack(List<Track> tracks, int position) {
    PlayableTrack currPlayableTrack = tracks.get(position);
    PlayService.buffering().setPlaylist(tracks);
    PlayService.buffering().getPlayer().play(currPlayableTrack, position);
    // Saves the keyword only after play has been called.
    CollectionUtils.saveSearchKeyword(keyword);
  }

  /**
   * Requests tracks for the current keyword, the session's user id and page; the callback receives
   * the tapped position and the given list.
   */
  final void loadTracks(final List<Track> tracks, final int position) {
    String userId = UserSession.getUserId();
    SearchApi.searchTracks(keyword, userId, page, new PlayTrackCallback(this, position, tracks));
  }
}
