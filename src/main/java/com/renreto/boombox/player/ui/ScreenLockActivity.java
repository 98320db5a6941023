/*
 * Shows a full-screen player over the keyguard with the current track, clock, date and playback
 * buttons, and closes when the sliding layout reports a finish in its configured direction.
 * onCreate inflates the layout, binds the widgets into the shared ScreenLockViews holder and
 * builds the LockScreenDisplay and PlayStateReceiver from them. Each onResume registers the
 * receiver, reads the current PlaySession from PlayService and refreshes the display; onStop
 * unregisters the receiver. Button clicks act on the session captured by the last refresh. The
 * image-load callbacks keep the loaded bitmap after passing it to BlurUtils and recycle it on
 * failure or destroy.
 */
package com.renreto.boombox.player.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.renreto.boombox.R;
import com.renreto.boombox.base.BaseActivity;
import com.renreto.boombox.player.core.PlaySession;
import com.renreto.boombox.player.model.TrackInfo;
import com.renreto.boombox.player.service.PlayService;
import com.renreto.boombox.player.service.PlayStateReceiver;
import com.renreto.boombox.player.utils.LockScreenDisplay;
import com.renreto.boombox.player.utils.TimeFormatUtils;
import com.renreto.boombox.utils.BlurUtils;
import com.renreto.boombox.utils.CollectUtils;
import com.renreto.boombox.utils.DialogUtils;
import com.renreto.boombox.utils.ImageLoadCallback;
import com.renreto.boombox.utils.UserInfoUtils;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.Calendar;

public class ScreenLockActivity extends BaseActivity implements View.OnClickListener, OnSlidingFinishListener, ImageLoadCallback {

    /**
     * Session found by the most recent refreshDisplay; null when none was found there.
     */
    private PlaySession playbackControls;
    private PlayStateReceiver receiver;
    private LockScreenDisplay lockScreenDisplay = null;

    /**
     * Filled by bindViews in onCreate and also handed to the receiver, so both work on the same
     * widgets.
     */
    ScreenLockViews views = new ScreenLockViews(ScreenLockActivity.this);


    /**
     * Set once the cover has been made square, so later resumes leave its size alone.
     */
    private boolean coverSized = false;
    private boolean paused = false;
    /**
     * Bitmap from the last image load, owned here and recycled in onFailure and onDestroy.
     */
    Bitmap blurredBitmap = null;

    private SlidingFinishLayout slidingLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        //初始化view
        slidingLayout = (SlidingFinishLayout)LayoutInflater.from(this).inflate(2130968628,null);
        setContentView(slidingLayout);
        //得到一个默认的display的实例
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay() ;
        //得到屏幕的尺寸
        Point screenSize = new Point();
        display.getSize(screenSize) ;

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.width  = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        // The params are new, so every other attribute takes its default and the earlier flag
        // calls are overwritten. The type stays an ordinary application window; the flags put it
        // over the keyguard.
        params.type = WindowManager.LayoutParams.TYPE_BASE_APPLICATION;
        params.flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
        getWindow().setAttributes(params);
        //初始化
        bindViews(slidingLayout, views);
        // Needs the widgets found by bindViews, so it must follow that call; the receiver then
        // wraps this display.
        lockScreenDisplay = new LockScreenDisplay(views.trackNameText, views.trackAuthorText, views.collectButton, views.cover, new DisplayListener(this));
        receiver = new PlayStateReceiver(this, lockScreenDisplay, views);

