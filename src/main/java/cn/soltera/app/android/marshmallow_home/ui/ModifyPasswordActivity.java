/*
 * Posts the old and new password to the reset-password endpoint. When the server answers with code
 * 200, it shows a success toast and logs out. Any other code shows the server's message.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.widget.EditText;

import com.sufn.android.marshmallow_home.R;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import app.device.config.ApiUrls;
import app.device.config.HomeRequestTask;

/**
 * Changes the password of the logged-in account; afterwards the user logs in again.
 */
public class ModifyPasswordActivity extends BaseActivity {
    public EditText oldPasswordEdit, newPasswordEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_password);
        initTitleBarViews();
        bindClickListeners();
        setTitle(R.string.personal_password);
        oldPasswordEdit = findViewById(R.id.et_old_password);
        newPasswordEdit = findViewById(R.id.et_new_password);
        findViewById(R.id.btn_submit).setOnClickListener(v -> submit());
    }

    public final void submit() {
        // Both fields must be non-empty, and the text is sent exactly as typed, without trimming.
        if (oldPasswordEdit.getText().length() == 0 || newPasswordEdit.getText().length() == 0) {
            showShortToast(R.string.err_password_null);
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("oldPassword", oldPasswordEdit.getText().toString());
        params.put("password", newPasswordEdit.getText().toString());
        showLoading();
        // Request code 1 tags this post, and the reply comes back through onRequestSuccess or
        // onRequestFailure.
        new HomeRequestTask(this).post(ApiUrls.resetPasswordUrl(), params, 1);
    }

    @Override
    public boolean onRequestSuccess(HomeRequestTask.MessageType type, Object data) {
        // Replies the base class does not accept are left to it, and the loading state stays as it
        // is.
        if (!super.onRequestSuccess(type, data))
            return false;
        hideLoading();
        JSONObject json = (JSONObject) data;
        if (json.optInt("code") == 200) {
            showShortToast(R.string.modify_password_success);
            logout(0);
        } else {
            showLongToast(json.optString("msg"));
        }
        return true;
    }

    @Override
    public boolean onRequestFailure(HomeRequestTask.MessageType type, Exception e) {
        hideLoading();
        showLongToast(R.string.err_network);
        // The loading state and the toast are handled first, and the base class result is still
        // returned.
        return super.onRequestFailure(type, e);
    }
}
