package app.home.fragment;

import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import cn.soltera.app.android.marshmallow_home.Service.MyMqttService;
import cn.soltera.app.android.marshmallow_home.ui.MainActivity;

import app.device.config.HomeRequestTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Forwards clicks, request callbacks and MQTT events to the host MainActivity, so a subclass only
 * overrides what it handles itself.
 */
public class BaseFragment extends Fragment implements HomeRequestTask.MessageListener, MyMqttService.MqttEventListener, View.OnClickListener {
    public MainActivity activity;

    public void bindClickListeners() {
        // activity is null until onStart, so calling this or the other forwarding methods before
        // then throws.
        activity.bindClickListeners();
    }

    public void refreshViews() {
        activity.initTitleBarViews();
    }

    public void setTitle(CharSequence title) {
        // Despite the names, setTitle and the two methods below show toasts, long for setTitle and
        // short for the others.
        activity.showLongToast(title);
    }

    public void setTitleRes(int titleRes) {
        activity.showShortToast(titleRes);
    }

    public void setSubtitle(CharSequence subtitle) {
        activity.showShortToast(subtitle);
    }

    public boolean onTouchDown(MotionEvent event) {
        return true;
    }

    public boolean onTouchUp(MotionEvent event) {
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The built string is discarded, so these lines have no effect.
        new StringBuilder().append(getClass().getSimpleName()).append(":onStart");
        // The cast requires a MainActivity host; any other host throws ClassCastException here.
        activity = (MainActivity) getActivity();
    }

    public void registerMqttListener(MyMqttService.MqttEventListener eventListener) {
        // The null check covers an onResume that runs before this fragment has ever started.
        if (activity != null) {
            activity.registerMqttListener(eventListener);
        }
    }

    @Override
    public void onResume() {
        new StringBuilder().append(getClass().getSimpleName()).append(":onResume: isHide=").append(isHidden());
        // Hidden fragments do not register, so only the visible one receives MQTT events.
        // Registration happens before super.onResume.
        if (!isHidden()) {
            registerMqttListener(this);
        }
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        activity.onClick(view);
    }

    @Override
    public boolean onData(HomeRequestTask.MessageType type, byte[] cacheData, long cacheStart, long dataStart, boolean finished) {
        return activity.onData(type, cacheData, cacheStart, dataStart, finished);
    }

    @Override
    public boolean onException(HomeRequestTask.MessageType type, Exception ex) {
        return activity.onException(type, ex);
    }

    @Override
    public void onFailure(int code, Throwable error) {
        activity.onFailure(code, error);
    }

    @Override
    public boolean onJson(int type, String url, JSONObject response) throws JSONException {
        return activity.onJson(type, url, response);
    }

    @Override
    public boolean isReady(HomeRequestTask.MessageType type) {
        return activity.isReady(type);
    }

    @Override
    public void onCode(int type) {
        activity.onCode(type);
    }

    @Override
    public boolean handleMessage(HomeRequestTask.MessageType type, Object message) {
        return activity.handleMessage(type, message);
    }

    @Override
    public void onStatus(int enable, String errorInfo) {
        activity.onStatus(enable, errorInfo);
    }
}
