/*
 * Binds PlayableTrack items to rows that show cover, title, artist and duration, and marks the row
 * whose track equals the stored current track. Binding first resets a row to its idle look:
 * indicator visible, bar hidden, normal duration color. For the current track, binding then shows
 * the bar, stores it on the adapter and reports the holder to the PlayingListListener. setListener
 * must be called before such a row binds, because binding calls getListener() with no null check.
 * The current track and the progress bar are the state shared between the holders and the owning
 * activity.
 */
package com.renreto.boombox.module.player;

import android.content.Context;
import android.support.annotation.ColorInt;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renreto.boombox.R;
import com.renreto.boombox.base.BaseRecycleAdapter;
import com.renreto.boombox.base.BaseRecycleViewHolder;
import com.renreto.boombox.base.OnItemClickListener;
import com.renreto.boombox.player.model.PlayableTrack;
import com.renreto.boombox.player.utils.PlayStateHelper;
import com.renreto.boombox.utils.DisplayUtils;
import com.renreto.boombox.utils.ImageUrlUtils;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class PlayingListAdapter extends BaseRecycleAdapter {


    /**
     * Compared with equals during binding; the activity sets it before notifying a row.
     */
    private PlayableTrack currentTrack;

    /**
     * Bar of the most recently bound current row. It is replaced only when another current row
     * binds and is never cleared here.
     */
    private MaterialProgressBar progressBar;


    private PlayingListListener listener;

    /**
     * Items are passed on untyped; bindData casts each one to PlayableTrack.
     */
    public PlayingListAdapter(Context context, List<? extends Object> tracks, OnItemClickListener itemClickListener) {
        super(context, tracks, itemClickListener);
    }


    @Override
    protected BaseRecycleViewHolder createViewHolder(ViewGroup parent, View itemView, int viewType, OnItemClickListener listener) {
        // Each holder keeps the adapter so binding can read the current track and report back
        // through the listener.
        return new PlayingListViewHolder(itemView, viewType, listener, this);
    }

    @Override
    protected int getLayoutId(int viewType) {
        return R.layout.item_play_list;
    }


    public void setCurrentTrack(PlayableTrack track) {
        this.currentTrack = track;
    }

    public PlayableTrack getCurrentTrack() {
        return currentTrack;
    }

    public void setListener(PlayingListListener listener) {
        this.listener = listener;
    }

    public PlayingListListener getListener() {
        return listener;
    }

    public void setProgressBar(MaterialProgressBar bar) {
        progressBar = bar;
    }

    public MaterialProgressBar getProgressBar() {
        return progressBar;
    }

    public static class PlayingListViewHolder extends BaseRecycleViewHolder{

        private SimpleDraweeView albumImage;
        private TextView titleView;
        private TextView artistView;
        private TextView durationView;
        private MaterialProgressBar progressBar; //分段
        private View indicatorView;

        private PlayingListAdapter adapter;

        public PlayingListViewHolder(View view, int viewType, OnItemClickListener onItemClickListener, PlayingListAdapter adapter) {
            super(view, viewType, onItemClickListener);
            this.adapter = adapter;
        }

        @Override
        public void initView(View itemView, int viewType) {
            albumImage = (SimpleDraweeView) itemView.findViewById(R.id.icon);
            titleView = (TextView) itemView.findViewById(R.id.label);
            artistView = (TextView) itemView.findViewById(R.id.description);
            durationView= (TextView) itemView.findViewById(R.id.duration);
            progressBar= (MaterialProgressBar) itemView.findViewById(R.id.seekbar);
            indicatorView = itemView.findViewById(R.id.indicator);
        }

        @Override
        public void bindData(Object data, int position) {

            // Holders are recycled, so all state is reset before binding: a row that was current
            // must not keep its bar or highlight when it shows another track.
            progressBar.setProgress(0);
            indicatorView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            setHighlighted(false);

            PlayableTrack track = (PlayableTrack) data;
            if (track != null) {

                // The view's tag holds the raw album URL last loaded into it, not the built one,
                // so the image request is skipped when a recycled row shows the same cover.
                String imageTag = (String) albumImage.getTag();
                if (!track.getAblumnUrl().equals(imageTag)) {
                    albumImage.setImageURI(ImageUrlUtils.buildUrl(track.getAblumnUrl(), "!avatar"));
                    albumImage.setTag(track.getAblumnUrl());
                }

                titleView.setText(track.getTrackName());
                artistView.setText(track.getTrackArtist());
                durationView.setText(PlayStateHelper.formatDuration((long) track.getTrackDuration()));

                // equals against a null current track is false, so no row is marked before
                // setCurrentTrack has been called.
                if (track.equals(adapter.getCurrentTrack())) {
                    progressBar.setVisibility(View.VISIBLE);
                    indicatorView.setVisibility(View.INVISIBLE);
                    adapter.setProgressBar(progressBar);
                    // This re-enters the activity's setCurrentHolder, which resets the previously
                    // current holder and sets up this bar.
                    adapter.getListener().setCurrentHolder(this);
                    setHighlighted(true);
                }

            }

        }


        /**
         * Only the duration text changes color: colorPrimary when highlighted, colorTextSecond
         * otherwise.
         */
        public void setHighlighted(boolean highlighted) {
            @ColorInt int defaultColor = DisplayUtils.getColor(R.color.colorTextSecond);
            @ColorInt int color = highlighted ? DisplayUtils.getColor(R.color.colorPrimary) : defaultColor;
            durationView.setTextColor(color);
        }


        /**
         * Undoes what a current-row bind and setCurrentHolder change: it hides the bar, clears
         * indeterminate mode, restores the indicator and resets the duration color. Progress
         * values and the adapter's stored bar are left as they are.
         */
        public  void  resetState() {
            progressBar.setVisibility(View.INVISIBLE);
            progressBar.setIndeterminate(false);
            indicatorView.setVisibility(View.VISIBLE);
            durationView.setTextColor(DisplayUtils.getColor(R.color.colorTextSecond));
        }

        public MaterialProgressBar getProgressBar() {
            return progressBar;
        }
    }
}
