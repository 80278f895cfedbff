/*
 * Drives account registration through request codes that all come back to one callback. Request 3
 * asks on open whether an image code is required, 2 fetches that image, 4 sends a verification
 * code to the account, and 1 posts the registration form. The account text picks the channel: any
 * '@' selects the email endpoints, anything else the phone ones. getTitleRes, getOpType and
 * getSubmitUrl are public and not final, so a subclass can run the same flow against other
 * endpoints.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.sufn.android.marshmallow_home.R;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import app.device.config.ApiUrls;
import app.device.config.HomeRequestTask;

/**
 * Registers an account by email or phone: the image code when the server asks for it, the code
 * sent to the address, then the password. On success the login screen opens with the new name.
 */
public class RegisterActivity extends BaseActivity {
    public EditText accountEdit, imageCodeEdit, codeEdit, passwordEdit;
    public ImageView imageCodeView;
    /**
     * Set only by the request-3 answer; while false, sendCode passes a null image code.
     */
    public boolean isNeedImageCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initTitleBarViews();
        bindClickListeners();
        setTitle(getTitleRes());
        accountEdit = findViewById(R.id.et_account);
        imageCodeEdit = findViewById(R.id.et_image_code);
        codeEdit = findViewById(R.id.et_code);
        passwordEdit = findViewById(R.id.et_password);
        imageCodeView = findViewById(R.id.iv_image_code);
        imageCodeView.setOnClickListener(v -> loadImageCode());
        findViewById(R.id.btn_send_code).setOnClickListener(v -> sendCode());
        findViewById(R.id.btn_submit).setOnClickListener(v -> submit());
        // Request 3 asks whether the server wants an image code for this operation type;
        // onRequestSuccess handles the answer.
        new HomeRequestTask(this).request(ApiUrls.isNeedImageCodeUrl(getOpType()), 3);
    }

    public int getTitleRes() {
        return R.string.login_register;
    }

    public int getOpType() {
        // Operation type 1 is sent with both the image-code check and the code requests.
        return 1;
    }

    public String getSubmitUrl(boolean email) {
        return email ? ApiUrls.registerEmailUrl() : ApiUrls.registerPhoneUrl();
    }

    public final String getAccount() {
        return accountEdit.getText().toString().trim();
    }

    public final void loadImageCode() {
        findViewById(R.id.ll_image_code).setVisibility(View.VISIBLE);
        // Request 2 asks for raw bytes rather than JSON; onRequestSuccess decodes them into
        // imageCodeView. The image-code row is made visible first.
        new HomeRequestTask(this).getBytes(ApiUrls.sendImageCodeUrl(), 2, HomeRequestTask.RESPONSE_BYTES);
    }

    public final void sendCode() {
        String account = getAccount();
        if (account.isEmpty()) {
            showShortToast(R.string.err_user_null);
            return;
        }
        // When an image code is needed, the trimmed field is sent as typed, even if it is empty.
        String imageCode = isNeedImageCode ? imageCodeEdit.getText().toString().trim() : null;
        new HomeRequestTask(this).request(account.contains("@")
                ? ApiUrls.sendEmailCodeUrl(account, getOpType(), imageCode)
                : ApiUrls.sendSmsCodeUrl(account, getOpType(), imageCode), 4);
    }

    public final void submit() {
        String account = getAccount();
        if (account.isEmpty()) {
            showShortToast(R.string.err_user_null);
        } else if (codeEdit.getText().toString().trim().isEmpty()) {
            showShortToast(R.string.register_code_null);
        } else if (passwordEdit.getText().toString().isEmpty()) {
            showShortToast(R.string.err_password_null);
        } else {
            Map<String, String> params = new HashMap<>();
            params.put(account.contains("@") ? "email" : "phone", account);
            params.put("code", codeEdit.getText().toString().trim());
            params.put("password", passwordEdit.getText().toString());
            // Both request callbacks hide this indicator again.
            showLoading();
            new HomeRequestTask(this).post(getSubmitUrl(account.contains("@")), params, 1);
        }
    }

    @Override
    public boolean onRequestSuccess(HomeRequestTask.MessageType type, Object data) {
        // A false from the base class ends handling here, before any cast of data.
        if (!super.onRequestSuccess(type, data))
            return false;
        hideLoading();
        // The image reply is checked before the JSON cast because request 2 delivers a byte array.
        if (type.getRequestCode() == 2) {
            byte[] bytes = (byte[]) data;
            imageCodeView.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
            return true;
        }
        JSONObject json = (JSONObject) data;
        // Server success is code 200; a missing code reads as 0 and counts as failure.
        boolean ok = json.optInt("code") == 200;
        if (type.getRequestCode() == 3) {
            JSONObject need = json.optJSONObject("data");
            // A failed check or a missing flag leaves the image code off, so sending codes is not
            // blocked.
            isNeedImageCode = ok && need != null && need.optBoolean("imageCode");
            if (isNeedImageCode)
                loadImageCode();
        } else if (!ok) {
            showLongToast(json.optString("msg"));
        } else if (type.getRequestCode() == 4) {
            showShortToast(R.string.register_code_sent);
        } else {
            // Only request 1 reaches here on success.
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("loginName", getAccount());
            // CLEAR_TOP reuses a login screen already in the back stack and drops the screens
            // above it. finish() closes this screen even when no login screen was there.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
        return true;
    }

    @Override
    public boolean onRequestFailure(HomeRequestTask.MessageType type, Exception e) {
        hideLoading();
        // Every transport failure shows the same network message, whatever the request.
        showLongToast(R.string.err_network);
        return super.onRequestFailure(type, e);
    }
}
