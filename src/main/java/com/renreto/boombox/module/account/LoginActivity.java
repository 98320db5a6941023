/*
 * Password login for a mobile number passed in as an extra. The number is shown in a header
 * formatted from the with_phone string, and the login button submits it with the typed password to
 * ApiClient.login. An empty password gets a toast and re-enables the button. The forgot-password
 * link opens ForgetPasswordCodeActivity for result. When a screen started for result returns
 * RESULT_OK, this screen reports RESULT_OK to its own caller and finishes.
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
import com.renreto.boombox.utils.ActivityUtils;
import com.renreto.boombox.utils.UIHelper;
import com.renreto.boombox.views.PasswordEditText;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

public class LoginActivity extends BaseActivity {

    private String mobile;

    public static void launch(Activity activity, String mobile) {
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra("mobile", mobile);
        activity.startActivityForResult(intent, 0);
    }

    @ViewInject(R.id.activity_login_mobile_input)
    private
    TextView mobileText;

    @ViewInject(R.id.activity_set_password_password_input)
    private
    PasswordEditText passwordInput;

    @ViewInject(R.id.activity_login_login_button)
    private
    AppCompatButton loginButton;

    @ViewInject(R.id.activity_login_forget_password)
    private
    TextView forgetPasswordText;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        ViewUtils.inject(this);
        ActivityUtils.initToolbar(this);

        // Must run before setListeners, which formats the header text from mobile.
        readMobile();

        setListeners();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Activity.RESULT_OK == resultCode) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    private void readMobile() {
        mobile = getIntent().getStringExtra("mobile");
    }

    private void setListeners() {
        loginButton.setOnClickListener(new LoginClickListener(this));
        forgetPasswordText.setOnClickListener(new LoginForgetPasswordClickListener(this));
        mobileText.setText(String.format(getResources().getString(R.string.with_phone), mobile));
    }

    final void disableLoginButton() {
        loginButton.setEnabled(false);
    }

    final void enableLoginButton() {
        loginButton.setEnabled(true);
    }

    final void submitLogin() {
        String password = UIHelper.getText(passwordInput);
        // Only emptiness is checked; a password made only of spaces is sent as is.
        if (TextUtils.isEmpty(password)) {
            BaseApp.showShortResToast(R.string.prompt_enter_correct_password);
            // Re-enabled on rejection so a button disabled before submitting can be pressed again.
            // The API path leaves it unchanged.
            enableLoginButton();
        } else {
            ApiClient.login(mobile, password, new LoginCallback(this));
        }
    }

    final void openForgetPassword() {
        // Launched for result, so a successful reset that reaches onActivityResult closes this
        // screen too.
        ForgetPasswordCodeActivity.launch(this, mobile);
    }
}
