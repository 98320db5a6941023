/*
 * Registration step that follows a verified code. It is launched for result with the mobile and
 * the code as extras, and sends them with the typed password to ApiClient.register through a
 * RegisterCallback holding this activity. An empty password only gets a toast. When a screen it
 * started for result returns RESULT_OK, it reports RESULT_OK to its caller and finishes, which
 * closes the registration chain screen by screen.
 */
package com.renreto.boombox.module.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;

import com.renreto.boombox.R;
import com.renreto.boombox.api.ApiClient;
import com.renreto.boombox.base.BaseActivity;
import com.renreto.boombox.base.BaseApp;
import com.renreto.boombox.utils.ActivityUtils;
import com.renreto.boombox.utils.UIHelper;
import com.renreto.boombox.views.PasswordEditText;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

public class SetPasswordActivity extends BaseActivity {

    public static void launch(Activity activity, String mobile, String code) {
        Intent intent = new Intent(activity, SetPasswordActivity.class);
        intent.putExtra("mobile", mobile);
        intent.putExtra("code", code);
        activity.startActivityForResult(intent, 0);
    }

    @ViewInject(R.id.activity_set_password_password_input)
    private
    PasswordEditText passwordInput;

    @ViewInject(R.id.activity_set_password_confirm_button)
    private
    AppCompatButton confirmButton;

    private String mobile;
    private String code;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_password);
        ViewUtils.inject(this);
        ActivityUtils.initToolbar(this);
        readExtras();
        setListeners();
    }

    private void readExtras() {
        // Both extras are read once on create; a missing one becomes null and is passed to
        // register as such.
        mobile = getIntent().getStringExtra("mobile");
        code = getIntent().getStringExtra("code");
    }

    private void setListeners() {
        confirmButton.setOnClickListener(new SetPasswordClickListener(this));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Activity.RESULT_OK == resultCode){
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    final void submitPassword() {
        String password = UIHelper.getText(passwordInput);
        // Only an empty password is refused; no length or confirmation check happens here.
        if (TextUtils.isEmpty(password)) {
            BaseApp.showShortResToast(R.string.input_password);
        } else {
            ApiClient.register(mobile, code, password, new RegisterCallback(this));
        }
    }
}
