/*
 * Runs music playback as an Android service. One MediaPlayer plays the track that PlaybackManager
 * holds as current: an http path is prepared asynchronously and a local path synchronously. The
 * public controls do not touch the player directly; they post coded messages to a handler that
 * lives on progressThread's Looper. MediaPlayer callbacks, audio focus changes and the
 * BufferWatcher thread share the volatile state code and buffering flag, and these decide which
 * requests are accepted. State changes go out as track_update broadcasts and, when they are set,
 * to the player listener and the state dispatcher, while persisted flags keep first-run and
 * once-per-launch notice state.
 */
package com.renreto.boombox.player.service;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;

import com.renreto.boombox.R;
import com.renreto.boombox.api.BoomboxApi;
import com.renreto.boombox.base.BaseApp;
import com.renreto.boombox.entity.TrackStateInNetwork;
import com.renreto.boombox.entity.User;
import com.renreto.boombox.module.MainActivity;
import com.renreto.boombox.player.interfaces.BufferListener;
import com.renreto.boombox.player.interfaces.PlaybackController;
import com.renreto.boombox.player.interfaces.PlaybackListener;
import com.renreto.boombox.player.interfaces.PlayerControls;
import com.renreto.boombox.player.interfaces.PlayerOperations;
import com.renreto.boombox.player.interfaces.StateDispatcher;
import com.renreto.boombox.player.model.PlayableTrack;
import com.renreto.boombox.player.utils.MediaNotifier;
import com.renreto.boombox.player.utils.PlayStateHelper;
import com.renreto.boombox.player.utils.ProgressReport;
import com.renreto.boombox.service.ServiceDialogActivity;
import com.renreto.boombox.utils.DisplayUtils;
import com.renreto.boombox.utils.LogUtils;
import com.renreto.boombox.utils.UserSession;

import java.util.HashSet;
import java.util.Set;

