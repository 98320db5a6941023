/*
 * Lets a user set a profile photo and a nickname, or skip both. Tapping the photo opens an action
 * sheet whose items start taking or choosing a picture through BitmapUtils. onActivityResult
 * routes the returning request codes, and request 4 with result 5 shows the image as a circle and
 * marks the avatar as changed. Typing a nickname enables the save button. Saving rejects
 * disallowed text, then saveNickname decides whether to finish now, wait on a server update or
 * stay. Skip, the back key and a finishing save all set RESULT_OK.
 */
package com.renreto.boombox.module.account;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.renreto.boombox.R;
import com.renreto.boombox.base.BaseActivity;
import com.renreto.boombox.base.BaseApp;
import com.renreto.boombox.base.BaseRecycleViewHolder;
import com.renreto.boombox.base.OnItemClickListener;
import com.renreto.boombox.api.ApiClient;
import com.renreto.boombox.utils.ActionSheet;
import com.renreto.boombox.utils.ActivityUtils;
import com.renreto.boombox.utils.BitmapUtils;
import com.renreto.boombox.utils.DialogUtils;
import com.renreto.boombox.utils.DisplayUtils;
import com.renreto.boombox.utils.PlaylistInfo;
import com.renreto.boombox.utils.UserSession;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SetAvatarActivity extends BaseActivity implements TextWatcher, View.OnClickListener, OnItemClickListener {

    public static void launch(Activity activity) {
        Intent intent = new Intent(activity, SetAvatarActivity.class);
        activity.startActivityForResult(intent, 0);
    }

    @ViewInject(R.id.activity_set_avatar_photo)
    SimpleDraweeView avatarView;

    @ViewInject(R.id.activity_set_avatar_nickname)
    EditText nicknameEdit;

    @ViewInject(R.id.activity_set_avatar_nickname_error)
    TextView nicknameError;

    @ViewInject(R.id.activity_set_avatar_save_button)
    Button saveButton;

    @ViewInject(R.id.activity_set_avatar_skip_button)
    TextView skipButton;

    /**
     * Set by each action-sheet choice and read again when a result comes back, so the chosen image
     * location spans starting the picker and handling its result.
     */
    private Uri imageUri;
    private String imagePath;

    /**
     * Becomes true only after a result for request 4 with result code 5 is shown in the avatar
     * view.
     */
    private boolean avatarChanged = false;
    boolean nicknameEdited = false;
    private List<PlaylistInfo> menuItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_avatar);
        ViewUtils.inject(this);
        ActivityUtils.initToolbar(this, DisplayUtils.getString(R.string.nickname_and_photo), false);

        // onItemClick matches each entry's action id against these same string ids, so the labels
        // and the dispatch stay tied together.
        menuItems = new ArrayList<>(2);
        menuItems.add(new PlaylistInfo(2130837694, null, R.string.take_photo, null, R.string.take_photo));
        menuItems.add(new PlaylistInfo(2130837696, null, R.string.choose_picture, null, R.string.choose_picture));

        avatarView.setOnClickListener(this);
        nicknameEdit.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        skipButton.setOnClickListener(this);
        nicknameEdit.addTextChangedListener(this);
        // Save stays disabled until afterTextChanged sees a non-empty nickname.
        saveButton.setEnabled(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        onClick(skipButton);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true for every key, not only back, means no key press reaches the default
        // handling; back is turned into a skip.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onClick(skipButton);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Requests 1 and 2 are forwarded only on RESULT_OK, request 3 receives the result code
        // itself, and request 7 is always forwarded with -1 and -1 as extra arguments.
        switch (requestCode) {
            case 3:
                BitmapUtils.handleSelectCutResult(this, resultCode, data, imageUri);
                break;
            case 1:
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    BitmapUtils.handlePickResult(this, requestCode, data, imageUri);
                }
                break;
            case 7:
                BitmapUtils.handleCutResult(this, data, imageUri, -1, -1);
                break;
            case 4:
                // Only result code 5 updates the view; the path behind imageUri is resolved and
                // loaded as a file URI.
                if (resultCode == 5) {
                    avatarView.getHierarchy().setRoundingParams(RoundingParams.asCircle());
                    avatarChanged = true;
                    avatarView.setImageURI(Uri.fromFile(new File(BitmapUtils.getPath(imageUri))));
                }
                break;
            default:
                break;
        }
    }

    private void updateNickname(String nickname) {
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setTitle(DisplayUtils.getString(R.string.saving));
        dialog.show();
        // The dialog is local and is passed to the callback, which is its only holder once this
        // method returns.
        ApiClient.updateUserInfo(UserSession.getToken(), "nickname", nickname, new UpdateNicknameCallback(this, dialog));
    }

    // Returns 1 when the screen can close, 0 while the nickname is being saved, -1 when nothing was set.
    private int saveNickname(String nickname) {
        int saveEnable;
        // The condition reduces to nicknameEdited alone. afterTextChanged clears that flag on
        // every edit, so after typing, the branch below decides. Example: nickname "" with a
        // changed avatar gives 1, "" with no avatar gives -1, and "Ann" gives 0 and starts the
        // update.
        if ((avatarChanged && nicknameEdited)
                || nicknameEdited) {
            saveEnable = 1;
        } else {
            if (TextUtils.isEmpty(nickname)) {
                if (avatarChanged) {
                    saveEnable = 1;
                } else {
                    saveEnable = -1;
                }
            } else {
                saveEnable = 0;
                updateNickname(nickname);
            }
        }
        return saveEnable;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_set_avatar_photo: {
                ActionSheet actionSheet = new ActionSheet();
                actionSheet.setItems(menuItems);
                actionSheet.setOnItemClickListener(this);
                actionSheet.setGravity(Gravity.CENTER);
                actionSheet.setIcon(0, 2130837698, new int[0]);
                actionSheet.build(this).show();
                break;
            }
            case R.id.activity_set_avatar_save_button: {
                final String nickname = nicknameEdit.getText().toString();
                // Disallowed text shows the inline error and a toast and stops before any save;
                // the error is hidden again on the next edit.
                if (!DisplayUtils.isTextAllowed(nickname)) {
                    nicknameError.setVisibility(View.VISIBLE);
                    BaseApp.showShortToast(DisplayUtils.getString(R.string.sensitive_words));
                    break;
                }
                int saveEnable = saveNickname(nickname);
                // Only 1 finishes here. For 0 the screen stays while the update runs, and for -1
                // it stays with nothing saved.
                if (saveEnable == 1) {
                    setResult(Activity.RESULT_OK);
                    finish();
                }
                break;
            }
            case R.id.activity_set_avatar_skip_button:
                setResult(Activity.RESULT_OK);
                finish();
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Every edit clears nicknameEdited and the error line. Text made only of spaces counts as
        // non-empty and enables save.
        nicknameEdited = false;
        nicknameError.setVisibility(View.INVISIBLE);
        if (!TextUtils.isEmpty(s.toString())) {
            saveButton.setEnabled(true);
        } else {
            saveButton.setEnabled(false);
        }
    }

    @Override
    public void onItemClick(View view, int position, BaseRecycleViewHolder holder) {
        switch (menuItems.get(position).getActionId()) {
            case R.string.take_photo:
                // A fresh image name is created for each choice, and the uri returned for it is
                // what onActivityResult later reads.
                imagePath = BitmapUtils.createImageName();
                imageUri = BitmapUtils.takePhoto(this, imagePath);
                DialogUtils.f();
                break;
            case R.string.choose_picture:
                imagePath = BitmapUtils.createImageName();
                imageUri = BitmapUtils.choosePicture(this, imagePath);
                DialogUtils.f();
                break;
            default:
                break;
        }
    }
}
