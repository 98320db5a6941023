/*
 * Verifies a code for a mobile number and then either registers or changes the account's number,
 * depending on the resetMobile extra. The mobile, the expected code and the flag come from the
 * launch intent, and a code is also requested for the mobile on the first resume. submitCode
 * validates the input through isCodeValid. updateMobileIfReset then either sends
 * ApiClient.updateMobile with the session token or, when the flag is off, leaves submitCode to
 * open SetPasswordActivity. As the MobileUpdateListener, onMobileUpdated finishes with RESULT_OK,
 * and a RESULT_OK from a child screen is relayed upward the same way.
 */
package com.renreto.boombox.module.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renreto.boombox.R;
import com.renreto.boombox.api.ApiClient;
import com.renreto.boombox.base.BaseActivity;
import com.renreto.boombox.base.BaseApp;
import com.renreto.boombox.utils.ActivityUtils;
import com.renreto.boombox.utils.MobileUpdateListener;
import com.renreto.boombox.utils.UIHelper;
import com.renreto.boombox.utils.UserSession;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

public class RegisterCodeActivity extends BaseActivity implements MobileUpdateListener {

    /**
     * Expected code, read from the "code" extra and compared with the trimmed input in
     * isCodeValid.
     */
    String code;
    CountDownTimer countDownTimer;

    public static void launch(Activity activity, String mobile) {
        Intent intent = new Intent(activity, RegisterCodeActivity.class);
        intent.putExtra("mobile", mobile);
        activity.startActivityForResult(intent, 0);
    }

    @ViewInject(R.id.activity_register_code_input)
    private
    AppCompatEditText codeInput;

    @ViewInject(R.id.activity_register_code_resend_button)
    AppCompatButton resendButton;

    @ViewInject(R.id.activity_register_code_verify_incorrect)
    TextView errorText;

    @ViewInject(R.id.activity_register_code_next_button)
    Button nextButton;

    private String mobile;
    /**
     * Chooses the branch in submitCode: true sends a number change for the logged-in session, and
     * false continues to registration.
     */
    private boolean resetMobile = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_code);
        ViewUtils.inject(this);
        ActivityUtils.initToolbar(this);
        readExtras();
        setListeners();

    }

    private void readExtras() {
        mobile = getIntent().getStringExtra("mobile");
        code = getIntent().getStringExtra("code");
        resetMobile = getIntent().getBooleanExtra("resetMobile", false);
    }

    private void setListeners() {
        nextButton.setOnClickListener(new RegisterNextClickListener(this));
        resendButton.setOnClickListener(new RegisterResendClickListener(this));

        codeInput.addTextChangedListener(new RegisterCodeTextWatcher(this));

        // Starts disabled before any code is typed; the text watcher attached above receives this
        // activity.
        nextButton.setEnabled(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Activity.RESULT_OK == resultCode) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    final void submitCode() {
        String enteredCode = UIHelper.getText(codeInput);
        boolean codeLegal = isCodeValid(enteredCode);
        if (codeLegal) {
            // The flag is returned as soon as the request is issued, so true only means the update
            // was sent, not that it finished.
            boolean updateMobileIfReset = updateMobileIfReset(mobile, enteredCode);
            if (!updateMobileIfReset) {
                // register
                SetPasswordActivity.launch(this, mobile, enteredCode);
            }
        }
    }

    private boolean isCodeValid(String enteredCode) {
        boolean codeLegal = false;
        if (TextUtils.isEmpty(enteredCode)) {
            BaseApp.showShortResToast(R.string.input_code);
        } else if (!code.equals(enteredCode.trim())) {
            // A mismatch shows the inline error instead of a toast; nothing in this class hides it
            // again.
            errorText.setVisibility(View.VISIBLE);
        } else {
            codeLegal = true;
        }
        return codeLegal;
    }

    private boolean updateMobileIfReset(String mobile, String enteredCode) {
        if (resetMobile) {
            // The callback is given this activity, which implements MobileUpdateListener, along
            // with the new mobile.
            ApiClient.updateMobile(UserSession.getToken(), mobile, enteredCode, new UpdateMobileCallback(
                    this, mobile));
        }
        return resetMobile;
    }

    final void sendCode() {
        ApiClient.sendVerifyCode(mobile, new RegisterSendCodeCallback(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The code is sent on the first resume only; coming back keeps the one being entered.
        if (countDownTimer == null) {
            sendCode();
            countDownTimer = new RegisterCountDownTimer(this, DateUtils.MINUTE_IN_MILLIS, 100);
        }
    }

    // ---------- MODIFY MOBILE ----------

    @Override
    public void onMobileUpdateFailed() {
    }

    @Override
    public void onMobileUpdated() {
        // Closes the same way a completed registration does in onActivityResult, so the caller
        // sees RESULT_OK in both branches.
        setResult(Activity.RESULT_OK);
        finish();
    }
}
