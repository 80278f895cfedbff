package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.widget.Button;

import com.sufn.android.marshmallow_home.R;

import app.device.config.ApiUrls;

/**
 * Sets a new password for a forgotten one: the same steps as registering, sent to the reset
 * address of the email or phone.
 */
public class FindPasswordActivity extends RegisterActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((Button) findViewById(R.id.btn_submit)).setText(R.string.login_reset_password);
    }

    @Override
    public int getTitleRes() {
        return R.string.login_forget_password;
    }

    @Override
    public int getOpType() {
        // The operation type this screen passes to the steps it inherits from RegisterActivity.
        return 2;
    }

    @Override
    public String getSubmitUrl(boolean email) {
        // The email form posts to the email reset address; otherwise the phone one is used.
        return email ? ApiUrls.resetPasswordEmailUrl() : ApiUrls.resetPasswordPhoneUrl();
    }
}