        // onSlidingFinish checks this same constant, so only a swipe in this direction closes the
        // screen.
        slidingLayout.setSlidingDirection(SlidingFinishLayout.FINISH_DIRECTION);
        slidingLayout.setOnSildingFinishListener(this);


    }

    private void sizeCoverToHeight() {
        SimpleDraweeView cover = views.cover;
        // Width and height stay zero until a layout pass has run, so an early resume skips this
        // and it is retried on the next one; once laid out, a cover 600 px tall becomes 600 px
        // wide.
        if (!coverSized && cover != null && cover.getWidth() > 0 && cover.getHeight() > 0) {
            ViewGroup.LayoutParams params = cover.getLayoutParams();
            params.width = cover.getHeight();
            cover.setLayoutParams(params);
            coverSized = true;
        }
    }

    @Override
    public void onSlidingFinish(int direction) {
        if(direction == SlidingFinishLayout.FINISH_DIRECTION) {
            finish();
        }

    }

    @Override
    public void onNewResult(com.facebook.common.h.a_2<com.facebook.imagepipeline.h.c> result) {

    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, String path) {
        // The bitmap handed to BlurUtils is the same object kept for later recycling;
        // BlurBackgroundTask receives this activity and runs on the UI thread.
        BlurUtils.blur(bitmap, 20, true);
        blurredBitmap = bitmap;
        runOnUiThread(new BlurBackgroundTask(this));
    }

    @Override
    public void onCancellation() {

    }

    @Override
    public void onFailure() {
        // The isRecycled check keeps this path and onDestroy from recycling the same bitmap a
        // second time.
        if (blurredBitmap != null && !blurredBitmap.isRecycled()) {
            blurredBitmap.recycle();
        }
        // fallback background
        getWindow().setBackgroundDrawableResource(2131493012);
    }

    @Override
    public void onLoadStart(String s) {

    }

    /**
     * 刷新显示
     */
    private void refreshDisplay() {
        // Re-read on every resume; the play state passed below is 3 while the player reports
        // playing and 2 otherwise.
        playbackControls = PlayService.buffering();

        if(playbackControls != null){
            int playState;
            if(playbackControls.getPlayer().isPlaying()) {
                playState = 3;
            }else{
                playState = 2;
            }

            lockScreenDisplay.update(playbackControls.getCurrentTrack(), playState);

            TrackInfo trackInfo = playbackControls.getCurrentTrack();
            // The collect icon changes only when there is a track, so with no session or no track
            // the previous icon remains.
            if(trackInfo != null) {
                // collected icon
                int resId = 2130903059;
                if (!trackInfo.getTrackIsCollected()) {
                    // not collected icon
                    resId = 2130903057;
                }
                views.collectButton.setImageResource(resId);
            }
        }

        // Clock and date are set even when no session exists.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        views.timeText.setText(TimeFormatUtils.formatTime("%1$02d : %2$02d", calendar));
        views.dateText.setText(TimeFormatUtils.formatDate("%1$4d/%2$02d/%3$02d %4$s", calendar));

    }

    /**
     * 绑定布局
     * @param view
     * @param views
     */
    private void bindViews(View view, ScreenLockViews views){

        views.collectButton = (ImageView)view.findViewById(R.id.playerlockscreen_collect);
        views.playButton = (ImageView)view.findViewById(R.id.playerlockscreen_play);
        views.nextButton = (ImageView)view.findViewById(R.id.playerlockscreen_next);
        views.previousButton = (ImageView)view.findViewById(R.id.playerlockscreen_previous);
        views.cover = (SimpleDraweeView)view.findViewById(R.id.playerlockscreen_cover);
        views.timeText = (TextView)view.findViewById(R.id.playerlockscreen_time);
        views.dateText = (TextView)view.findViewById(R.id.playerlockscreen_date);
        views.trackNameText = (TextView)view.findViewById(R.id.playerlockscreen_trackname);
        views.trackAuthorText = (TextView)view.findViewById(R.id.playerlockscreen_trackauthor);

        // All four buttons route to this activity's onClick, which switches on the view id.
        views.collectButton.setOnClickListener(this);
        views.playButton.setOnClickListener(this);
        views.nextButton.setOnClickListener(this);
        views.previousButton.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Paired with the unregister in onStop; refreshDisplay runs after registration so the
        // display starts from the current session.
        registerReceiver(receiver, PlayStateReceiver.createIntentFilter());
        refreshDisplay();
        sizeCoverToHeight();

    }

    @Override
    protected void onStop() {

        super.onStop();

        unregisterReceiver(receiver);

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        if (blurredBitmap != null && !blurredBitmap.isRecycled()) {
            blurredBitmap.recycle();
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.playerlockscreen_collect:
                // With no user id, null or empty, the default dialog is shown instead of changing
                // the track's collected state.
                if (TextUtils.isEmpty(UserInfoUtils.getUserId())) {
                    DialogUtils.showDefaultDialog(this);
                } else if (playbackControls != null) {
                    // playbackControls is only set in refreshDisplay and stays null when no
                    // session was found there; these buttons then do nothing.
                    CollectUtils.toggleCollect(playbackControls.getCurrentTrack(), true, true, false, true, this);
                }
                break;
            case R.id.playerlockscreen_next:
                if (playbackControls != null) playbackControls.getPlayer().playNext();
                break;
            case R.id.playerlockscreen_play:
                if (playbackControls != null) playbackControls.getPlayer().togglePlay(false);
                break;
            case R.id.playerlockscreen_previous:
                if (playbackControls != null) playbackControls.getPlayer().playPrevious();
                break;
        }
    }
}
