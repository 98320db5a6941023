/*
 * Checks a verification code requested for a mobile number before a password reset. The screen is
 * launched for result with the mobile as an extra. On its first resume it creates a countdown
 * timer and sends a code for that number. verifyCode compares the trimmed input with expectedCode
 * and, on a match, opens SetNewPasswordActivity with the mobile and the code as typed. A RESULT_OK
 * coming back from there is passed up to this screen's own caller before it finishes.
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

import com.renreto.boombox.R;
import com.renreto.boombox.api.ApiClient;
import com.renreto.boombox.base.BaseActivity;
import com.renreto.boombox.base.BaseApp;
import com.renreto.boombox.utils.ActivityUtils;
import com.renreto.boombox.utils.UIHelper;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

public class ForgetPasswordCodeActivity extends BaseActivity {

    /**
     * Package-visible and not assigned in this class. While it is null, equals returns false, so
     * every non-empty entry gets the incorrect-code toast.
     */
    String expectedCode;
    CountDownTimer countDownTimer;

    public static void launch(Activity activity, String mobile) {
        Intent intent = new Intent(activity, ForgetPasswordCodeActivity.class);
        intent.putExtra("mobile", mobile);
        activity.startActivityForResult(intent, 0);
    }

    @ViewInject(R.id.activity_forget_password_code_input)
    private
    AppCompatEditText codeInput;

    @ViewInject(R.id.activity_forget_password_code_next_button)
    private
    AppCompatButton confirmButton;

    @ViewInject(R.id.activity_forget_password_code_resend_button)
    AppCompatButton resendButton;
    private String mobile;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password_code);
        ViewUtils.inject(this);
        ActivityUtils.initToolbar(this);
        readMobile();
        setListeners();
    }

    private void readMobile() {
        // getStringExtra yields null when the launcher put no mobile, and that null is then used
        // for sendVerifyCode and forwarded onward.
        mobile = getIntent().getStringExtra("mobile");
    }

    private void setListeners() {
        confirmButton.setOnClickListener(new ForgetPasswordConfirmClickListener(this));
        resendButton.setOnClickListener(new ForgetPasswordResendClickListener(this));
    }

    final void verifyCode() {
        String code = UIHelper.getText(codeInput);
        if (TextUtils.isEmpty(code)) {
            BaseApp.showShortResToast(R.string.prompt_code_input_empty);
        } else if (!code.trim().equals(expectedCode)) {
            BaseApp.showShortResToast(R.string.prompt_incorrect_code);
        } else {
            // The untrimmed text is forwarded: " 1234" matches an expected "1234" after trimming,
            // but reaches the next screen with its leading space.
            SetNewPasswordActivity.launch(this, mobile, code);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The code is sent on the first resume only; coming back keeps the one being entered.
        if (countDownTimer == null) {
            // Built with one minute and 100 as arguments; it is constructed but not started in
            // this class.
            countDownTimer = new ForgetPasswordCountDownTimer(this, DateUtils.MINUTE_IN_MILLIS, 100);
            sendCode();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Activity.RESULT_OK == resultCode) {
            // Relaying RESULT_OK lets the screen that launched this one for result close in turn.
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    final void sendCode() {
        ApiClient.sendVerifyCode(mobile, new ForgetPasswordSendCodeCallback(this));
    }
}