public class PlayService extends Service implements AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, PlayerOperations, PlayerControls,
        Runnable {

    /**
     * Static so that getPlaybackController and setPlayState can reach the running service. It is
     * set in initPlayer and set back to null in onDestroy, so callers get null before the service
     * is created.
     */
    private static PlaybackManager playbackManager;
    public static int notificationIconSmall = 0;
    public static int notificationIconLarge = 0;
    public static int notificationLayout = 0;
    public static int notificationLayoutBig = 0;
    /**
     * Activity the notification opens; when it is null, showNotification passes a null intent.
     */
    public static Class mainActivityClass = MainActivity.class;
    MediaPlayer mediaPlayer;
    private HeadsetReceiver headsetReceiver;
    private StateDispatcher stateDispatcher;
    private Thread progressThread, bufferThread;
    private Runnable bufferWatcher;
    /**
     * Created in run on progressThread and bound to that thread's Looper, so every control method
     * that posts a message needs that thread to have reached run first.
     */
    Handler handler;
    /**
     * Shared by the handler thread, the buffer watcher and MediaPlayer callbacks, hence volatile.
     * The code sets it to 0 on reset, 8 while a stream prepares, 3 after start, 2 after pause, 48
     * at completion and 62 on failure, and isPlayerReady rejects 0, 8 and 62.
     */
    private volatile int state = 0;
    /**
     * Persisted under play_track_at_first_time; while true, starting or resuming goes through the
     * playlist's next track, and onCompletion does not advance.
     */
    private boolean firstTime = true;
    /**
     * Set while a network stream prepares or stalls; play, pause, resume, stop and seekTo refuse
     * to post while it is true.
     */
    private volatile boolean buffering = false;
    volatile boolean pendingStart = false;
    private volatile boolean stopped = false;
    private volatile boolean pausedByFocusLoss = false;
    /**
     * Reset to 0 by play, next, previous and requestTrack and raised only by retryPlay, so it
     * counts the retries since the last user request.
     */
    private volatile int bufferRetryCount = 0;
    /**
     * Used by checkBuffering to spot repeated identical buffering percentages.
     */
    private volatile int bufferCheckCount = 0, lastBufferPercent;
    /**
     * Volume saved before ducking; 0 means there is nothing to restore, and -1 is stored when
     * lowerVolume could not duck.
     */
    private int savedVolume = 0;
    /**
     * HashSets, so adding the same listener twice keeps a single entry.
     */
    private Set<PlaybackListener> playbackListeners = new HashSet<PlaybackListener>();
    private Set<BufferListener> bufferListeners = new HashSet<BufferListener>();

    public static synchronized PlaybackController getPlaybackController() {
        return playbackManager;
    }

    public static void setNotificationIcons(int smallIcon, int largeIcon) {
        notificationIconSmall = smallIcon;
        notificationIconLarge = largeIcon;
    }

    public static void setNotificationLayouts(int notificationLayout, int notificationLayoutBig) {
        PlayService.notificationLayout = notificationLayout;
        PlayService.notificationLayoutBig = notificationLayoutBig;
    }

    /**
     * Lets outside code push a play state into the running service. It broadcasts the state with
     * the current track and sets buffering when the base state equals 8. It returns false when no
     * service has created the manager yet.
     */
    public static boolean setPlayState(int trackPlayState) {
        if (playbackManager != null) {
            PlayService playService = (PlayService) playbackManager.getService();
            playService.broadcastTrackUpdate(false, false, trackPlayState);
            playService.buffering = PlayStateHelper.getBaseState(trackPlayState) == 8;
            return true;
        }
        return false;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means no client can bind; other code reaches the service through the
        // static controller instead.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Announces each start request by broadcast, then falls back to the default start
        // behaviour.
        Intent i = new Intent();
        i.setAction("us.bestapp.player.service.start");
        sendBroadcast(i);

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        initPlayer();
        setNotificationIcons(R.drawable.ic_notification_copy, R.drawable.ic_launcher);
        setNotificationLayouts(R.layout.view_abo_notification, R.layout.view_abo_big_notification);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Broadcasts the destroy action first, then tears down in order: headset receiver,
        // notification, audio focus, worker threads, listener callback, manager and player.
        Intent i = new Intent();
        i.setAction("us.bestapp.player.service.destroy");
        sendBroadcast(i);

        headsetReceiver.release();
        MediaNotifier.cancel(this);
        ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
        unregisterHeadsetReceiver();
        stopBufferThread();
        stopProgressThread();

        if (playbackManager.getPlayerListener() != null)
            playbackManager.getPlayerListener().onServiceDestroy();

        if (playbackManager != null) {
            playbackManager.release();
            playbackManager = null;
        }

        releasePlayer();

        // Ends the whole process after cleanup, so static fields such as playbackManager and the
        // notification resources start from their defaults on the next launch.
        System.exit(0);
    }

    /**
     * Builds a player that reports every callback to this service and plays on the music stream.
     * state is set to 0 because the new player has no data source yet.
     */
    private MediaPlayer createPlayer() {
        MediaPlayer mp = new MediaPlayer();
        mp.setOnCompletionListener(this);
        mp.setOnErrorListener(this);
        mp.setOnPreparedListener(this);
        mp.setOnBufferingUpdateListener(this);
        mp.reset();
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        state = 0;
        return mp;
    }

    /**
     * Nulls the field in finally, so a release that throws still leaves no stale player behind.
     */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.release();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                mediaPlayer = null;
            }
        }
    }

    private boolean isNotBuffering() {
        return !buffering;
    }

    private void initPlayer() {
        //应用启动时,状态清零
        DisplayUtils.putBoolean("play_track_restart_app", true);
        DisplayUtils.putBoolean("network_notify_play_restart_app", true);
        DisplayUtils.putBoolean("network_notify_download_restart_app", true);

        // Reads the persisted first-run flag before the manager is set up, so startPlayback and
        // resumePlayback can send the very first play through handleTrackRequest.
        firstTime = DisplayUtils.getBoolean("play_track_at_first_time", true);
        playbackManager = PlaybackManager.getInstance(this);
        playbackManager.setCallback(new PlaybackCallback(this));

        if (mediaPlayer == null)
            mediaPlayer = createPlayer();

        bufferWatcher = new BufferWatcher(this);

        // progressThread runs this service's run method, which hosts the Looper and the handler;
        // bufferThread runs the BufferWatcher.
        progressThread = new Thread(this);
        progressThread.setDaemon(true);
        progressThread.start();

        bufferThread = new Thread(bufferWatcher);
        bufferThread.setDaemon(true);
        bufferThread.start();

        MediaNotifier.cancel(this);
        MediaNotifier.init(this);

        registerHeadsetReceiver();
        requestAudioFocus();
    }

    /**
     * Builds the notification text, using the resource placeholders for name and artist when track
     * is null.
     */
    private void showNotification(PlayableTrack track) {
        Intent intent = null;

        if (mainActivityClass != null)
            intent = new Intent(getApplicationContext(), mainActivityClass);

        //通知栏的播放区
        String appName = DisplayUtils.getString(R.string.app_name);
        String appDescription = DisplayUtils.getString(R.string.my_track_empty_of_client_des);
        String trackName = DisplayUtils.getString(R.string.track_name);
        String trackArtist = DisplayUtils.getString(R.string.track_artist);

        if (track != null) {
            trackName = track.getTrackName();
            trackArtist = track.getTrackArtist();
        }

        MediaNotifier.show(appName, appDescription, trackName, trackArtist, intent);
    }

    /**
     * Interrupts the thread and drops the reference only if it is still alive.
     */
    private void stopProgressThread() {
        if (progressThread != null && progressThread.isAlive()) {
            progressThread.interrupt();
            progressThread = null;
        }
    }

    /**
     * Registers at most once; a non-null receiver is taken as already registered.
     */
    private void registerHeadsetReceiver() {
        if (headsetReceiver == null) {
            headsetReceiver = new HeadsetReceiver();
            // 启动耳机点击广播接收器
            registerReceiver(headsetReceiver, HeadsetReceiver.createIntentFilter());
        }
    }

    private void unregisterHeadsetReceiver() {
        if (headsetReceiver != null)
            unregisterReceiver(headsetReceiver);
    }

    private void setPausedByFocusLoss(boolean pausedByFocusLoss) {
        this.pausedByFocusLoss = pausedByFocusLoss;
    }

    private boolean isPausedByFocusLoss() {
        return pausedByFocusLoss;
    }

    private void requestAudioFocus() {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * Sends a track_update broadcast with the current track (or null when trackEnded is true),
     * whether the track changed, and the play state code.
     */
    private void broadcastTrackUpdate(boolean trackEnded, boolean trackChanged, int trackPlayState) {
        PlayableTrack track = null;

        if (!trackEnded)
            track = playbackManager.getCurrentTrack();

        Intent intent = new Intent();
        intent.setAction("us.bestapp.player.track_update");
        intent.putExtra("track", track);
        intent.putExtra("new_track", trackChanged);
        intent.putExtra("track_play_state", trackPlayState);
        sendBroadcast(intent);
    }

    /**
     * Routes a track request. A null track triggers the listener's onNoTrack. The current track,
     * if it is playing, restarts with a seek to 0. Any other track must first be accepted by
     * setCurrentTrack, so a rejected track leaves playback unchanged.
     */
    private void handleTrackRequest(int trackPlayState, PlayableTrack newTrack) {
        //无可用音源
        if (newTrack == null) {
            if (playbackManager.getPlayerListener() != null)
                playbackManager.getPlayerListener().onNoTrack();

        } else {

            PlayableTrack currentTrack = playbackManager.getCurrentTrack();
            //如果在播放
            if (newTrack.equals(currentTrack) && this.isPlaying()) {
                //总是从头开始播放
                this.doSeek(0);

            } else {
                if (playbackManager.setCurrentTrack(newTrack)) {
                    this.playCurrentTrack(trackPlayState);
                }
            }
        }
    }

    /**
     * Plays the manager's current track from the start; it does nothing when there is no current
     * track.
     */
    private void playCurrentTrack(int trackPlayState) {
        LogUtils.log("play_service_play", "play current track");

        PlayableTrack track = playbackManager.getCurrentTrack();
        if (track != null) {
            //记录当前的播放记录
            DisplayUtils.putPreference("play_track_id", track.getTrackID());
            DisplayUtils.putBoolean("play_track_restart_app", false);

            boolean canPlay = false;

            try {
                //通知栏通知
                if (!MediaNotifier.isShowing())
                    this.showNotification(track);

                this.requestAudioFocus();

                String path = track.getUrlOrFilePath();
                if (this.firstTime) {
                    this.firstTime = false;
                    DisplayUtils.putBoolean("play_track_at_first_time", this.firstTime);
                }

                User user = UserSession.getCurrentUser();
                if (user != null) {
                    //添加用户播放记录
                    BoomboxApi.addPlayRecord(user.getApi_token(), "" + track.getTrackID(), new ApiCallback(this));
                }


                // The reset comes before any data source is set, because MediaPlayer accepts
                // setDataSource only from the idle state; state 0 keeps isPlayerReady false in the
                // meantime.
                state = 0;
                mediaPlayer.reset();

                //播放网络音源
                if (path.startsWith("http")) {
                    // Gets the stream URL and whether it may play under the play_quality setting.
                    // If playing is refused, the method returns after the reset above, leaving the
                    // player idle with state 0.
                    TrackStateInNetwork trackStateInNetwork = DisplayUtils.getTrackState(track, "play_quality");
                    //当前的网络状况不可播放,跳转或者提示
                    if (!trackStateInNetwork.isCanPlay) {
                        // A networkState of -5 opens ServiceDialogActivity; FLAG_ACTIVITY_NEW_TASK
                        // is needed to start an activity from a service. Any other refusal shows
                        // the suggestion text as a toast.
                        if (trackStateInNetwork.networkState == -5) {
                            Intent dialogIntent = new Intent(this, ServiceDialogActivity.class);
                            dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(dialogIntent);
                            return;
                        } else {
                            BaseApp.showToast(trackStateInNetwork.suggestionStr);
                            return;
                        }
                    }

                    LogUtils.log("play_service_playing_url", "\n name = " + track.getTrackName());
                    LogUtils.log("play_service_playing_url", "\n id = " + track.getTrackID());
                    LogUtils.log("play_service_playing_url", "\n url = " + trackStateInNetwork.trackUrl);
                    LogUtils.log("play_service_playing_url", "\n kbps = " + trackStateInNetwork.kbpsType);

                    // Streaming is asynchronous: state 8 and buffering are set around
                    // prepareAsync, and onPrepared later starts the player and clears buffering.
                    this.broadcastTrackUpdate(false, true, 42);

                    mediaPlayer.setDataSource(this, Uri.parse(trackStateInNetwork.trackUrl));
                    state = 8;
                    mediaPlayer.prepareAsync();
                    buffering = true;

                    // The notice is shown at most once per app start, because initPlayer sets the
                    // flag again. When the notice is shown, canPlay stays false, so the
                    // now-playing toast is skipped.
                    boolean isMobileNetNotify = DisplayUtils.getBoolean("network_notify_play_restart_app", true);
                    if (trackStateInNetwork.networkState == 4 && isMobileNetNotify) {
                        BaseApp.showNotice(trackStateInNetwork.suggestionStr);
                        DisplayUtils.putBoolean("network_notify_play_restart_app", false);
                    } else
                        canPlay = true;

                //播放本地音源
                } else {
                    // Local files are prepared synchronously on the calling thread and start at
                    // once, so no buffering state is entered.
                    canPlay = true;
                    mediaPlayer.setDataSource(path);
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                    state = 3;
                    this.broadcastTrackUpdate(false, true, 35);
                }

                //发送当前播放音源提示
                if (canPlay) BaseApp.showToast(DisplayUtils.getString(R.string.current_playing_track) + track.getTrackName());

            } catch (Exception e) {
                // Any exception from reset, data source or prepare sets state 62, broadcasts it
                // and passes the exception, the requested play state and the track to the
                // listener.
                state = 62;
                e.printStackTrace();
                this.broadcastTrackUpdate(false, false, 62);

                if (playbackManager.getPlayerListener() != null)
                    playbackManager.getPlayerListener().onPlayFailed(e, trackPlayState, track);
            }
        }
    }

    /**
     * On the first run, the playlist's next track goes through handleTrackRequest and the
     * persisted flag is cleared. After that, the current track, or the next one when none is set,
     * is replayed from the start.
     */
    final void startPlayback() {
        if (firstTime) {
            handleTrackRequest(272, playbackManager.getNextTrack());

            firstTime = false;
            DisplayUtils.putBoolean("play_track_at_first_time", firstTime);
        } else {
            if (playbackManager.getCurrentTrack() == null) {
                playbackManager.setCurrentTrack(playbackManager.getNextTrack());
            }

            this.playCurrentTrack(272);
            this.notifyStateChanged(272);
        }
    }

    /**
     * Continues in place only when a track was already played in this app run and state is neither
     * 0 nor 62. In every other case, including when start throws, the current track is replayed.
     */
    final void resumePlayback() {
        if (firstTime) {
            handleTrackRequest(272, playbackManager.getNextTrack());
            firstTime = false;
            DisplayUtils.putBoolean("play_track_at_first_time", firstTime);
        } else
            try {

                if (DisplayUtils.getBoolean("play_track_restart_app", true)) {
                    this.playCurrentTrack(272);
                } else {
                    if (state == 62 || state == 0) {
                        LogUtils.log("play_service", "state error,try replay current track");
                        this.playCurrentTrack(272);
                    } else {
                        mediaPlayer.start();
                        requestAudioFocus();
                        broadcastTrackUpdate(false, false, 3);

                        state = 3;
                    }
                }

            } catch (Exception e) {
                state = 62;
                e.printStackTrace();
                this.playCurrentTrack(272);
            }

        // Dispatched on every path, the first-run branch included.
        this.notifyStateChanged(272);
    }

    final void togglePlayback() {

        if (!pauseIfPlaying())
            resumePlayback();
    }

    /**
     * Returns whether a pause happened; togglePlayback uses this to decide whether to resume
     * instead.
     */
    final boolean pauseIfPlaying() {

        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            state = 2;
            this.broadcastTrackUpdate(false, false, 2);
            this.notifyStateChanged(281);

            return true;
        }

        return false;
    }

    /**
     * Unless jumpTrack is set, a track played for more than 10 whole seconds restarts instead of
     * going back. For example, 12500 ms gives 12 and seeks to 0, while 10900 ms gives 10 and moves
     * to the previous track.
     */
    private void handlePrevious(boolean jumpTrack) {
        if (!jumpTrack) {
            int currentPosition = this.getCurrentPosition() / 1000;
            PlayableTrack currentTrack = playbackManager.getCurrentTrack();
            // 大于10秒的话,先退回最开始
            if (currentPosition > 10 && currentTrack != null) {
                this.doSeek(0);
                return;
            }
        }
        handleTrackRequest(65670, playbackManager.getPreviousTrack());
        notifyStateChanged(65670);
    }

    /**
     * Requests the playlist's next track and dispatches action 2321 for it.
     */
    final void notifyIdle() {
        handleTrackRequest(2321, playbackManager.getNextTrack());
        this.notifyStateChanged(2321);
    }

    /**
     * Stores the play state on the manager before the request is handled, so it is in place while
     * the track is set and played.
     */
    private void startTrack(PlayableTrack track, int trackPlayState) {
        playbackManager.setPlayState(trackPlayState);
        handleTrackRequest(272, track);
        notifyStateChanged(272);

        if (this.firstTime) {
            this.firstTime = false;
            DisplayUtils.putBoolean("play_track_at_first_time", this.firstTime);
        }
    }

    /**
     * Seeks only when the player is ready, so a seek during preparation or after a failure is
     * silently dropped; an exception dispatches 65536.
     */
    private void doSeek(int position) {
        try {
            if (isPlayerReady())
                mediaPlayer.seekTo(position);
        } catch (Exception e) {
            e.printStackTrace();
            notifyStateChanged(65536);
        }
    }

    /**
     * Skipped while buffering, so listeners get no positions from a stalled stream. Otherwise each
     * playback listener and a posted ProgressReport get the position and duration in milliseconds.
     */
    final void reportProgress() {
        int currentPosition = getCurrentPosition();
        int duration = getDuration();

        if (!buffering) {
            for (PlaybackListener listener : playbackListeners) {
                listener.onProgress(currentPosition, duration);
            }

            ProgressReport report = new ProgressReport();
            report.setActive(true);
            report.setPosition(currentPosition);
            report.setDuration(duration);
            report.post();
        }
    }

    private void notifyStateChanged(int action) {

        if (stateDispatcher != null)
            stateDispatcher.dispatch(action);
    }

    /**
     * getCurrentPosition and getDuration both use this check, so they return 0 instead of querying
     * a player that is idle, preparing or failed.
     */
    private boolean isPlayerReady() {
        return mediaPlayer != null && state != 62 && state != 0 && state != 8;
    }

    /**
     * Each control posts a coded message to the handler thread. Removing pending messages with the
     * same code first collapses rapid repeats into one.
     */
    public void play() {
        //首次播放和播放当前都清除缓存重试次数
        bufferRetryCount = 0;

        if (!isNotBuffering()) {
            LogUtils.log("play_service_play", "正在进行缓冲,操作不可用!");
        } else {
            handler.removeMessages(1);
            handler.sendEmptyMessage(1);
        }
    }

    @Override
    public void pause() {
        if (!isNotBuffering()) {
            LogUtils.log("play_service_pause", "正在进行缓冲,操作不可用!");
        } else {
            handler.removeMessages(2);
            handler.sendEmptyMessage(2);
        }
    }

    public void resume() {
        if (!isNotBuffering()) {
            LogUtils.log("play_service_continues", "正在进行缓冲,操作不可用!");
        } else {
            handler.removeMessages(9);
            handler.sendEmptyMessage(9);
        }
    }

    @Override
    public void stop() {
        if (!isNotBuffering()) {
            LogUtils.log("play_service_stop", "正在进行缓冲,操作不可用!");
        } else {
            handler.removeMessages(8);
            handler.sendEmptyMessage(8);
        }
    }

    /**
     * previous and next are not blocked by buffering; arg1 carries jumpTrack as 1 or -1.
     */
    @Override
    public void previous(boolean jumpTrack) {
        //下/上一首后清除当前的播放状态对应的缓冲次数
        bufferRetryCount = 0;
        handler.removeMessages(3);
        Message message = Message.obtain();
        message.what = 3;
        message.arg1 = jumpTrack ? 1 : -1;
        handler.sendMessage(message);
    }

    @Override
    public void next() {
        //下/上一首后清除当前的播放状态对应的缓冲次数
        bufferRetryCount = 0;
        handler.removeMessages(4);
        handler.sendEmptyMessage(4);
    }

    /**
     * Pending requests are not removed first, so every requested track is queued in order; the
     * track travels in obj and the play state in arg1.
     */
    @Override
    public void requestTrack(PlayableTrack playableTrack, int playState) {
        //首次播放和播放当前都清除缓存重试次数
        bufferRetryCount = 0;

        Message message = Message.obtain();
        message.obj = playableTrack;
        message.arg1 = playState;
        message.what = 6;
        handler.sendMessage(message);
    }

    /**
     * Seeks are not de-duplicated, so every accepted position is queued.
     */
    @Override
    public void seekTo(int position) {
        if (!isNotBuffering()) {
            LogUtils.log("play_service_seek_to", "正在进行缓冲,操作不可用!");
        } else {
            Message message = Message.obtain();
            message.arg1 = position;
            message.what = 5;
            handler.sendMessage(message);
        }
    }

    /**
     * Posts the same message as play but skips the buffering check, and raises the count that
     * getBufferRetryCount reports.
     */
    @Override
    public void retryPlay() {
        bufferRetryCount += 1;
        handler.removeMessages(1);
        handler.sendEmptyMessage(1);
    }

    @Override
    public int getBufferRetryCount() {
        return bufferRetryCount;
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    @Override
    public int getCurrentPosition() {
        return isPlayerReady() ? mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public int getDuration() {
        return isPlayerReady() ? mediaPlayer.getDuration() : 0;
    }

    @Override
    public int getState() {
        return state;
    }

    public void startBuffering() {
        startBuffering(false);
    }

    /**
     * Marks the player as buffering and broadcasts state 10; passing true sends a null track in
     * the broadcast.
     */
    public void startBuffering(boolean useCurrentTrack) {
        state = 8;
        buffering = true;
        stop();
        broadcastTrackUpdate(useCurrentTrack, false, 10);
    }

    /**
     * Ends a buffering phase. If playback should continue, state becomes 3, resume is posted
     * (buffering is already false, so it is accepted) and 15 is broadcast. Otherwise state becomes
     * 2 and 14 is broadcast. A false trackStillValid sends a null track.
     */
    public void finishBuffering(boolean trackStillValid, boolean isPlaying) {
        state = 12;
        buffering = false;

        if (isPlaying) {
            state = 3;
            resume();
            broadcastTrackUpdate(!trackStillValid, false, 15);
        } else {
            state = 2;
            broadcastTrackUpdate(!trackStillValid, false, 14);
        }
    }

    public void stopBufferThread() {
        if (bufferThread != null && bufferThread.isAlive()) {
            bufferThread.interrupt();
            bufferThread = null;
        }
    }

    /**
     * Broadcasts 50 with the finished track, and advances to the next track only when firstTime is
     * false.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        state = 48;
        this.broadcastTrackUpdate(false, false, 50);

        if (!firstTime)
            next();
    }

    /**
     * Null is rejected; a duplicate still returns true because the set keeps a single entry.
     */
    @Override
    public boolean addPlaybackListener(PlaybackListener listener) {
        if (listener != null) {
            playbackListeners.add(listener);
            return true;
        }
        return false;
    }

    @Override
    public boolean removePlaybackListener(PlaybackListener listener) {
        return playbackListeners.remove(listener);
    }

    @Override
    public boolean addBufferListener(BufferListener listener) {
        if (listener == null)
            return false;
        bufferListeners.add(listener);
        return true;
    }

    @Override
    public boolean removeBufferListener(BufferListener listener) {
        return bufferListeners.remove(listener);
    }

    /**
     * Body of progressThread: it prepares a Looper for this thread, creates the handler on it and
     * blocks in Looper.loop, so posted control messages are handled on this thread.
     */
    @Override
    public void run() {
        Looper.prepare();
        handler = new PlayHandler(this);
        Looper.loop();
    }

    /**
     * Called with each buffering percentage. The same value seen again raises bufferCheckCount,
     * and from the tenth repeat on, state 3 with no music audible triggers startBuffering. A new
     * value while state is 8, the player is playing and music is audible ends buffering.
     */
    private void checkBuffering(int percent) {
        LogUtils.log("play_service_buffer_state", state + "");
        LogUtils.log("play_service_buffer_isPlaying", isPlaying() + "");

        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        if (lastBufferPercent == percent) {
            bufferCheckCount += 1;

            if (bufferCheckCount >= 10) {
                if (state == 3 && !audioManager.isMusicActive()) {
                    LogUtils.log("play_service_buffer_notify", "in buffering");
                    this.startBuffering();
                }
            }

            return;
        }

        if (state == 8 && isPlaying() && audioManager.isMusicActive()) {
            LogUtils.log("play_service_buffer_cancel", "cancel buffering");
            this.finishBuffering(true, true);
        }

        lastBufferPercent = percent;
    }

    /**
     * Ducks the music volume by 20 percent, at least one step and never below 1. It returns the
     * old volume, or -1 when not playing or already silent. For example, 15 becomes 12; 3 becomes
     * 2, because 20 percent rounds to 0 and one step is taken; 1 stays 1.
     */
    private int lowerVolume() {
        int bakVolume = -1;

        if (isPlaying()) {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

            bakVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (bakVolume <= 0) {
                bakVolume = -1;
            } else {
                int diff = (int) (bakVolume * 0.2);
                int count = diff <= 0 ? 1 : diff;
                int newVolume = bakVolume - count;

                if (newVolume <= 0)
                    newVolume = 1;

                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);
            }
        }

        return bakVolume;
    }

    /**
     * Restores only positive volumes, so a -1 from lowerVolume is ignored and false is returned.
     */
    private boolean restoreVolume(int bakVolume) {
        if (bakVolume > 0) {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, bakVolume, 0);

            return true;
        }

        return false;
    }

    // AudioManager.OnAudioFocusChangeListener
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                // A non-zero savedVolume means the last loss was a duck, so gaining focus restores
                // the volume instead of resuming. A saved -1 also takes this branch and is then
                // cleared.
                if (savedVolume != 0) {
                    restoreVolume(savedVolume);
                    savedVolume = 0;
                } else if (!firstTime && isPausedByFocusLoss())
                    resume();

                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:

                // A duck only lowers the volume and keeps the music playing.
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
                    savedVolume = lowerVolume();

                else {
                    // Records whether music was playing before the stop, so the next gain resumes
                    // only what the focus loss interrupted.
                    setPausedByFocusLoss(isPlaying());
                    this.stop();
                }

                break;
            default:
                break;
        }
    }

    // MediaPlayer.OnPreparedListener
    @Override
    public void onPrepared(MediaPlayer mp) {
        // Runs when prepareAsync completes: it clears buffering, starts playback and broadcasts 15
        // as a changed track.
        buffering = false;
        state = 12;
        mediaPlayer.start();

        state = 3;
        this.broadcastTrackUpdate(false, true, 15);
    }

    // MediaPlayer.OnBufferingUpdateListener
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // Once a 100 percent report is followed by another 100, later updates are dropped.
        // Listeners get the percent as a fraction from 0 to 1, so 45 becomes 0.45.
        if (lastBufferPercent < 100 || percent < 100) {
            this.checkBuffering(percent);
            LogUtils.log("play_service_buffer", "buffer percent = " + percent);

            for (BufferListener bufferListener : bufferListeners) {
                bufferListener.onBufferProgress(percent / 100F);
            }
        }
    }

    // MediaPlayer.OnErrorListener

    /**
     * 关于本地播放抛出的error:
     * <p/>
     * -38 : Error (-38,0): 尝试对并不是出于正确状态的MediaPlayer操作
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        boolean serverError = false;
        LogUtils.log("play_service_error", "what = " + what + "/extra = " + extra);
        // A failed prepare ends buffering, so the retry below and later controls are not dropped.
        buffering = false;

        // 100 is MediaPlayer.MEDIA_ERROR_SERVER_DIED; the player is rebuilt with state 0 and play
        // is posted again.
        if (what == 100) {
            releasePlayer();
            mediaPlayer = createPlayer();
            play();
            serverError = true;
        } else if (what == -38) {
            broadcastTrackUpdate(false, false, 62);
            BaseApp.showNoticeById(R.string.player_error_remind);
            serverError = true;
        }

        if (playbackManager.getPlayerListener() != null)
            playbackManager.getPlayerListener().onMediaError(mp, serverError, what, extra);

        state = 62;

        // Returning true tells MediaPlayer the error was handled, so onCompletion is not called
        // for it.
        return true;
    }


}
