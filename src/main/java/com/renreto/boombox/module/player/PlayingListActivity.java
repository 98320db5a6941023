/*
 * Shows the tracks of the current playback queue in a list and keeps the row of the playing track
 * highlighted with a progress bar. The track list and the current track both come from the
 * controller returned by PlayService.buffering(). When that controller is null at creation, no
 * adapter is set, and the callbacks that check the adapter do nothing. Playback listeners and the
 * lock-screen receiver are registered in onResume and released in onStop. During binding the
 * adapter marks the current row and calls back into setCurrentHolder, which resets the previous
 * holder and points the new holder's bar at the player's duration and position.
 */
package com.renreto.boombox.module.player;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.renreto.boombox.R;
import com.renreto.boombox.base.BaseActivity;
import com.renreto.boombox.base.BaseRecycleViewHolder;
import com.renreto.boombox.base.OnItemClickListener;
import com.renreto.boombox.player.model.PlayableTrack;
import com.renreto.boombox.player.playback.BufferListener;
import com.renreto.boombox.player.playback.PlaybackController;
import com.renreto.boombox.player.playback.PlaybackListener;
import com.renreto.boombox.player.playback.PlayStatusListener;
import com.renreto.boombox.player.service.LockScreenReceiver;
import com.renreto.boombox.player.service.PlayService;
import com.renreto.boombox.player.utils.PlayActivityHelperUtils;
import com.renreto.boombox.player.utils.PlaybackListeners;
import com.renreto.boombox.utils.ActivityUtils;
import com.renreto.boombox.utils.LogUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class PlayingListActivity extends BaseActivity implements OnItemClickListener, PlayingListListener, BufferListener, PlaybackListener, PlayStatusListener {

    @ViewInject(R.id.list)
    RecyclerView recyclerView;

    /**
     * Same list instance the adapter binds, so an adapter position indexes it directly; it stays
     * null if no controller existed in onCreate.
     */
    private List<? extends PlayableTrack> playList = null;

    PlayingListAdapter adapter = null;

    private LockScreenReceiver playStateReceiver = null; // 监听锁屏

    // 当前滚到那条
    private PlayingListAdapter.PlayingListViewHolder currentHolder = null;
    private PlayActivityHelperUtils helperUtils = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playing_list);
        ViewUtils.inject(this);
        ActivityUtils.initialize(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        playStateReceiver = new LockScreenReceiver(this);
        // buffering() can return null, and everything list-related is built only inside this
        // check.
        PlaybackController playbackController = PlayService.buffering();
        if (playbackController != null) {
            playList = playbackController.getPlaybackManager().getTracks();
            adapter = new PlayingListAdapter(this, playList, this);
            adapter.setListener(this);
            recyclerView.setAdapter(adapter);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        PlaybackListeners.register((PlaybackListener) this); //注册播放监听
        // The receiver is registered here and unregistered in onStop, so each resume and stop must
        // stay paired; unregisterReceiver throws for a receiver that is not registered.
        registerReceiver(playStateReceiver, LockScreenReceiver.getIntentFilter()); //可以接受广播

        PlaybackController playbackController = PlayService.buffering();
        if (adapter != null && playbackController != null) {
            // The current track is re-read on every resume, since it may have changed while the
            // activity was hidden, and its row is redrawn so bindData can mark it.
            PlayableTrack track = playbackController.getCurrentTrack();

            adapter.setCurrentTrack(track);

            //更新状态
            int index = playList.indexOf(track);
            adapter.setCurrentTrack(track);
            adapter.notifyItemChanged(index);

        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        PlaybackListeners.unregister((PlaybackListener) this);
        unregisterReceiver(playStateReceiver);
    }

    @Override
    public void onItemClick(View view, int position, BaseRecycleViewHolder holder) {
        // Like the other callbacks this checks PlayService.buffering() for null; with no
        // controller a click does nothing.
        PlayableTrack track = playList.get(position);
        PlaybackController playbackController = PlayService.buffering();
        if (playbackController != null) {
            // The position is an adapter position, which matches playList because the adapter was
            // built from the same list.
            playbackController.getPlayerControls().playTrack(track, position);
        }

    }

    /**
     * Called by the adapter whenever it binds the row of the current track. The previous holder is
     * reset first so only one row shows the bar. The new bar is then made indeterminate and given
     * the duration as max and the position as progress, both read from the player controls. A null
     * holder only clears the previous one.
     */
    @Override
    public void setCurrentHolder(BaseRecycleViewHolder holder) {
        if (currentHolder != null) {
            currentHolder.resetState();
        }
        currentHolder = (PlayingListAdapter.PlayingListViewHolder) holder;
        LogUtils.debug("seebar", "update");
        if (currentHolder != null && PlayService.buffering() != null) {
            PlaybackController playbackController = PlayService.buffering();
            final MaterialProgressBar bar = currentHolder.getProgressBar();
            bar.setIndeterminate(true);
            bar.setMax(playbackController.getPlayerControls().getDuration());
            bar.setProgress(playbackController.getPlayerControls().getPosition());
        }
    }

    @Override
    public void onPlayStatusChanged(PlayableTrack track, int newState) {
        // State 48 is the only value with special handling: it zeroes max, progress and secondary
        // progress of the adapter's stored bar. Every state then goes on to the track check below.
        switch (newState) {
            case 48:
                if (adapter != null && adapter.getProgressBar() != null) {
                    adapter.getProgressBar().setMax(0);
                    adapter.getProgressBar().setProgress(0);
                    adapter.getProgressBar().setSecondaryProgress(0);
                }
                break;
        }
        // A row is redrawn only when the reported track differs from the adapter's current one, so
        // repeated status events for the same track cause no rebinding. Only the new row is
        // notified; the old row is cleared through resetState when the new holder binds.
        if (adapter != null) {
            PlayableTrack current = adapter.getCurrentTrack();
            if (current == null || !current.equals(track)) {
                //更新状态
                int index = playList.indexOf(track);
                adapter.setCurrentTrack(track);
                adapter.notifyItemChanged(index);
            }
        }
    }


    @Override
    public void updateSeekProgress(float progress) {
        // The work is posted with runOnUiThread, so the bar is touched on the main thread whatever
        // thread calls this.
        this.runOnUiThread(new SeekProgressRunnable(this, progress));
    }

    @Override
    public void updateBufferProgress(int bufferProgress, int durationProgress) {
        // Nothing is posted until the adapter has stored a bar from a bound current row.
        if (adapter != null && adapter.getProgressBar() != null) {
            this.runOnUiThread(new BufferProgressRunnable(this, durationProgress, bufferProgress));
        }
    }

}
