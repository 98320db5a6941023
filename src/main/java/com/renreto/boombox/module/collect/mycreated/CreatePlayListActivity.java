/*
 * Lets the user name and create a new play list, optionally carrying a track id from the launching
 * screen. The start overloads put an optional track id and download flag into the intent, and
 * these extras are the only state passed in. submit() validates the typed name, disables the
 * button and sends a create request whose result goes to CreatePlayListCallback.
 * addTrackToPlayList sends an "add" update for the intent's track to a given play list, with the
 * result going to AddTrackCallback.
 */
package com.renreto.boombox.module.collect.mycreated;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.text.TextUtils;

import com.renreto.boombox.R;
import com.renreto.boombox.api.BoomboxApi;
import com.renreto.boombox.base.BaseActivity;
import com.renreto.boombox.base.BaseApp;
import com.renreto.boombox.entity.PlayList;
import com.renreto.boombox.utils.ActivityUtils;
import com.renreto.boombox.utils.DisplayUtils;
import com.renreto.boombox.utils.UIHelper;
import com.renreto.boombox.utils.UserSession;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

public class CreatePlayListActivity extends BaseActivity {

    @ViewInject(R.id.name_input)
    private AppCompatEditText nameInput;

    @ViewInject(R.id.submit)
    AppCompatButton submitButton;

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, CreatePlayListActivity.class);
        activity.startActivity(intent);
    }

    public static void start(Activity activity, String trackId) {
        Intent intent = new Intent(activity, CreatePlayListActivity.class);
        intent.putExtra("track_id", trackId);
        activity.startActivity(intent);
    }

    public static void start(Activity activity, String trackId, boolean isStartDownloadFlag) {
        Intent intent = new Intent(activity, CreatePlayListActivity.class);
        intent.putExtra("track_id", trackId);
        intent.putExtra("isStartDownloadTrack", isStartDownloadFlag);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_playlist);

        // Injection has to follow setContentView, since the annotated fields are looked up in the
        // content view; bindListeners must come after it or submitButton would still be null.
        ViewUtils.inject(this);
        ActivityUtils.init(this);

        bindListeners();
    }

    private void bindListeners() {
        submitButton.setOnClickListener(new SubmitClickListener(this));
    }

    final boolean hasTrackId() {
        return getIntent().hasExtra("track_id");
    }

    final String getTrackId() {
        return getIntent().getStringExtra("track_id");
    }

    /**
     * Checks only that the extra exists, not its value: start(activity, id, false) still makes
     * this return true.
     */
    final boolean hasStartDownloadFlag() {
        return getIntent().hasExtra("isStartDownloadTrack");
    }

    final void submit() {
        final String name = UIHelper.getText(nameInput);
        // An empty name is rejected first with its own message; only a non-empty name reaches the
        // isValidName check, whose failure is reported as an invalid length.
        if (TextUtils.isEmpty(name)) {
            BaseApp.showShortResToast(R.string.error_form_name_required);
        } else if (!DisplayUtils.isValidName(name)) {
            BaseApp.showShortToast(DisplayUtils.getString(R.string.error_form_name_invalid_length));
        } else {
            // set state
            submitButton.setEnabled(false);
            // call api
            final String userId = UserSession.getUserId();
            BoomboxApi.createPlayList(userId, name, new CreatePlayListCallback(this));
        }
    }

    /**
     * getTrackId() yields null when the activity was started without a track id, so this has a
     * track to send only when hasTrackId() is true. The button is disabled so a tap cannot start
     * another request while this one is pending.
     */
    private void addTrackToPlayList(PlayList playList) {
        String playListId = String.valueOf(playList.getId());
        String userId = UserSession.getUserId();
        submitButton.setEnabled(false);
        BoomboxApi.updatePlayListTrack(userId, playListId, getTrackId(), "add", new AddTrackCallback(this, playList));
    }
}
