/*
 * Base activity that gives every screen shared behaviour: title-bar wiring, a loading dialog,
 * centered toasts, MQTT service binding and handling of HTTP request callbacks. onCreate finishes
 * the screen when the user is flagged as logged in but holds no token. It then sets a transparent
 * status bar and binds the MQTT service, which happens only when logged in. onResume registers the
 * activity as the MQTT listener and onDestroy unbinds, so mqttServiceConnection lives from create
 * to destroy. A JSON response with code 401 in onRequestSuccess leads to logout, which clears
 * session state and returns to the login screen. All toast helpers funnel into
 * showToast(CharSequence, int, int).
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;

import cn.soltera.app.android.marshmallow_home.MyApplication;
import cn.soltera.app.android.marshmallow_home.Service.MqttServiceConnection;
import cn.soltera.app.android.marshmallow_home.Service.MyMqttService;

import com.blankj.utilcode.util.ActivityUtils;
import com.sufn.android.marshmallow_home.R;

import app.device.config.ApiUrls;
import app.device.config.HomeRequestTask;
import app.device.config.PlaceStore;
import app.device.config.UserSession;

import ui.dialog.LoadingDialog2;

import util.KeyboardUtil;
import util.WindowStyle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能: 为所有Activity提供统一的基础功能，包括返回拦截、Loading弹窗和通用Toast提示
 */
public class BaseActivity extends AppCompatActivity implements View.OnClickListener, HomeRequestTask.MessageListener, MyMqttService.MqttEventListener {

    /**
     * Created lazily by the first showLoading call and reused after that; hideLoading does nothing
     * while it is still null.
     */
    public LoadingDialog2 loadingDialog = null;
    /**
     * Set by initTitleBarViews, and null when the layout lacks the view; bindClickListeners must
     * run after initTitleBarViews, or it finds both fields null and binds nothing.
     */
    public TextView backButton;
    public View titleBarLayout;

    /**
     * MQTT Service 连接对象
     */
    public MqttServiceConnection mqttServiceConnection;

    /**
     * 返回拦截器接口，用于处理返回按钮的逻辑
     */
    public interface BackInterceptor {
        /**
         * @return 如果拦截了返回事件，返回 true；否则返回 false，让 Activity 自己处理
         */
        boolean interceptBack();
    }

