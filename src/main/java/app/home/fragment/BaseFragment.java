/*
 * Base for the home screen fragments that forwards UI helpers, click handling, HTTP request
 * callbacks and MQTT callbacks to the hosting MainActivity. The activity field is the shared
 * state: it is filled in onStart, so every forwarding method relies on onStart having run first,
 * and each callback returns whatever the activity returns. onResume then registers the fragment
 * itself as an MQTT listener when it is visible, which routes MQTT events back through these same
 * forwarding methods to the activity.
 */
package app.home.fragment;

import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import cn.soltera.app.android.marshmallow_home.Service.MyMqttService;
import cn.soltera.app.android.marshmallow_home.ui.MainActivity;

import app.device.config.HomeRequestTask;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseFragment extends Fragment implements HomeRequestTask.MessageListener, MyMqttService.MqttEventListener, View.OnClickListener {
    /**
     * Set only in onStart from getActivity() and null until then, so any method below that
     * dereferences it before onStart has run would fail.
     */
    public MainActivity activity;

    public void bindClickListeners() {
        activity.bindClickListeners();
    }

    public void refreshViews() {
        activity.initTitleBarViews();
    }

    public void showLongToast(CharSequence text) {
        activity.showLongToast(text);
    }

    public void showShortToast(int resId) {
        activity.showShortToast(resId);
    }

    public void showShortToast(CharSequence text) {
        activity.showShortToast(text);
    }

    public boolean onTouchDown(MotionEvent event) {
        // These default touch hooks do nothing and report true; subclasses can override them.
        return true;
    }

    public boolean onTouchUp(MotionEvent event) {
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        new StringBuilder().append(getClass().getSimpleName()).append(":onStart");
        // The cast assumes the host activity is a MainActivity; any other host makes this line
        // throw ClassCastException.
        activity = (MainActivity) getActivity();
    }

    public void registerMqttListener(MyMqttService.MqttEventListener eventListener) {
        // The null check makes a call that comes before onStart has set the field do nothing
        // instead of failing.
        if (activity != null) {
            activity.registerMqttListener(eventListener);
        }
    }

    @Override
    public void onResume() {
        new StringBuilder().append(getClass().getSimpleName()).append(":onResume: isHide=").append(isHidden());
        // A hidden fragment skips this step and so does not add itself as an MQTT listener when it
        // resumes.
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
    public boolean onRequestProgress(HomeRequestTask.MessageType type, byte[] chunk, long bytes, long total, boolean completed) {
        return activity.onRequestProgress(type, chunk, bytes, total, completed);
    }

    @Override
    public boolean onRequestFailure(HomeRequestTask.MessageType type, Exception ex) {
        return activity.onRequestFailure(type, ex);
    }

    @Override
    public void onMqttError(int code, Throwable error) {
        activity.onMqttError(code, error);
    }

    @Override
    public boolean onMessageReceived(int flag, String topic, JSONObject message) throws JSONException {
        return activity.onMessageReceived(flag, topic, message);
    }

    @Override
    public boolean onRequestPrepare(HomeRequestTask.MessageType type) {
        return activity.onRequestPrepare(type);
    }

    @Override
    public void onMqttEventCode(int code) {
        activity.onMqttEventCode(code);
    }

    @Override
    public boolean onRequestSuccess(HomeRequestTask.MessageType type, Object message) {
        return activity.onRequestSuccess(type, message);
    }

    @Override
    public void onMqttEvent(int eventCode, String desc) {
        activity.onMqttEvent(eventCode, desc);
    }
}
