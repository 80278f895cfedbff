/*
 * Runs a login screen that restores a saved account, validates the form, can require a graphic
 * captcha, posts the credentials, and on success stores the session and opens MainActivity. All
 * three server calls reply through onRequestSuccess and are told apart by request code: 3 asks
 * whether a captcha is needed, 2 fetches the captcha image bytes, and 1 is the login post itself.
 * The code-3 reply sets isNeedImageCode, which attemptLogin and submitLogin then read to require
 * and send the captcha. loginRecords is loaded on creation and reassigned from what UserSession
 * returns after each save or delete, and the account dropdown is built from it. A failed login
 * calls checkImageCode again, so the captcha state is refreshed before the next try.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.soltera.app.android.marshmallow_home.bean.BaseBean;
import cn.soltera.app.android.marshmallow_home.bean.LoginBean;
import cn.soltera.app.android.marshmallow_home.bean.LoginRecord;
import cn.soltera.app.android.marshmallow_home.bean.LoginSession;
import cn.soltera.app.android.marshmallow_home.wiget.ClearEditText;
import cn.soltera.app.android.marshmallow_home.wiget.DropdownEditText;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.sufn.android.marshmallow_home.R;

import adapter.BaseRecyclerAdapter;
import app.device.config.ApiUrls;
import common.BackgroundHelper;
import app.device.config.ErrorMessages;
import app.device.config.HomeRequestTask;
import app.device.config.UserSession;
import json.JsonParser;
import util.KeyboardUtil;
import util.SpHelper;
import popup.PopupDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

    public DropdownEditText userEdit;
    public ClearEditText passwordEdit;
    public CheckBox rememberCheckBox;
    public CheckBox agreementCheckBox;
    public EditText imageCodeEdit;
    public ImageView imageCodeView;
    public PopupDialog recordPopup;
    /**
     * Index 0 is treated as the most recent account by restoreLastLogin; the field is reassigned
     * whenever UserSession saves or removes a record.
     */
    public List<LoginRecord> loginRecords;

    /**
     * Changed only by the code-3 reply; while true, attemptLogin rejects an empty captcha and
     * submitLogin sends it as imageCode.
     */
    public boolean isNeedImageCode = false;
    /**
     * Taken from the launching intent's "loginName" extra and preferred over any saved record.
     */
    public String loginName = null;
    /**
     * Read once when the activity is constructed; a successful login writes true to the same
     * "splash" key, so later launches start with the box checked.
     */
    public boolean isAgreement = SpHelper.getInstance("splash").getBoolean("agreement", false); //是否阅读用户协议

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views must be looked up before restoreLastLogin runs, because it writes into the
        // account, password and remember fields.
        setContentView(R.layout.activity_login);
        userEdit = findViewById(R.id.et_login_user);
        passwordEdit = findViewById(R.id.et_login_password);
        rememberCheckBox = findViewById(R.id.cb_login_remember_password);
        imageCodeEdit = findViewById(R.id.et_login_image_code);
        imageCodeView = findViewById(R.id.iv_login_image_code);
        agreementCheckBox = findViewById(R.id.cb_agreement);
        if (isAgreement)
            agreementCheckBox.setChecked(true);
        //初始化点击事件
        int[] clickArray = new int[]{
                R.id.tv_login_register,
                R.id.tv_login_forget_password,
                R.id.tv_agreement,
                R.id.tv_privacy,
                R.id.iv_login_image_code,
                R.id.btn_submit};
        // Every id here is routed to onClick, which dispatches on the view id.
        for (int id : clickArray)
            findViewById(id).setOnClickListener(this);
        restoreLastLogin();
        userEdit.setOnClickListener(v -> onUserFieldClick());
        new BackgroundHelper(this, findViewById(R.id.root), R.mipmap.login_background);
        // isNeedImageCode is still false at this point, so this always sends the code-3 query
        // rather than loading an image.
        checkImageCode();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_login_register:
                openRegister();
                break;
            case R.id.tv_login_forget_password:
                openFindPassword();
                break;
            case R.id.tv_agreement:
                openAgreement("agreement");
                break;
            case R.id.tv_privacy:
                openAgreement("privacy");
                break;
            case R.id.iv_login_image_code:
                loadImageCode();
                break;
            case R.id.btn_submit:
                attemptLogin();
                break;
            default:
                break;
        }
    }

    /**
     * An account name passed in the intent fills only the user field; otherwise the first saved
     * record fills both fields and checks remember; with neither, the fields keep their layout
     * defaults.
     */
    public final void restoreLastLogin() {
        //加载登录记录
        loginRecords = UserSession.getLoginRecords();
        UserSession.logLoginRecords("loadLoginRecord", loginRecords);
        //恢复上次登录信息
        loginName = getIntent().getStringExtra("loginName");
        if (!TextUtils.isEmpty(loginName))
            userEdit.setText(loginName);
        else if (loginRecords.size() > 0) {
            LoginRecord prevRecord = loginRecords.get(0);
            userEdit.setText(prevRecord.getLoginName());
            passwordEdit.setText(prevRecord.getDecryptedPassword());
            rememberCheckBox.setChecked(true);
        }
    }

    /** 点击用户帐号或输入框时 */
    private boolean onUserFieldClick() {
        showRecordPopup();
        return false;
    }

    /** 删除账号记录 */
    private void onRecordDelete(BaseRecyclerAdapter adapter, View view, int position) {
        LoginRecord record = (LoginRecord) adapter.getItem(position);
        loginRecords = UserSession.removeLoginRecord(record.getLoginName());
        adapter.removeAt(position);
        if (loginRecords.size() <= 0)
            recordPopup.dismiss();
    }

    /**
     * Installed as the popup's dismiss listener in showRecordPopup.
     */
    private void hidePopup() {
        recordPopup.dismiss();
    }

    /** 点击账号记录 */
    private void fillRecord(BaseRecyclerAdapter adapter, View view, int position) {
        LoginRecord record = (LoginRecord) adapter.getItem(position);
        userEdit.setText(record.getLoginName());
        passwordEdit.setText(record.getDecryptedPassword());
        rememberCheckBox.setChecked(true);
        recordPopup.dismiss();
    }

    /** 显示账号记录 */
    public final void showRecordPopup() {
        if (loginRecords.size() < 1) {
            showToast(R.string.login_no_record, Gravity.CENTER, Toast.LENGTH_SHORT);
            return;
        }
        View popupView = LayoutInflater.from(this).inflate(R.layout.ppw_login_record, null);
        BaseRecyclerAdapter adapter = new LoginRecordAdapter(R.layout.item_login_record, loginRecords);
        // Only taps on the delete icon reach onRecordDelete; taps elsewhere on a row go to
        // fillRecord.
        adapter.addChildClickViewIds(R.id.iv_login_record_delete);
        adapter.setOnItemClickListener(this::fillRecord);
        adapter.setOnItemChildClickListener(this::onRecordDelete);
        RecyclerView recyclerView = popupView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        KeyboardUtil.hideKeyboard(this); //先收键盘
        recordPopup = new PopupDialog.PopupBuilder(this)
                .setContentView(popupView)
                .setFocusable(false)
                .setOutsideTouchable(true)
                .setAnimationStyle(R.style.dropdown_anim)
                .setSize(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).build()
                .showAsDropDown(userEdit, 0, -10); //显示ListView弹框
        recordPopup.getPopupWindow().setOnDismissListener(this::hidePopup);

    }

    /**
     * Binds only the login name of each record; the stored password is never displayed in the
     * list.
     */
    public class LoginRecordAdapter extends BaseRecyclerAdapter<LoginRecord, BaseViewHolder> {

        public LoginRecordAdapter(int layoutResId, List<LoginRecord> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, LoginRecord item) {
            helper.setText(R.id.tv_login_record_user, item.getLoginName());
        }
    }

    /** 加载验证码 */
    public final void loadImageCode() {
        RelativeLayout imageCodeLayout = findViewById(R.id.rl_login_image_code);
        if (imageCodeLayout.getVisibility() != View.VISIBLE)
            imageCodeLayout.setVisibility(View.VISIBLE);
        new HomeRequestTask(this)
                .getBytes(ApiUrls.sendImageCodeUrl(), 2, HomeRequestTask.RESPONSE_BYTES);
    }

    /** 提交登陆请求 */
    public final void submitLogin() {
        Map<String, String> params = new HashMap<>();
        params.put("username", userEdit.getText().toString().trim());
        params.put("password", passwordEdit.getText().toString());
        // A stored id of 0 is treated as none, so the mqttId parameter is left out for accounts
        // with no id on record.
        long savedMqttId = UserSession.getMqttId(userEdit.getText().toString().trim());
        if (savedMqttId != 0)
            params.put("mqttId", savedMqttId + "");
        if (isNeedImageCode)
            params.put("imageCode", imageCodeEdit.getText().toString().trim());
        new HomeRequestTask(this)
                .post(ApiUrls.loginPasswordUrl(), params, 1);
    }

    /** 跳转注册页面 */
    public final void openRegister() {
        startActivity(new Intent(this, RegisterActivity.class));
    }

    /** 跳转忘记密码页面 */
    public final void openFindPassword() {
        startActivity(new Intent(this, FindPasswordActivity.class));
    }

    /** 跳转至用户协议 */
    public final void openAgreement(String target) {
        Intent intent = new Intent(this, AgreementActivity.class);
        intent.putExtra("target", target);
        startActivity(intent);
    }


    /** 检查是否需要图形验证码 */
    public final void checkImageCode() {
        if (!isNeedImageCode) {
            new HomeRequestTask(this)
                    .request(ApiUrls.isNeedImageCodeUrl(5), 3);
        } else {
            loadImageCode();
        }
    }

    /** 尝试登陆 */
    public final void attemptLogin() {
        // Store values at the time of the login attempt.
        String username = userEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString();
        boolean remember = rememberCheckBox.isChecked();

        // 检查协议确认
        if (!agreementCheckBox.isChecked()) {
            showLongToast(R.string.err_login_agreement);
            KeyboardUtil.hideKeyboard(this);
            return;
        }

        // 检查用户名非空
        if (username.equals("")) {
            showToast(R.string.err_user_null, Gravity.CENTER, Toast.LENGTH_LONG);
            userEdit.requestFocus();
            KeyboardUtil.showKeyboard();
            return;
        }

        // 检查密码非空
        if (password.equals("")) {
            showToast(R.string.err_password_null, Gravity.CENTER, Toast.LENGTH_LONG);
            passwordEdit.requestFocus();
            KeyboardUtil.showKeyboard();
            return;
        }

        //检查图片验证码
        if (isNeedImageCode && imageCodeEdit.getText().toString().trim().equals("")) {
            showToast(R.string.err_auth_code_null, Gravity.CENTER, Toast.LENGTH_LONG);
            imageCodeEdit.requestFocus();
            KeyboardUtil.showKeyboard();
            return;
        }

        //记住密码时保存帐号
        if (remember) {
            loginRecords = UserSession.saveLoginRecord(username, password);
            UserSession.logLoginRecords("afterSave", loginRecords);
        }

        //开始登陆程序
        showLoading();
        submitLogin();
    }

    @Override
    public boolean onRequestSuccess(HomeRequestTask.MessageType type, Object data) {
        // When the base class rejects the response nothing here runs and the loading indicator is
        // left to it.
        if (!super.onRequestSuccess(type, data))
            return false;
        hideLoading();
        if (type.getRequestCode() == 3) {
            BaseBean baseBean = new JsonParser().fromJson(data.toString(), BaseBean.class);
            // Reset before parsing so that a non-200 reply or a parse error leaves the captcha
            // off.
            isNeedImageCode = false;
            if (baseBean.code == 200) { //code为200找data
                try {
                    JSONObject jsonObject = new JSONObject(baseBean.data.toString());
                    isNeedImageCode = jsonObject.getBoolean("imageCode");
                    if (isNeedImageCode) {
                        loadImageCode();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (type.getRequestCode() == 2) {
            // Code 2 was requested with RESPONSE_BYTES, so the payload is the raw image data.
            byte[] bytes = (byte[]) data;
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            imageCodeView.setImageBitmap(bitmap);
        } else if (type.getRequestCode() == 1) {
            BaseBean baseBean = new JsonParser().fromJson(data.toString(), BaseBean.class);
            JSONObject dataObj = null;
            // For code 1 the payload is handled as a JSONObject, and its "data" member is what
            // gets parsed into LoginBean.
            if (((JSONObject) data).has("data")) {
                try {
                    dataObj = ((JSONObject) data).getJSONObject("data");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            LoginBean loginResp = new JsonParser().fromJson(dataObj == null ? "" : dataObj.toString(), LoginBean.class);
            // Success needs all four: code 200, a parsed body, user info, and a nonzero mqttId.
            if (baseBean.code == 200 && loginResp != null && loginResp.userInfo != null && loginResp.mqttId != 0L) {
                //登陆成功，更新UserSession里的LoginSession
                LoginSession loginSession = new LoginSession(loginResp.sessionId, loginResp.userInfo, loginResp.mqttId);
                UserSession.setLoginSession(loginSession);
                // Stored under the same trimmed username that submitLogin later uses to look the
                // id up.
                UserSession.saveMqttId(userEdit.getText().toString().trim(), loginResp.mqttId);
                SpHelper.getInstance("splash").putBoolean("agreement", true); //标记已阅读用户声明
                startActivity(new Intent(this, MainActivity.class));
                // Finishing removes the login screen from the back stack once MainActivity starts.
                this.finish();
                return true;
            }
            //登陆失败
            onLoginFailed(baseBean.msg);
            // After a failure this either asks again whether a captcha is needed or, when one
            // already is, fetches a fresh image.
            checkImageCode();
        }
        return true;
    }

    /**
     * A null or empty message falls back to the generic login-failed string resource.
     */
    public final void onLoginFailed(String msg) {
        hideLoading();
        new StringBuilder().append("loginFail:").append(msg);
        showLongToast(TextUtils.isEmpty(msg) ? ErrorMessages.getStringOrError(this, R.string.err_login_failed) : msg);
    }

    @Override
    public boolean onRequestFailure(HomeRequestTask.MessageType type, Exception e) {
        if (!super.onRequestFailure(type, e))
            return false;
        // Only a failed login post shows a toast here; failures of captcha requests get no extra
        // handling beyond the base class.
        if (type.getRequestCode() == 1)
            onLoginFailed(null);
        return true;
    }
}