    /**
     * 绑定 MQTT 服务
     */
    public void bindMqttService(final Context context) {
        // When not logged in, no connection is created, so registerMqttListener and
        // unbindMqttService later do nothing.
        if (!MyApplication.isLoggedIn()) {
            return;
        }
        if (null == mqttServiceConnection) {
            // The context is cast to MqttEventListener, so passing one that does not implement it
            // throws ClassCastException; onCreate passes this activity, which does implement it.
            // The null check above prevents a second bind.
            mqttServiceConnection = new MqttServiceConnection((MyMqttService.MqttEventListener) context);
            bindService(new Intent(context, MyMqttService.class), mqttServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Checked by onClick for the back button; null, or an interceptor that returns false, falls
     * through to finish().
     */
    public BackInterceptor backInterceptor = null;

    /**
     * 隐藏Loading弹窗
     */
    public void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * 绑定通用点击事件监听器
     */
    public void bindClickListeners() {
        if (backButton != null) {
            backButton.setOnClickListener(this);
        }
        if (titleBarLayout != null) {
            titleBarLayout.setOnClickListener(this);
        }
    }

    /**
     * 初始化标题栏视图
     */
    public void initTitleBarViews() {
        backButton = findViewById(R.id.tv_title_bar_back);
        titleBarLayout = findViewById(R.id.rl_title_bar);
    }

    /**
     * 显示Loading弹窗
     */
    public void showLoading() {
        // The dialog is built on the first call and then reused, so repeated calls show the same
        // instance.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog2(this);
        }
        loadingDialog.show();
    }

    /**
     * 退出登录的处理。接口返回401时会调用本方法
     *
     * @param reason 退出原因
     */
    public void logout(int reason) {
        // 通知服务器退出登录
        new HomeRequestTask(this).request(ApiUrls.logoutUrl(), -1);
        // 在标记中删除用户登录状态
        MyApplication.clearUserData();
        // The reason argument is not read; every caller gets the same sequence: server logout
        // request, local flags cleared, token and place data removed, then the login screen.
        MyApplication.setLoggedIn(false);
        // 清除用户Token
        UserSession.setToken(null);
        // 删除Place相关信息
        PlaceStore.clear();
        // 跳转到登录页
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        // The login activity is started first, then the utility library finishes the activities it
        // tracks.
        ActivityUtils.finishAllActivities();
    }

    public void registerMqttListener(MyMqttService.MqttEventListener listener) {
        if (mqttServiceConnection != null) {
            mqttServiceConnection.registerListener(listener);
        }
    }

    /**
     * 设置一个返回事件拦截器
     *
     * @param interceptor BackInterceptor 接口的实现，或者 null。
     */
    public void setBackInterceptor(BackInterceptor interceptor) {
        this.backInterceptor = interceptor;
    }

    // ==========================================================
    //  父类已实现的功能，子类可以直接复用
    // ==========================================================

    /**
     * 顶层View的onTouch。用于点击其他地方时隐藏软件键盘
     *
     * @param ev MotionEvent
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // 获得返回值
        boolean ret = super.dispatchTouchEvent(ev);
        // The check runs only on ACTION_UP and after super has dispatched the event, so any focus
        // change caused by the tap has already happened.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            View v = getCurrentFocus();
            if (null != v) {
                // Hiding is skipped when focus sits on an edit field, so tapping from one input to
                // another keeps the keyboard open.
                if (!(v instanceof EditText) && !(v instanceof AppCompatEditText)) {
                    // 点击位置不在EditText上，且有键盘显示的话，隐藏键盘
                    if (KeyboardUtil.isSoftInputVisible(this)) {
                        KeyboardUtil.hideSoftInput(v);
                    }
                }
            }
        }
        return ret;
    }

    /**
     * 请求成功的回调
     *
     * @param messageType 请求信息
     * @param response    接口返回的JSONObject或String
     * @return 接口返回401时为false，否则为true
     */
    @Override
    public boolean onRequestSuccess(final HomeRequestTask.MessageType messageType, final Object response) {
        // Only JSON responses are checked; string responses always return true. For example,
        // {"code":401} calls logout and returns false. A body without an integer "code" throws
        // JSONException, which is logged, and the method returns true.
        if (messageType.getResponseType() == HomeRequestTask.RESPONSE_JSON) {
            try {
                int code = ((JSONObject) response).getInt("code");
                if (code == 401) {
                    logout(401);
                    return false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return true;
    }

    /**
     * 描述：设置标题栏右面的按钮以显示图标。
     *
     * @param iconId 图标ID。
     * @return 返回所添加的ImageButton对象，以便对该按钮设置响应。
     */
    public ImageButton setAction1Icon(int iconId) {
        // Returns null when the current layout has no such button, so callers must null-check
        // before adding a listener.
        ImageButton imgBtn = findViewById(R.id.btn_title_bar_action1);
        if (null != imgBtn) {
            imgBtn.setImageResource(iconId); //图片资源初始化
            imgBtn.setVisibility(View.VISIBLE); //设置可见
        }
        return imgBtn;
    }

    @Override
    public void onMqttError(int errCode, Throwable e) {
    }

    @Override
    public void onMqttEvent(int eventCode, String desc) {
        // Only event code 1 has an effect, a long centered toast; every other code is ignored.
        switch (eventCode) {
            case 1:
                showToast(R.string.mqtt_local_connected_notice, Gravity.CENTER, Toast.LENGTH_LONG);
                break;
        }
    }

    @Override
    public void onMqttEventCode(int eventCode) {
    }

    @Override
    public boolean onMessageReceived(int flag, String topics, JSONObject jsonObject) throws JSONException {
        // The default accepts every message by returning true; subclasses override it to handle
        // topics.
        return true;
    }

    /**
     * 描述：设置标题栏右面的按钮以显示图标。
     *
     * @param iconId 图标ID。
     * @return 返回所添加的ImageButton对象，以便对该按钮设置响应。
     */
    public ImageButton setAction2Icon(int iconId) {
        ImageButton imgBtn = findViewById(R.id.btn_title_bar_action2);
        if (null != imgBtn) {
            imgBtn.setImageResource(iconId); //图片资源初始化
            imgBtn.setVisibility(View.VISIBLE); //设置可见
        }
        return imgBtn;
    }

    /**
     * 请求发出前的回调
     *
     * @param messageType 请求信息
     * @return 总是返回 true
     */
    @Override
    public boolean onRequestPrepare(HomeRequestTask.MessageType messageType) {
        // The default lets every request proceed.
        return true;
    }

    /**
     * 请求失败的回调
     *
     * @param messageType 请求信息
     * @param e           失败原因
     * @return 总是返回 true
     */
    @Override
    public boolean onRequestFailure(HomeRequestTask.MessageType messageType, Exception e) {
        // Failures are only logged; returning true mirrors the other default callbacks.
        e.printStackTrace();
        return true;
    }

    /**
     * 描述：为标题栏右面的按钮设置文字。
     *
     * @param rid 字符串资源ID。
     * @return 返回所添加的Button对象，以便对该按钮设置响应。
     */
    public Button setActionText(int rid) {
        Button btn = findViewById(R.id.btn_title_bar_action);
        if (null != btn) {
            btn.setText(rid); //设置文字
            btn.setVisibility(View.VISIBLE); //设置可见
        }
        return btn;
    }

    /**
     * 子类通过调用此方法可以统一跳转到主页面。
     *
     * @param host Activity
     */
    public void navigateToMain(AppCompatActivity host) {
        ActivityUtils.startActivity(new Intent(host, MainActivity.class));
        // A new MainActivity is started, then the library finishes activities back to
        // MainActivity, and the true argument includes MainActivity itself.
        ActivityUtils.finishToActivity(MainActivity.class, true);
    }

    /**
     * 修改 setTitle 方法，以直接更新标题栏上的文字
     */
    @Override
    public void setTitle(int resId) {
        // super is not called, so only the title-bar TextView changes; if the layout has no such
        // view, the call does nothing.
        TextView tvTitle = findViewById(R.id.tv_title_bar_title);
        if (tvTitle != null) {
            tvTitle.setText(resId);
        }
    }

    /**
     * 描述：显示长Toast提示（兼容Android 11+）
     * 解析：简化长Toast显示调用
     */
    public void showLongToast(int resId) {
        showToast(resId, Gravity.CENTER, Toast.LENGTH_LONG);
    }

    /**
     * 修改 setTitle 方法，以直接更新标题栏上的文字
     */
    @Override
    public void setTitle(CharSequence title) {
        TextView tvTitle = findViewById(R.id.tv_title_bar_title);
        if (tvTitle != null) {
            tvTitle.setText(title);
        }
    }

    /**
     * 子类可重写此方法。
     */
    public void onTitleBarReady() {
    }

    /**
     * 标题栏被点击。
     * 子类可重写此方法以被调用。
     */
    public void onTitleBarClick() {
    }

    /**
     * 描述：显示长Toast提示。可在子类中直接调用。
     * 解析：此方法用于显示长时间的Toast消息。
     */
    public void showLongToast(CharSequence csText) {
        showToast(csText, Gravity.CENTER, Toast.LENGTH_LONG);
    }

    /**
     * 描述：显示短Toast提示（兼容Android 11+）
     * 解析：简化短Toast显示调用
     */
    public void showShortToast(int resId) {
        showToast(resId, Gravity.CENTER, Toast.LENGTH_SHORT);
    }

    /**
     * 描述：显示短Toast提示。可在子类中直接调用。
     * 解析：此方法用于显示短时间的Toast消息。
     */
    public void showShortToast(CharSequence csText) {
        showToast(csText, Gravity.CENTER, Toast.LENGTH_SHORT);
    }

    /**
     * 描述：显示Toast（兼容Android 11+）
     * 解析：处理Android 11+的Toast显示限制
     */
    public void showToast(int resId, int gravity, int duration) {
        // The resource id is resolved to a string here; the short and long helpers all pass
        // Gravity.CENTER and end in the CharSequence overload.
        String toastMsg = getResources().getString(resId);
        showToast(toastMsg, gravity, duration);
    }

    /**
     * 描述：显示Toast（兼容Android 11+）
     * 解析：处理Android 11+的Toast显示限制
     */
    public void showToast(CharSequence csText, int gravity, int duration) {
        Toast toast;
        // Below API 30 the standard text toast is used. From API 30 on, the R.layout.toast view is
        // inflated, and its root must be a TextView or the cast below fails.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) { // Android 11以下
            toast = Toast.makeText(this, csText, duration);
        } else { // Android 11及以上
            toast = new Toast(getApplicationContext());
            View rootView = LayoutInflater.from(getApplication()).inflate(R.layout.toast, null);
            ((TextView) rootView).setText(csText);
            toast.setView(rootView);
            // The duration is set explicitly because a Toast built with the constructor does not
            // take one from makeText.
            toast.setDuration(duration);
        }
        // Applies to both branches, with zero x and y offsets, so the toast sits exactly at the
        // given gravity.
        toast.setGravity(gravity, 0, 0);
        toast.show();
    }

    /**
     * 解绑 MQTT 服务
     */
    public void unbindMqttService() {
        if (mqttServiceConnection != null) {
            unbindService(mqttServiceConnection);
            // Clearing the field stops a second unbindService call and lets bindMqttService bind
            // again later.
            mqttServiceConnection = null;
        }
    }

    @Override
    public void onClick(View v) {
        int vid = v.getId();
        // Two ids are routed: a title-bar tap goes to the overridable onTitleBarClick, and the
        // back text goes to the interceptor or to finish. Other views are ignored.
        if (vid == R.id.rl_title_bar) {
            onTitleBarClick();
        } else if (vid == R.id.tv_title_bar_back) {
            // 检查是否有拦截器，如果有就交给它处理
            if (backInterceptor == null || !backInterceptor.interceptBack()) {
                // 否则，执行默认的返回逻辑
                finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //activity启动后的初始化
        if (MyApplication.isLoggedIn() && UserSession.getToken() == null) {
            finish();
        }
        WindowStyle.setStatusBarColor(this, Color.TRANSPARENT);
        // 绑定 MQTTService。用于监视MQTT连接状态变化
        bindMqttService(this);
    }

    @Override
    public void onDestroy() {
        // 解绑 MQTTService
        unbindMqttService();
        // The service is unbound before super.onDestroy, while the activity can still release its
        // binding.
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // 注册MQTT事件监听，子类按需override相关方法
        registerMqttListener(this);
        super.onResume();
    }

    /**
     * 流数据回调。
     *
     * @param messageType 请求信息
     * @param chunk       数据片段
     * @param bytes       已接收的数据量
     * @param total       数据总量
     * @param completed   是否接收完成
     * @return 总是返回 true
     */
    @Override
    public boolean onRequestProgress(HomeRequestTask.MessageType messageType, byte[] chunk, long bytes, long total, boolean completed) {
        // The default ignores streamed chunks and lets the transfer continue.
        return true;
    }
}
