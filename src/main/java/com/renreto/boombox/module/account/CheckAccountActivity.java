/*
 * Entry screen of the account flow. On create it looks up a locally stored user under the
 * session's user id; if one exists, it makes that user current and opens the main screen, and
 * otherwise it waits for a mobile number. The next button, login link and forgot-password link
 * each get a listener built with this activity. The package-visible disable, enable and submit
 * methods let code in this package drive the button and the submission. Any child screen that
 * returns RESULT_OK closes this one too.
 */
package com.renreto.boombox.module.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.widget.TextView;

import com.renreto.boombox.R;
import com.renreto.boombox.api.ApiClient;
import com.renreto.boombox.base.BaseActivity;
import com.renreto.boombox.base.BaseApp;
import com.renreto.boombox.dao.DbManager;
import com.renreto.boombox.entity.User;
import com.renreto.boombox.module.MainActivity;
import com.renreto.boombox.utils.UIHelper;
import com.renreto.boombox.utils.UserSession;
import com.renreto.boombox.views.ClearableEditText;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

public class CheckAccountActivity extends BaseActivity {

    /**
     * Package-visible and refreshed on every submit, so it holds the last entered text even when
     * that text was rejected.
     */
    String mobile;


    @ViewInject(R.id.activity_check_account_mobile_input)
    private
    ClearableEditText mobileEditText;

    @ViewInject(R.id.activity_check_account_login_link)
    private
    TextView loginLink;

    @ViewInject(R.id.activity_check_account_forget_password_link)
    private
    TextView forgetPasswordLink;

    @ViewInject(R.id.activity_check_account_next_button)
    private
    AppCompatButton nextButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_account);
        // Injection must run before checkCachedUser and setListeners, because the @ViewInject
        // fields stay null until then and setListeners dereferences them.
        ViewUtils.inject(this);
        checkCachedUser();
        setListeners();
    }

    // Opens the main screen directly when the stored user is found locally.
    private void checkCachedUser() {
        long userId = UserSession.getUserId();
        User user = DbManager.getInstance().getUser(Long.valueOf(userId));
        if (user != null) {
            DbManager.getInstance().setCurrentUser(user);
            MainActivity.start(this);
        }
    }

    private void setListeners() {
        nextButton.setOnClickListener(new CheckAccountNextClickListener(this));
        loginLink.setOnClickListener(new CheckAccountLoginClickListener(this));
        forgetPasswordLink.setOnClickListener(new CheckAccountForgetPasswordClickListener(this));
    }

    public static void launch(Activity activity) {
        Intent intent = new Intent(activity, CheckAccountActivity.class);
        activity.startActivity(intent);
    }

    final void disableNextButton() {
        nextButton.setEnabled(false);
    }

    final void enableNextButton() {
        nextButton.setEnabled(true);
    }

    final void submitMobile() {
        mobile = UIHelper.getText(mobileEditText);
        // Only the length is checked: a 10- or 12-character entry is rejected, while any 11
        // characters pass, digits or not.
        if (TextUtils.isEmpty(mobile) || mobile.length() != 11) {
            BaseApp.showShortResToast(R.string.prompt_enter_correct_mobile_number);
            // Re-enabling on rejection means a button disabled before submitting can be pressed
            // again. The valid path leaves the button state unchanged.
            enableNextButton();
        } else {
            ApiClient.checkAccount(mobile, new CheckAccountCallback(this));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK closes this screen; a cancelled child leaves the user here to try again.
        if (Activity.RESULT_OK == resultCode) {
            finish();
        }
    }
}
